/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.provider), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.provider;

import javax.wbem.cim.CIMException;
import javax.wbem.client.CIMOMHandle;

/**
 * What every provider offers the object manager that loads it.
 */
public interface Provider {

    /**
     * Called once, before any operation.
     * @param cimomhandle the handle through which the provider calls the object manager
     * @exception CIMException when the provider cannot start
     */
    void initialize(CIMOMHandle cimomhandle) throws CIMException;

    /**
     * Called before the provider is unloaded.
     * @exception CIMException when the provider cannot clean up
     */
    void cleanup() throws CIMException;
}
