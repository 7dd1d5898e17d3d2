package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * A SolServerException that the name-service table reported.
 */
public class SolServerDirTableException extends SolServerException {

    /**
     * @param key the message key
     */
    public SolServerDirTableException(String key) {
        // The key names a message rather than holding its text.
        super(key);
    }
}
