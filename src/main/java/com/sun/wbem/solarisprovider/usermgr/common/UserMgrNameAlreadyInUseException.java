package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * The name given to a new or renamed entry is taken.
 */
public class UserMgrNameAlreadyInUseException extends UserException {

    /**
     * @param msg the message, may be null
     */
    public UserMgrNameAlreadyInUseException(String msg) {
        // The message is kept as given, with no key formatting.
        super(msg);
    }

    /**
     * @param key the message key
     * @param a1 argument {0}, the name
     */
    public UserMgrNameAlreadyInUseException(String key, String a1) {
        // The message is the key, a space and the name, or the key alone when the name is null.
        super(key, a1);
    }
}
