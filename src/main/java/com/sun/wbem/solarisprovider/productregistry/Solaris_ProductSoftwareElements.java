/*
 * Serves CIM instances of the association that links a Solaris_Product to a
 * Solaris_SoftwareElement, built from the product registry, where each SoftwareProduct and each of
 * its SoftwareElement children form one pair. initialize must run first, because every other
 * supported method relies on the ProviderUtility and LogUtil it creates. The read methods check
 * the read right and deleteInstance checks the delete right before doing any work.
 * enumerateInstances and enumerateInstanceNames walk the registry the same way and differ only in
 * returning instances or object paths, getInstance rebuilds an instance from the path's keys
 * alone, and execQuery filters the enumerated instances. deleteInstance removes the matching child
 * from its product and registers products again, while setInstance and createInstance are refused.
 */
package com.sun.wbem.solarisprovider.productregistry;

import com.sun.wbem.prodreg.ProdRegAPI;
import com.sun.wbem.prodreg.RegistryComponent;
import com.sun.wbem.prodreg.SoftwareElement;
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
 *  Instance provider for the association between software products
 *  and their software elements.
 */
public class Solaris_ProductSoftwareElements implements InstanceProvider, Authorizable

{
	private CIMOMHandle cimomhandle = null;
	/**
	 * Set in initialize; every catch block logs through it, so the other methods depend on
	 * initialize having run.
	 */
	LogUtil logUtil = null;
	/**
	 * Used as the log source name and in every error message, and passed to the ProviderUtility
	 * constructor.
	 */
	private String PROVIDER_NAME = "Solaris_ProductSoftwareElements";
	/**
	 * Created in initialize. Its checkRights call is always made before any try block, so whatever
	 * it throws reaches the caller unwrapped rather than as CIM_ERR_FAILED.
	 */
	private ProviderUtility 	prov_util = null;

    public static final String REGISTRY_MODIFY_RIGHT = 
		"solaris.admin.prodreg.modify";

    /**
     * Checked by deleteInstance.
     */
    public static final String REGISTRY_DELETE_RIGHT = 
		"solaris.admin.prodreg.delete";

    /**
     * Checked by getInstance, enumerateInstances and enumerateInstanceNames; execQuery gets the
     * check through enumerateInstances.
     */
    public static final String REGISTRY_READ_RIGHT = 
		"solaris.admin.prodreg.read";


	public Solaris_ProductSoftwareElements()
	{
	}

	/**
	* Initailize the instance provider
 	* @exception  CIMException  - If there was an error initializing 
 	*	      the provider.
	*/

	public void initialize(CIMOMHandle ch) throws CIMException 
	{
		// Log arguments for the failure entry written in the catch block.
		String msg[] = {"Initializing " + PROVIDER_NAME};

		try
		{
			cimomhandle = ch;
			logUtil = LogUtil.getInstance(ch);
			// A CIMException from LogUtil.getInstance or the ProviderUtility constructor is logged
			// and rethrown as CIM_ERR_FAILED carrying the cause's text.
			prov_util = new ProviderUtility(ch, PROVIDER_NAME);
		}
		catch (CIMException ce)
		{
			logUtil.writeLog(PROVIDER_NAME, "LM_6033", "LM_6034", 
				msg, "Error", false, 0, 0);

			throw new CIMException(CIMException.CIM_ERR_FAILED, 
			      "Cannot Initialize " + PROVIDER_NAME + " with " + 
				ce.toString());
		}
	}

	/**
	* cleanup; nothing to release
	*/
	
	public void cleanup() throws CIMException
	{ }

	
	/**
	*  gets an Instance with the given ObjectPath.  Requires authorization
	* @param      ObjectPath op  - path whose Product and Package keys are used
	* @return     CIMInstance  - instance built from the key values
 	* @exception  CIMException  - if anything goes wrong (e.g., auth failure)
	*/
	
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
		boolean includeQualifiers, boolean includeClassOrigin, 
		String propList[], CIMClass cc) throws CIMException
	{
	    	String msg[] = {"getting properties for " + PROVIDER_NAME};
		
		CIMObjectPath product = null;
		CIMObjectPath Package = null;

		CIMInstance ci = null;

		// Checked before the try, so a rights failure is not rewrapped as CIM_ERR_FAILED.
		prov_util.checkRights(REGISTRY_READ_RIGHT, op);

    		try
    		{
			// Only the Product and Package keys are kept and any other key is ignored; a key whose
			// value is not an object path makes the cast fail, which becomes CIM_ERR_FAILED below.
			Enumeration e = op.getKeys().elements();

			while(e.hasMoreElements())
			{
				CIMProperty cp = (CIMProperty)e.nextElement();

				if(cp.getName().equalsIgnoreCase("Product"))
					product = (CIMObjectPath)
						cp.getValue().getValue();

				if(cp.getName().equalsIgnoreCase("Package"))
					Package = (CIMObjectPath)
						cp.getValue().getValue();
			}
			
			// The registry is not consulted, so the instance simply echoes the two references from
			// the path; a key absent from the path leaves its local variable null, and the
			// property is set from that null.
			ci = cc.newInstance();

			ci.setProperty("Product", new CIMValue(product));
			ci.setProperty("Package", new CIMValue(Package));
	
	  		if (localOnly == true)
                	{
                        	// Narrowing to local elements happens before filterProperties, so
                        	// propList applies to what is left.
                        	ci = ci.localElements();
                	}

                	return ci.filterProperties(propList, includeQualifiers, 
				includeClassOrigin);
    		}
    		catch(Exception e)
    		{
			logUtil.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", 
				msg, "Error", false, 0, 0);

			// Any failure inside the try, including a cast error, is logged and rethrown as
			// CIM_ERR_FAILED with the original exception's text.
			throw new CIMException(CIMException.CIM_ERR_FAILED, 
				"get Instances Failed for " + PROVIDER_NAME + 
					" with " + e.toString());
    		}
	}

	
	/**
	*  enumerates all product to software element associations. 
	* @param      ObjectPath op  - used for the authorization check
	* @return     CIMInstance[] - array of instances
	* @exception  CIMException - wraps any failure
	*/

	public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly, 
		boolean includeQualifiers, boolean includeClassOrigin, 
		String propList[], CIMClass cc) throws CIMException
	{
		String msg[] = {"enumerating properties for " + PROVIDER_NAME};

		prov_util.checkRights(REGISTRY_READ_RIGHT, op);

		Vector ProductSoftwareElement = new Vector();

		try
		{
			// The whole registry is read once per call; children are fetched separately, and only
			// for SoftwareProduct components.
			ProdRegAPI api = new ProdRegAPI(null);
			RegistryComponent [] RegComp = api.getAll();
			RegistryComponent childComp [] = null;

			// Only SoftwareProduct components yield instances, one per product and SoftwareElement
			// child.
			for(int i = 0; i < RegComp.length; i++)
			{
				RegistryComponent rc = RegComp[i];

				// These two paths only supply the class name and namespace for the references
				// built below. product_cop is rebuilt for every component, so keys from one
				// product never carry over to the next.
				CIMObjectPath product = new CIMObjectPath(
					"Solaris_Product");

				CIMObjectPath Package = new CIMObjectPath(
					"Solaris_SoftwareElement");

				CIMObjectPath product_cop = new CIMObjectPath(
					product.getObjectName(), 
					product.getNameSpace());

				if(rc instanceof SoftwareProduct)
				{
					String uName = rc.getUniqueName();

					// The product reference is keyed by unique name and ID, and deleteInstance
					// later reads the ID back from the IdentifyingNumber key.
					product_cop.addKey("Name", 
						new CIMValue(uName));
					product_cop.addKey("IdentifyingNumber",
						new CIMValue(rc.getID()));

					// A null child list is treated as having no children, so the product yields
					// nothing.
					childComp = api.getChildComponents(rc);

					if(childComp != null)
					{
						for(int ii = 0; ii < 
						      childComp.length; ii++)
						{
						      if(childComp[ii] instanceof 
						            SoftwareElement)
                      				      {
                                    			String name = 
							childComp[ii].getUniqueName();

							// Each SoftwareElement child gets an instance
							// and a Package reference of its own.
							CIMInstance ci = (cc.newInstance());

							// Every instance of one product shares the same product_cop object.
							// For example, a product with two SoftwareElement children and one
							// other child yields two instances that differ only in Package.
							ci.setProperty("Product",
							new CIMValue(product_cop));

							CIMObjectPath Package_cop = new CIMObjectPath(
								Package.getObjectName(),
								Package.getNameSpace());

                                    			Package_cop.addKey("Name", 
						      new CIMValue(name)); 

							ci.setProperty("Package",
								new CIMValue(Package_cop));

							if (localOnly == true)
                				        ci = ci.localElements();

							ProductSoftwareElement.
							   addElement(ci.filterProperties(propList,
				                        includeQualifiers, includeClassOrigin));
                      				      }
						}
					}	  
				}
			 }

			// An empty registry, or one where no product holds an element, gives a zero-length
			// array rather than null.
			CIMInstance [] ciArray = new CIMInstance[ProductSoftwareElement.size()];
			ProductSoftwareElement.toArray(ciArray);
			return ciArray;
		}
		catch (Exception e)
		{
			// A failure discards any instances gathered so far, so nothing partial is returned.
			logUtil.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", 
			msg, "FAILURE", false, 0, 2);

			  throw new CIMException(CIMException.CIM_ERR_FAILED, 
			      "enumInstance of " + PROVIDER_NAME + " Failed " + e.toString());
		}
	}

	/**
	* Enumerate Instance names for the product to software element references
 	* @param    CIMObjectPath  - class path of the association
 	* @return	CIMObjectPath[]  - array of references
 	* @exception    CIMException  - If there was an error 
	*/

	public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, 
		CIMClass cc) throws CIMException
	{
		String msg[] = {"enumerating properties for " + PROVIDER_NAME};

		prov_util.checkRights(REGISTRY_READ_RIGHT, op);
	
		CIMObjectPath cop;

		Vector ProductSoftwareElement = new Vector();

		try
		{	
			// Same registry walk as enumerateInstances, so both return pairs in the same order.
			ProdRegAPI api = new ProdRegAPI(null);
			RegistryComponent [] RegComp = api.getAll();
			RegistryComponent childComp [] = null;

			for(int i = 0; i < RegComp.length; i++)
			{
				RegistryComponent rc =
					RegComp[i];

				CIMObjectPath product = new CIMObjectPath(
					"Solaris_Product");

				CIMObjectPath Package = new CIMObjectPath(
					"Solaris_SoftwareElement");

				CIMObjectPath product_cop = new CIMObjectPath(
					product.getObjectName(), 
					product.getNameSpace());

				if(rc instanceof SoftwareProduct)
				{
					String uName = rc.getUniqueName();

					// The product keys match those in enumerateInstances, so a name returned here
					// carries the IdentifyingNumber and Package Name that deleteInstance compares.
					product_cop.addKey("Name", 
						new CIMValue(uName));
					product_cop.addKey("IdentifyingNumber",
						new CIMValue(rc.getID()));

					childComp = api.getChildComponents(rc);

					// Products with no SoftwareElement child get no name, matching enumerateInstances.
					if(childComp != null)
					{
						for(int ii = 0; ii < 
						      childComp.length; ii++)
						{
						      if(childComp[ii] instanceof 
						            SoftwareElement)
                      				      {
                                    			String name = 
							childComp[ii].getUniqueName();

							// Each name uses the requested class and namespace, rebuilt per
							// SoftwareElement child so that it names one product and one element.
							cop = new CIMObjectPath(op.getObjectName(),
								op.getNameSpace());

							cop.addKey("Product",
							new CIMValue(product_cop));

							CIMObjectPath Package_cop = new CIMObjectPath(
								Package.getObjectName(),
								Package.getNameSpace());

                                    			Package_cop.addKey("Name", new CIMValue(name)); 

							cop.addKey("Package",
								new CIMValue(Package_cop));

							ProductSoftwareElement.
								addElement(cop);
                      				      }
						}
					}	  
				 }
				}

				// Zero-length when no product holds a SoftwareElement child.
				CIMObjectPath [] copArray = new CIMObjectPath[ProductSoftwareElement.size()];
				ProductSoftwareElement.toArray(copArray);
				return copArray;
			}
			catch (Exception e)
			{
				logUtil.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", 
				msg, "FAILURE", false, 0, 2);

				  throw new CIMException(CIMException.CIM_ERR_FAILED, 
				      "enumInstance of " + PROVIDER_NAME + " Failed " + e.toString());
			}
	}	
	
	/**
	* Not supported.
	*/

	public void setInstance(
		CIMObjectPath op,
		CIMInstance ci) 
		throws CIMException
	{
		throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
	}	

	/**
	* Not supported.
	*/

	public CIMObjectPath createInstance(
		CIMObjectPath cop, 
		CIMInstance ci) throws CIMException
	{
		throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	* Delete association.
	* Supports deleting association between SoftwareProduct and
	* SoftwareElements.
	*/

	public void deleteInstance(CIMObjectPath op) throws CIMException
	{
		String msg[] = {"Deleting association for " + PROVIDER_NAME};

		CIMObjectPath product = null;
		CIMObjectPath pack = null;
		// Stays -1 until a child is removed; removeChildComponent returning 1 is the only outcome
		// that lets the loop continue, so after any removal it is 1.
		int rval = -1;

		String reqID = null;


		// The delete right is checked before the try, so its failure reaches the caller unchanged.
		prov_util.checkRights(REGISTRY_DELETE_RIGHT, op);

		try
		{
			ProdRegAPI api = new ProdRegAPI(null);
			RegistryComponent [] RegComp = api.getAll();
			Enumeration e;

			// Only the Product reference's IdentifyingNumber key and the Package reference are
			// used; the product's Name key is not compared.
			e = op.getKeys().elements();
			while(e.hasMoreElements())
			{
				CIMProperty cp = (CIMProperty)e.nextElement();

				if(cp.getName().equalsIgnoreCase("Product"))
				{
					product = (CIMObjectPath)
						cp.getValue().getValue();

					Enumeration e2 = 
						product.getKeys().elements();

					while(e2.hasMoreElements())
				        {
						CIMProperty cp2 = 
					  	(CIMProperty)e2.nextElement();

						if(cp2.getName().
							equalsIgnoreCase("IdentifyingNumber"))
						{
							reqID = (String) 
							   cp2.getValue().getValue();
						}
					 }
				}

				// pack stays null when the path has no Package key. The later contains call then
				// throws for a product whose ID matches, and the catch turns that into
				// CIM_ERR_FAILED.
				if(cp.getName().equalsIgnoreCase("Package"))
					pack = (CIMObjectPath)
						cp.getValue().getValue();
			}

			for(int i = 0; i < RegComp.length; i++)
			{
				RegistryComponent rc = RegComp[i];


				if(rc instanceof SoftwareProduct)
				{
					String id = rc.getID();

					RegistryComponent childComp [] = 
						api.getChildComponents(rc);

					if(childComp == null)
						continue;
	
					for(int ii = 0; ii < childComp.length; 
						ii++)
					{
					  if(childComp[ii] instanceof SoftwareElement)
					  {
					     // reqID stays null when the Product reference has no IdentifyingNumber
					     // key, and equalsIgnoreCase(null) is false, so then nothing is removed.
					     // Only the child whose unique name is the Package reference's Name key
					     // is removed.
					     if(id.equalsIgnoreCase(reqID) && pack.getKeys().contains(
						new CIMProperty("Name", new CIMValue(childComp[ii].getUniqueName()))))
					     {
						// A return other than 1 aborts the whole delete. The CIMException thrown
						// here is caught below and rewrapped as CIM_ERR_FAILED with a Delete
						// Failed message.
						rval = api.removeChildComponent(rc, childComp[ii]);				        if(rval != 1)
						{
						  throw new CIMException(
							CIMException.CIM_ERR_FAILED,
						        "Remove Failed for " + PROVIDER_NAME);
						}
					}
				   }
				}

				// Every SoftwareProduct with a non-null child list is registered again after its
				// children are examined, whether or not one was removed; one with a null list is
				// skipped by the continue above. A result other than 1 aborts the delete.
				if(api.register(rc) != 1)
				{
				  throw new CIMException(
					CIMException.CIM_ERR_FAILED,
					"re-registration  for " + PROVIDER_NAME);
			        }
			      }
			    }
		}
		catch(Exception e)
		{
			// Because this catch wraps everything, the CIM_ERR_FAILED errors thrown inside the try
			// also reach the caller with the Delete Failed prefix.
			logUtil.writeLog(PROVIDER_NAME, "LM_6047", "LM_6047", 
				msg, "Error", false, 0, 0);

			throw new CIMException(CIMException.CIM_ERR_FAILED, 
				"Delete Failed for " + PROVIDER_NAME + " with " + e.toString());
		}

		// rval is still -1 when no relation matched the path: nothing was deleted.
		if(rval == -1)
			throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
	}
	
	/**
	* Runs a WQL query by enumerating all instances and keeping those
	* that match the WHERE clause.
	*/

	public CIMInstance[] execQuery(CIMObjectPath op, String query, 
		String ql, CIMClass cc) throws CIMException 
	{
		
		String msg[] = {"Query Error for " + PROVIDER_NAME };
	
		ByteArrayInputStream in = null;
		WQLParser parser = null;

		CIMInstance [] ciArray;
		Vector result = new Vector();

		in = new ByteArrayInputStream(query.getBytes());
		// The query text is turned into bytes with the platform default charset and handed to
		// WQLParser as a stream.
		parser = new WQLParser(in);
		
		try
		{	
			// The cast accepts only a plain SELECT; any other statement form fails the cast and
			// becomes CIM_ERR_FAILED.
			SelectExp q = (SelectExp)parser.querySpecification();
			SelectList attrs = q.getSelectList();
			NonJoinExp from = (NonJoinExp)q.getFromClause(); 
			QueryExp where = q.getWhereClause();

			// All instances are enumerated with local elements only, no qualifiers or class origin
			// and no property list, so the filtering happens here. This call also checks the read
			// right, and its CIMException is rewrapped by the catch below.
			ciArray = enumerateInstances(op,
				true,
				false,
				false,
				null,
				cc);


        	    	for(int i = 0; i < ciArray.length; i++)
        	    	{
        	      		// A missing WHERE clause keeps every instance; each kept instance is
        	      		// projected to the selected properties by the SELECT list.
        	      		if (   
				(where == null) 
					|| 
               			 (where.apply(ciArray[i])) 
		            	)
        	           		result.addElement(attrs.apply(ciArray[i]));
        		} 
		}  
		catch(Exception e)
		{
			logUtil.writeLog(PROVIDER_NAME, "LM_6053", "LM_6054", 
				msg, "Error", false, 0, 0);

			  throw new CIMException(CIMException.CIM_ERR_FAILED, 
			      "Query Failed for " + PROVIDER_NAME + " with " + e.toString());
		}

		// Results are copied only after the loop finishes, so a failure on any instance returns
		// nothing.
		ciArray = new CIMInstance[result.size()];
		result.toArray(ciArray);

		return ciArray;
	}
}
