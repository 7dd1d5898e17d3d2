package com.sun.wbem.solarisprovider.productregistry;

import com.sun.wbem.prodreg.ProdRegAPI;
import com.sun.wbem.prodreg.RegistryComponent;
import com.sun.wbem.prodreg.SoftwareElement;
import com.sun.wbem.prodreg.SoftwareFeature;
import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * An encapsulation of the relationship between a SoftwareElement and a
 * SoftwareFeature. A SoftwareFeature requires the installation of a
 * SoftwareElement.
 */
public class
   Solaris_SoftwareFeatureSoftwareElementDependency
	implements	InstanceProvider, Authorizable {

    private CIMOMHandle cimomhandle = null;
    private LogUtil util = null;
	private ProviderUtility prov_util = null;

    // class name
    private String PROVIDER_NAME = "Solaris_SoftwareFeatureSoftwareElementDependency";

	public static final String REGISTRY_MODIFY_RIGHT = "solaris.admin.prodreg.modify";

	public static final String REGISTRY_DELETE_RIGHT = "solaris.admin.prodreg.delete";

	public static final String REGISTRY_READ_RIGHT = "solaris.admin.prodreg.read";	

    /**
     * Initializes the logger, ProviderUtility and cimomhandle
     *
     * @param cimomhandle the CIMOMHandle
     * @exception CIMException a standard CIM Exception
     */

    public void
    initialize(CIMOMHandle cimomhandle) throws CIMException {
	    // The message is built before the try so the catch can log it.
	    String	msg[] = { "Initializing " + PROVIDER_NAME };
		
	try {
	    this.cimomhandle = cimomhandle;
	    // If this call fails, util is not yet assigned when the catch runs.
	    util = LogUtil.getInstance(cimomhandle);
		prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
	} catch (CIMException e) {
	    util.writeLog(PROVIDER_NAME, "LM_6033", "LM_6034", msg,
			  "Error", false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED, "Cannot Initialize " + PROVIDER_NAME + " with " + e.toString());
	}
    }
    
    public void
	cleanup() throws CIMException {
    }
   


    /**
     * getInstance() builds the instance from the RequiredElement and
     * DependentFeature keys of the given object path
     *
     * @param CIMObjectPath -  The ObjectPath of the Instance
     * @param localOnly -  A flag indicating if only local
     * @param includeQualifiers -  A flag indicating if type
     * qualifiers should be returned
     * @param includeClassOrigin -  A flag indicating if origin of class elements should be returned
     * @param CIMClass -  CIMClass that defines the object
     *
     * @return A CIMInstance that is defined by the ObjectPath
     */	
    public CIMInstance
	getInstance(CIMObjectPath	op, boolean		localOnly,
		    boolean		includeQualifiers,
		    boolean		includeClassOrigin,
		    String	propList[],
		    CIMClass	cc) throws CIMException {
	String msg[] = { "getting properties for " + PROVIDER_NAME };
	CIMObjectPath	req =	null;
	CIMObjectPath	depend = null;
	CIMInstance	ci = null;

	// The rights check is outside the try, so an authorization failure reaches the caller
	// unchanged and is not logged here.
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);

	try {
	    // Keys match case-insensitively. A missing key leaves its reference null, and that null is
	    // still set on the instance. The registry is not consulted, so a path naming no real
	    // dependency still yields an instance.
	    Enumeration e = op.getKeys().elements();
	    while (e.hasMoreElements()) {
		CIMProperty cp = (CIMProperty)e.nextElement();
		if (cp.getName().equalsIgnoreCase("RequiredElement")) {
		    req = (CIMObjectPath)cp.getValue().getValue();
		}
		if (cp.getName().equalsIgnoreCase("DependentFeature")) {
		    depend = (CIMObjectPath)cp.getValue().getValue();
		}
	    }
	    ci = cc.newInstance();
	    ci.setProperty("RequiredElement", new CIMValue(req));
	    ci.setProperty("DependentFeature", new CIMValue(depend));

	    if (localOnly ) {
		ci = ci.localElements();
	    }
	    return (ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
	} catch (Exception e) {
	    util.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", msg,
			  "Error", false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED, "get Instances Failed for " + PROVIDER_NAME + " with " + e.toString());
	}
    }
    
    /**
     * enumerateInstances method lists the association of all SoftwareElements to
     * SoftwareFeature
     *
     * @param   CIMObjectPath -  The ObjectPath of parent Instances
     * @param	localOnly -  A flag indicating if only local properties should be returned
     * @param	includeQualifiers -  A flag indicating if qualifiers should be returned
     * @param   includeClassOrigin -  A flag indicating if origin of class elements should be returned
     * @param   propList -  A list of properties to return in each instance.
     * @param   CIMClass -  CIMClass that defines the object
     * @exception CIMException a standard CIM Exception
     * @return The Array  of instances
     */
    public CIMInstance[]
	enumerateInstances(CIMObjectPath	op,
			   boolean		localOnly,
			   boolean		includeQualifiers,
			   boolean		includeClassOrigin,
			   String		propList[],
			   CIMClass		cc)
	throws CIMException {

	String msg[] = { "enumerating properties for " + PROVIDER_NAME };

		prov_util.checkRights(REGISTRY_READ_RIGHT, op);

		Vector SoftFeatureElementDepend = new Vector();
	
	    try {
	    	// The whole registry is loaded on each call; only SoftwareFeature entries produce
	    	// associations.
	    	ProdRegAPI api = new ProdRegAPI(null);
		
			RegistryComponent RegComp[] = api.getAll();
			
			for (int i = 0; i < RegComp.length; i++) {
				RegistryComponent rc = RegComp[i];
				
				// These paths only supply the class name and namespace. Fresh copies are made each
				// iteration so Name keys do not carry over between features or elements.
				CIMObjectPath depend = new CIMObjectPath("Solaris_SoftwareFeature");
				CIMObjectPath req = new CIMObjectPath("Solaris_SoftwareElement");
				CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(), depend.getNameSpace());
			 if (rc instanceof SoftwareFeature) {
				 String uName = rc.getUniqueName();
				 depend_cop.addKey("Name", new CIMValue(uName));
				 depend_cop.addKey("IdentifyingNumber", new CIMValue(rc.getID()));
				 
				 RegistryComponent reqComp[] = api.getRequiredComponents(rc);
		
				 // A feature produces one instance for each SoftwareElement it requires, and
				 // none when it requires no SoftwareElement.
				 if (reqComp != null) {
		
					 for (int ii=0; ii < reqComp.length; ii++) {
						 if (reqComp[ii] instanceof SoftwareElement) {
							 String name = reqComp[ii].getUniqueName();
							 CIMInstance ci = cc.newInstance();
							 ci.setProperty("DependentFeature", new CIMValue(depend_cop));
							 CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(), req.getNameSpace());
							 req_cop.addKey("Name", new CIMValue(name));
							 ci.setProperty("RequiredElement", new CIMValue(req_cop));
					 
							 // Narrowing and filtering are done per instance, so each element of the
							 // result is already in its final form.
							 if (localOnly ) {
								 ci = ci.localElements();
							 }
					 
							 SoftFeatureElementDepend.addElement(ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
						 }
					 }
				 }
			 }
			}
			CIMInstance[] ciArray = new CIMInstance[SoftFeatureElementDepend.size()];
			SoftFeatureElementDepend.toArray(ciArray);
			return ciArray;
	
		} catch (Exception e) {
			util.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", msg,
					  "FAILURE", false, 0, 2);
			throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of " + PROVIDER_NAME + " Failed " + "with error " + e.toString() );
		}
    }


	/**
	 * enumerateInstanceNames method lists the association of all SoftwareElements to
	 * SoftwareFeature
	 *
	 * @param   CIMObjectPath -  The ObjectPath of parent Instances
	 * @param   CIMClass -  CIMClass that defines the object
	 * @exception CIMException a standard CIM Exception
	 * @return The Array  of ObjectPaths
	 */
	public CIMObjectPath[]
	enumerateInstanceNames( CIMObjectPath   op,
	  CIMClass	 		cc)
    throws CIMException
	{

		String msg[] = { "enumerating properties for " + PROVIDER_NAME };

		prov_util.checkRights(REGISTRY_READ_RIGHT, op);	

		Vector SoftFeatureElementDepend = new Vector();
	
	    try {
	    	ProdRegAPI api = new ProdRegAPI(null);
		
			RegistryComponent RegComp[] = api.getAll();
			
			for (int i = 0; i < RegComp.length; i++) {
				RegistryComponent rc = RegComp[i];
				
				CIMObjectPath depend = new CIMObjectPath("Solaris_SoftwareFeature");
				CIMObjectPath req = new CIMObjectPath("Solaris_SoftwareElement");
				CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(), depend.getNameSpace());
			 if (rc instanceof SoftwareFeature) {
				 String uName = rc.getUniqueName();
				 depend_cop.addKey("Name", new CIMValue(uName));
				 depend_cop.addKey("IdentifyingNumber", new CIMValue(rc.getID()));
				 
				 RegistryComponent reqComp[] = api.getRequiredComponents(rc);
		
				 if (reqComp != null) {
		
					 for (int ii=0; ii < reqComp.length; ii++) {
						 if (reqComp[ii] instanceof SoftwareElement) {
							 String name = reqComp[ii].getUniqueName();
							 // Names use the class and namespace of the caller's path, with both
							 // references as keys, one name per required element. This mirrors
							 // enumerateInstances without building instances.
							 CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
							 cop.addKey("DependentFeature", new CIMValue(depend_cop));
							 CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(), req.getNameSpace());
							 req_cop.addKey("Name", new CIMValue(name));
							 cop.addKey("RequiredElement", new CIMValue(req_cop));
							 SoftFeatureElementDepend.addElement(cop);
						 }
					 }
				 }
			 }
			}
			CIMObjectPath[] copArray = new CIMObjectPath[SoftFeatureElementDepend.size()];
			SoftFeatureElementDepend.toArray(copArray);
			return copArray;
	
		} catch (Exception e) {
			util.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", msg,
					  "FAILURE", false, 0, 2);
			throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of " + PROVIDER_NAME + " Failed " + "with error " + e.toString() );
		}
	}


    /**
	 * createInstance operation not implemented.
	 */
    public CIMObjectPath
	createInstance(CIMObjectPath	op,
		       CIMInstance	ci) throws CIMException {
	// Associations are only derived from the registry, so they cannot be created or changed
	// through this provider.
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }
    
	/**
	 * setInstance operation not implemented.
	 */
    public void
	setInstance(CIMObjectPath	op,
		    CIMInstance	ci) throws CIMException {

	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }
    
    /**
     * deleteInstance used to delete the 
     * SoftwareElement that is required by the
     * SoftwareFeature.
     *
     * @param CIMObjectPath - The ObjectPath of parent Instances
     */
	public void
	deleteInstance(CIMObjectPath	op) throws CIMException {
		String msg[] = { "Deleting association for " + PROVIDER_NAME };
		CIMObjectPath	depend = null;
		CIMObjectPath	req =	null;
		String reqID = null;
		boolean removed = false;

		int SUCCESS = 1;

		prov_util.checkRights(REGISTRY_DELETE_RIGHT, op);

		try {
			ProdRegAPI api = new ProdRegAPI(null);

			RegistryComponent RegComp[] = api.getAll();	       

			// The IdentifyingNumber key inside the DependentFeature path picks the feature, and
			// the Name key inside RequiredElement the element. Without the IdentifyingNumber key
			// reqID stays null and equalsIgnoreCase(null) is false, so nothing is removed.
			Enumeration e = op.getKeys().elements();
		    while (e.hasMoreElements()) {
				CIMProperty cp = (CIMProperty)e.nextElement();
				if (cp.getName().equalsIgnoreCase("DependentFeature")) {
					depend = (CIMObjectPath)cp.getValue().getValue();
					Enumeration e2 = depend.getKeys().elements();
					while (e2.hasMoreElements()) {
						CIMProperty cp2 = (CIMProperty)e2.nextElement();
						if (cp2.getName().equalsIgnoreCase("IdentifyingNumber")) {
							reqID = (String)cp2.getValue().getValue();
						} 
					}

				} 
				if (cp.getName().equalsIgnoreCase("RequiredElement")) {
					req = (CIMObjectPath)cp.getValue().getValue();
				}
			}


			// Only the named SoftwareElement required by the matching feature is removed.
			// Features whose ID differs still go through the loop and are re-registered unchanged.
			for (int i = 0; i < RegComp.length; i++) {
				RegistryComponent rc = RegComp[i];
				if (rc instanceof SoftwareFeature) {
					String id = rc.getID();
					RegistryComponent reqComp[] = api.getRequiredComponents(rc);
					
					if (reqComp != null) {

						for (int ii=0; ii < reqComp.length; ii++) {
							if (reqComp[ii] instanceof SoftwareElement) {
								// remove
								if ( id.equalsIgnoreCase(reqID) && req.getKeys().contains(
									new CIMProperty("Name", new CIMValue(reqComp[ii].getUniqueName())))) {
									removed = true;
									// The registry calls report success as 1. Any other result
									// aborts the delete.
									if (api.removeRequiredComponent(rc, reqComp[ii]) != SUCCESS ) {
										throw new CIMException(CIMException.CIM_ERR_FAILED, "Remove Failed for " + PROVIDER_NAME );
									}
								}
							}
						}
						// This runs for every feature with a non-null required list, whether or
						// not anything was removed, so the change is saved after the inner loop.
						if (api.register(rc) != SUCCESS) {
							throw new CIMException(CIMException.CIM_ERR_FAILED, "re-registration  for " + PROVIDER_NAME );
						}
					}
				}
			}	
		} catch (Exception e) {
			// The CIMExceptions thrown above are also caught here, logged and rewrapped as
			// CIM_ERR_FAILED with the original text appended.
			util.writeLog(PROVIDER_NAME, "LM_6047", "LM_6048", msg,
			"Error", false, 0, 0);
			throw new CIMException(CIMException.CIM_ERR_FAILED, "Delete Failed for " + PROVIDER_NAME + " with " + e.toString());
		}

		// No required element matched the path, so nothing was deleted.
		if (!removed) {
			throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
		}
		return;
	}

    /**
     * execQuery api, just enumerates all instances and then applies the query
     */

    public CIMInstance[]
	execQuery(CIMObjectPath cop, String query, String ql,CIMClass cimClass) 
	throws CIMException 
    {

		String msg[] = { "Query Error for " + PROVIDER_NAME };

		ByteArrayInputStream in =
	    new ByteArrayInputStream(query.getBytes());

		WQLParser parser = new WQLParser(in);
		Vector result = new Vector();

		try {
			// A query that is not a SELECT fails this cast and is reported as CIM_ERR_FAILED.
			SelectExp	q = (SelectExp)parser.querySpecification();

			SelectList	attrs = q.getSelectList();
			NonJoinExp	from = (NonJoinExp)q.getFromClause();
			QueryExp	where = q.getWhereClause();
			// Reads all instances with local properties only, no qualifiers or class origin and no
			// property filter. The rights check happens inside that call.
			CIMInstance	ciArray[] = enumerateInstances(cop, true, false, false, null, cimClass);


			for (int i = 0; i < ciArray.length; i++) {
				// A query without a WHERE clause keeps every instance; the select list then trims
				// each kept instance to the requested properties.
				if (where == null || where.apply(ciArray[i])) {
					result.addElement(attrs.apply(ciArray[i]));
				}
			} 
		}	 catch (Exception e) {
			util.writeLog(PROVIDER_NAME, "LM_6053", "LM_6054", msg,
			"Error", false, 0, 0);
			throw new CIMException(CIMException.CIM_ERR_FAILED, "Query Failed for " + PROVIDER_NAME + " with " + e.toString());
		} 
	  
	CIMInstance[] ciArray = new CIMInstance[result.size()];
	result.toArray(ciArray);
	return ciArray;
	}
	

	
}
