package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.usermgr.common.ExtAttrObj;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One user_attr entry: the user or role name and its key=value attributes (type, roles,
 * profiles, auths, project, ...), which ExtAttrObj holds. The user type is the "type"
 * attribute; an entry without it is a normal user.
 */
public class UserAttrObj extends ExtAttrObj {

    public static final String SOLARIS_TYPE = "type";
    public static final String SOLARIS_PROFILES = "profiles";
    public static final String SOLARIS_PROJECT = "project";
    private static final String NORMAL_TYPE = "normal";

    private String userName = null;

    /**
     * An entry of a normal user.
     * @param userName the user name
     */
    public UserAttrObj(String userName) {
        // Sets type "normal" explicitly, so even a new normal user's entry carries a type key
        // until it is cleared.
        this(userName, NORMAL_TYPE);
    }

    /**
     * @param userName the user or role name
     * @param userType "normal" or "role"
     */
    public UserAttrObj(String userName, String userType) {
        this.userName = userName;
        setUserType(userType);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the type attribute, "normal" when the entry has none
     */
    public String getUserType() {
        // A type key with no values also reads as "normal".
        String type = firstValue(SOLARIS_TYPE);
        return type == null ? NORMAL_TYPE : type;
    }

    public void setUserType(String userType) {
        setAttribute(SOLARIS_TYPE, userType);
    }

    /**
     * Removes every value of a key, so that writing the entry drops the key.
     * @param key the attribute key
     */
    public void clearAttribute(String key) {
        // The cast selects the Vector form of setAttribute. A bare null would not say which form
        // is meant.
        setAttribute(key, (Vector) null);
    }

    /**
     * @return the project attribute, or null when the entry has none
     */
    public String getPrimaryProject() {
        return firstValue(SOLARIS_PROJECT);
    }

    public void setPrimaryProject(String project) {
        setAttribute(SOLARIS_PROJECT, project);
    }

    public void delPrimaryProject(String[] projects) {
        delAttribute(SOLARIS_PROJECT, projects);
    }

    public String[] getProfNames() {
        return getAttributeArray(SOLARIS_PROFILES);
    }

    public void delProfNames(String profName) {
        delAttribute(SOLARIS_PROFILES, profName);
    }

    /**
     * Two entries are equal when they have the same name and the same attributes with values,
     * in any order.
     * @param inObj the entry to compare with
     * @return true when they are equal
     */
    public boolean equals(UserAttrObj inObj) {
        // The names are compared with null in mind: two null names count as the same.
        if (inObj == null || (userName == null ? inObj.getUserName() != null
                              : !userName.equals(inObj.getUserName()))) {
            return false;
        }
        // Keys with null or empty values are dropped first, so a cleared key equals a missing one.
        // Map equality ignores key order, but each key's Vector is compared element by element in
        // order.
        return valuesOf(attrSet).equals(valuesOf(inObj.attrSet));
    }

    /** The first value of a key, or null when it has none. */
    private String firstValue(String key) {
        Vector v = getAttribute(key);
        // An empty Vector gives null, just as a missing key does.
        return (v == null || v.isEmpty()) ? null : (String) v.elementAt(0);
    }

    /** The keys of a set that hold values, with their values. */
    private static Map valuesOf(Map set) {
        Map m = new LinkedHashMap();
        for (Iterator i = set.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Vector v = (Vector) e.getValue();
            if (v != null && !v.isEmpty()) {
                m.put(e.getKey(), v);
            }
        }
        return m;
    }
}
