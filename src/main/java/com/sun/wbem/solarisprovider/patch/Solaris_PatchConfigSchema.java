/*
 * Publishes a read-only description of every patch-manager configuration property: its name,
 * description, default value and whether it is public or secret. Unlike Solaris_PatchConfig, it
 * lists all properties whether or not they are set, and it exposes no current values. Reads
 * require the read right, while create, set and delete fail with CIM_ERR_NOT_SUPPORTED. Each read
 * makes a fresh PatchConfigUtility in util, fetches the property data, calls cleanup and builds
 * instances with newCIMInstance. Queries filter the full enumeration in memory.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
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
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.ParseException;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

public class Solaris_PatchConfigSchema
	implements	InstanceProvider,
			Authorizable {

    //--Constants--//

    private static final String NAME_KEY = "Name";
    private static final String DESCRIPTION_KEY = "Description";
    private static final String DEFAULT_KEY = "Default";
    private static final String PUBLIC_KEY = "Public";
    private static final String SECRET_KEY = "Secret";

    /**
     * The only right this provider checks, since it offers no write operations.
     */
    private static final String PATCHMGR_READ_RIGHT	=
    	"solaris.admin.patchmgr.read";

    private static final String providerName = "Solaris_PatchConfigSchema";

    //--Instance Members--//
    
    private ProviderCIMOMHandle cimomhandle;
    private LogUtil logUtil;
    private ProviderUtility provUtil;
    private PatchConfigUtility util;
    
    //--Interface Impl: Provider--//

    public void initialize(CIMOMHandle ch) throws CIMException {
	try {
	    cimomhandle = (ProviderCIMOMHandle)ch;
	    logUtil = LogUtil.getInstance(ch);
	    provUtil = new ProviderUtility(ch, providerName);
	} catch (CIMException e) {
	    provUtil.writeLog(2, e);
	    throw new CIMProviderException(
		CIMException.CIM_ERR_FAILED,
		e.getLocalizedMessage());
	}
    }

    public void cleanup() throws CIMException {
	// no-op
    }

    //--Interface Impl: InstanceProvider--//

    public synchronized CIMObjectPath createInstance(
	    CIMObjectPath name,
	    CIMInstance cio)
    throws CIMException {
	// Schema entries come only from the patch layer and cannot be created through this provider.
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    public synchronized void deleteInstance(CIMObjectPath name) 
    throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    public synchronized CIMObjectPath[] enumerateInstanceNames(
	    CIMObjectPath name,
	    CIMClass cc)
    throws CIMException {
	provUtil.checkRights(PATCHMGR_READ_RIGHT, name);
	try {
	    util = new PatchConfigUtility(provUtil);
	    Vector v = new Vector();
	    PropertyInfo[] pi = util.getAllPropertyInfos();
	    // Cleanup happens as soon as the array is fetched; the loop below only reads the returned
	    // PropertyInfo objects.
	    util.cleanup();
	    // Every property is listed, with no current-value filter. For example, three known
	    // properties give three paths even if none is set.
	    for (int i=0; i<pi.length; i++) {
		CIMObjectPath cop =
		    new CIMObjectPath(name.getObjectName(), name.getNameSpace());
		String s = pi[i].getPropertyName();
		CIMValue cv = new CIMValue(s);
		cop.addKey(NAME_KEY, cv);
		v.addElement(cop);
	    }
	    CIMObjectPath[] cop2 = new CIMObjectPath[v.size()];
	    v.toArray(cop2);
	    return cop2;
	} catch (PatchException e) {
	    throw new CIMProviderException(
		"GENERAL_EXCEPTION",
		e.getLocalizedMessage());
	} catch (PatchPropertyNotFoundException e) {
	    throw new CIMProviderException(
		"GENERAL_EXCEPTION",
		e.getLocalizedMessage());
	}
    }

    public synchronized CIMInstance[] enumerateInstances(
	    CIMObjectPath name,
	    boolean localOnly,
	    boolean includeQualifiers,
	    boolean includeClassOrigin,
	    String[] propertyList,
	    CIMClass cc)
    throws CIMException {
	provUtil.checkRights(PATCHMGR_READ_RIGHT, name);
	try {
	    util = new PatchConfigUtility(provUtil);
	    Vector v = new Vector();
	    PropertyInfo[] pi = util.getAllPropertyInfos();
	    util.cleanup();
	    for (int i=0; i<pi.length; i++) {
		// localOnly is applied before filterProperties, so the property list only narrows what
		// remains after local elements are kept.
		CIMInstance cio = newCIMInstance(cc, pi[i]);
		if (localOnly) {
		    cio = cio.localElements();
		}
		cio = cio.filterProperties(propertyList, includeQualifiers,
		    includeClassOrigin);
		v.addElement(cio);
	    }
	    CIMInstance[] cio = new CIMInstance[v.size()];
	    v.toArray(cio);
	    return cio;
	} catch (PatchException e) {
	    throw new CIMProviderException(
		"GENERAL_EXCEPTION",
		e.getLocalizedMessage());
	} catch (PatchPropertyNotFoundException e) {
	    throw new CIMProviderException(
		"GENERAL_EXCEPTION",
		e.getLocalizedMessage());
	}
    }

    public synchronized CIMInstance getInstance(
	    CIMObjectPath name,
	    boolean localOnly,
	    boolean includeQualifiers,
	    boolean includeClassOrigin,
	    String[] propertyList,
	    CIMClass cc)
    throws CIMException {
	provUtil.checkRights(PATCHMGR_READ_RIGHT, name);
	util = new PatchConfigUtility(provUtil);
	try {
	    // Finds the first key named Name, ignoring case. A missing key and a null key value both
	    // end in EXM_INVALID_PROPERTY_NAME.
	    Vector v = name.getKeys();
	    CIMProperty cp = null;
	    CIMValue cv = null;
	    Enumeration e = v.elements();
	    while (e.hasMoreElements()) {
		cp = (CIMProperty)e.nextElement();
		if (cp.getName().equalsIgnoreCase(NAME_KEY)) {
		    cv = cp.getValue();
		    break;
		}
	    }
	    if (cv == null) {
		throw new PatchException("EXM_INVALID_PROPERTY_NAME");
	    }
	    // A key value that is not a String raises ClassCastException here.
	    String pName = (String)cv.getValue();
	    if (pName == null) {
		throw new PatchException("EXM_INVALID_PROPERTY_NAME");
            }
	    PropertyInfo pi = util.getPropertyInfo(pName);
	    // Only an unknown name gives NOT_FOUND; a property without a current value is still
	    // returned, because the schema does not depend on it.
	    if (pi == null) {
                throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, pName);
            }
	    CIMInstance cio = newCIMInstance(cc, pi);
	    if (localOnly) {
		cio = cio.localElements();
	    }
	    cio = cio.filterProperties(propertyList, includeQualifiers,
		includeClassOrigin);
	    return cio;
	} catch (PatchException e) {
	    throw new CIMProviderException(
		"GENERAL_EXCEPTION",
		e.getLocalizedMessage());
	} finally {
	    // Runs on success and on every exception path, including NOT_FOUND.
	    util.cleanup();
	}
    }

    public void setInstance(CIMObjectPath name, CIMInstance newInstance)
    throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    public CIMInstance[] execQuery(
	    CIMObjectPath name,
	    String query,
	    String queryLang,
	    CIMClass cc)
    throws CIMException {
	ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
	WQLParser parser = new WQLParser(in);
	Vector result = new Vector();
	try {
	    SelectExp q = (SelectExp)parser.querySpecification();
	    SelectList attrs = q.getSelectList();
	    NonJoinExp from = (NonJoinExp)q.getFromClause();
	    QueryExp where = q.getWhereClause();
	    CIMInstance[] e = 
		enumerateInstances(name, true, false, false, null, cc);
	    for (int i = 0; i < e.length; i++) {
		if (where == null || where.apply(e[i])) {
		    result.addElement(attrs.apply(e[i]));
		}
	    }
	} catch (CIMException e) {
	    // CIM errors, such as a failed read-rights check, are logged and rethrown as they are; WQL
	    // parse errors become CIM_ERR_FAILED.
	    provUtil.writeLog(2, e);
	    throw e;
	} catch (ParseException e) {
	    provUtil.writeLog(2, e);
	    throw new CIMException(
		CIMException.CIM_ERR_FAILED,
		e.getLocalizedMessage());
	}
	CIMInstance[] res = new CIMInstance[result.size()];
	result.toArray(res);
	return res;
    }

    //--Private Methods--//
    
    private static CIMInstance newCIMInstance(CIMClass cc, PropertyInfo pi) {
	// Fills all five schema properties from one PropertyInfo; the public and secret flags are
	// boxed as Boolean so they become boolean CIM values.
	CIMInstance cio = cc.newInstance();
	cio.setProperty(NAME_KEY, new CIMValue(pi.getPropertyName()));
	cio.setProperty(DESCRIPTION_KEY, new CIMValue(pi.getDescription()));
	cio.setProperty(DEFAULT_KEY, new CIMValue(pi.getDefaultValue()));
	cio.setProperty(PUBLIC_KEY, new CIMValue(new Boolean(pi.getPublicFlag())));
	cio.setProperty(SECRET_KEY, new CIMValue(new Boolean(pi.getSecretFlag())));
	return cio;
    }
}
