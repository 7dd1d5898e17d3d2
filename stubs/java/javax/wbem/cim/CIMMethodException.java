/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An error of a method call.
 */
public class CIMMethodException extends CIMException {

    /** The method named does not exist. */
    public static final String NO_SUCH_METHOD = "NO_SUCH_METHOD";

    /**
     * An error with its id.
     * @param id the error id
     */
    public CIMMethodException(String id) {
        super(id);
    }

    /**
     * An error with its id and two arguments.
     * @param id the error id
     * @param arg1 the method name
     * @param arg2 the class name
     */
    public CIMMethodException(String id, Object arg1, Object arg2) {
        super(id, arg1, arg2);
    }
}
