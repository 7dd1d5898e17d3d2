/*
 * Serves a CIM association that links each software product in the product registry to each of its
 * software-feature children, as pairs of Product and Feature object-path references. The two
 * enumeration methods walk every registry component. For each product they build a Solaris_Product
 * path keyed by Name and IdentifyingNumber, and for each SoftwareFeature child a
 * Solaris_SoftwareFeature path keyed by Name. getInstance rebuilds an instance from the keys of
 * the given path alone. deleteInstance removes the named feature from the product whose ID matches
 * and then re-registers products. execQuery filters the output of enumerateInstances through a
 * parsed WQL query. initialize must run before the read, delete and query methods, because they
 * rely on the logUtil and prov_util it sets.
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
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * Solaris_ProductSoftwareFeatures provider
 */

public class Solaris_ProductSoftwareFeatures 
    implements InstanceProvider, Authorizable 
{
    private CIMOMHandle cimomhandle = null;
    /**
     * Set in initialize. Each failure handler writes a log entry through it before rethrowing.
     */
    LogUtil  logUtil = null;
    /**
     * Used in log entries, error texts and when creating prov_util.
     */
    private String PROVIDER_NAME = 
    "Solaris_ProductSoftwareElement";
    /**
     * Performs the authorization check at the start of every method that reads or deletes registry
     * data.
     */
    private ProviderUtility prov_util = null;
    public static final String REGISTRY_MODIFY_RIGHT = 
        "solaris.admin.prodreg.modify";
    /**
     * Checked by deleteInstance before it touches the registry.
     */
    public static final String REGISTRY_DELETE_RIGHT = 
        "solaris.admin.prodreg.delete";
    /**
     * Checked by getInstance and by both enumerations; execQuery reaches it through
     * enumerateInstances.
     */
    public static final String REGISTRY_READ_RIGHT = 
        "solaris.admin.prodreg.read";
    public void initialize(CIMOMHandle cimomhandle)
	throws CIMException 
    {
	String[] msg={"Initializing " + PROVIDER_NAME};
	try {	
	    // The handle is stored before the helpers are built from it.
	    this.cimomhandle = cimomhandle;
            logUtil = LogUtil.getInstance(cimomhandle);
            prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
	} catch(CIMException e) {
            logUtil.writeLog(PROVIDER_NAME, "LM_6033", "LM_6044", 
                             msg, "Error", false, 0, 0);
	    // A CIMException from either helper is rethrown as CIM_ERR_FAILED, with the original text
	    // appended.
	    throw new CIMException(CIMException.CIM_ERR_FAILED, 
		  "Cannot Initialize " + PROVIDER_NAME + " with " + 
		  e.toString());
	}
    }
    public void cleanup() throws CIMException
    {
    }
    /**
     * The result is built only from the Product and Feature keys of op, without reading the
     * registry. A key that is absent leaves its property holding a CIMValue around null.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
				   boolean includeQualifiers, 
				   boolean includeClassOrigin, 
				   String[] propList, CIMClass cc) 
	throws CIMException 
    {
        String[] msg = {"getting properties for " + PROVIDER_NAME};
        CIMObjectPath product = null;
        CIMObjectPath feature = null;
        CIMInstance ci = null;	
	// The check runs before the try, so a rights failure propagates as thrown, without being
	// logged or rewrapped.
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);
	try {
	    Enumeration e = op.getKeys().elements();
            while ( e.hasMoreElements() ) {
                CIMProperty cp = (CIMProperty) e.nextElement();
                // Key names are compared case-insensitively. If a key appears twice, the later
                // value wins.
                if (cp.getName().equalsIgnoreCase("Product")) {
                    product = (CIMObjectPath) cp.getValue().getValue();
                }  
                if (cp.getName().equalsIgnoreCase("Feature")) {
                    feature = (CIMObjectPath) cp.getValue().getValue();
                }  
            }
            ci = cc.newInstance();
            ci.setProperty("Product", new CIMValue(product));
            ci.setProperty("Feature", new CIMValue(feature));
            // Trimming to local elements happens before the property list filter, so both
            // reductions apply.
            if (localOnly){
                ci = ci.localElements();
             }
             return ci.filterProperties(propList,includeQualifiers, 
                 includeClassOrigin);
        } catch (Exception e) {
            logUtil.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", 
                             msg, "Error", false, 0, 0);
            throw new CIMException(CIMException.CIM_ERR_FAILED, 
		"get Instances Failed for " + PROVIDER_NAME + " with " + 
		e.toString());
	}
    }
    
    /**
     * Yields one instance per product-feature pair. A registry with three products of two features
     * each gives six instances.
     */
    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly
		    ,boolean includeQualifiers,boolean includeClassOrigin, 
		    String[] propList,CIMClass cc)
	    throws CIMException 
    {
	String[] msg = {"enumerating properties for " + PROVIDER_NAME};
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);
	Vector ProductSoftwareFeatures = new Vector();
	try {
	    ProdRegAPI api = new ProdRegAPI(null);
            // Every component in the registry is visited, but only SoftwareProduct entries
            // contribute.
            RegistryComponent[] RegComp = api.getAll();
            for (int i = 0; i < RegComp.length; i++){
	        RegistryComponent rc = RegComp[i];
	        // These two paths only serve to pass their class names and namespaces on to the fresh
	        // product_cop and feature_cop. The fresh copies are made inside the loops so that keys
	        // from one product or feature do not carry over into the next.
	        CIMObjectPath product = new CIMObjectPath("Solaris_Product");
		CIMObjectPath feature = new CIMObjectPath("Solaris_SoftwareFeature");
		// Built fresh on each pass, so keys from one product never remain on the next.
		CIMObjectPath product_cop = new CIMObjectPath
			(product.getObjectName(), product.getNameSpace());
		if (rc instanceof SoftwareProduct) {
		    String uName = rc.getUniqueName();
		    product_cop.addKey("Name", new CIMValue(uName));
		    // The ID stored here is the value deleteInstance later matches against.
		    product_cop.addKey("IdentifyingNumber", new CIMValue(rc.getID()));
                    RegistryComponent[] featureComp = api.getChildComponents(rc);
		    // A product with no SoftwareFeature child yields no instance at all.
		    if (featureComp != null) {
                        for (int ii = 0; ii < featureComp.length; ii++) {
		            // Each matching feature gets an instance and a Feature path of its own.
		            if (featureComp[ii] instanceof SoftwareFeature){
			        String name = featureComp[ii].getUniqueName(); 
			        CIMInstance ci = cc.newInstance();
			        ci.setProperty("Product", new CIMValue(product_cop));
			        // A fresh feature path for each child keeps only that feature's Name key.
			        CIMObjectPath feature_cop = new CIMObjectPath
				        (feature.getObjectName(), feature.getNameSpace());
		                feature_cop.addKey("Name", new CIMValue(name));
			        ci.setProperty("Feature", new CIMValue(feature_cop));
			        if (localOnly) {
				    ci = ci.localElements();
			        }
			        ProductSoftwareFeatures.addElement(
				    ci.filterProperties(propList, includeQualifiers,
					    includeClassOrigin));
			    }
		        }
		    }
		}
	    }
	    // Copies into a typed array. An empty registry, or one without features, gives a
	    // zero-length array.
	    CIMInstance[] ciArray = 
	    new CIMInstance[ProductSoftwareFeatures.size()];
	    ProductSoftwareFeatures.toArray(ciArray);
            return (ciArray);
        } catch (Exception e) {
            // Failures inside the loop, including a failed rights-free registry read, are logged
            // and rewrapped as CIM_ERR_FAILED.
            logUtil.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", 
                             msg, "FAILURE", false, 0, 2);
	    throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of "
		    + PROVIDER_NAME + " Failed" + "with error " + e.toString());
	}
    }

    /**
     * Produces the same pairs as enumerateInstances, but as object paths on op's class instead of
     * instances.
     */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
	    throws CIMException 
    {
	String[] msg = {"enumerating properties for " + PROVIDER_NAME};
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);
        Vector ProductSoftwareFeatures = new Vector();
	try {
	    ProdRegAPI api = new ProdRegAPI(null);
	    RegistryComponent[] RegComp = api.getAll();
	    for (int i = 0; i < RegComp.length; i++){
		RegistryComponent rc = RegComp[i];
                CIMObjectPath product = new CIMObjectPath("Solaris_Product");
                CIMObjectPath feature = new CIMObjectPath("Solaris_SoftwareFeature");
                CIMObjectPath product_cop = new CIMObjectPath
                        (product.getObjectName(), product.getNameSpace());
                if (rc instanceof SoftwareProduct) {
                    String uName = rc.getUniqueName();
                    product_cop.addKey("Name", new CIMValue(uName));
                    product_cop.addKey("IdentifyingNumber", new CIMValue(rc.getID()));
		    // A null child list skips the product, as in enumerateInstances.
		    RegistryComponent[] featureComp = api.getChildComponents(rc);
		    if (featureComp != null) {
                        for (int ii = 0; ii < featureComp.length; ii++) {
                            if (featureComp[ii] instanceof SoftwareFeature){
                                String name = featureComp[ii].getUniqueName();
                                // As in enumerateInstances, each SoftwareFeature child gets a
                                // name of its own: the class and namespace of the requested
                                // path, with Product and Feature references as its keys.
                                CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),
                                                        op.getNameSpace());
                                cop.addKey("Product", new CIMValue(product_cop));
                                CIMObjectPath feature_cop = new CIMObjectPath
                                        (feature.getObjectName(), feature.getNameSpace());
                                feature_cop.addKey("Name", new CIMValue(name));
                                cop.addKey("Feature", new CIMValue(feature_cop));
                                ProductSoftwareFeatures.addElement(cop);
			    }
                        }
		    }
                }
            }
	    // The order follows the registry order, then the child order within each product.
	    CIMObjectPath[] copArray = 
	    new CIMObjectPath[ProductSoftwareFeatures.size()];
	    ProductSoftwareFeatures.toArray(copArray);
            return(copArray);
        } catch (Exception e) {
            logUtil.writeLog(PROVIDER_NAME, "LM_6023", "LM_6023", 
                             msg, "FAILURE", false, 0, 2);
	    throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of "
		    + PROVIDER_NAME + " Failed " + "with error " + e.toString());
	}
    }   

    /**
     * Updates are refused outright, with no rights check.
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci) 
        throws CIMException 
    {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Creation is refused outright, with no rights check.
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) 
	    throws CIMException 
    {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Example: a path with Product keys IdentifyingNumber "A1" and Feature key Name "f" matches a
     * product whose ID is "a1" and its SoftwareFeature child named "f". That child is removed and
     * the product is re-registered.
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException { 
        String[] msg = {"Deleting association for " + PROVIDER_NAME};
        CIMObjectPath product = null;
        CIMObjectPath feature = null;
	String reqID = null;
	boolean removed = false;
	// The value both registry calls are expected to return on success. Any other result is treated
	// as failure.
	int SUCCESS = 1;
	prov_util.checkRights(REGISTRY_DELETE_RIGHT, op);
	try {
	    ProdRegAPI api = new ProdRegAPI(null);
	    // The full component list is read before the keys are parsed, so a registry read error
	    // fails the call even when the keys are bad.
	    RegistryComponent[] RegComp = api.getAll();
	    Enumeration e = op.getKeys().elements();
	    while ( e.hasMoreElements() ) {
		CIMProperty cp = (CIMProperty) e.nextElement();
                if (cp.getName().equalsIgnoreCase("Product")) {
                    product = (CIMObjectPath) cp.getValue().getValue();
		    // The product reference's own keys are searched for IdentifyingNumber. Its Name key is
		    // not used.
		    Enumeration e2 = product.getKeys().elements();
		    while ( e2.hasMoreElements() ) {
                    	CIMProperty cp2 = (CIMProperty) e2.nextElement();
			if (cp2.getName().equalsIgnoreCase("IdentifyingNumber")) {
                            reqID = (String) cp2.getValue().getValue();
			}
		    }    
                }
                if (cp.getName().equalsIgnoreCase("Feature")) {
                    feature = (CIMObjectPath) cp.getValue().getValue();
                }
	    }    
	    for(int i = 0; i < RegComp.length; i++) {
		RegistryComponent rc = RegComp[i];
		if (rc instanceof SoftwareProduct) {
			// When the ID matches, only the SoftwareFeature child named by the Feature key is
			// removed.
			String id = rc.getID();
			// Children are fetched for every product, matching or not.
			RegistryComponent[] childComp = api.getChildComponents(rc);
 			if (childComp != null) {
			    for (int ii = 0; ii < childComp.length; ii++) {
			        if (childComp[ii] instanceof SoftwareFeature){
					// reqID comes from the Product reference's IdentifyingNumber key and is
					// compared case-insensitively with the product's ID. If that key is absent,
					// reqID stays null and nothing is removed. The feature is matched on its
					// unique name, the Name key of the Feature reference.
					if (id.equalsIgnoreCase(reqID) && feature.getKeys().contains(
						new CIMProperty("Name", new CIMValue(childComp[ii].getUniqueName()))))
					{ 
					removed = true;
                         		// This exception is thrown inside the try, so it is caught below
                         		// and rewrapped as a Delete Failed error.
                         		if (api.removeChildComponent(rc, childComp[ii])
				 		!= SUCCESS) 
					{
                 	    		   throw new CIMException(CIMException.
					           CIM_ERR_FAILED, "Remove Failed for "
                                                    + PROVIDER_NAME);
          	    	                } 
				    }
       		                }
		        }
			// write the product back to the registry
			if ((api.register(rc)) != SUCCESS) 
			{
                            throw new CIMException(CIMException.
			    CIM_ERR_FAILED, "re-registration  for " +
				PROVIDER_NAME);
        		}
			
		     }
	        }
	    }
	     } catch (Exception e) {
            	// A rights failure from the check above bypasses this handler. Only registry and
            	// key errors reach it.
            	logUtil.writeLog(PROVIDER_NAME, "LM_6047", "LM_6048", msg, "Error", false, 0, 0);
           	throw new CIMException(CIMException.CIM_ERR_FAILED, "Delete Failed for " + PROVIDER_NAME + " with " + e.toString());
         }
	// No feature of a product matched the path, so nothing was deleted.
	if (!removed) {
	    // Raised only after the whole scan completes without error.
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
	}
    }

    /**
     * Evaluates the query against every instance that enumerateInstances would return, then
     * applies the select list to each instance that survives the WHERE clause.
     */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql,
			    CIMClass cc) throws CIMException 
    {
        String[] msg = {"Query Error for " + PROVIDER_NAME};
        // The query text is turned into bytes with the platform default charset for the parser.
        ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
        WQLParser parser = new WQLParser(in);
        Vector result = new Vector();
        
	try {
             // A query that is not a plain SELECT makes this cast fail, which ends in
             // CIM_ERR_FAILED.
             SelectExp q = (SelectExp) parser.querySpecification();
             SelectList attrs = q.getSelectList();
             NonJoinExp from = (NonJoinExp) q.getFromClause();
             QueryExp where = q.getWhereClause();
             // Local elements only, without qualifiers or class origin, and with a null property
             // list. A rights failure inside enumerateInstances is caught below and comes back as
             // CIM_ERR_FAILED.
             CIMInstance[] ciArray = enumerateInstances(op,true,false,false,null,cc);
             for(int i=0;i<ciArray.length;i++) {
                // With no WHERE clause, every instance is kept.
                if(where == null || where.apply(ciArray[i])) {
                    result.addElement(attrs.apply(ciArray[i]));
                }
            }
         } catch (Exception e) {
             logUtil.writeLog(PROVIDER_NAME, "LM_6053", "LM_6054", msg, 
                              "Error", false, 0, 0);
             throw new CIMException(CIMException.CIM_ERR_FAILED, 
                  "Query Failed for " + PROVIDER_NAME + " with " + e.toString());
         }
         // Results keep enumeration order. No match gives an empty array.
         CIMInstance[] ciArray = new CIMInstance[result.size()];
         result.toArray(ciArray);
         return(ciArray);
     }

} // Solaris_ProductSoftwareFeatures
