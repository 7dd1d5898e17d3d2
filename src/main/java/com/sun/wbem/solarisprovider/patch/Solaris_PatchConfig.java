/*
 * Exposes patch-manager configuration properties as CIM instances keyed by Name, each with its
 * current Value. Each request first checks an authorization right: the write right for create, set
 * and delete, and the read right for the rest. It then builds a fresh PatchConfigUtility in the
 * shared util field and calls cleanup on it once the work succeeds. Only properties whose current
 * value is non-null are listed or returned, so an unset property behaves as absent. Queries are
 * answered by enumerating every instance and filtering in memory, and patch-layer exceptions are
 * rethrown as CIMProviderException.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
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

public class Solaris_PatchConfig
	implements	InstanceProvider,
			Authorizable {

    //--Constants--//
    
    private static final String NAME_KEY = "Name";
    private static final String VALUE_KEY = "Value";

    /**
     * Right checked by createOrSetInstance and deleteInstance before any property is changed.
     */
    private static final String PATCHMGR_WRITE_RIGHT =
    	"solaris.admin.patchmgr.write";
    /**
     * Right checked by the enumeration methods and getInstance; execQuery is covered because it
     * goes through enumerateInstances.
     */
    private static final String PATCHMGR_READ_RIGHT	=
    	"solaris.admin.patchmgr.read";

    private static final String providerName = "Solaris_PatchConfig";

    //--Instance Members--//
    
    private ProviderCIMOMHandle cimomhandle;
    private LogUtil logUtil;
    private ProviderUtility provUtil;
    /**
     * Replaced with a new utility at the start of each request rather than kept from initialize.
     */
    private PatchConfigUtility util;
    
    //--Interface Impl: Provider--//

    public void initialize(CIMOMHandle ch) throws CIMException {
	// provUtil is created here, and every request method relies on it for rights checks and
	// logging, so initialize must run before any request.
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
	    CIMInstance inst)
    throws CIMException {
	return createOrSetInstance(name, inst);
    }

    /**
     * Shared by createInstance and setInstance, so both write the property the same way and both
     * return the caller's path unchanged. The Name must be non-empty but the Value need only be
     * non-null: a Value of "" is passed to setProperty as is. Bad input surfaces as
     * CIM_ERR_INVALID_PARAMETER.
     */
    private CIMObjectPath createOrSetInstance(
	    CIMObjectPath name,
	    CIMInstance inst)
    throws CIMException {
	provUtil.checkRights(PATCHMGR_WRITE_RIGHT, name);
	try {
	    util = new PatchConfigUtility(provUtil);
	    // getCIMInstanceProperty returns null when the property or its value is missing, and the
	    // checks below turn that into a PatchException.
	    String propertyName = getCIMInstanceProperty(inst, NAME_KEY);
	    if ((propertyName == null) || (propertyName.equals(""))) {
		throw new PatchException("EXM_INVALID_PROPERTY_NAME");
	    }
	    String propertyValue = getCIMInstanceProperty(inst, VALUE_KEY);
	    if (propertyValue == null) {
	    	throw new PatchException("EXM_INVALID_PROPERTY_VALUE");
	    }
	    util.setProperty(propertyName, propertyValue);
	    util.cleanup();
	    return name;
	} catch (PatchException e) {
	    throw new CIMProviderException(
		CIMException.CIM_ERR_INVALID_PARAMETER,
		e.getLocalizedMessage());
	} catch (PatchPropertyNotFoundException e) {
	    throw new CIMProviderException(
		CIMException.CIM_ERR_INVALID_PARAMETER,
		e.getLocalizedMessage());
	}
    }

    /**
     * Takes the property name from the Name key of the path and unsets it; patch-layer errors come
     * back as CIMProviderException with GENERAL_EXCEPTION.
     */
    public synchronized void deleteInstance(CIMObjectPath name)
	    throws CIMException {
	provUtil.checkRights(PATCHMGR_WRITE_RIGHT, name);
	try {
	    util = new PatchConfigUtility(provUtil);
	    String pName = getNameFromCOP(name);
	    util.unSetProperty(pName);
	    util.cleanup();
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

    public synchronized CIMObjectPath[] enumerateInstanceNames(
	    CIMObjectPath name, CIMClass cc)
    throws CIMException {
	provUtil.checkRights(PATCHMGR_READ_RIGHT, name);
	try {
	    util = new PatchConfigUtility(provUtil);
	    Vector v = new Vector();
	    PropertyInfo[] allProperties = util.getAllPropertyInfos();
	    CIMObjectPath cop;
	    CIMValue cv;
	    for (int i=0; i<allProperties.length; i++) {
		// Skips properties with no current value. For example, if three properties are known and
		// only one has been set, a single path is returned.
		if (allProperties[i].getCurrentValue() != null) {
		    // Each path copies the class name and namespace of the request path and gets one Name
		    // key.
		    cop = new CIMObjectPath(name.getObjectName(), name.getNameSpace());
		    String k = allProperties[i].getPropertyName();
		    cv = new CIMValue(k);
		    cop.addKey(NAME_KEY, cv);
		    v.addElement(cop);
		}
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
	    PropertyInfo[] allProperties = util.getAllPropertyInfos();
	    for (int i=0; i<allProperties.length; i++) {
		// Uses the same filter as enumerateInstanceNames, so names and instances cover the same
		// properties.
		if (allProperties[i].getCurrentValue() != null) {
		    CIMInstance inst =
			newCIMInstance(allProperties[i],
			    localOnly, includeQualifiers, includeClassOrigin,
			    propertyList, cc);
		    v.addElement(inst);
		}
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
	    String pName = getNameFromCOP(name);
	    PropertyInfo pi = util.getPropertyInfo(pName);
	    // A property that is known but has no current value is reported as CIM_ERR_NOT_FOUND,
	    // matching its absence from the enumerations.
	    if ((pi == null) || (pi.getCurrentValue() == null)) {
		throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, pName);
            }
	    return newCIMInstance(pi, localOnly, includeQualifiers,
		includeClassOrigin, propertyList, cc);
	} catch (PatchException e) {
	    throw new CIMProviderException(
		"GENERAL_EXCEPTION",
		e.getLocalizedMessage());
	} finally {
	    // Runs on success and on every exception path, including the NOT_FOUND case above.
	    util.cleanup();
	}
    }

    public void setInstance(CIMObjectPath name, CIMInstance newInstance)
    throws CIMException {
	// Delegates to createOrSetInstance, so set and create apply the same checks and write.
	createOrSetInstance(name, newInstance);
    }

    public CIMInstance[] execQuery(
	    CIMObjectPath name,
	    String query,
	    String queryLang,
	    CIMClass cc)
    throws CIMException {

	// The query text is turned into bytes with the platform default charset for the WQL parser.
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
	    // CIM errors, including a failed rights check inside enumerateInstances, are logged and
	    // rethrown unchanged; parse errors become CIM_ERR_FAILED.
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
    
    private CIMInstance newCIMInstance(
	    PropertyInfo pi,
	    boolean localOnly,
	    boolean includeQualifiers,
	    boolean includeClassOrigin,
	    String[] propertyList,
	    CIMClass cc) {
	// Sets Name and Value on a fresh instance of cc, then applies localOnly and finally the
	// property list and qualifier flags.
	CIMInstance inst = cc.newInstance();
	inst.setProperty(NAME_KEY, new CIMValue(pi.getPropertyName()));
	// For a property flagged secret the Value is left null, so its content is never returned to
	// readers.
	if (pi.getSecretFlag()) {
	    inst.setProperty(VALUE_KEY, null);
	} else {
	    inst.setProperty(VALUE_KEY, new CIMValue(pi.getCurrentValue()));
	}
	if (localOnly) {
	    inst = inst.localElements();
	}
	return inst.filterProperties(propertyList, includeQualifiers,
	    includeClassOrigin);
    }

    private String getNameFromCOP(CIMObjectPath name)
    throws PatchException {
	// Only the first key named Name (ignoring case) is considered. If its value or string is null,
	// the loop stops and the method throws, just as it does when no such key exists.
	Iterator it = name.getKeys().iterator();
	while (it.hasNext()) {
	    CIMProperty cp = (CIMProperty)it.next();
	    if (cp.getName().equalsIgnoreCase(NAME_KEY)) {
		CIMValue cv = cp.getValue();
		if (cv != null) {
		    // A key value that is not a String raises ClassCastException here.
		    String s = (String)cv.getValue();
		    if (s != null) {
			return s;
		    }
		}
		break;
	    }
	}
	throw new PatchException("EXM_INVALID_PROPERTY_NAME");
    }

    private String getCIMInstanceProperty(
	    CIMInstance inst,
	    String propName)
    throws PatchException {
	CIMProperty cp = inst.getProperty(propName);
	if (cp == null) {
	    return null;
	}
	CIMValue cv = cp.getValue();
	if (cv == null) {
	    return null;
	} else {
	    // A value of any other type raises ClassCastException, which createOrSetInstance does not
	    // catch.
	    return (String)cv.getValue();
	}
    }
}
