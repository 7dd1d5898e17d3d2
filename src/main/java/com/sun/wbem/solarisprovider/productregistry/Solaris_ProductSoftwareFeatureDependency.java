/*
 * Serves CIM instances of an association that links each Solaris_Product to every
 * Solaris_SoftwareFeature it requires, reading the data from the product registry through
 * ProdRegAPI. Both enumeration methods walk all registry components, keep only SoftwareProduct
 * ones, and emit one association per required SoftwareFeature. execQuery filters the enumerated
 * instances with a WQL where clause and select list. deleteInstance removes a required feature and
 * re-registers products, while set and create are refused. initialize must run first, since it
 * sets the logger and rights helper that the get, enumerate, query and delete paths use.
 */
package com.sun.wbem.solarisprovider.productregistry;

import com.sun.wbem.prodreg.ProdRegAPI;
import com.sun.wbem.prodreg.RegistryComponent;
import com.sun.wbem.prodreg.SoftwareElement;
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
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * Implements both provider interfaces, and keeps no per-request state beyond the handles set in
 * initialize.
 */
public class Solaris_ProductSoftwareFeatureDependency implements InstanceProvider,
	Authorizable {

    private CIMOMHandle cimomhandle = null;
    private LogUtil util = null;
/**
 * Built in initialize; every read or delete request passes its target path and a right string to
 * checkRights before any registry access.
 */
private ProviderUtility prov_util = null;
private String PROVIDER_NAME = "Solaris_ProductSoftwareFeatureDependency";
public static final String REGISTRY_MODIFY_RIGHT= "solaris.admin.prodreg.modify";
public static final String REGISTRY_DELETE_RIGHT= "solaris.admin.prodreg.delete";
/**
 * The read right guards getInstance and both enumerations (and so execQuery), and the delete right
 * guards deleteInstance.
 */
public static final String REGISTRY_READ_RIGHT= "solaris.admin.prodreg.read";


   public Solaris_ProductSoftwareFeatureDependency() {
	}

    /**
     * Stores the handle, then derives the logger and the rights helper from it; a CIMException in
     * that setup is logged and rethrown as CIM_ERR_FAILED carrying the original exception text.
     */
    public void initialize(CIMOMHandle cimomhandle) throws CIMException {
	String msg[] = {"Initializing " + PROVIDER_NAME};
	try{	
	    this.cimomhandle = cimomhandle;
	    util = LogUtil.getInstance(cimomhandle);
	    prov_util = new ProviderUtility(cimomhandle,PROVIDER_NAME);
	} catch (CIMException e){
	    util.writeLog (PROVIDER_NAME, "LM_6033", "LM_6034", msg,"Error",false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED,"Cannot Initialize " + PROVIDER_NAME + " with " + e);
	}
    }

    /**
     * Holds no registry handle or other resource between calls, so there is nothing to release.
     */
    public void cleanup() throws CIMException {
    }

    /**
     * Rebuilds the instance only from the two reference keys in op, without looking the pair up in
     * the registry.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
        boolean includeQualifiers, boolean includeClassOrigin,
        String propertyList[], CIMClass cimClass) throws CIMException {

	String msg[] = {"getting properties for " + PROVIDER_NAME};
	CIMInstance ci = null; 
	// Called outside the try, so a rights failure reaches the caller as thrown rather than being
	// rewrapped as CIM_ERR_FAILED.
	prov_util.checkRights(REGISTRY_READ_RIGHT,op);
	CIMObjectPath depend = null;
	CIMObjectPath req = null;
	try{
		// Key names match ignoring case; a missing key leaves its reference null, and a repeated
		// key keeps the last value seen.
		Enumeration e = op.getKeys().elements();
		while(e.hasMoreElements()){
		CIMProperty cp = (CIMProperty) e.nextElement();
			if (cp.getName().equalsIgnoreCase("DependentProduct")) 
				depend = (CIMObjectPath)cp.getValue().getValue();
			if (cp.getName().equalsIgnoreCase("RequiredFeature")) 
				req = (CIMObjectPath)cp.getValue().getValue();
		}

		ci = cimClass.newInstance();
		ci.setProperty("DependentProduct", new CIMValue(depend));
		ci.setProperty("RequiredFeature", new CIMValue(req));

		// Drops inherited properties first, so the property-list filter then works only on what
		// remains.
		if (localOnly) ci = ci.localElements();
		return ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin);

	}catch (Exception e){
		util.writeLog (PROVIDER_NAME, "LM_6023", "LM_6024", msg,"Error",false, 0, 0);
		throw new CIMException (CIMException.CIM_ERR_FAILED,"get Instances Failed for " + PROVIDER_NAME + " with " + e.toString());
	}
    }

    /**
     * Builds full instances, with the same registry walk as enumerateInstanceNames, then applies
     * localOnly and the property filter to each one.
     */
    public CIMInstance[] enumerateInstances(CIMObjectPath op,
        boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
        String propertyList[], CIMClass cimClass) throws CIMException {
	
	String msg[] = {"enumerating properties for " + PROVIDER_NAME}; 
	prov_util.checkRights(REGISTRY_READ_RIGHT,op);
	Vector ProductSoftwareFeature = new Vector();
	
	try {
		ProdRegAPI api = new ProdRegAPI ( null );
		RegistryComponent regComps[] = api.getAll();

		// Only SoftwareProduct components produce instances, one for each SoftwareFeature that
		// getRequiredComponents returns.
		for (int i = 0; i < regComps.length; i++){
			RegistryComponent rc = regComps[i];
			// depend and req serve only for their class name and namespace when fresh paths are
			// built below.
			CIMObjectPath depend = new CIMObjectPath("Solaris_Product");
			CIMObjectPath req = new CIMObjectPath("Solaris_SoftwareFeature");

			CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(), depend.getNameSpace());

			if (rc instanceof SoftwareProduct){
				String uName = rc.getUniqueName();
				// For example, a product with unique name P and ID 7 yields DependentProduct
				// Solaris_Product with Name=P and IdentifyingNumber=7, and that one path object is
				// shared by all of P's instances.
				depend_cop.addKey("Name",new CIMValue(uName));
				depend_cop.addKey("IdentifyingNumber",new CIMValue(rc.getID()));
				RegistryComponent reqComp[] = api.getRequiredComponents(rc);
			if (reqComp != null){
				// Each required SoftwareFeature gets an instance and a RequiredFeature path of its
				// own. Required components of other types add nothing.
				for (int j = 0; j < reqComp.length; j++)
					if (reqComp[j] instanceof SoftwareFeature) {
						String reqName = reqComp[j].getUniqueName();
						CIMInstance ci = cimClass.newInstance();
						ci.setProperty("DependentProduct",new CIMValue(depend_cop));
						// A new path per feature keeps each RequiredFeature holding only its own
						// Name key.
						CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(), req.getNameSpace());
						req_cop.addKey("Name", new CIMValue(reqName));
						ci.setProperty("RequiredFeature",new CIMValue(req_cop));
						if (localOnly) ci = ci.localElements();
						ProductSoftwareFeature.addElement(ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin));
					}
	        		}

				}
			}

                        // An empty registry, or one without products that require features, gives
                        // a zero-length array rather than an error.
                        CIMInstance ciArray[] = new CIMInstance[ProductSoftwareFeature.size()];
                        ProductSoftwareFeature.toArray(ciArray);
                        return ciArray;
		
	} catch (Exception e){
            util.writeLog (PROVIDER_NAME, "LM_6023", "LM_6024", msg,"FAILURE",false,0, 2); 
	    throw new CIMException(CIMException.CIM_ERR_FAILED , "enumInstance of " +  PROVIDER_NAME + " Failed" + "with error " + e.toString());
		}
    }


    /**
     * Walks the registry exactly as enumerateInstances does, but returns only the key paths of the
     * association.
     */
    public CIMObjectPath[] enumerateInstanceNames( CIMObjectPath op, CIMClass cimClass) throws CIMException {
	
	String msg[] = {"enumerating properties for " + PROVIDER_NAME}; 
	prov_util.checkRights(REGISTRY_READ_RIGHT,op);
	Vector ProductSoftwareFeature = new Vector();
	
	try {
		ProdRegAPI api = new ProdRegAPI ( null );
		RegistryComponent regComps[] = api.getAll();

		for (int i = 0; i < regComps.length; i++){
			RegistryComponent rc = regComps[i];
			CIMObjectPath depend = new CIMObjectPath("Solaris_Product");
			CIMObjectPath req = new CIMObjectPath("Solaris_SoftwareFeature");

			CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(), depend.getNameSpace());

			if (rc instanceof SoftwareProduct){
				String uName = rc.getUniqueName();
				depend_cop.addKey("Name",new CIMValue(uName));
				depend_cop.addKey("IdentifyingNumber",new CIMValue(rc.getID()));
				RegistryComponent reqComp[] = api.getRequiredComponents(rc);
			if (reqComp != null){
				for (int j = 0; j < reqComp.length; j++)
					if (reqComp[j] instanceof SoftwareFeature) {
						String reqName = reqComp[j].getUniqueName();
						// The association path takes its class name and namespace from op, not
						// from cimClass.
						CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),op.getNameSpace());
						cop.addKey("DependentProduct",new CIMValue(depend_cop));
						CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(), req.getNameSpace());
						req_cop.addKey("Name", new CIMValue(reqName));
						cop.addKey("RequiredFeature",new CIMValue(req_cop));
						ProductSoftwareFeature.addElement(cop);
					}
	        		}

				}
			}

                        // The result has the same selection rules as enumerateInstances: one path
                        // per product and required SoftwareFeature.
                        CIMObjectPath copArray[] = new CIMObjectPath[ProductSoftwareFeature.size()];
                        ProductSoftwareFeature.toArray(copArray);
                        return copArray;
		
	} catch (Exception e){
            util.writeLog (PROVIDER_NAME, "LM_6023", "LM_6024", msg,"FAILURE",false,0, 2); 
	    throw new CIMException(CIMException.CIM_ERR_FAILED , "enumInstance of " +  PROVIDER_NAME + " Failed" + "with error " + e.toString());
		}
    }


    /**
     * Updates are refused, because the association is derived entirely from registry dependencies.
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci)
      throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Creation is refused; new dependencies cannot be added through this provider.
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
        throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Identifies the product by the IdentifyingNumber inside DependentProduct and the feature by
     * the Name key of RequiredFeature; the product's Name key plays no part.
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException {
	String msg[] = {"Deleting association for " + PROVIDER_NAME};
	CIMObjectPath depend = null;
	CIMObjectPath req = null;
	String reqID = null;
	boolean removed = false;
	// ProdRegAPI calls report success by returning this value, so any other return is treated as
	// failure.
	int SUCCESS = 1;
	prov_util.checkRights(REGISTRY_DELETE_RIGHT,op);
	
	try { 
        ProdRegAPI api = new ProdRegAPI ( null );
		RegistryComponent regComps[] = api.getAll();
		// Reading the keys after getAll means the registry snapshot is taken before the path is
		// decoded.
		Enumeration e = op.getKeys().elements();
		while(e.hasMoreElements()){
			CIMProperty cp = (CIMProperty) e.nextElement();
			if (cp.getName().equalsIgnoreCase("DependentProduct"))
			{
				depend = (CIMObjectPath)cp.getValue().getValue();
				Enumeration e2 = depend.getKeys().elements();
				while(e2.hasMoreElements()){
					CIMProperty cp2 = (CIMProperty) e2.nextElement();
					if (cp2.getName().equalsIgnoreCase("IdentifyingNumber"))
						reqID = (String)cp2.getValue().getValue();
				}
			}
			if (cp.getName().equalsIgnoreCase("RequiredFeature"))
				req = (CIMObjectPath)cp.getValue().getValue();
		  }

		// Every product with a required list is re-registered; only the one whose id matches loses the required feature
		for (int i = 0; i < regComps.length; i++){
			RegistryComponent rc = regComps[i];
			if (rc instanceof SoftwareProduct){
				String id2 = rc.getID();
				RegistryComponent reqComp[] = api.getRequiredComponents(rc);
				if (reqComp != null){
					for (int j = 0; j < reqComp.length; j++){
						if (reqComp[j] instanceof SoftwareFeature)
						{
							// The ID comparison ignores case. Only the SoftwareFeature whose
							// unique name is the RequiredFeature reference's Name key is removed.
							if(id2.equalsIgnoreCase(reqID) && req.getKeys().contains(
								new CIMProperty("Name", new CIMValue(reqComp[j].getUniqueName()))))
			    				{
								removed = true;
								if(api.removeRequiredComponent(rc,reqComp[j]) != SUCCESS) 
								throw new CIMException(CIMException.CIM_ERR_FAILED, "Remove Failed for " +  PROVIDER_NAME);
							}
						}
					}
					// Runs once per product with a non-null required list, whether or not anything
					// was removed from it.
					if (api.register(rc) != SUCCESS)
			    				throw new CIMException(CIMException.CIM_ERR_FAILED, "re-registration " + " for " + PROVIDER_NAME);
				}
			}
	     	}	
	} catch (Exception e){
	    util.writeLog (PROVIDER_NAME, "LM_6047", "LM_6048", msg,"Error",false, 0, 0);
	    throw new CIMException(CIMException.CIM_ERR_FAILED , "Delete Failed for " +  PROVIDER_NAME + " with " + e.toString());
	}
	// No required feature matched the path, so nothing was deleted.
	if (!removed)
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
    }

    /**
     * Parses the WQL text, enumerates every instance of the association, and keeps those that
     * satisfy the where clause, projected to the selected properties.
     */
    public CIMInstance [] execQuery(CIMObjectPath op, String query,
            String ql, CIMClass cc) throws CIMException {

	String msg[] = {"Query Error for " +  PROVIDER_NAME};
	ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
	WQLParser parser = new WQLParser ( in );
	Vector result = new Vector();

try {
	// A query that is not a plain SELECT fails this cast, and the failure is reported as
	// CIM_ERR_FAILED below.
	SelectExp q = (SelectExp) parser.querySpecification();
	
	SelectList attrs = q.getSelectList();
	NonJoinExp from = (NonJoinExp) q.getFromClause();
	QueryExp where = q.getWhereClause();

	// The read rights check happens inside this call, and a rights failure is rewrapped by the
	// catch below.
	CIMInstance ciArray[] = this.enumerateInstances(op,true,false,false,null,cc);

	for (int i = 0; i < ciArray.length; i++){
		// A missing where clause keeps every instance; attrs.apply builds the projected instance
		// that is returned.
		if (where == null || where.apply(ciArray[i])) 
        		result.addElement(attrs.apply(ciArray[i]));
        	  }
} catch (Exception e) {
	util.writeLog (PROVIDER_NAME, "LM_6053", "LM_6054", msg,"Error",false, 0, 0);
	throw new CIMException(CIMException.CIM_ERR_FAILED, "Query Failed for " +  PROVIDER_NAME + " with " + e.toString());
}
	// The array is built after the try, so it holds only instances that passed the filter.
	CIMInstance ciArray[] = new CIMInstance[result.size()];
        result.toArray(ciArray);
        return ciArray;

    }

}
