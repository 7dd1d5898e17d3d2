package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * No entry has the name given.
 */
public class UserMgrNameNotFoundException extends UserException {

    /**
     * @param msg the message, may be null
     */
    public UserMgrNameNotFoundException(String msg) {
        // The message is kept as given, with no key formatting.
        super(msg);
    }
}
