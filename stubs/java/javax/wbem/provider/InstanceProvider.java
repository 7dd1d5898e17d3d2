/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.provider), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.provider;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;

/**
 * A provider of the instances of a class.
 */
public interface InstanceProvider extends Provider {

    /**
     * Creates an instance.
     * @param op the class or instance path
     * @param ci the new instance
     * @return the name of the new instance
     * @exception CIMException when it cannot be created
     */
    CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException;

    /**
     * Returns one instance.
     * @param op the instance name
     * @param localOnly only the class's own properties
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @param cc the class
     * @return the instance
     * @exception CIMException when it cannot be read
     */
    CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
                            boolean includeClassOrigin, String[] propertyList, CIMClass cc)
        throws CIMException;

    /**
     * Returns all instances of the class.
     * @param op the class path
     * @param localOnly only the class's own properties
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @param cc the class
     * @return the instances
     * @exception CIMException when they cannot be read
     */
    CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly,
                                     boolean includeQualifiers, boolean includeClassOrigin,
                                     String[] propertyList, CIMClass cc) throws CIMException;

    /**
     * Returns the names of all instances of the class.
     * @param op the class path
     * @param cc the class
     * @return the names
     * @exception CIMException when they cannot be read
     */
    CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) throws CIMException;

    /**
     * Changes an instance.
     * @param op the instance name
     * @param ci the new values
     * @exception CIMException when it cannot be changed
     */
    void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException;

    /**
     * Deletes an instance.
     * @param op the instance name
     * @exception CIMException when it cannot be deleted
     */
    void deleteInstance(CIMObjectPath op) throws CIMException;

    /**
     * Runs a query on the instances of the class.
     * @param op the class path
     * @param query the query text
     * @param ql the query language, "WQL"
     * @param cc the class
     * @return the instances that match, reduced to the properties selected
     * @exception CIMException when the query fails
     */
    CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
        throws CIMException;
}
