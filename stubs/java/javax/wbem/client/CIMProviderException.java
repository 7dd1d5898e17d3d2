/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.client), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.client;

import javax.wbem.cim.CIMException;

/**
 * An error raised by a provider.
 */
public class CIMProviderException extends CIMException {

    /** A provider's own failure, with its message as argument. */
    public static final String GENERAL_EXCEPTION = "GENERAL_EXCEPTION";

    /**
     * @param id the error id
     */
    public CIMProviderException(String id) {
        super(id);
    }

    /**
     * @param id the error id
     * @param arg1 the argument, usually the message
     */
    public CIMProviderException(String id, Object arg1) {
        super(id, arg1);
    }
}
