package com.sun.wbem.solarisprovider.assoc;

import com.sun.wbem.utility.log.LogUtil;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.InstanceProvider;

/**
 * Instance provider for the association between each operating system (Antecedent) and the
 * computer system (Dependent). Only reads are served; create, modify and delete always throw
 * CIM_ERR_NOT_SUPPORTED.
 */
public class Solaris_RunningOS implements InstanceProvider {

    private CIMOMHandle cimomHandle = null;
    private LogUtil util = null;
    /**
     * These class names are in lower case. CIM matches class names without regard to case.
     */
    public static final String OS_CLASS = "solaris_operatingsystem";
    public static final String SYSTEM_CLASS = "solaris_computersystem";

    public void initialize(CIMOMHandle cimomHandle) {
		this.cimomHandle = cimomHandle;
    	util = LogUtil.getInstance(cimomHandle);

    }

    /**
    * Provide chance for indicating that an unload is pending.
    *
    * @exception CIMException if cleanup operation fails.
    */
    public void cleanup() throws CIMException {
    }


    /**
    * Retrieves an Instance of a type of object.
    *
    * @param op   Contains the user specified object path of the object instance
    * @param localOnly   Indicates if only local properties should be returned
    * @param includeQualifiers   Indicates if qualifiers should be returned
    * @param includeClassOrigin   Indicates if ClassOrigin attributes should be returned
    * @param propertyList  Contains the list of properties requested for the CIMInstance
    * @param cc   Reference to the CIMClass which defines this class of object.
    * @return CIMInstance is the instance of the object
    * @exception CIMException if the operation fails.
    */
    public CIMInstance getInstance(CIMObjectPath op,
		boolean localOnly, boolean includeQualifiers,
		boolean includeClassOrigin,
		String[] propertyList, CIMClass cc)
    throws CIMException {

		CIMObjectPath solarisOS = null;
		CIMObjectPath computerSystem = null;

		// Key names are matched ignoring case. Antecedent holds the operating system path and
		// Dependent the computer system path. A missing key leaves its reference null, and that
		// null is still set on the instance.
		Enumeration e = op.getKeys().elements();
		while( e.hasMoreElements() ) {
			CIMProperty cp =  (CIMProperty)e.nextElement();
			if( cp.getName().equalsIgnoreCase("Antecedent") ) {
				solarisOS = (CIMObjectPath)cp.getValue().getValue();
			}
			if( cp.getName().equalsIgnoreCase("Dependent") ) {
				computerSystem = (CIMObjectPath)cp.getValue().getValue();
			}
		}

		// The instance is built from the request path alone. Neither referenced object is looked
		// up.
		CIMInstance ci = cc.newInstance();
		ci.setProperty("Antecedent", new CIMValue(solarisOS) );
		ci.setProperty("Dependent", new CIMValue(computerSystem));
		if(localOnly){
			ci = ci.localElements();
		}


		return ci.filterProperties(propertyList, includeQualifiers,
		    includeClassOrigin);
    }


    /**
    *
    * Returns all RunningOS instances.
    *
    */
    public CIMInstance[] enumerateInstances(CIMObjectPath op,
			boolean localOnly, boolean includeQualifiers,
			boolean includeClassOrigin, String[] propertyList,
			CIMClass cc)
    throws CIMException {

		Vector associations = new Vector();
		CIMObjectPath systemCOP = null;
		CIMObjectPath osCOP = null;

		try {
		    osCOP = new CIMObjectPath(OS_CLASS);
		    systemCOP = new CIMObjectPath(SYSTEM_CLASS);
		    // The paths are created with only a class name, so the namespace has to be set before
		    // enumerating.
		    systemCOP.setNameSpace("root/cimv2");
		    osCOP.setNameSpace("root/cimv2");

		    // Both enumerations are fetched before either is read.
		    Enumeration systemEnum =
			cimomHandle.enumerateInstanceNames(systemCOP);
		    Enumeration osEnum = cimomHandle.enumerateInstanceNames(osCOP);

		    // Only the last computer system name is kept. If none is returned, the class-only path
		    // stays as the Dependent of every entry.
		    while( systemEnum.hasMoreElements() ) {
				systemCOP = (CIMObjectPath)systemEnum.nextElement();
		    }

		    // One association per operating system name. If there are none, the result is an empty
		    // array.
		    while( osEnum.hasMoreElements() ) {

				CIMInstance ci = cc.newInstance();
				ci.setProperty("Antecedent", new CIMValue(
					(CIMObjectPath)osEnum.nextElement()));
				ci.setProperty("Dependent", new CIMValue(systemCOP));
				if (localOnly) {
					ci = ci.localElements();
				}
				associations.addElement(ci.filterProperties(propertyList,
						      includeQualifiers, includeClassOrigin));
		    }
		} catch(Exception e) {
		    // Any failure, including a CIMException from the handle, is rethrown as CIM_ERR_FAILED
		    // with the original as its cause. The caller therefore never sees the handle's own
		    // error code directly.
		    throw new CIMException(CIMException.CIM_ERR_FAILED, e);
		}
		CIMInstance[] ciArray = new CIMInstance[associations.size()];
		associations.toArray(ciArray);
		return ciArray;
    }


    /**
    *
    * Returns a list of the object paths of RunningOS instances
    *
    */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
    throws CIMException{

		Vector associations = new Vector();
		CIMObjectPath systemCOP = null;
		CIMObjectPath osCOP = null;

		try {
		    osCOP = new CIMObjectPath(OS_CLASS);
		    systemCOP = new CIMObjectPath(SYSTEM_CLASS);
		    systemCOP.setNameSpace("root/cimv2");
		    osCOP.setNameSpace("root/cimv2");

		    Enumeration systemEnum =
			cimomHandle.enumerateInstanceNames(systemCOP);
		    Enumeration osEnum = cimomHandle.enumerateInstanceNames(osCOP);

		    // The computer system is chosen the same way as in enumerateInstances, so names and
		    // instances agree.
		    while( systemEnum.hasMoreElements() ) {
				systemCOP = (CIMObjectPath)systemEnum.nextElement();
		    }

		    while( osEnum.hasMoreElements() ) {
				// Class and namespace come from the request path. The key names match those
				// getInstance reads, so each path can be passed back to it.
				CIMObjectPath cop = new
				    CIMObjectPath(op.getObjectName(), op.getNameSpace());
				osCOP = (CIMObjectPath)osEnum.nextElement();
				cop.addKey("Antecedent", new CIMValue(osCOP));
				cop.addKey("Dependent", new CIMValue(systemCOP));
				associations.addElement(cop);
		    }
		} catch(Exception e) {
		    throw new CIMException(CIMException.CIM_ERR_FAILED, e);
		}
		CIMObjectPath[] copArray = new CIMObjectPath[associations.size()];
		associations.toArray(copArray);
		return copArray;
    }


    /**
    * Modifying instances is not supported.
    *
    * @param cop  the CIMObjectPath that identifies the object to be modifed.
    * @param ci  the CIMInstance that has the properties to modified.
    * @exception CIMException always, with CIM_ERR_NOT_SUPPORTED.
    */
    public void setInstance(CIMObjectPath cop, CIMInstance ci)
    throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
    * Creating instances is not supported.
    *
    * @param cop   the CIMObjectPath that identifies the object to be created.
    * @param ci  the CIMInstance that has the properties of object to create.
    * @return never returns normally.
    * @exception CIMException always, with CIM_ERR_NOT_SUPPORTED.
    */
    public CIMObjectPath createInstance(CIMObjectPath cop, CIMInstance ci)
		throws CIMException {

        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
    * Deleting instances is not supported.
    *
    * @param cp  the CIMObjectPath that identifies the instance to be deleted.
    * @exception CIMException always, with CIM_ERR_NOT_SUPPORTED.
    */
    public void deleteInstance(CIMObjectPath cp)
    throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
    * Queries are not supported.
    *
    * @param op  the CIMObjectPath that represents the namespace for the query
    * @param query the query string
    * @param ql    the query string language
    * @param cc   the CIMClass of the object that is to be queried.
    * @return always null
    * @exception CIMException if the operation fails.
    */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql,
	    CIMClass cc) throws CIMException {

		// Callers get null, not an empty array or an exception.
		return null;
    }
}
