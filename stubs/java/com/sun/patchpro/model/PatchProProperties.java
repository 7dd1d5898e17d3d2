/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The patch tool's properties, one shared instance. Their names, defaults, flags and
 * descriptions come from PatchProProperties.properties beside this class (value
 * "default|flags|description"); update keeps a value in etc/patch/patchpro.properties under the
 * directory in the system property solaris.root (default /); setProperty holds one in memory.
 */
public class PatchProProperties {

    private static PatchProProperties instance;

    private TreeMap schema = new TreeMap();
    private Properties memory = new Properties();

    private PatchProProperties() {
        InputStream in = PatchProProperties.class.getResourceAsStream("PatchProProperties.properties");
        Properties p = new Properties();
        try {
            p.load(in);
            in.close();
        } catch (IOException e) {
            throw new PatchPropertyException(e.toString());
        }
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            schema.put(name, p.getProperty(name).split("\\|", 3));
        }
    }

    /** @return the shared instance, read afresh after freeInstance */
    public static synchronized PatchProProperties getInstance() {
        if (instance == null) {
            instance = new PatchProProperties();
        }
        return instance;
    }

    /** Drops the shared instance and the values held in memory. */
    public static synchronized void freeInstance() {
        instance = null;
    }

    /**
     * @param name a property
     * @return the value held in memory, else the kept one, else the default; null for none
     */
    public String getProperty(String name) {
        String v = memory.getProperty(name);
        if (v == null) {
            v = updates().getProperty(name);
        }
        String[] s = (String[]) schema.get(name);
        if (v == null && s != null && s[0].length() > 0) {
            v = s[0];
        }
        return v;
    }

    /**
     * Holds a value in memory, for this instance only.
     * @param name a property
     * @param value its value
     */
    public void setProperty(String name, String value) {
        memory.setProperty(name, value);
    }

    /**
     * Keeps a value for later processes.
     * @param name a known property
     * @param value its value
     */
    public void update(String name, String value) {
        Properties u = updates();
        u.setProperty(getPropertyInfo(name).getPropertyName(), value);
        memory.remove(name);
        store(u);
    }

    /**
     * Drops the kept value, so the default is in force again.
     * @param name a known property
     */
    public void unUpdateProperty(String name) {
        Properties u = updates();
        u.remove(getPropertyInfo(name).getPropertyName());
        memory.remove(name);
        store(u);
    }

    /**
     * @param name a property
     * @return what is known of it
     * @throws PatchPropertyNotFoundException if there is no such property
     */
    public PropertyInfo getPropertyInfo(String name) {
        String[] s = (String[]) schema.get(name);
        if (s == null) {
            throw new PatchPropertyNotFoundException(name);
        }
        return new PropertyInfo(name, getProperty(name), s[0], s[2],
            s[1].indexOf("public") >= 0, s[1].indexOf("secret") >= 0);
    }

    /**
     * @param patterns names, where * stands for any text
     * @return the properties whose names match one of them
     */
    public PropertyInfo[] getPropertyInfos(String[] patterns) {
        Vector v = new Vector();
        for (int i = 0; i < patterns.length; i++) {
            String regex = "\\Q" + patterns[i].replace("*", "\\E.*\\Q") + "\\E";
            for (Enumeration e = java.util.Collections.enumeration(schema.keySet()); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (name.matches(regex) && !v.contains(name)) {
                    v.addElement(name);
                }
            }
        }
        PropertyInfo[] infos = new PropertyInfo[v.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = getPropertyInfo((String) v.elementAt(i));
        }
        return infos;
    }

    /** @return every property, by name */
    public PropertyInfo[] getAllPropertyInfos() {
        return getPropertyInfos(new String[] {"*"});
    }

    private static File updateFile() {
        return new File(System.getProperty("solaris.root", "/"), "etc/patch/patchpro.properties");
    }

    private static Properties updates() {
        Properties u = new Properties();
        File f = updateFile();
        if (f.isFile()) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    u.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PatchPropertyException(e.toString());
            }
        }
        return u;
    }

    private static void store(Properties u) {
        File f = updateFile();
        f.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                u.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PatchPropertyException(e.toString());
        }
    }
}
