/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * A CIM error: an error id such as CIM_ERR_FAILED and the arguments that describe it.
 */
public class CIMException extends Exception {

    /** A general failure. */
    public static final String CIM_ERR_FAILED = "CIM_ERR_FAILED";
    /** The operation is not served. */
    public static final String CIM_ERR_NOT_SUPPORTED = "CIM_ERR_NOT_SUPPORTED";
    /** A parameter is missing or wrong. */
    public static final String CIM_ERR_INVALID_PARAMETER = "CIM_ERR_INVALID_PARAMETER";
    /** The query cannot be parsed or run. */
    public static final String CIM_ERR_INVALID_QUERY = "CIM_ERR_INVALID_QUERY";
    /** The named object does not exist. */
    public static final String CIM_ERR_NOT_FOUND = "CIM_ERR_NOT_FOUND";
    /** The object to create exists already. */
    public static final String CIM_ERR_ALREADY_EXISTS = "CIM_ERR_ALREADY_EXISTS";

    private String id;
    private Object[] params;

    /**
     * An error with its id.
     * @param id the error id
     */
    public CIMException(String id) {
        this(id, new Object[0]);
    }

    /**
     * An error with its id and one argument.
     * @param id the error id
     * @param arg1 the argument: a text, an object or the exception that caused it
     */
    public CIMException(String id, Object arg1) {
        this(id, new Object[] {arg1});
    }

    /**
     * An error with its id and two arguments.
     * @param id the error id
     * @param arg1 the first argument
     * @param arg2 the second argument
     */
    public CIMException(String id, Object arg1, Object arg2) {
        this(id, new Object[] {arg1, arg2});
    }

    private CIMException(String id, Object[] params) {
        super(id);
        this.id = id;
        this.params = params;
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Throwable && getCause() == null) {
                initCause((Throwable) params[i]);
            }
        }
    }

    /**
     * Returns the error id.
     * @return the id, e.g. CIM_ERR_FAILED
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the arguments of the error.
     * @return the arguments, never null
     */
    public Object[] getParams() {
        return params;
    }

    /**
     * The id followed by the arguments.
     * @return the text of the error
     */
    public String getMessage() {
        StringBuffer buf = new StringBuffer(String.valueOf(id));
        for (int i = 0; i < params.length; i++) {
            buf.append(i == 0 ? ": " : ", ").append(params[i]);
        }
        return buf.toString();
    }
}
