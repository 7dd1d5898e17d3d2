/*
 * Publishes the product registry's links between software features and the products they depend
 * on, as CIM association instances with a DependentFeature reference and a RequiredProduct
 * reference. The enumeration methods walk every registry component and, for each SoftwareProduct,
 * emit one association per dependent SoftwareFeature. getInstance only echoes the keys of the
 * given path, while deleteInstance unlinks a matching feature and re-registers the product.
 * execQuery parses WQL and filters the output of enumerateInstances. initialize must run first,
 * because every other implemented method uses the logger and ProviderUtility it stores in shared
 * fields.
 */
package com.sun.wbem.solarisprovider.productregistry;

import com.sun.wbem.prodreg.ProdRegAPI;
import com.sun.wbem.prodreg.RegistryComponent;
import com.sun.wbem.prodreg.SoftwareFeature;
import com.sun.wbem.prodreg.SoftwareProduct;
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

/**
 * Instance provider for the feature-to-product dependency association; creation and modification
 * are rejected, and reads and deletes are gated by the registry rights below.
 */
public class Solaris_SoftwareFeatureProductDependency implements InstanceProvider   {
	private CIMOMHandle cimomhandle = null;
	private LogUtil util = null;
	private ProviderUtility prov_util = null;
	/**
	 * Used as the log source, in every error message and as the name given to ProviderUtility.
	 */
	private String PROVIDER_NAME = "Solaris_SoftwareFeatureProductDependency";
	/**
	 * Right strings passed to prov_util.checkRights: the read right gates getInstance and both
	 * enumerations, and the delete right gates deleteInstance.
	 */
	public static final String REGISTRY_MODIFY_RIGHT =
    "solaris.admin.prodreg.modify";
  	public static final String REGISTRY_DELETE_RIGHT =
    "solaris.admin.prodreg.delete";
  	public static final String REGISTRY_READ_RIGHT =
    "solaris.admin.prodreg.read";
/**
 * Initalize the connection and the LogUtil object and the
 * Provider Utility objects
 */
public void initialize(CIMOMHandle cimomhandle) 
		throws CIMException
{
	String msg[] = {"Initializing " + PROVIDER_NAME};
	try	{
		this.cimomhandle = cimomhandle;
		// util and prov_util are set only here, and the other methods call them without checks, so
		// they depend on initialize having run.
		this.util = LogUtil.getInstance(cimomhandle);
		this.prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
	}
	catch (CIMException e){
		// Logs the failure, then rethrows it as CIM_ERR_FAILED carrying the original exception's
		// text.
		util.writeLog(PROVIDER_NAME, 
			"LM_6033",
			"LM_6034",
			msg,
			"Error",
			false,
			0,0);
		throw new CIMException(CIMException.CIM_ERR_FAILED,
			"Cannot Initialize " + PROVIDER_NAME +
            " with " + e.toString());
	}
}
/* 
 * Nothing to release
 */
public void cleanup()
       throws CIMException
{}
/**
 * Get the required properties of the instance FOr this provider
 */
public CIMInstance  getInstance(CIMObjectPath op,
	   boolean localOnly,
       boolean includeQualifiers,
       boolean includeClassOrigin,
       String[] propList,
       CIMClass cc)
	   throws CIMException
{
	String msg[] = {"getting properties for " +	PROVIDER_NAME};
	CIMInstance ci = null;
	// The rights check sits outside the try, so its exception reaches the caller as thrown,
	// without logging or wrapping.
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);
	CIMObjectPath req = null;	
	CIMObjectPath depend = null;
	try { // read the association keys
		  // No registry lookup happens here: the instance is rebuilt from the two reference keys
		  // in the path, with names matched case-insensitively. A key that is absent leaves its
		  // variable null.
		  Enumeration e = op.getKeys().elements();
		  while (e.hasMoreElements())
		  {
				CIMProperty cp = (CIMProperty)e.nextElement();
				if (cp.getName().equalsIgnoreCase("DependentFeature"))
				depend = (CIMObjectPath)cp.getValue().getValue();
				if (cp.getName().equalsIgnoreCase("RequiredProduct"))
				req = (CIMObjectPath)cp.getValue().getValue();		
		}
		ci = cc.newInstance();
        ci.setProperty("DependentFeature", new CIMValue(depend));
		ci.setProperty("RequiredProduct", new CIMValue(req));
		// Local trimming happens before the property list and the qualifier and class-origin flags
		// are applied.
		if (localOnly)
			ci = ci.localElements();
		return (ci.filterProperties(propList,includeQualifiers,includeClassOrigin));
	}
    catch (Exception e) {
		util.writeLog(PROVIDER_NAME, 
				"LM_6023",
				"LM_6024",
				msg,
				"Error", 
				false,	
				0,0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,
            "get Instances Failed for " + PROVIDER_NAME + 
		     " with " + e.toString());
	}
}

/** 
 * Enumerate all instances of the qualifiers and properties and 
 * store it as an arrayof CIMObject instances
 */
public CIMInstance[] enumerateInstances(CIMObjectPath op,
	   boolean localOnly,
       boolean includeQualifiers,
       boolean includeClassOrigin,
       String[] propList,
       CIMClass cc)
	   throws CIMException
{
	String msg[] = {"enumerating properties for " +		PROVIDER_NAME};
 	prov_util.checkRights(REGISTRY_READ_RIGHT, op);
	try	{
		Vector FeatureProductDepend = new Vector();
		ProdRegAPI api = new ProdRegAPI(null);
		// A fresh registry handle and full component list are taken on each call, so results
		// reflect the registry at call time.
		RegistryComponent[] RegComp = api.getAll();
		for (int i = 0; i < RegComp.length; i++)  {
				RegistryComponent rc = RegComp[i];
				// depend and req only supply class names; req_cop is rebuilt for each component
				// from their object name and namespace.
				CIMObjectPath depend = new CIMObjectPath("Solaris_SoftwareFeature");
				CIMObjectPath req = new CIMObjectPath("Solaris_Product");
				CIMObjectPath req_cop = new CIMObjectPath
										(req.getObjectName(),
                                         req.getNameSpace());				
				// Components that are not products are skipped. A product's reference uses its
				// unique name as Name and its ID as IdentifyingNumber.
				if (rc instanceof SoftwareProduct)  {
					String id = rc.getID();
					String uName = rc.getUniqueName();
					req_cop.addKey("Name", new CIMValue(uName));				
					req_cop.addKey("IdentifyingNumber", new CIMValue(id));				
					RegistryComponent[] dependComp = api.getDependentComponents(rc);
					// A product with no dependent feature yields no instance at all.
					if (dependComp != null) {
						for (int ii = 0; ii < dependComp.length; ii++)  {
							// Only features count: a product whose dependents are feature A, a
							// package and feature B yields two instances, and the package is
							// skipped.
							if (dependComp[ii] instanceof SoftwareFeature)  {
								String dependName = dependComp[ii].getUniqueName();
								// Every SoftwareFeature in the list gets an instance and a
								// DependentFeature path of its own: one instance per product
								// and feature.
								CIMInstance ci = cc.newInstance();
								// The same req_cop object is set on every instance built for this
								// product.
								ci.setProperty("RequiredProduct", new CIMValue(req_cop));
								CIMObjectPath depend_cop = new CIMObjectPath
										(depend.getObjectName(),
										 depend.getNameSpace());
								depend_cop.addKey("Name", new CIMValue(dependName));				
								depend_cop.addKey("IdentifyingNumber", new CIMValue(dependComp[ii].getID()));				
								ci.setProperty("DependentFeature", new CIMValue(depend_cop));

								if (localOnly)
									ci = ci.localElements();
								FeatureProductDepend.addElement
								(ci.filterProperties(propList,includeQualifiers,includeClassOrigin));
							}
						}
					}
				}
		}
		// The vector is copied into a typed array, so a registry with no product-feature links
		// returns a zero-length array.
		CIMInstance[] ciArray = new CIMInstance[FeatureProductDepend.size()];
		FeatureProductDepend.toArray(ciArray);
		return ciArray;
	}
    catch (Exception e) {
		util.writeLog(PROVIDER_NAME, 
		      "LM_6023",
		      "LM_6024",
		      msg,
		      "FAILURE", 
		      false,
		      0,2);
		throw new CIMException(CIMException.CIM_ERR_FAILED,
		    "enumInstance of " + PROVIDER_NAME + " Failed " + e.toString());
	}
}
/** 
 * Enumerate all instance names and store it as an array of CIMObjectPaths
 */
public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
	   throws CIMException
{
	String msg[] = {"enumerating properties for " +		PROVIDER_NAME};
 	// Same rights check and registry walk as enumerateInstances, but it returns only the
 	// association paths.
 	prov_util.checkRights(REGISTRY_READ_RIGHT, op);
	try	{
		Vector FeatureProductDepend = new Vector();
		ProdRegAPI api = new ProdRegAPI(null);
		RegistryComponent[] RegComp = api.getAll();
		for (int i = 0; i < RegComp.length; i++)  {
				RegistryComponent rc = RegComp[i];
				CIMObjectPath depend = new CIMObjectPath("Solaris_SoftwareFeature");
				CIMObjectPath req = new CIMObjectPath("Solaris_Product");
				CIMObjectPath req_cop = new CIMObjectPath
										(req.getObjectName(),
                                         req.getNameSpace());				
				if (rc instanceof SoftwareProduct)  {
					String id = rc.getID();
					String uName = rc.getUniqueName();
					req_cop.addKey("Name", new CIMValue(uName));				
					req_cop.addKey("IdentifyingNumber", new CIMValue(id));				
					RegistryComponent[] dependComp = api.getDependentComponents(rc);
					if (dependComp != null) {
						for (int ii = 0; ii < dependComp.length; ii++)  {
							if (dependComp[ii] instanceof SoftwareFeature)  {
								String dependName = dependComp[ii].getUniqueName();
								// The association path takes its class name and namespace from the
								// request path, unlike the two reference paths inside it.
								CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),
								 op.getNameSpace());
								cop.addKey("RequiredProduct", new CIMValue(req_cop));
								CIMObjectPath depend_cop = new CIMObjectPath
										(depend.getObjectName(),
										 depend.getNameSpace());
								depend_cop.addKey("Name", new CIMValue(dependName));				
								depend_cop.addKey("IdentifyingNumber", new CIMValue(dependComp[ii].getID()));				
								// Keys are added in the same order as in enumerateInstances, so each
								// name matches the instance returned there for the same product and
								// feature.
								cop.addKey("DependentFeature", new CIMValue(depend_cop));
								FeatureProductDepend.addElement(cop);
							}
						}
					}
				}
		}
		CIMObjectPath[] copArray = new CIMObjectPath[FeatureProductDepend.size()];
		FeatureProductDepend.toArray(copArray);
		return copArray;
	}
    catch (Exception e) {
		util.writeLog(PROVIDER_NAME, 
		      "LM_6023",
		      "LM_6024",
		      msg,
		      "FAILURE", 
		      false,
		      0,2);
		throw new CIMException(CIMException.CIM_ERR_FAILED,
		    "enumInstance of " + PROVIDER_NAME + " Failed " + e.toString());
	}

}
/**
 * Setting instances is not supported
 */
public void setInstance(CIMObjectPath op,
						CIMInstance ci)
		throws CIMException
{
	// Always rejected; nothing in the registry is changed.
	throw (new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED));
}		 
/**
 * Unlink the Dependency for the specified instance
 */
public void deleteInstance(CIMObjectPath op)
		throws CIMException
{
	String msg[] = {"Deleting association for " +
                         PROVIDER_NAME};
	// Status value that removeDependentComponent and register results are compared against.
	int SUCCESS = 1;
	CIMObjectPath req = null;
	CIMObjectPath depend = null;
	String reqID = null;
	boolean removed = false;
	prov_util.checkRights(REGISTRY_DELETE_RIGHT, op);
	try {
		ProdRegAPI api = new ProdRegAPI(null);
		// The whole registry is loaded before the path keys are read.
		RegistryComponent[] RegComp = api.getAll();
					// find the identifying number of the required product
		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements())
		{
				CIMProperty cp = (CIMProperty)e.nextElement();
				if (cp.getName().equalsIgnoreCase("RequiredProduct"))
				{
					req = (CIMObjectPath)cp.getValue().getValue();
					Enumeration e2 = req.getKeys().elements();
					while (e2.hasMoreElements()) {
						CIMProperty cp2 = (CIMProperty)e2.nextElement();
						if (cp2.getName().equalsIgnoreCase("IdentifyingNumber"))
							reqID = (String)cp2.getValue().getValue();
                        }
				}
				if (cp.getName().equalsIgnoreCase("DependentFeature"))
					depend = (CIMObjectPath)cp.getValue().getValue();
		}
		// Every product is scanned and compared against reqID, so products with the same
		// identifying number in different letter case all match.
		for (int i = 0; i < RegComp.length; i++) {
			RegistryComponent rc = RegComp[i];
			if (rc instanceof SoftwareProduct) {
				String id = rc.getID();
				RegistryComponent[] dependComp = api.getDependentComponents(rc);
				if (dependComp != null) {
					for (int ii = 0; ii < dependComp.length; ii++) {
							if (dependComp[ii] instanceof SoftwareFeature)	{
							// Only the product whose identifying number equals the one taken from
							// the RequiredProduct key loses a feature link, the one to the feature
							// whose unique name is the DependentFeature key's Name; if the
							// RequiredProduct key is absent, reqID stays null and nothing is unlinked.
							if (id.equalsIgnoreCase(reqID) && depend.getKeys().contains(
								new CIMProperty("Name", new CIMValue(dependComp[ii].getUniqueName())))) {
								// Set before the removal is attempted, so a removal that fails
								// still counts as a match once the exception is handled.
								removed = true;
								// Removing a dependent returns a status code rather than throwing, so
								// anything other than SUCCESS is turned into CIM_ERR_FAILED here.
								if (api.removeDependentComponent(rc, dependComp[ii]) != SUCCESS)	{
								throw new CIMException(CIMException.CIM_ERR_FAILED,
										"Remove Failed for " + PROVIDER_NAME);
							}
							}
						}
					}
							// Runs after the feature loop for every product whose dependent list
							// is non-null, whether or not anything was removed there; a
							// non-SUCCESS status becomes CIM_ERR_FAILED.
							if (api.register(rc) != SUCCESS) {
					throw new CIMException(CIMException.CIM_ERR_FAILED,
							"re-registration  for " + PROVIDER_NAME);
				}
				}
			}
		}
	}
	catch (Exception e){
		// Every exception from the try, including the CIMExceptions thrown above, is logged and
		// rewrapped as CIM_ERR_FAILED with the inner text.
		util.writeLog(PROVIDER_NAME, 
			"LM_6047",
			"LM_6047",
			msg,
			"Error",
			false,
			0,0);
		throw new CIMException(CIMException.CIM_ERR_FAILED,
			"Delete Failed for " + PROVIDER_NAME + 
			" with " + e.toString());
	}
	// No dependent feature matched the path, so nothing was unlinked.
	if (!removed)
		throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
}

/**
 * Creating instances is not supported
 */
public CIMObjectPath createInstance(CIMObjectPath op,
                         CIMInstance ci)
        throws CIMException
{
	// Always rejected; associations can only be removed, not created.
	throw (new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED));
}		 


/**
 * Execute the query
 */
public CIMInstance[] execQuery (CIMObjectPath op, String query,
	String ql, CIMClass cc) 
		throws CIMException
{
	String msg[] = {"Query Error for " + PROVIDER_NAME };	
	// The query text is turned into bytes with the platform default charset and parsed by
	// WQLParser.
	ByteArrayInputStream in = 
		new ByteArrayInputStream (query.getBytes());
	WQLParser parser = new WQLParser (in);
	Vector result = new Vector();
	try {
		// A query that is not a SELECT fails this cast and is reported as CIM_ERR_FAILED.
		SelectExp q = (SelectExp) parser.querySpecification();
		SelectList attrs = q.getSelectList();
		NonJoinExp from = (NonJoinExp) q.getFromClause();
		QueryExp where = q.getWhereClause();
		// Candidates come from a full enumeration with localOnly set, qualifiers and class origin
		// off and a null property list. Its own rights check and errors apply here too.
		CIMInstance[] ciArray = 
		enumerateInstances(op, true, false, false, null, cc);                          
		for (int i = 0; i < ciArray.length; i++) {
			// A null WHERE clause means no condition, so every instance is kept. The select list
			// then projects each kept instance.
			if (where == null || where.apply(ciArray[i])) {
				result.addElement(attrs.apply(ciArray[i]));                          
			}
		}
	}
	catch (Exception e) {
		util.writeLog(PROVIDER_NAME, 
		"LM_6053",
		"LM_6054",
		msg,
		"Error",
		false,
		0,0);
		throw new CIMException(CIMException.CIM_ERR_FAILED,
		"Query Failed for " + PROVIDER_NAME + " with " + e.toString());
	}
	// Reached only when parsing and filtering succeed; an empty match gives a zero-length array.
	CIMInstance[] ciArray = new CIMInstance[result.size()];
	result.toArray(ciArray);
	return ciArray;
}
}
