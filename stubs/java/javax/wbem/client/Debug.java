/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.client), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.client;

/**
 * Trace output of the object manager. Level 1 traces are printed to the standard error when
 * the system property cimom.debug is 1 or more, level 3 traces when it is 3 or more.
 */
public class Debug {

    private Debug() {
    }

    /**
     * Traces a message at level 1.
     * @param msg the message
     */
    public static void trace1(String msg) {
        trace(1, msg, null);
    }

    /**
     * Traces a message and an exception at level 1.
     * @param msg the message
     * @param e the exception
     */
    public static void trace1(String msg, Exception e) {
        trace(1, msg, e);
    }

    /**
     * Traces a message at level 3.
     * @param msg the message
     */
    public static void trace3(String msg) {
        trace(3, msg, null);
    }

    /**
     * Traces a message and an exception at level 3.
     * @param msg the message
     * @param e the exception
     */
    public static void trace3(String msg, Exception e) {
        trace(3, msg, e);
    }

    private static void trace(int level, String msg, Exception e) {
        if (Integer.getInteger("cimom.debug", 0).intValue() >= level) {
            System.err.println("trace" + level + ": " + msg + (e == null ? "" : ": " + e));
        }
    }
}
