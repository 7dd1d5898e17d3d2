/*
 * Stand-in for the CIM object manager's provider API (javax.wbem.provider), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.provider;

import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;

/**
 * A provider of an association class.
 */
public interface AssociatorProvider extends Provider {

    /**
     * Returns the objects associated with an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param resultClass the class of the objects wanted, or null
     * @param role the object's role, or null
     * @param resultRole the role of the objects wanted, or null
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return a Vector of CIMInstance
     * @exception CIMException when they cannot be read
     */
    Vector associators(CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
                       String role, String resultRole, boolean includeQualifiers,
                       boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /**
     * Returns the names of the objects associated with an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param resultClass the class of the objects wanted, or null
     * @param role the object's role, or null
     * @param resultRole the role of the objects wanted, or null
     * @return the names
     * @exception CIMException when they cannot be read
     */
    CIMObjectPath[] associatorNames(CIMObjectPath assocName, CIMObjectPath objectName,
                                    String resultClass, String role, String resultRole)
        throws CIMException;

    /**
     * Returns the associations that refer to an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param role the object's role, or null
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return a Vector of CIMInstance
     * @exception CIMException when they cannot be read
     */
    Vector references(CIMObjectPath assocName, CIMObjectPath objectName, String role,
                      boolean includeQualifiers, boolean includeClassOrigin,
                      String[] propertyList) throws CIMException;

    /**
     * Returns the names of the associations that refer to an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param role the object's role, or null
     * @return the names
     * @exception CIMException when they cannot be read
     */
    CIMObjectPath[] referenceNames(CIMObjectPath assocName, CIMObjectPath objectName,
                                   String role) throws CIMException;
}
