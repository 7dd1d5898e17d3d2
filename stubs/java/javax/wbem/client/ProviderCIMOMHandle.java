/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.client), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.client;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.provider.InstanceProvider;

/**
 * The handle the CIM object manager gives its providers, with the calls only providers make.
 */
public interface ProviderCIMOMHandle extends CIMOMHandle {

    /**
     * Returns the instances of a class.
     * @param op the class path
     * @param deep with the instances of subclasses
     * @param localOnly only the class's own properties
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return an Enumeration of CIMInstance
     * @exception CIMException when the class's provider fails
     */
    Enumeration enumerateInstances(CIMObjectPath op, boolean deep, boolean localOnly,
                                   boolean includeQualifiers, boolean includeClassOrigin,
                                   String[] propertyList) throws CIMException;

    /**
     * Hands an indication to the object manager.
     * @param nameSpace the namespace of the event
     * @param indication the indication instance
     * @exception CIMException when it cannot be delivered
     */
    void deliverEvent(String nameSpace, CIMInstance indication) throws CIMException;

    /**
     * Returns the object manager's own instance store.
     * @return the store, as an instance provider
     * @exception CIMException when there is none
     */
    InstanceProvider getInternalProvider() throws CIMException;
}
