/*
 * Exposes the link between each patch and the packages it lists as a read-only association class:
 * the package path is the Antecedent and the patch path is the Dependent. The CIMOM handle stored
 * by initialize must be set before any other call. The enumeration methods ask the CIMOM for every
 * Solaris_Patch and emit one association per entry of the patch's Packages array. getInstance
 * rebuilds a single association from the keys of the path it is given. execQuery filters and
 * projects the full enumeration. Create, delete and modify are rejected with
 * CIM_ERR_NOT_SUPPORTED.
 */
package com.sun.wbem.solarisprovider.patch;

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
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.ProviderCIMOMHandle;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.ParseException;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * Provider for supporting the logic of associating patch and its associated packages.
 */
public class Solaris_PatchPackageDependency implements InstanceProvider {
    // Class and property names used by this association.
    private static final String SOLARIS_PATCH = "Solaris_Patch";

    private static final String SOLARIS_PACKAGE = "Solaris_Package";

    /**
     * Key and property naming the package side of the association; its value is a Solaris_Package
     * path keyed only by Name.
     */
    private static final String REQUIRED = "Antecedent";

    /**
     * Key and property naming the patch side of the association; its value is a Solaris_Patch
     * path.
     */
    private static final String DEPENDENT = "Dependent";

    private static final String PATCH_BACKOUT_DIR = "PatchBackoutDir";

    private static final String NAME = "Name";

    /**
     * Namespace set on every patch and package path built here, whatever namespace the request
     * came from.
     */
    private static final String NAME_SPACE = "/root/cimv2";

    /**
     * String-array property of a patch instance whose elements are package names; each element
     * becomes one association.
     */
    private static final String PACKAGES = "Packages";

    /**
     * Set by initialize; every enumeration goes through this handle, so calls made before
     * initialize fail on a null handle.
     */
    private ProviderCIMOMHandle cimomhandle = null;

    private LogUtil logUtil = null;

    private ProviderUtility provUtil;

    /**
     * Passed to ProviderUtility so that log entries carry this provider's name.
     */
    private static final String providerName = "Solaris_PatchPackageDependency";

    /**
     * @param ns
     *            observed CIMOMHandle
     */
    public void initialize(CIMOMHandle ns) throws CIMException {
        try {
        	// The cast fails with a ClassCastException, not a CIMException, if the handle is not a
        	// ProviderCIMOMHandle, so that case is not caught below.
        	cimomhandle = (ProviderCIMOMHandle) ns;
        	logUtil = LogUtil.getInstance(ns);
        	provUtil = new ProviderUtility(ns, providerName);
        } catch (CIMException cex) {
        	// provUtil is assigned last, so it is still null when LogUtil.getInstance is what
        	// threw; in that case nothing is logged before rethrowing.
        	if (provUtil != null) {
        		provUtil.writeLog(2, cex);
        	}
			throw new CIMProviderException("GENERAL_EXCEPTION", cex.getLocalizedMessage());
        }
    }

    public void cleanup() throws CIMException {
    }

    /**
     * Creating an instance is not supported.
     * 
     * @param op
     *            the CIMObjectPath representing the instance to create
     * 
     * @param inst
     *            the CIMInstance to create
     * 
     * @exception CIMException always, with CIM_ERR_NOT_SUPPORTED
     * 
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance inst) throws CIMException {
    	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Associations are derived from patch data, so they cannot be deleted on their own.
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException {
    	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Builds names only; no package instance is checked to exist. For example, patch P1 with
     * Packages {pkgA, pkgB} yields two paths, each with Dependent equal to P1's path and
     * Antecedent equal to Solaris_Package.Name set to pkgA or pkgB.
     */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath ref, CIMClass cimClass) throws CIMException {
        try {
            Vector allRecs = new Vector();
            CIMObjectPath sPatchCOP = new CIMObjectPath(SOLARIS_PATCH);
            sPatchCOP.setNameSpace(NAME_SPACE);

            Vector vPackages = null;

            // Enumerate patches.
            for (Enumeration e = cimomhandle.enumerateInstanceNames(sPatchCOP); e.hasMoreElements();) {
                // Reuses the patch path exactly as the CIMOM returned it, with all of its keys, as
                // the Dependent value.
                sPatchCOP = (CIMObjectPath) e.nextElement();
                // Each patch is fetched a second time by path, one call per patch, only to read
                // its Packages property.
                CIMInstance patchCI = cimomhandle.getInstance(sPatchCOP, false, true, true, null);
                CIMProperty cp = patchCI.getProperty(PACKAGES);
                CIMValue cv = cp.getValue();
                // A patch with a null Packages value or an empty array contributes no
                // associations.
                if (cv != null) {
                    vPackages = (Vector) cv.getValue();
                    if (vPackages != null && vPackages.size() > 0) {
                        int size = vPackages.size();
                        for (int i = 0; i < size; i++) {
                            // The association paths take the class name and namespace of the
                            // request, not NAME_SPACE.
                            CIMObjectPath cop = new CIMObjectPath(ref.getObjectName(), ref.getNameSpace());
                            CIMObjectPath sPackageCOP = new CIMObjectPath(SOLARIS_PACKAGE);
                            sPackageCOP.setNameSpace(NAME_SPACE);
                            sPackageCOP.addKey(NAME, new CIMValue((String) (vPackages.elementAt(i))));
                            cop.addKey(REQUIRED, new CIMValue(sPackageCOP));
                            cop.addKey(DEPENDENT, new CIMValue(sPatchCOP));
                            allRecs.addElement(cop);
                        }
                    }
                }

            }

            CIMObjectPath[] copArray = new CIMObjectPath[allRecs.size()];
            allRecs.toArray(copArray);

            return copArray;
        } catch (CIMException ex) {
        	// Any CIMException, from the CIMOM or from path building, is logged and rethrown as
        	// CIM_ERR_FAILED carrying the logged message.
        	String msg = provUtil.writeLog(2, ex);
			throw new CIMProviderException(CIMException.CIM_ERR_FAILED, msg);
        }
    }

    /**
     * Returns the same pairs as enumerateInstanceNames, as full instances of cimClass with
     * localOnly and the property, qualifier and class-origin filters applied to each.
     */
    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList, CIMClass cimClass) throws CIMException {
        String patch = "";
        Vector allRecs = new Vector();
        CIMObjectPath sPatchCOP = new CIMObjectPath(SOLARIS_PATCH);
		sPatchCOP.setNameSpace(NAME_SPACE);
        try {
            Vector vPackages = null;
            // Enumerate patches.
            for (Enumeration e = cimomhandle.enumerateInstances(sPatchCOP, false, false, true, true, null); e.hasMoreElements();) {
                CIMInstance patchCI = (CIMInstance) e.nextElement();
                CIMProperty cp = patchCI.getProperty(NAME);
                CIMValue cv = cp.getValue();
                // When Name has no value, patch keeps its earlier value: the empty string for the
                // first patch, or the previous patch's name after that.
                if (cv != null) {
                    patch = (String) cv.getValue();
                }
                // Unlike enumerateInstanceNames, the Dependent path is rebuilt with only the Name
                // key rather than using the CIMOM's own patch path.
                sPatchCOP = new CIMObjectPath(SOLARIS_PATCH, NAME_SPACE);
                sPatchCOP.addKey(NAME, new CIMValue(patch));

                cp = patchCI.getProperty(PACKAGES);
                cv = cp.getValue();
                if (cv != null) {
                    vPackages = (Vector) cv.getValue();
                    if (vPackages != null && vPackages.size() > 0) {
                        int size = vPackages.size();
                        for (int i = 0; i < size; i++) {
                            CIMObjectPath sPackageCOP = new CIMObjectPath(SOLARIS_PACKAGE);
							sPackageCOP.setNameSpace(NAME_SPACE);
                            String pkgName = (String) vPackages.elementAt(i);
                            sPackageCOP.addKey(NAME, new CIMValue(pkgName));
                            CIMInstance ci = cimClass.newInstance();
                            ci.setProperty(REQUIRED, new CIMValue(sPackageCOP));
                            ci.setProperty(DEPENDENT, new CIMValue(sPatchCOP));
                            if (localOnly) {
                                ci = ci.localElements();
                            }
                            // filterProperties is applied per instance, so a null propertyList, as
                            // passed by execQuery, is handed through to it unchanged.
                            allRecs.addElement(ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin));
                        }
                    }
                }
            }
            CIMInstance[] ciArray = new CIMInstance[allRecs.size()];
            allRecs.toArray(ciArray);
            return ciArray;
        } catch (CIMException ex) {
			String msg = provUtil.writeLog(2, ex);
		throw new CIMProviderException(CIMException.CIM_ERR_FAILED, msg);
        }
    }

    /**
     * @param op
     *            the CIMObjectPath representing the instance to retrieve
     * 
     * @param localOnly
     *            if true, only properties set in the instance will be returned.
     * 
     * @param propertyList
     *            a list of property names. all properties not included in this
     *            list will be removed from the instance returned
     * 
     * @return requested CIMInstance
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList, CIMClass cimClass) throws CIMException {
        try {
            CIMObjectPath sPatchCOP = null;
            CIMObjectPath sPackageCOP = null;

            // Key names are compared case-insensitively; if a key appears more than once, the last
            // match wins.
            for (Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty) e.nextElement();
                if (cp.getName().equalsIgnoreCase(DEPENDENT)) {
                    sPatchCOP = (CIMObjectPath) cp.getValue().getValue();
                }

                if (cp.getName().equalsIgnoreCase(REQUIRED)) {
                    sPackageCOP = (CIMObjectPath) cp.getValue().getValue();
                }
            }

            // A path missing either reference yields null rather than an exception.
            if (sPatchCOP == null || sPackageCOP == null) {
                return null;
            }

            String patchName = null;

            // Only the Name key of each reference is read; it is required to be present, but
            // neither the patch nor the package is looked up.
            for (Enumeration e = sPatchCOP.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty) e.nextElement();
                if (cp.getName().equalsIgnoreCase(NAME)) {
                    patchName = (String) cp.getValue().getValue();
                }
            }

            String pkgName = null;
            
            for (Enumeration e = sPackageCOP.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty) e.nextElement();
                if (cp.getName().equalsIgnoreCase(NAME)) {
                    pkgName = (String) cp.getValue().getValue();
                }
            }

            if (patchName == null || pkgName == null) {
              return null;
            }

            // The instance is rebuilt from the caller's own references, so any well-formed pair
            // comes back, even one that enumeration would not produce.
            CIMInstance ci = cimClass.newInstance();
            ci.setProperty(REQUIRED, new CIMValue(sPackageCOP));
            ci.setProperty(DEPENDENT, new CIMValue(sPatchCOP));
            if (localOnly) {
                ci = ci.localElements();
            }
            return ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin);
        } catch (Exception ex) {
			String msg = provUtil.writeLog(2, ex);
			throw new CIMProviderException(CIMException.CIM_ERR_FAILED, msg);
        }
    }

    public void setInstance(CIMObjectPath op, CIMInstance inst)
        throws CIMException {
    	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    public CIMInstance[] execQuery(CIMObjectPath cop, String query, String ql, CIMClass cc) throws CIMException {
        // The query text is turned into bytes in the platform default charset for the WQL parser.
        ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
        WQLParser parser = new WQLParser(in);
        Vector result = new Vector();
        try {
            SelectExp q = (SelectExp)parser.querySpecification();
            SelectList attrs = q.getSelectList();
            // The cast assumes a single-class FROM clause; the FROM value is not used after this.
            NonJoinExp from = (NonJoinExp)q.getFromClause();
            QueryExp where = q.getWhereClause();
            // Starts from every association with local elements only and no property filter, then
            // applies the WHERE clause and projects through the select list.
            CIMInstance[] ciArray = enumerateInstances(cop, true, false, false, null, cc);
            for (int i = 0; i < ciArray.length; i++) {
                // A missing WHERE clause keeps every instance; otherwise only instances it matches
                // are projected.
                if (where == null || (where.apply(ciArray[i]))) {
                    result.addElement(attrs.apply(ciArray[i]));
                }
            }
        } catch (ParseException e) {
			throw new CIMException(CIMException.CIM_ERR_FAILED, e.getLocalizedMessage());
        }
        CIMInstance[] ciArray = new CIMInstance[result.size()];
        result.toArray(ciArray);
        return ciArray;
    }
}
