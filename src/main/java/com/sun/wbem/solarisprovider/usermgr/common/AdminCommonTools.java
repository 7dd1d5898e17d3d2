package com.sun.wbem.solarisprovider.usermgr.common;

import javax.wbem.client.Debug;

/**
 * Trace and message output shared by the user manager classes.
 */
public class AdminCommonTools {

    /**
     * Writes a trace message of level 1.
     * @param msg the message
     */
    public static void CMN_Trace1(String msg) {
        Debug.trace1(msg);
    }

    /**
     * Writes a trace message of level 3 (detail).
     * @param msg the message
     */
    public static void CMN_Trace3(String msg) {
        Debug.trace3(msg);
    }

    /**
     * Reports a message of a command's outcome.
     * @param msg the message
     */
    public static void CMN_HandleOutput(String msg) {
        Debug.trace1(msg);
    }
}
