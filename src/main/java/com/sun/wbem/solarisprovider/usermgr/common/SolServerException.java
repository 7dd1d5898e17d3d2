package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * A failure of a name-service table operation of the user manager, with its message key and
 * arguments.
 */
public class SolServerException extends Exception {

    /**
     * @param key the message key
     */
    public SolServerException(String key) {
        // The key alone becomes the message; no arguments follow it.
        super(key);
    }

    /**
     * @param key the message key
     * @param a1 argument {0}
     */
    public SolServerException(String key, String a1) {
        // The message is the key followed by the non-null arguments, e.g. "EXM_SUS2 staff" for the
        // key EXM_SUS2 and the argument staff.
        super(UserException.format(key, new String[] {a1}));
    }

    /**
     * @param key the message key
     * @param a1 argument {0}
     * @param a2 argument {1}
     * @param a3 argument {2}
     */
    public SolServerException(String key, String a1, String a2, String a3) {
        super(UserException.format(key, new String[] {a1, a2, a3}));
    }
}
