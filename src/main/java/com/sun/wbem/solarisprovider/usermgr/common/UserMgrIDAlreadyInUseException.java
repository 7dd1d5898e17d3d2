package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * The id given to a new entry is taken.
 */
public class UserMgrIDAlreadyInUseException extends UserException {

    /**
     * @param msg the message, may be null
     */
    public UserMgrIDAlreadyInUseException(String msg) {
        // The message is kept as given, with no key formatting.
        super(msg);
    }
}
