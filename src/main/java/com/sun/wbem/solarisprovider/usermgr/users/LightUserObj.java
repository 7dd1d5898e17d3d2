package com.sun.wbem.solarisprovider.usermgr.users;

/**
 * The few passwd fields that a user list shows: name, uid, description (gcos), full name and
 * the user type ("normal" or "role").
 */
public class LightUserObj {

    /**
     * Every field starts null and stays so until set, so a getter returns null for any field the
     * caller never filled; users of a partly filled object must check.
     */
    private String userName = null;
    private String userUID = null;
    private String userDescr = null;
    private String fullName = null;
    private String userType = null;

    public LightUserObj() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserUID() {
        return userUID;
    }

    public void setUserUID(String userUID) {
        this.userUID = userUID;
    }

    public String getUserDescr() {
        return userDescr;
    }

    public void setUserDescr(String userDescr) {
        this.userDescr = userDescr;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
