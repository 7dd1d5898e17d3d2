/*
 * Serves CIM instances of an association that pairs each product-registry SoftwareFeature with
 * each of its SoftwareElement children. initialize must run before anything else, because the
 * read, delete and query paths rely on the handle, logger and ProviderUtility it stores. Both
 * enumerations walk ProdRegAPI.getAll() and getChildComponents. Each qualifying child yields an
 * instance or path whose Feature reference carries Name and IdentifyingNumber keys and whose
 * Package reference carries a Name key. getInstance rebuilds an instance from the keys alone,
 * deleteInstance detaches the matching child and re-registers features, and execQuery filters the
 * full enumeration through a WQL select.
 */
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

public class Solaris_SoftwareFeatureSoftwareElements implements InstanceProvider {
  private CIMOMHandle cimomhandle = null;
  private LogUtil util = null;
  private ProviderUtility prov_util = null;
  /**
   * Provider name used in every log entry and error text, and passed to ProviderUtility at
   * initialization.
   */
  private String PROVIDER_NAME = "Solaris_SoftwareFeatureSoftwareElements";
  /**
   * Right names handed to checkRights: the read right guards getInstance and both enumerations,
   * and the delete right guards deleteInstance.
   */
  public static final String REGISTRY_MODIFY_RIGHT = "solaris.admin.prodreg.modify";
  public static final String REGISTRY_DELETE_RIGHT = "solaris.admin.prodreg.delete";
  public static final String REGISTRY_READ_RIGHT = "solaris.admin.prodreg.read";

  /**
   * @param cimomhandle
   *            , cimonhandle is the CIMOM handle .
   * @exception CIMException
   *                is thrown if there is problem opening log and
   *                creating ProviderUtility object
   */
  @Override
  public void initialize(CIMOMHandle cimomhandle) throws CIMException {
    // Log message text, written only if initialization throws.
    String[] msg = { "Initializing " + PROVIDER_NAME };
    try {
      this.cimomhandle = cimomhandle;
      util = LogUtil.getInstance(cimomhandle);
      // prov_util must exist before any checkRights call, so every other operation depends on this
      // step succeeding.
      prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
    } catch (CIMException e) {
      util.writeLog(PROVIDER_NAME, "LM_6033", "LM_6034", msg, "Error", false, 0,
          0);
      // Any CIMException from the setup steps is rethrown as CIM_ERR_FAILED carrying the original
      // exception text.
      throw new CIMException(CIMException.CIM_ERR_FAILED,
          "Cannot Initialize " + PROVIDER_NAME + " with " + e.toString());
    }

  }

  /**
   * Holds no per-call resources, so there is nothing to release here.
   */
  @Override
  public void cleanup() throws CIMException {
  }

  /**
   * @param cop
   *            , cop is the CIMObjectPath
   * @param localOnly
   * @param includeQualifiers
   * @param includeClassOrigin
   * @param propertyList
   * @param cc
   * @return CIMInstance
   * @exception CIMException
   */
  @Override
  public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeQualifiers,
      boolean includeClassOrigin, String[] propertyList, CIMClass cc) throws CIMException {
    String[] msg = { "getting properties for " + PROVIDER_NAME };
    CIMObjectPath feature = null;
    CIMObjectPath Package = null;
    CIMInstance ci = null;
    CIMProperty cp;
    // The rights check sits outside the try, so a denial propagates unchanged instead of being
    // rewrapped as CIM_ERR_FAILED.
    prov_util.checkRights(REGISTRY_READ_RIGHT, cop);
    try {
      // The registry is not consulted: the instance is rebuilt purely from the Feature and Package
      // reference keys of cop, matched by name ignoring case. A path naming a pair that no longer
      // exists therefore still yields an instance.
      Enumeration e = cop.getKeys().elements();
      while (e.hasMoreElements()) {
        cp = ((CIMProperty) e.nextElement());
        if (cp.getName().equalsIgnoreCase("Feature")) {
          feature = (CIMObjectPath) cp.getValue().getValue();

        }
        if (cp.getName().equalsIgnoreCase("Package")) {
          Package = (CIMObjectPath) cp.getValue().getValue();

        }
      }
      // A fresh instance of the class passed in, filled with the two reference values read above.
      ci = cc.newInstance();
      ci.setProperty("Feature", new CIMValue(feature));
      ci.setProperty("Package", new CIMValue(Package));
      // localOnly trims the instance to locally defined elements before propertyList filtering.
      if (localOnly) {
        ci = ci.localElements();
      }
      return (ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin));

    } catch (Exception e) {
      util.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", msg, "Error", false,
          0, 0);
      throw new CIMException(CIMException.CIM_ERR_FAILED,
          "get Instances Failed for " + PROVIDER_NAME + " with " + e.toString());
    }
  }

  /**
   * @param cop
   *            , cop is the CIMObjectPath
   * @param localOnly
   * @param includeQualifiers
   * @param includeClassOrigin
   * @param propertyList
   * @param cc
   * @return CIMInstance[]
   * @exception CIMException
   *                is thrown if any operation is not successful
   */
  @Override
  public CIMInstance[] enumerateInstances(javax.wbem.cim.CIMObjectPath cop, boolean localOnly,
      boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList, CIMClass cc) throws CIMException {
    String[] msg = { "enumerating properties for " + PROVIDER_NAME };
    prov_util.checkRights(REGISTRY_READ_RIGHT, cop);
    // Collects one filtered instance per feature/element pair, in registry order.
    Vector FeatureSoftwareElement = new Vector();

    try {
      // One instance per SoftwareFeature and SoftwareElement child; all other registry
      // components are skipped.
      ProdRegAPI api = new ProdRegAPI(null);
      RegistryComponent RegComp[] = api.getAll();
      for (int i = 0; i < RegComp.length; i++) {
        RegistryComponent rc = RegComp[i];
        // These two empty paths only supply the class name and namespace used to build the
        // per-component reference paths below.
        CIMObjectPath feature = new CIMObjectPath("Solaris_SoftwareFeature");
        CIMObjectPath Package = new CIMObjectPath("Solaris_SoftwareElement");
        CIMObjectPath feature_cop = new CIMObjectPath(feature.getObjectName(), feature.getNameSpace());
        if (rc instanceof SoftwareFeature) {
          String uName = rc.getUniqueName();
          feature_cop.addKey("Name", new CIMValue(uName));
          // Example: a feature with one SoftwareElement child and one child of another type yields
          // exactly one instance. A feature with two SoftwareElement children yields two instances
          // that share this same Feature path.
          feature_cop.addKey("IdentifyingNumber", new CIMValue(rc.getID()));
          RegistryComponent childComp[] = api.getChildComponents(rc);
          // A feature with no SoftwareElement child produces no instance.
          if (childComp != null) {
            for (int ii = 0; ii < childComp.length; ii++) {
              // Each SoftwareElement child gets an instance and a Package path of its own, and
              // other child types are ignored.
              if (childComp[ii] instanceof SoftwareElement) {
                String name = childComp[ii].getUniqueName();
                CIMInstance ci = cc.newInstance();
                ci.setProperty("Feature", new CIMValue(feature_cop));
                CIMObjectPath Package_cop = new CIMObjectPath(Package.getObjectName(), Package.getNameSpace());
                Package_cop.addKey("Name", new CIMValue(name));
                ci.setProperty("Package", new CIMValue(Package_cop));
                if (localOnly) {
                  ci = ci.localElements();
                }
                // localOnly trimming and property filtering happen per instance before it is
                // stored, so the result is already in the requested shape.
                FeatureSoftwareElement.addElement(ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin));
              }

            }
          }
        }
      }
      // An empty registry, or one with no feature/element pairs, returns a zero-length array
      // rather than null.
      CIMInstance[] ciArray = new CIMInstance[FeatureSoftwareElement.size()];
      FeatureSoftwareElement.toArray(ciArray);
      return ciArray;
    } catch (Exception e) {
      util.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", msg, "FAILURE",
          false, 0, 2);
      throw new CIMException(CIMException.CIM_ERR_FAILED,
          "enumInstance of " + PROVIDER_NAME + " Failed " + e.toString());
    }

  }

  /**
   * @param cop
   *            , cop is the CIMObjectPath
   * @param cc
   * @return CIMObjectPath[]
   * @exception CIMException
   *                is thrown if any operation is not successful
   */
  @Override
  public CIMObjectPath[] enumerateInstanceNames(javax.wbem.cim.CIMObjectPath cop, CIMClass cc) throws CIMException {
    String[] msg = { "enumerating properties for " + PROVIDER_NAME };
    prov_util.checkRights(REGISTRY_READ_RIGHT, cop);
    Vector FeatureSoftwareElement = new Vector();

    try {
      // Same registry walk as enumerateInstances, but it emits object paths carrying the two
      // reference keys instead of full instances.
      ProdRegAPI api = new ProdRegAPI(null);
      RegistryComponent RegComp[] = api.getAll();
      for (int i = 0; i < RegComp.length; i++) {
        RegistryComponent rc = RegComp[i];
        CIMObjectPath feature = new CIMObjectPath("Solaris_SoftwareFeature");
        CIMObjectPath Package = new CIMObjectPath("Solaris_SoftwareElement");
        CIMObjectPath feature_cop = new CIMObjectPath(feature.getObjectName(), feature.getNameSpace());
        if (rc instanceof SoftwareFeature) {
          String uName = rc.getUniqueName();
          feature_cop.addKey("Name", new CIMValue(uName));
          feature_cop.addKey("IdentifyingNumber", new CIMValue(rc.getID()));
          RegistryComponent childComp[] = api.getChildComponents(rc);
          if (childComp != null) {
            for (int ii = 0; ii < childComp.length; ii++) {
              if (childComp[ii] instanceof SoftwareElement) {
                String name = childComp[ii].getUniqueName();
                // cop2 takes its class name and namespace from the request path and is rebuilt
                // for each SoftwareElement child.
                CIMObjectPath cop2 = new CIMObjectPath(cop.getObjectName(), cop.getNameSpace());
                // All paths built for one feature share the single feature_cop object created for
                // that feature.
                cop2.addKey("Feature", new CIMValue(feature_cop));
                CIMObjectPath Package_cop = new CIMObjectPath(Package.getObjectName(), Package.getNameSpace());
                Package_cop.addKey("Name", new CIMValue(name));
                cop2.addKey("Package", new CIMValue(Package_cop));
                FeatureSoftwareElement.addElement(cop2);
              }

            }
          }
        }
      }
      // Element order matches the walk, feature by feature and then child by child.
      CIMObjectPath[] copArray = new CIMObjectPath[FeatureSoftwareElement.size()];
      FeatureSoftwareElement.toArray(copArray);
      return copArray;
    } catch (Exception e) {
      util.writeLog(PROVIDER_NAME, "LM_6023", "LM_6024", msg, "FAILURE",
          false, 0, 2);
      throw new CIMException(CIMException.CIM_ERR_FAILED,
          "enumInstance of " + PROVIDER_NAME + " Failed " + e.toString());
    }

  }

  /**
   * Not supported.
   */
  @Override
  public void setInstance(CIMObjectPath cop, CIMInstance cci) throws CIMException {
    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
  }

  /**
   * Not supported.
   */
  @Override
  public CIMObjectPath createInstance(CIMObjectPath cop, CIMInstance cci) throws CIMException {
    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
  }

  /**
   * @param cop
   *            , cop is the CIMObjectPath
   * @exception CIMException is thrown if remove and register is not successful
   */
  @Override
  public void deleteInstance(CIMObjectPath cop) throws CIMException {
    String[] msg = { "Deleting association for " + PROVIDER_NAME };
    CIMObjectPath feature = null;
    CIMObjectPath pack = null;
    String id;
    String reqID = null;
    boolean removed = false;
    CIMProperty cp;
    CIMProperty cp2;
    // Deletion requires the delete right, checked before the registry is read.
    prov_util.checkRights(REGISTRY_DELETE_RIGHT, cop);
    try {
      // The whole registry is loaded up front, then searched after the keys of cop have been
      // parsed.
      ProdRegAPI api = new ProdRegAPI(null);
      RegistryComponent RegComp[] = api.getAll();
      Enumeration e = cop.getKeys().elements();
      while (e.hasMoreElements()) {
        cp = ((CIMProperty) e.nextElement());
        // The IdentifyingNumber key inside the Feature path picks the feature, and the Name key
        // inside the Package path the one SoftwareElement child removed. Without the
        // IdentifyingNumber key reqID stays null, equalsIgnoreCase returns false, and nothing is
        // removed.
        if (cp.getName().equalsIgnoreCase("Feature")) {
          feature = (CIMObjectPath) cp.getValue().getValue();
          Enumeration e2 = feature.getKeys().elements();
          while (e2.hasMoreElements()) {
            cp2 = ((CIMProperty) e2.nextElement());
            if (cp2.getName().equalsIgnoreCase("IdentifyingNumber")) {
              reqID = (String) cp2.getValue().getValue();
            }
          }
        }
        // The Package path is kept whole, and later its key set is tested for a Name property
        // equal to each child's unique name.
        if (cp.getName().equalsIgnoreCase("Package")) {
          pack = (CIMObjectPath) cp.getValue().getValue();
        }
      }
      for (int i = 0; i < RegComp.length; i++) {
        RegistryComponent rc = RegComp[i];
        if (rc instanceof SoftwareFeature) {

          // Feature IDs are compared ignoring case against the IdentifyingNumber taken from the
          // Feature key.
          id = rc.getID();
          RegistryComponent childComp[] = api.getChildComponents(rc);
          if (childComp != null) {
            for (int ii = 0; ii < childComp.length; ii++) {
              if ((childComp[ii] instanceof SoftwareElement)) {
                // A child is removed only when both its parent's ID and its own unique name match
                // the request. Because of the &&, pack is examined only for a feature whose ID
                // matches.
                if (id.equalsIgnoreCase(reqID) && pack.getKeys().contains(
                    new CIMProperty("Name", new CIMValue(childComp[ii].getUniqueName())))) {
                  // removed is set before the removal call, but a failed removal throws, so the
                  // method never completes normally after a failed remove.
                  removed = true;
                  // Only a result of 1 counts as success; any other result fails the delete.
                  if (api.removeChildComponent(rc, childComp[ii]) != 1) {
                    throw new CIMException(CIMException.CIM_ERR_FAILED, "Remove Failed for " + PROVIDER_NAME);
                  }
                }
              }
            }
            // register is called for every feature whose child array is non-null, not only for the
            // one changed. A result other than 1 aborts the delete.
            if (api.register(rc) != 1) {
              throw new CIMException(CIMException.CIM_ERR_FAILED, "re-registration  for " + PROVIDER_NAME);
            }
          }
        }
      }
    } catch (Exception e) {
      util.writeLog(PROVIDER_NAME, "LM_6047", "LM_6047", msg, "Error", false,
          0, 0);
      throw new CIMException(CIMException.CIM_ERR_FAILED,
          "Delete Failed for " + PROVIDER_NAME + " with " + e.toString());
    }
    // No SoftwareElement child matched the path, so nothing was deleted.
    if (!removed) {
      throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, cop);
    }
  }

  /**
   * @param cop
   *            , cop is the CIMObjectPath
   * @param query
   *            , WBEM query
   * @param ql
   * @param cc
   * @throws CIMException
   *             if problem with enumerateInstance or query selection is not
   *             successful
   * @return a CIMInsatnce[] with requested properties
   */
  @Override
  public CIMInstance[] execQuery(CIMObjectPath cop, String query, String ql, CIMClass cc) throws CIMException {
    String[] msg = { "Query Error for " + PROVIDER_NAME };
    // The query string's bytes feed the WQL parser; a query that parses to something other than a
    // select fails the cast below and ends as CIM_ERR_FAILED.
    ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
    WQLParser parser = new WQLParser(in);
    Vector result = new Vector();
    try {
      SelectExp q = (SelectExp) parser.querySpecification();
      SelectList attrs = q.getSelectList();
      NonJoinExp from = (NonJoinExp) q.getFromClause();
      QueryExp where = q.getWhereClause();
      // Full, unfiltered instances are fetched with localOnly set, so the read right is enforced
      // inside enumerateInstances.
      CIMInstance ciArray[] = enumerateInstances(cop, true, false, false, null, cc);
      for (int i = 0; i < ciArray.length; i++) {
        // With no WHERE clause every instance is kept; otherwise only those the expression
        // accepts.
        if (where == null || where.apply(ciArray[i])) {
          // The select list projects each kept instance down to the selected properties.
          result.addElement(attrs.apply(ciArray[i]));
        }
      }
    } catch (Exception e) {
      util.writeLog(PROVIDER_NAME, "LM_6053", "LM_6054", msg, "Error", false,
          0, 0);
      throw new CIMException(CIMException.CIM_ERR_FAILED,
          "Query Failed for " + PROVIDER_NAME + " with " + e.toString());
    }
    // An empty match set returns a zero-length array.
    CIMInstance[] ciArray = new CIMInstance[result.size()];
    result.toArray(ciArray);
    return ciArray;
  }
}
