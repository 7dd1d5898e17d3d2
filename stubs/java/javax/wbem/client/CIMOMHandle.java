/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.client), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.client;

import java.util.Enumeration;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;

/**
 * What a provider may ask of the CIM object manager that loaded it.
 */
public interface CIMOMHandle {

    /**
     * Returns a class.
     * @param op the class path
     * @param localOnly only the class's own elements
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return the class
     * @exception CIMException when the class is unknown
     */
    CIMClass getClass(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
                      boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /**
     * Returns the names of the instances of a class.
     * @param op the class path
     * @return an Enumeration of CIMObjectPath
     * @exception CIMException when the class's provider fails
     */
    Enumeration enumerateInstanceNames(CIMObjectPath op) throws CIMException;

    /**
     * Returns one instance.
     * @param op the instance name
     * @param localOnly only the class's own properties
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return the instance
     * @exception CIMException when it does not exist
     */
    CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
                            boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /**
     * Runs a query on the instances of a class.
     * @param op the class path
     * @param query the query text
     * @param ql the query language, "WQL"
     * @return an Enumeration of CIMInstance
     * @exception CIMException when the query fails
     */
    Enumeration execQuery(CIMObjectPath op, String query, String ql) throws CIMException;
}
