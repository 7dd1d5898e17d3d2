package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * An operation that did its main work but failed in some of its parts; the message tells which.
 */
public class PartialSuccessException extends UserException {

    /**
     * @param msg the message
     */
    public PartialSuccessException(String msg) {
        // The message goes to UserException unchanged.
        super(msg);
    }
}
