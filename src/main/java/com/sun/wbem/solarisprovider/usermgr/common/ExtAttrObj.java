package com.sun.wbem.solarisprovider.usermgr.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The key=value attributes of a rights table entry (user_attr, prof_attr, exec_attr), each key
 * with a list of values. A key whose values are all deleted stays with an empty list, so that
 * writing the entry removes it from the table.
 */
public class ExtAttrObj {

    /** The rights needed to change an attribute: class -> (attribute -> authorization). */
    static Hashtable authAttrMap = new Hashtable();

    /** The attributes: key -> Vector of String values, in the order read. */
    public Map attrSet = new LinkedHashMap();

    /**
     * Registers the authorization that a change of some attributes of a class needs.
     * @param c the entry class
     * @param auth the authorization, e.g. solaris.admin.privilege.write
     * @param attrNames the attribute keys
     */
    protected static void addAuthAttrMap(Class c, String auth, String[] attrNames) {
        // Each class has its own map; registering an attribute again replaces its earlier
        // authorization.
        Hashtable m = (Hashtable) authAttrMap.get(c);
        if (m == null) {
            m = new Hashtable();
            authAttrMap.put(c, m);
        }
        for (int i = 0; i < attrNames.length; i++) {
            m.put(attrNames[i], auth);
        }
    }

    /**
     * @param key the attribute key
     * @return its values, or null when the entry lacks it
     */
    public Vector getAttribute(String key) {
        return (Vector) attrSet.get(key);
    }

    /**
     * @param key the attribute key
     * @return its values, or null when the entry lacks it
     */
    public String[] getAttributeArray(String key) {
        Vector v = getAttribute(key);
        // The array is a copy: changing it does not change the entry.
        return v == null ? null : (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * @param key the attribute key
     * @param value its one value; null leaves it with none
     */
    public void setAttribute(String key, String value) {
        // A null value leaves the key with an empty list, which marks it for removal on write.
        setAttribute(key, value == null ? null : new String[] {value});
    }

    /**
     * @param key the attribute key
     * @param values its values; null leaves it with none
     */
    public void setAttribute(String key, String[] values) {
        // The list is replaced, then filled through addAttribute, so duplicates and nulls are
        // dropped: {"a","a",null} gives [a].
        attrSet.put(key, new Vector());
        addAttribute(key, values);
    }

    /**
     * @param key the attribute key
     * @param values its values (String); null leaves it with none
     */
    public void setAttribute(String key, Vector values) {
        // The Vector is copied, so later changes by the caller do not reach the entry. Unlike the
        // array form, duplicates and nulls are kept.
        attrSet.put(key, values == null ? new Vector() : new Vector(values));
    }

    /**
     * Adds a value that the key does not hold yet.
     * @param key the attribute key
     * @param value the value
     */
    public void addAttribute(String key, String value) {
        addAttribute(key, new String[] {value});
    }

    /**
     * Adds the values that the key does not hold yet.
     * @param key the attribute key
     * @param values the values, may be null
     */
    public void addAttribute(String key, String[] values) {
        // Even with null values, a missing key is created with an empty list.
        Vector v = getAttribute(key);
        if (v == null) {
            v = new Vector();
            attrSet.put(key, v);
        }
        for (int i = 0; values != null && i < values.length; i++) {
            // contains uses equals, so a value already held is not added twice.
            if (values[i] != null && !v.contains(values[i])) {
                v.addElement(values[i]);
            }
        }
    }

    /**
     * Removes a value of a key.
     * @param key the attribute key
     * @param value the value
     */
    public void delAttribute(String key, String value) {
        delAttribute(key, new String[] {value});
    }

    /**
     * Removes values of a key; the key stays, with an empty list when none is left.
     * @param key the attribute key
     * @param values the values, may be null
     */
    public void delAttribute(String key, String[] values) {
        Vector v = getAttribute(key);
        // A key the entry lacks is left absent, not created.
        for (int i = 0; v != null && values != null && i < values.length; i++) {
            // removeElement drops only the first equal value.
            v.removeElement(values[i]);
        }
    }

    /**
     * @return the attributes in the table's form, e.g. "auths=a,b;profiles=All"
     */
    public String getAttributeString() {
        // Only this set's keys are written; a key with an empty list is left out. E.g.
        // {auths=[a,b], profiles=[]} gives "auths=a,b".
        return KeyValue.putAttributes(null, attrSet, true);
    }

    /**
     * Replaces the attributes with those of a string in the table's form.
     * @param attrList the attributes, may be null
     */
    public void putAttributeString(String attrList) {
        // Cleared first, so keys the string lacks are gone afterwards; a null string leaves the
        // set empty.
        attrSet.clear();
        KeyValue.getAttributes(attrList, attrSet);
    }

    /**
     * Copies the attributes into another entry, each list copied.
     * @param target the entry that receives them
     */
    protected void clone(ExtAttrObj target) {
        target.attrSet.clear();
        for (Iterator i = attrSet.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Each list is copied, so later changes to one entry's values do not show in the
            // other.
            target.attrSet.put(e.getKey(), new Vector((Vector) e.getValue()));
        }
    }
}
