/*
 * Exposes the product registry's product-to-product dependencies as CIM association instances.
 * Each instance has two keys, RequiredProduct and DependentProduct, and each key is a
 * Solaris_Product object path keyed by Name and IdentifyingNumber. initialize must run first,
 * because the other methods depend on the ProviderUtility and LogUtil it creates for rights checks
 * and error logging. Both enumerations walk every registry component through ProdRegAPI and emit
 * one association for each dependent SoftwareProduct of each SoftwareProduct. execQuery filters
 * enumerateInstances results in memory, deleteInstance unlinks one dependency and re-registers
 * products, and create and set are refused.
 */
package com.sun.wbem.solarisprovider.productregistry;

import com.sun.wbem.prodreg.ProdRegAPI;
import com.sun.wbem.prodreg.RegistryComponent;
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

public class Solaris_ProductProductDependency 
                implements InstanceProvider, Authorizable {

  
  private CIMOMHandle cimomhandle = null; 
  /**
   * Stays null until initialize succeeds; every catch block in the class writes its log entry
   * through it.
   */
  LogUtil logUtil = null;
  private String PROVIDER_NAME = "Solaris_ProductProductDependency";
  /**
   * Created in initialize; the read and delete operations call its checkRights before touching the
   * registry.
   */
  private ProviderUtility prov_util = null;

  public static final String REGISTRY_MODIFY_RIGHT = 
      "solaris.admin.prodreg.modify";
  public static final String REGISTRY_DELETE_RIGHT = 
      "solaris.admin.prodreg.delete";
  /**
   * The read right guards getInstance and both enumerations; the delete right guards
   * deleteInstance.
   */
  public static final String REGISTRY_READ_RIGHT = 
      "solaris.admin.prodreg.read";

  /**
   * Stores the handle and builds the logging and rights helpers; any CIMException while doing so
   * is logged and rethrown as CIM_ERR_FAILED naming the provider.
   */
  public void initialize(CIMOMHandle cimomhandle) throws CIMException {
    
    String[] msg = {"Initializing "+ PROVIDER_NAME};
    try {
      this.cimomhandle = cimomhandle;
      logUtil = LogUtil.getInstance(cimomhandle);
      prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
    } catch (CIMException e) {
      logUtil.writeLog(PROVIDER_NAME, 
                       "LM_6033", "LM_6034", 
                       msg, "Error", false, 0, 0);
      throw new CIMException(CIMException.CIM_ERR_FAILED, 
                             "Cannot Initialize " +
                             PROVIDER_NAME + " with " +
                             e.toString());
    }
  }


  /**
   * Do any clean up before unloading
   *
   */
  public void cleanup() throws CIMException {
  }

  /**
   *  Get one instance
   **/
  public CIMInstance getInstance
				(CIMObjectPath op, boolean localOnly,
				boolean includeQualifiers,
				boolean includeClassOrigin,
				String[] propList, CIMClass cc) throws CIMException {
    
     String[] msg = {"getting properties for "+PROVIDER_NAME};
    
     CIMInstance ci = null;  
	// Called outside the try, so a rights refusal reaches the caller as thrown rather than being
	// rewrapped as CIM_ERR_FAILED.
	prov_util.checkRights(REGISTRY_READ_RIGHT, op);    
     CIMObjectPath  req = null;
     CIMObjectPath  depend = null;
     try {
       // Key names are matched without regard to case; a key absent from the path leaves its
       // reference null, and the instance then carries a null value for it.
       Enumeration e = op.getKeys().elements();
       while (e.hasMoreElements()) {
       CIMProperty cp  = (CIMProperty) e.nextElement();
         if (cp.getName().equalsIgnoreCase("RequiredProduct")) {
             req = (CIMObjectPath)cp.getValue().getValue();
         }
         if (cp.getName().equalsIgnoreCase("DependentProduct")) {
             depend = (CIMObjectPath)cp.getValue().getValue();
         }
       }

	// The instance is rebuilt purely from the two references in the path; the registry is not
	// consulted, so the dependency is not checked for existence.
	ci = cc.newInstance();    
       ci.setProperty("RequiredProduct", new CIMValue(req));
       ci.setProperty("DependentProduct", new CIMValue(depend));

       if (localOnly) {
		// With localOnly set, the instance is reduced to its local elements before property
		// filtering.
		ci = ci.localElements();
		}
	return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);
	}
     catch (Exception e) {
                logUtil.writeLog(PROVIDER_NAME,
                               "LM_6023", "LM_6024",
                                msg, "Error", false, 0, 0);
           throw new CIMException(CIMException.CIM_ERR_FAILED,
                         "get Instances Failed for "+ PROVIDER_NAME
				+ " with "+ e.toString());
      }


 }


 /**
  * Retrieve list of product regsitry entries
  */
 public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly,
                                    boolean includeQualifiers,
                                    boolean includeClassOrigin,
                                    String[] propList,
                                    CIMClass cc) throws CIMException {

	prov_util.checkRights(REGISTRY_READ_RIGHT, op);    
     String[] msg = {"enumerating instances for " + PROVIDER_NAME};


     try {
       Vector ProductProduct =  new Vector();
       // Each call builds a fresh registry API and reads the full component list; nothing is
       // cached between calls.
       ProdRegAPI api = new ProdRegAPI(null);
       RegistryComponent[] RegComp =  api.getAll();

		//tunkle thru the registry
       for(int i = 0; i < RegComp.length; i++){
        RegistryComponent rc = RegComp[i];
	  CIMObjectPath req = new CIMObjectPath("Solaris_Product");
       CIMObjectPath depend = new CIMObjectPath("Solaris_Product");
	  // The required-product path takes its class name and namespace from a Solaris_Product path,
	  // so it always names Solaris_Product regardless of the requested path.
	  CIMObjectPath req_cop = new CIMObjectPath(req.getObjectName(), req.getNameSpace());


       // Components that are not SoftwareProduct are skipped, as are their dependents.
       if(rc instanceof SoftwareProduct){
        String id = rc.getID();
        String uName = rc.getUniqueName();
         // Name comes from the component's unique name and IdentifyingNumber from its ID, matching
         // the keys deleteInstance later reads.
         req_cop.addKey("Name", new CIMValue(uName));
         req_cop.addKey("IdentifyingNumber", new CIMValue(id));

	  // A null result means the product has no dependents, and it then contributes no instance.
	  RegistryComponent[] dependComp =  api.getDependentComponents(rc);
	  if(dependComp != null) {
	   // Each dependent SoftwareProduct gets an instance and a DependentProduct path of its own.
	   for(int ii = 0; ii < dependComp.length; ii++){
		// Dependents that are not SoftwareProduct produce no association.
		if(dependComp[ii] instanceof SoftwareProduct ) {
		 String dependName = dependComp[ii].getUniqueName();
		 CIMInstance ci = cc.newInstance();
		 // The same required-product path object is shared by every instance built for this
		 // product.
		 ci.setProperty("RequiredProduct", new CIMValue(req_cop));
		 CIMObjectPath depend_cop = new CIMObjectPath(depend.getObjectName(), depend.getNameSpace());
		 depend_cop.addKey("Name", new CIMValue(dependName));
		 depend_cop.addKey("IdentifyingNumber", new CIMValue(dependComp[ii].getID()));
		 ci.setProperty("DependentProduct", new CIMValue(depend_cop));

		 if (localOnly) {
			ci = ci.localElements();
		 }

		 ProductProduct.addElement(ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
		}
	   }
	  }
  	 }
       }

	// For example, if product A has dependents B and C and product B has none, the vector holds
	// two instances: A–B and A–C.
	CIMInstance[] ciArray = new CIMInstance[ProductProduct.size()];
	ProductProduct.toArray(ciArray);
       return ciArray;
       } 
   catch (Exception e) {
       logUtil.writeLog(PROVIDER_NAME,
                                 "LM_6023", "LM_6024",
                                msg, "FAILURE", false, 0, 2);
        throw new CIMException(CIMException.CIM_ERR_FAILED, 
					"enumInstance of "+ PROVIDER_NAME +
                                 " Failed " + e.toString());
       }
 }

 /**
  * Enumerates the product registry
  *
  **/
 public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) throws CIMException {

    String[] msg = {"enumerating properties for "+PROVIDER_NAME};
   
    // The rights check sits outside the try, so a refusal is not wrapped as CIM_ERR_FAILED.
    prov_util.checkRights(REGISTRY_READ_RIGHT, op);    
     try {
       Vector ProductProduct =  new Vector();
       ProdRegAPI api = new ProdRegAPI(null);
       RegistryComponent[] RegComp =  api.getAll();
     for(int i=0; i<RegComp.length; i++){
     RegistryComponent rc = RegComp[i];
	CIMObjectPath reqProd = new CIMObjectPath("Solaris_Product");
       CIMObjectPath dependProd = new CIMObjectPath("Solaris_Product");
       // Rebuilt on every pass so keys added for one product never carry over to the next.
       CIMObjectPath reqProd_cop = new CIMObjectPath(reqProd.getObjectName(), reqProd.getNameSpace());

       if(rc instanceof SoftwareProduct){
        String id = rc.getID();
        String uName = rc.getUniqueName();
         reqProd_cop.addKey("Name", new CIMValue(uName));
         reqProd_cop.addKey("IdentifyingNumber", new CIMValue(id));

        RegistryComponent[] dependComp =  api.getDependentComponents(rc);
        // Each dependent SoftwareProduct gets a path of its own; a product with none yields no path.
        if(dependComp != null) {
                for(int ii = 0; ii < dependComp.length; ii++){
                        if(dependComp[ii] instanceof SoftwareProduct ) {
                                String dependName = dependComp[ii].getUniqueName();
                                // The association path takes its class and namespace from the
                                // requested path, while both product references use
                                // Solaris_Product.
                                CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
                                cop.addKey("RequiredProduct", new CIMValue(reqProd_cop));
                                CIMObjectPath depend_cop = new CIMObjectPath(dependProd.getObjectName(), dependProd.getNameSpace());
                                depend_cop.addKey("Name", new CIMValue(dependName));
                                depend_cop.addKey("IdentifyingNumber", new CIMValue(dependComp[ii].getID()));
                                cop.addKey("DependentProduct", new CIMValue(depend_cop));
                                ProductProduct.addElement(cop);
                        }
                }
        }    // end if dependent components
       } // end if rc instanceof softproduct

    } // end for each component
       // Names are produced in registry order with the same rules as enumerateInstances, so both
       // methods yield matching sets of dependencies.
       CIMObjectPath[] copArray = new CIMObjectPath[ProductProduct.size()];
      
	   ProductProduct.toArray(copArray);
       return copArray;
    }
    catch (Exception e) {

        logUtil.writeLog(PROVIDER_NAME,
                                  "LM_6023", "LM_6024",
                                   msg, "FAILURE", false, 0, 2);
	throw new CIMException(CIMException.CIM_ERR_FAILED,
                                 "enumInstance of "+ PROVIDER_NAME +
                                 " Failed " + e.toString());
       }
   }



 /**
  * Set the product registry
  *  NOT SUPPORTED
  */
 public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
     // Modification is refused whatever the arguments.
     throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);

 }

 /**
  * Add a product registry
  *  NOT SUPPORTED
  */
 public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
     // Creation is refused whatever the arguments.
     throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
 }

    /**
     * delete a product registry instance
     *
     * if the RequiredPoduct disassociates the parent passed by op.getKeys
     * remove the dependency from the DependentProduct registry component
     *
     *
     */

 public void deleteInstance(CIMObjectPath op) throws CIMException {
     
     String[] msg = {"Deleting association for "+PROVIDER_NAME};
     CIMObjectPath reqProd = null;
     CIMObjectPath dependProd = null;
     String reqIDnum =null;
     boolean removed = false;
     // Requires the delete right; the check runs before the try, so a refusal propagates
     // unwrapped.
     prov_util.checkRights(REGISTRY_DELETE_RIGHT, op);    

    try {
				//create prod reg api
        ProdRegAPI api = new ProdRegAPI(null);

			// get the RegComponents
      RegistryComponent[] RegComp =  api.getAll();
        //disect the object path for the required product
       Enumeration e = op.getKeys().elements();
       while (e.hasMoreElements()) {
       CIMProperty cp  = (CIMProperty) e.nextElement();
	 if (cp.getName().equalsIgnoreCase("RequiredProduct")) {
             reqProd = (CIMObjectPath)cp.getValue().getValue();
           // Only the required product's IdentifyingNumber is read; its Name key plays no part in
           // matching.
           Enumeration e2 = reqProd.getKeys().elements();
	  while (e2.hasMoreElements()) {
       	CIMProperty cp2  = (CIMProperty) e2.nextElement();
         if (cp2.getName().equalsIgnoreCase("IdentifyingNumber")) {
             reqIDnum = (String)cp2.getValue().getValue();
          }
	   }
	 }
	 if (cp.getName().equalsIgnoreCase("DependentProduct")) {
             // The dependent reference is kept whole; its key list is later searched for a Name
             // property equal to a dependent's unique name.
             dependProd = (CIMObjectPath)cp.getValue().getValue();
	 }
       }
	// get the list of components registered on the system
    for(int i = 0; i < RegComp.length; i++){
       // Every SoftwareProduct in the registry is examined, so the same ID matching several
       // products would unlink the dependency from each.
       RegistryComponent rc = RegComp[i];
       if(rc instanceof SoftwareProduct){
            String id = rc.getID();
            rc.getUniqueName();
	 RegistryComponent[] dependComp =  api.getDependentComponents(rc);
	if(dependComp != null) {
      	 for(int ii = 0; ii < dependComp.length; ii++){
          // The product is matched on its identifying number, compared without regard to case;
          // when the path carried no RequiredProduct key, reqIDnum stays null and no product
          // matches. Only the dependent product named by the DependentProduct key is removed.
          if (dependComp[ii] instanceof SoftwareProduct && id.equalsIgnoreCase(reqIDnum)
              && dependProd.getKeys().contains(
                  new CIMProperty("Name", new CIMValue(dependComp[ii].getUniqueName())))) {
		// A return value of 1 counts as success; any other value aborts the delete.
		int resVal = api.removeDependentComponent(rc, dependComp[ii]);
		removed = true;
		if ( !(resVal==1))
		{
		// This exception is thrown inside the try, so the catch below rewraps it as a generic
		// delete failure.
		throw new CIMException(CIMException.CIM_ERR_FAILED,
           "Remove Failed for "+ PROVIDER_NAME);
		}
		}
	 	} // end dependComp addressing
	  // re-register
            if ( !(api.register(rc) == 1)){
             throw new CIMException(CIMException.CIM_ERR_FAILED, "re-registration  for " + PROVIDER_NAME);
               }
		} // end if dependComp != null
       		
          } // end if RegistryComponent is SoftwareProduct
        } // end for RegComp
       } catch (Exception e) {

         // Any failure, including the removal and re-registration errors above, is logged and
         // reported as CIM_ERR_FAILED.
         logUtil.writeLog(PROVIDER_NAME,
                               "LM_6047", "LM_6048",
                               msg, "Error", false, 0, 0);
         throw new CIMException(CIMException.CIM_ERR_FAILED,
                         "Delete Failed for "+ PROVIDER_NAME
                                + " with "+ e.toString());
      }
     // No dependency matched the path, so nothing was deleted.
     if (!removed) {
         // Thrown outside the try, so the caller sees CIM_ERR_NOT_FOUND with the requested path
         // rather than a generic failure.
         throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
     }
 

     }

 /**
  *  Query for a product registry instance
     *
     * Gets all the instances via enumerateInstances and filters them out based on
     * query.
     */
    public CIMInstance[] execQuery(CIMObjectPath op, String query,
                String ql, CIMClass cc) throws CIMException {

    String[] msg = {"Query Error for "+PROVIDER_NAME};
    // The query text is parsed as WQL; this conversion sits outside the try, so a null query
    // string fails without being logged.
    ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
    WQLParser parser = new WQLParser(in);
    Vector result = new Vector();
    try {
        // A query that is not a simple SELECT fails this cast and is reported as CIM_ERR_FAILED.
        SelectExp q = (SelectExp) parser.querySpecification();
        SelectList attrs = q.getSelectList();
        NonJoinExp from = (NonJoinExp) q.getFromClause();
        QueryExp where = q.getWhereClause();
        // Enumerates with localOnly set, no qualifiers or class origin, and no property list; the
        // read-rights check happens inside, and a refusal there is rewrapped here as
        // CIM_ERR_FAILED.
        CIMInstance[] ciArray = enumerateInstances(op, true, false, false, null, cc);
        for (int i = 0; i < ciArray.length; i++) {
            // Without a WHERE clause every enumerated instance passes.
            if (where == null || where.apply(ciArray[i])) {
                // The select list projects each matching instance down to the requested properties
                // before it is collected.
                result.addElement(attrs.apply(ciArray[i]));
            }
        }

    } catch (Exception e) {
        logUtil.writeLog(PROVIDER_NAME,
                "LM_6053", "LM_6054",
                msg, "Error", false, 0, 0);
        throw new CIMException(CIMException.CIM_ERR_FAILED,
                "Query Failed for " + PROVIDER_NAME + " with " + e.toString());
    }

    CIMInstance[] ciArray = new CIMInstance[result.size()];
    result.toArray(ciArray);
    return ciArray;
}



}
