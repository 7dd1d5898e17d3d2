/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.client), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.client;

import javax.wbem.cim.CIMException;

/**
 * An error raised when the caller lacks a right.
 */
public class CIMSecurityException extends CIMException {

    /** The caller is not granted the operation. */
    public static final String CIM_ERR_ACCESS_DENIED = "CIM_ERR_ACCESS_DENIED";

    /**
     * @param id the error id
     * @param arg1 the argument, e.g. the right missing
     */
    public CIMSecurityException(String id, Object arg1) {
        super(id, arg1);
    }
}
