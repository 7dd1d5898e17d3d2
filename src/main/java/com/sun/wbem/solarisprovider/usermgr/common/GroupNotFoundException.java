package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * No group has the name given.
 */
public class GroupNotFoundException extends UserException {

    /**
     * @param msg the message, may be null
     */
    public GroupNotFoundException(String msg) {
        // The message goes to UserException unchanged.
        super(msg);
    }
}
