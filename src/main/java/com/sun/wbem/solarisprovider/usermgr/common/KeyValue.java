package com.sun.wbem.solarisprovider.usermgr.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads and writes the attribute column of the rights tables (user_attr, prof_attr,
 * exec_attr, auth_attr): key=value pairs separated by ';', the values of a key by ','
 * (e.g. "type=role;auths=solaris.a,solaris.b"). An attribute set maps each key to a Vector
 * of its values; an empty Vector marks a key to be removed.
 */
public class KeyValue {

    /**
     * Adds the attributes of a list to a set, replacing the values of keys it already holds.
     * @param attrList the attribute column, may be null or empty
     * @param attrSet the set filled
     */
    public static void getAttributes(String attrList, Map attrSet) {
        // A null list leaves the set unchanged.
        if (attrList == null) {
            return;
        }
        // StringTokenizer skips empty tokens, so ";;" or a trailing ';' adds no pair.
        StringTokenizer pairs = new StringTokenizer(attrList, ";");
        while (pairs.hasMoreTokens()) {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            // A pair with no '=' or an empty key (eq 0, e.g. "=x") is skipped.
            if (eq <= 0) {
                continue;
            }
            Vector values = new Vector();
            // Empty values are skipped too: "auths=a,,b" gives [a, b]; "auths=" gives an empty
            // list, marking the key for removal.
            StringTokenizer st = new StringTokenizer(pair.substring(eq + 1), ",");
            while (st.hasMoreTokens()) {
                values.addElement(st.nextToken());
            }
            // The key is trimmed, the values are not. A repeated key keeps its first place but
            // takes the last values.
            attrSet.put(pair.substring(0, eq).trim(), values);
        }
    }

    /**
     * Writes a set as an attribute column.
     * @param oldList the column as it stands, may be null
     * @param attrSet the set: its keys replace those of oldList, and a key with no values is
     * left out
     * @param replace true to leave out the keys of oldList, false to keep the keys that only
     * oldList holds
     * @return the new column, "" when no attribute is left
     */
    public static String putAttributes(String oldList, Map attrSet, boolean replace) {
        // Insertion order keeps the old keys in place; keys new to the column go at the end.
        Map all = new LinkedHashMap();
        if (!replace) {
            getAttributes(oldList, all);
        }
        // Values in attrSet replace the old list's values for the same key.
        all.putAll(attrSet);
        StringBuffer buf = new StringBuffer();
        for (Iterator i = all.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Vector values = (Vector) e.getValue();
            // This is how a key is removed: an empty list writes nothing.
            if (values == null || values.isEmpty()) {
                continue;
            }
            // E.g. old "type=role;auths=a", set {auths=[b], profiles=[All]}, replace false gives
            // "type=role;auths=b;profiles=All".
            if (buf.length() > 0) {
                buf.append(';');
            }
            buf.append(e.getKey()).append('=');
            for (int j = 0; j < values.size(); j++) {
                buf.append(j > 0 ? "," : "").append(values.elementAt(j));
            }
        }
        return buf.toString();
    }
}
