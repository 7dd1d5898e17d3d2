/*
 * Stand-in for the system's rights library (com.sun.wbem.utility.authorization), written for
 * this project. It reads the rights files below the directory in the system property
 * solaris.root (default /): /etc/user_attr, /etc/security/prof_attr and
 * /etc/security/policy.conf.
 */
package com.sun.wbem.utility.authorization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The authorizations, profiles and roles of a user.
 */
public class AuthorizationUtility {

    private AuthorizationUtility() {
    }

    /**
     * Returns the authorizations of a user: those of its user_attr row, those of its profiles
     * and of the profiles these name, and those policy.conf grants to everybody.
     * @param user the user name
     * @return the authorizations, or null when there are none
     */
    public static String[] getUserAuths(String user) {
        Vector auths = new Vector();
        addList(auths, attribute("/etc/user_attr", user, 4, "auths"));
        addList(auths, policy("AUTHS_GRANTED"));
        Vector profs = profiles(user);
        for (int i = 0; i < profs.size(); i++) {
            addList(auths, attribute("/etc/security/prof_attr", (String) profs.elementAt(i), 4,
                                     "auths"));
        }
        return toArray(auths);
    }

    /**
     * Returns the profiles of a user: those of its user_attr row, the profiles these name,
     * and those policy.conf grants to everybody.
     * @param user the user name
     * @return the profile names, or null when there are none
     */
    public static String[] getUserProfs(String user) {
        return toArray(profiles(user));
    }

    /**
     * Returns the roles a user may assume, from the roles= attribute of its user_attr row.
     * @param user the user name
     * @return the role names, or null when there are none
     */
    public static String[] getRoleNames(String user) {
        Vector roles = new Vector();
        addList(roles, attribute("/etc/user_attr", user, 4, "roles"));
        return toArray(roles);
    }

    private static Vector profiles(String user) {
        Vector profs = new Vector();
        addList(profs, attribute("/etc/user_attr", user, 4, "profiles"));
        addList(profs, policy("PROFS_GRANTED"));
        // Profiles may name further profiles; the list grows while it is walked.
        for (int i = 0; i < profs.size(); i++) {
            addList(profs, attribute("/etc/security/prof_attr", (String) profs.elementAt(i), 4,
                                     "profiles"));
        }
        return profs;
    }

    private static void addList(Vector v, String list) {
        StringTokenizer st = new StringTokenizer(list == null ? "" : list, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0 && !v.contains(s)) {
                v.addElement(s);
            }
        }
    }

    private static String[] toArray(Vector v) {
        if (v.isEmpty()) {
            return null;
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Reads one key=value of the attribute field (field index attrField, from 0) of the
     * colon-separated row whose first field is name.
     */
    private static String attribute(String file, String name, int attrField, String key) {
        Vector lines = read(file);
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = ((String) lines.elementAt(i)).split(":", -1);
            if (fields.length > attrField && fields[0].equals(name)) {
                return value(fields[attrField], ";", key);
            }
        }
        return null;
    }

    private static String policy(String key) {
        Vector lines = read("/etc/security/policy.conf");
        for (int i = 0; i < lines.size(); i++) {
            String v = value((String) lines.elementAt(i), "\n", key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static String value(String text, String separator, String key) {
        StringTokenizer st = new StringTokenizer(text, separator);
        while (st.hasMoreTokens()) {
            String pair = st.nextToken().trim();
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static Vector read(String path) {
        Vector lines = new Vector();
        File f = new File(System.getProperty("solaris.root", "/"), path);
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                        lines.addElement(line);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing file grants nothing.
        }
        return lines;
    }
}
