package com.sun.wbem.solarisprovider.usermgr.users;

/**
 * A user as a passwd row lists it: name, uid and description.
 */
public class LightUserObj {

    private String userName;
    private String userUID;
    private String userDescr;

    /** @return the login name */
    public String getUserName() {
        return userName;
    }

    /** @param userName the login name */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** @param userUID the uid */
    public void setUserUID(String userUID) {
        this.userUID = userUID;
    }

    /** @param userDescr the description (gcos) */
    public void setUserDescr(String userDescr) {
        this.userDescr = userDescr;
    }
}
