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
 * Instance provider for the association between the operating system (GroupComponent) and each
 * Solaris_Process (PartComponent). Only reads are served; create, modify and delete always throw
 * CIM_ERR_NOT_SUPPORTED.
 */
public class Solaris_OSProcess implements InstanceProvider {

     private CIMOMHandle cimomhandle = null;
     private LogUtil util = null;
     public static final String ROOT_CIMV2 = "root/cimv2";


	/**
     * Initializes already instantiated OSProcess Object.
     * @param cimomhandle  reference to the cimomhandle
     */
    public void initialize(CIMOMHandle cimomhandle) {
        // The enumerate methods use this handle, so initialize must run before either of them.
        this.cimomhandle = cimomhandle;
        util = LogUtil.getInstance(cimomhandle);
    }


     /**
      * Provide chance for indicating that an unload is pending.
      *
      * @exception CIMException if cleanup operation fails.
      */
     public void cleanup()
		    throws CIMException {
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

		CIMObjectPath solarisProcess = null;
		CIMObjectPath operatingSystem = null;
		// Key names are matched ignoring case. A key missing from the path leaves its reference
		// null, and that null is still set as the property value.
		Enumeration e = op.getKeys().elements();
		while( e.hasMoreElements() ) {
			CIMProperty cp =  (CIMProperty)e.nextElement();
			if( cp.getName().equalsIgnoreCase("GroupComponent") ) {
				operatingSystem = (CIMObjectPath)cp.getValue().getValue();
			}
			if( cp.getName().equalsIgnoreCase("PartComponent") ) {
				solarisProcess = (CIMObjectPath)cp.getValue().getValue();
			}
		}

		// The instance is built from the request path alone. The referenced objects are not looked
		// up, so this does not check that they exist.
		CIMInstance ci = cc.newInstance();
		ci.setProperty("GroupComponent", new CIMValue(operatingSystem) );
		ci.setProperty("PartComponent", new CIMValue(solarisProcess));
		// Trimming to local elements happens before filtering, so the property list applies only
		// to what remains.
		if(localOnly){
			ci = ci.localElements();
		}


		return ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin);
	}


	/**
    *
    * Returns an instance associating each Solaris_Process with the
    * operating system.
    *
    */
	public CIMInstance[] enumerateInstances(CIMObjectPath op,
	        boolean localOnly, boolean includeQualifiers,
	        boolean includeClassOrigin,
	        String[] propertyList, CIMClass cc)
	        throws CIMException {

		Vector associations = new Vector();
		CIMObjectPath processCOP = new CIMObjectPath("Solaris_Process", ROOT_CIMV2);
		CIMObjectPath OSCOP = new CIMObjectPath("Solaris_OperatingSystem", ROOT_CIMV2);
		// Only the last operating system name returned is kept. If none is returned, the
		// class-only path built above becomes the GroupComponent.
		Enumeration e = cimomhandle.enumerateInstanceNames(OSCOP);
		while( e.hasMoreElements() ) {
			OSCOP = (CIMObjectPath)e.nextElement();
		}
		// One association per process, all sharing the same GroupComponent. If there are no
		// processes, the result is an empty array, not null.
		e = cimomhandle.enumerateInstanceNames(processCOP);
		while( e.hasMoreElements() ) {
			
			// Each process gets a new instance, so later passes do not overwrite entries already
			// added.
			CIMInstance ci = cc.newInstance();
			processCOP = (CIMObjectPath)e.nextElement();
			ci.setProperty("GroupComponent", new CIMValue(OSCOP) );
			ci.setProperty("PartComponent", new CIMValue(processCOP));
			if(localOnly){
				ci = ci.localElements();
			}
			associations.addElement(ci.filterProperties(propertyList, 
				includeQualifiers, includeClassOrigin));
		}

		CIMInstance[] ciArray = new CIMInstance[associations.size()];
		associations.toArray(ciArray);
		return ciArray;
	}


	/**
    *
    * Returns the object paths associating each Solaris_Process with the
    * operating system.
    *
    */
	public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
        throws CIMException{
	
		Vector associations = new Vector();
		CIMObjectPath processCOP = new CIMObjectPath("Solaris_Process", ROOT_CIMV2);
		CIMObjectPath OSCOP = new CIMObjectPath("Solaris_OperatingSystem", ROOT_CIMV2);
		// The operating system is chosen the same way as in enumerateInstances, so names and
		// instances agree.
		Enumeration e = cimomhandle.enumerateInstanceNames(OSCOP);
		while( e.hasMoreElements() ) {
			OSCOP = (CIMObjectPath)e.nextElement();
		}
	
		e = cimomhandle.enumerateInstanceNames(processCOP);
		while( e.hasMoreElements() ) {
			// Class name and namespace come from the request path. The key names match those
			// getInstance reads, so each returned path can be passed back to it.
			CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
			processCOP = (CIMObjectPath)e.nextElement();
			cop.addKey("GroupComponent", new CIMValue(OSCOP));
			cop.addKey("PartComponent", new CIMValue(processCOP));
			associations.addElement(cop);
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
	public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
		throws CIMException {
		// Callers get null, not an empty array or an exception.
		return null;
	}

}
