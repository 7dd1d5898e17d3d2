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
        // Level 1 is for main events, level 3 for detail.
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
        // Goes to the level-1 trace, the same as CMN_Trace1.
        Debug.trace1(msg);
    }

    /**
     * Runs a command, with no shell, and, if asked, waits for it.
     * @param cmd the command and its arguments, one word each
     * @param wait true to wait for the command to end
     * @exception Exception when it cannot be run, or ends with a non-zero status
     */
    public static void CMN_exec(String[] cmd, boolean wait) throws Exception {
        // The array form passes each word as one argument, so spaces or shell characters in a word
        // are not split or expanded.
        Process p = Runtime.getRuntime().exec(cmd);
        // When wait is false the exit status is never checked and no failure is reported.
        if (wait && p.waitFor() != 0) {
            // Only the command's name: its arguments may hold a clear-text password.
            throw new Exception(cmd[0] + " failed: " + p.exitValue());
        }
    }
}
