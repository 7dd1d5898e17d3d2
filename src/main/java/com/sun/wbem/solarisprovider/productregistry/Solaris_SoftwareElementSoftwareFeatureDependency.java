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
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

public class Solaris_SoftwareElementSoftwareFeatureDependency implements  InstanceProvider {

    // Reference to the cimom
    private CIMOMHandle cimomHandle = null;
    private LogUtil util = null;
    private ProviderUtility prov_util = null;
    private String PROVIDER_NAME =
	"Solaris_SoftwareElementSoftwareFeatureDependency";
    
    // Rights required : What users have what rights to do certain operations
    public static final String REGISTRY_MODIFY_RIGHT = 
      	   "solaris.admin.prodreg.modify";
    public static final String REGISTRY_DELETE_RIGHT =
         	"solaris.admin.prodreg.delete";
    public static final String REGISTRY_READ_RIGHT =
         	"solaris.admin.prodreg.read";
    
    
    /******************************************************************************
	  * Refer documentation for this method of the InstanceProvider class
	  *
	  *@param cimomhandle
	*******************************************************************************/

    public void initialize(CIMOMHandle cimomhandle) throws CIMException {
	String[] msg = {"Initializing "+PROVIDER_NAME};
	try {
	    // Stash away the vital pieces
	    this.cimomHandle = cimomhandle;

	    // If this call throws, util is still null, and the catch block below throws
	    // NullPointerException instead of CIMException.
	    util = LogUtil.getInstance(cimomhandle);;
	    prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
	    return;
	} catch (CIMException e) {
	    util.writeLog( PROVIDER_NAME, "LM_6033", "LM_6034", msg, "Error",false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
				   "Cannot Initialize " + PROVIDER_NAME + " with " + e.toString() );
	}
    }


    /*******************************************************************************
     * Refer documentation for this method of the InstanceProvider class
    ********************************************************************************/

    public void cleanup() throws CIMException {
    }


    /*******************************************************************************
     * Refer documentation for this method of the Provider class
     ********************************************************************************/

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
				    boolean includeQualifiers,
				    boolean includeClassOrigin,
				    String propertyList[],
				    CIMClass cimClass) throws CIMException {
	CIMInstance ci = null;
	String[] msg = {"getting properties for "+PROVIDER_NAME};

	// The read right is checked before any work, so a caller without it gets the exception from
	// checkRights and is never logged here.
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);//check read rights

	CIMObjectPath depend = null, req = null;

	try {
	    Enumeration e = op.getKeys().elements();
	    while (e.hasMoreElements()) {
		CIMProperty cp = (CIMProperty)e.nextElement();
		// Key names are compared without regard to case. A missing key leaves its reference null,
		// and a null CIMValue is then set on the instance.
		if (cp.getName().equalsIgnoreCase("DependentElement")) 
		    depend = (CIMObjectPath)cp.getValue().getValue();
		if (cp.getName().equalsIgnoreCase("RequiredFeature"))
		    req = (CIMObjectPath)cp.getValue().getValue();
	    }
	    // The instance.
	    ci = cimClass.newInstance();

	    ci.setProperty("DependentElement",
			   new CIMValue(depend));
	    ci.setProperty("RequiredFeature",new CIMValue(req));
	    // Filter the return attributes
	    if (localOnly) 
		ci = ci.localElements();

	    return ci.filterProperties(propertyList, includeQualifiers,
				       includeClassOrigin);
	} catch (Exception e) {
	    util.writeLog( PROVIDER_NAME, "LM_6023", "LM_6024", msg, "Error",false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
				   "getting properties Failed for " + PROVIDER_NAME + " with " + e.toString() );
	}
    }


    /*******************************************************************************
     * Refer documentation for this method of the Provider class
     ********************************************************************************/

    public CIMInstance[] enumerateInstances(CIMObjectPath op,
					     boolean localOnly,
					     boolean includeQualifiers,
					     boolean includeClassOrigin,
					     String propertyList[],
					     CIMClass cimClass) throws CIMException {
	String[] msg = {"enumerating properties for "+PROVIDER_NAME};
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);//check rights


	Vector SoftwareElementFeature = new Vector();
	try {
	    ProdRegAPI api = new ProdRegAPI(null);
	    // A fresh ProdRegAPI is opened on each call. Only SoftwareFeature entries produce
	    // instances, one per feature and dependent SoftwareElement.
	    RegistryComponent[] RegComp = api.getAll();
	    for ( int i = 0; i < RegComp.length; i++ ) {
		RegistryComponent rc = RegComp[i];
		CIMObjectPath depend = new CIMObjectPath("Solaris_SoftwareElement");
		CIMObjectPath req  = new CIMObjectPath("Solaris_SoftwareFeature");
		CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(),
							  req.getNameSpace());
		// req_cop and depend_cop are built new on each pass, so key names cannot carry over from
		// one feature or element to the next.
		if (rc instanceof SoftwareFeature) {
		    String uName = rc.getUniqueName();
		    req_cop.addKey("Name",new CIMValue(uName));
		    req_cop.addKey("IdentifyingNumber",new CIMValue(rc.getID()));
		    RegistryComponent[] dependComp = api.getDependentComponents(rc);
		    if (dependComp != null) {
			for (int ii = 0; ii < dependComp.length; ii++) {
			    if (dependComp[ii] instanceof SoftwareElement) {
				String dependName = dependComp[ii].getUniqueName();
				// Every SoftwareElement gets an instance and a DependentElement path of its
				// own; a feature with none yields no instance.
				CIMInstance ci = cimClass.newInstance();
				ci.setProperty("RequiredFeature",new CIMValue(req_cop));
				CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(),
									     depend.getNameSpace());
				depend_cop.addKey("Name",new CIMValue(dependName));
				ci.setProperty("DependentElement", new CIMValue(depend_cop));
				if (localOnly)
				    ci = ci.localElements();

				SoftwareElementFeature.addElement(ci.filterProperties(propertyList,
										      includeQualifiers,
										      includeClassOrigin));
			    }
			}
		    }
		}
	    }
	    CIMInstance[] ciArray = new CIMInstance[SoftwareElementFeature.size()];
	    SoftwareElementFeature.toArray(ciArray);
	    return ciArray;
	} catch (Exception e) {
	    util.writeLog( PROVIDER_NAME, "LM_6023", "LM_6024", msg, "FAILURE",false, 0, 2);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
				   "enumInstance of " + PROVIDER_NAME + " Failed " +  
				   "with error " + e.toString());
	}
    }


    /*******************************************************************************
     * Refer documentation for this method of the Provider class
     ********************************************************************************/

    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op,
						   CIMClass cimClass) throws CIMException {
	String[] msg = {"enumerating properties for "+PROVIDER_NAME};
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);//check read rights


	Vector SoftwareElementFeature = new Vector();
	try {
	    ProdRegAPI api = new ProdRegAPI(null);
	    RegistryComponent[] RegComp = api.getAll();
	    for ( int i = 0; i < RegComp.length; i++ ) {
		RegistryComponent rc = RegComp[i];
		CIMObjectPath depend = new CIMObjectPath("Solaris_SoftwareElement");
		CIMObjectPath req  = new CIMObjectPath("Solaris_SoftwareFeature");
		CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(),
							  req.getNameSpace());
		if (rc instanceof SoftwareFeature) {
		    String uName = rc.getUniqueName();
		    req_cop.addKey("Name",new CIMValue(uName));
		    req_cop.addKey("IdentifyingNumber",new CIMValue(rc.getID()));
		    RegistryComponent[] dependComp = api.getDependentComponents(rc);
		    if (dependComp != null) {
			for (int ii = 0; ii < dependComp.length; ii++) {
			    if (dependComp[ii] instanceof SoftwareElement) {
				String dependName = dependComp[ii].getUniqueName();
				// As in enumerateInstances, each dependent element gets a name of its own.
				// This path takes the class name and namespace of op, so the names returned
				// match the class being enumerated.
				CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),op.getNameSpace());
				cop.addKey("RequiredFeature",new CIMValue(req_cop));
				CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(),
									     depend.getNameSpace());
				depend_cop.addKey("Name",new CIMValue(dependName));
				cop.addKey("DependentElement", new CIMValue(depend_cop));

				SoftwareElementFeature.addElement(cop);
			    }
			}
		    }
		}
	    }
	    CIMObjectPath[] copArray = new CIMObjectPath[SoftwareElementFeature.size()];
	     SoftwareElementFeature.toArray(copArray);
	    return copArray;
	} catch (Exception e) {
	    util.writeLog( PROVIDER_NAME, "LM_6023", "LM_6024", msg, "FAILURE",false, 0, 2);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
				   "enumInstance of " + PROVIDER_NAME + " Failed " +  
				   "with error " + e.toString());
	}
    }


    /*******************************************************************************
     * Refer documentation for this method of the Provider class
     ********************************************************************************/

    public void setInstance(CIMObjectPath op,CIMInstance ci)
	throws CIMException {
	// This association cannot be changed in place. Only deletion is supported.
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*******************************************************************************
     * Refer documentation for this method of the Provider class
     ********************************************************************************/

    public CIMObjectPath createInstance(CIMObjectPath op,CIMInstance ci)
	throws CIMException {
	// Dependencies cannot be created through this provider.
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*******************************************************************************
     * Refer documentation for this method of the Provider class
     ********************************************************************************/

    public void deleteInstance(CIMObjectPath op)
	throws CIMException {
	String[] msg = {"Deleting association for "+PROVIDER_NAME};
	CIMObjectPath depend = null, req = null;
	String reqID = null;
	boolean removed = false;
	// The registry calls signal success by returning 1. Any other value becomes a CIM_ERR_FAILED.
	int SUCCESS = 1;
	// Deleting needs the delete right, not the modify right.
	prov_util.checkRights(REGISTRY_DELETE_RIGHT, op);//check rights

	try {
	    ProdRegAPI api = new ProdRegAPI(null);
	    RegistryComponent[] RegComp = api.getAll();
	    // The RequiredFeature key picks the feature, and the DependentElement key the one
	    // SoftwareElement dependent that is removed.
	    Enumeration e = op.getKeys().elements();
	    
	    while (e.hasMoreElements()) {
		CIMProperty cp = (CIMProperty)e.nextElement();
		if (cp.getName().equalsIgnoreCase("RequiredFeature")) {
		    req = (CIMObjectPath)cp.getValue().getValue();
		    Enumeration e2 = req.getKeys().elements();
		    while (e2.hasMoreElements()) {
			CIMProperty cp2 = (CIMProperty)e2.nextElement();
			if (cp2.getName().equalsIgnoreCase("IdentifyingNumber"))
			    reqID = (String)cp2.getValue().getValue();
		    }
		    
		}
		if (cp.getName().equalsIgnoreCase("DependentElement"))
		    depend = (CIMObjectPath)cp.getValue().getValue();
		
	    }
	    for ( int i = 0; i < RegComp.length; i++ ) {
		RegistryComponent rc = RegComp[i];
		if (rc instanceof SoftwareFeature) {
		    // Deletion matches on getID against the IdentifyingNumber key, which enumeration
		    // gives the feature reference beside its Name.
		    String id = rc.getID();
		    RegistryComponent[] dependComp = api.getDependentComponents(rc);
		    if (dependComp != null) {
			for (int ii = 0; ii < dependComp.length; ii++) {
			    // When the id differs, nothing is removed from that feature. If no
			    // IdentifyingNumber key was given, reqID stays null and equalsIgnoreCase always
			    // returns false. The element is matched on its unique name, the Name key of
			    // the DependentElement reference.
			    if (dependComp[ii] instanceof SoftwareElement && id.equalsIgnoreCase(reqID)
				&& depend.getKeys().contains(
				    new CIMProperty("Name", new CIMValue(dependComp[ii].getUniqueName())))) {
				removed = true;
				if (api.removeDependentComponent(rc, dependComp[ii]) != SUCCESS)
				    throw new CIMException(CIMException.CIM_ERR_FAILED,"Remove Failed for " + PROVIDER_NAME);
			    }
			    
			}
			// Every feature with a non-null dependent list is registered again, including features
			// whose id did not match and from which nothing was removed.
			if (api.register(rc) != SUCCESS)
			    throw new CIMException(CIMException.CIM_ERR_FAILED,"re-registration  for " + PROVIDER_NAME);
		    }
		}
	    }
	} catch (Exception e) {
	    util.writeLog( PROVIDER_NAME, "LM_6047", "LM_6048", msg, "Error",false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
				   "Delete Failed for " + PROVIDER_NAME + " with " + e.toString() );
	}
	// No dependent element matched the path, so nothing was deleted.
	if (!removed)
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
    }

    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql,
 	    CIMClass cimClass) throws CIMException {
	String[] msg = {"Query Error for "+PROVIDER_NAME};
	// The query is read as bytes in the platform default charset for the WQL parser.
	ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
	WQLParser parser = new WQLParser(in);
	Vector result = new Vector();
	try {
	    // A query that is not a plain SELECT fails the cast, and the error is reported as
	    // CIM_ERR_FAILED.
	    SelectExp q = (SelectExp)parser.querySpecification();
	    SelectList attrs = q.getSelectList();  // for SelectList
	    NonJoinExp from = (NonJoinExp)q.getFromClause(); //for from clause
	    QueryExp where = q.getWhereClause();
	    // All instances are fetched with localOnly true and no property list. The WHERE clause is
	    // then applied, and the select list projects each instance that passes. A null WHERE keeps
	    // every instance.
	    CIMInstance[] ciArray = enumerateInstances(op, true, false, false, null,
			cimClass);
	    for (int i=0; i < ciArray.length; i++) {
		if (where == null || where.apply(ciArray[i]))
		    result.addElement(attrs.apply(ciArray[i]));
	    }
	} catch (Exception e) {
	    util.writeLog(PROVIDER_NAME, "LM_6053", "LM_6054", msg,
			  "Error", false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
			   "Query Failed for " + PROVIDER_NAME
				   + " with " + e.toString());
	}
	CIMInstance[] ciArray = new CIMInstance[result.size()];
	result.toArray(ciArray);
	return ciArray;
    }
}
