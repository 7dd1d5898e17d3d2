/*
 * Serves the authorization attribute entries of a management scope as CIM instances, and answers
 * one method that lists the authorizations held by a user. Every public entry first calls
 * provUtil.checkAuthenticated, then resolves the scope. The instance operations read AuthAttrObj
 * records through a SolarisAuthAttrTable for that scope. getPropertiesMask turns the requested
 * property names into a bit mask, and buildInstance fills only those properties. execQuery adds a
 * ProviderFilter for the query and, when it can be built, a directory filter that the table
 * applies itself. Failures are logged through provUtil.writeLog and rethrown as CIM exceptions.
 */
package com.sun.wbem.solarisprovider.usermgr.auths;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderFilter;
import com.sun.wbem.solarisprovider.usermgr.common.UMgrProvider;
import com.sun.wbem.utility.authorization.AuthorizationUtility;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethodException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMProviderException;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.MethodProvider;

/**
 * provUtil and getDefaultScope are not declared in this class, so they come from the UMgrProvider
 * chain.
 */
public class Solaris_AuthorizationAttribute extends UMgrProvider
	implements MethodProvider, Authorizable {

    /**
     * These names are used both as object path keys and as instance property names, so a rename
     * changes both.
     */
    private static final String SYS_CREATE		= "SystemCreationClassName";
    private static final String SYS_NAME		= "SystemName";
    private static final String AUTH_NAME		= "authName";
    private static final String SHORT_DESC		= "shortDesc";
    private static final String LONG_DESC		= "longDesc";
    private static final String KEY_VALUE		= "SolarisAttrKeyValue";

    /**
     * Each mask is a distinct single bit, so OR-ing them builds a set of properties that
     * buildInstance tests one bit at a time.
     */
    private static final int M_SYS_CREATE	= 0x0001;
    private static final int M_SYS_NAME		= 0x0002;
    private static final int M_AUTH_NAME	= 0x0004;
    private static final int M_SHORT_DESC	= 0x0008;
    private static final int M_LONG_DESC	= 0x0010;
    private static final int M_KEY_VALUE	= 0x0020;
    
    /**
     * PROP_NAME_TABLE and PROP_MASK_TABLE are parallel: the name at index j maps to the mask at
     * index j. A new property needs an entry in both and a branch in buildInstance.
     */
    private static final String[] PROP_NAME_TABLE =  {
	SYS_CREATE, SYS_NAME, AUTH_NAME, SHORT_DESC, LONG_DESC, KEY_VALUE
    };

    private static final int[] PROP_MASK_TABLE = {
	M_SYS_CREATE, M_SYS_NAME, M_AUTH_NAME, M_SHORT_DESC, M_LONG_DESC,
	M_KEY_VALUE
    };

    /**
     * return an array of CIMObjectPaths for each authorization
     * attribute defined in the management scope.
     * 
     * @see javax.wbem.provider.InstanceProvider#enumerateInstanceNames
     */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
		    throws CIMException {
	List allRecs = new ArrayList();
	SolarisAuthAttrTable aat = null;
	AuthAttrObj[] list = null;
	String scope = null;
	String msg = null;
	provUtil.checkAuthenticated();
	scope = provUtil.getMgmtScope(op);
	try {
	    aat = new SolarisAuthAttrTable(scope);
	    list = aat.listAuthAttributes();
	} catch (Exception ex) {
	    // Any failure to open or list the table is logged with the scope and wrapped as a general
	    // provider exception.
	    msg = provUtil.writeLog(2,
		"LM_2400", "LM_2401", scope, ex.getLocalizedMessage(),
		null, null);
	    throw new CIMProviderException(
		CIMProviderException.GENERAL_EXCEPTION, msg);
	}

	// A null list from the table gives an empty array here.
	for (int i = 0; list != null && i < list.length; i++) {
	    // Only authName varies per entry; the other two keys come from the scope, not from the
	    // record.
	    CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),
						op.getNameSpace());
	    cop.addKey(SYS_CREATE, new CIMValue(provUtil.
			    getScopeClassType(scope)));
	    cop.addKey(SYS_NAME, new CIMValue(provUtil.getScopeDomainName(scope)));
	    cop.addKey(AUTH_NAME, new CIMValue(list[i].getAuthName()));
	    allRecs.add(cop);
	}
	CIMObjectPath[] copArray = new CIMObjectPath[allRecs.size()];
	allRecs.toArray(copArray);
	return copArray;
    }

    /**
     * return an array of CIMInstance objects for each authorization
     * attribute defined in the management scope.
     *
     * @see javax.wbem.provider.InstanceProvider#enumerateInstances
     */
    public CIMInstance[] enumerateInstances(CIMObjectPath op, 	
		    boolean localOnly, 
		    boolean includeQualifiers, 
		    boolean includeClassOrigin, 
		    String[] propList,
		    CIMClass cc) 
		throws CIMException {
	CIMInstance ci = null;
	CIMInstance[] aci = null;
	SolarisAuthAttrTable aat = null;
	AuthAttrObj[] list = null;
	String scope = null;
	String msg = null;
	provUtil.checkAuthenticated();
	scope = provUtil.getMgmtScope(op);
	try {
	    aat = new SolarisAuthAttrTable(scope);
	    list = aat.listAuthAttributes();
	} catch (Exception ex) {
	    msg = provUtil.writeLog(2, 
		"LM_2400", "LM_2401", scope, ex.getLocalizedMessage(),
		    null, null);
	    throw new CIMProviderException(
		CIMProviderException.GENERAL_EXCEPTION, msg);
	}
	// If the table returns null, aci stays null and null is returned rather than an empty array.
	if (list != null) {
	    CIMClass fc = cc.localElements();
	    fc = fc.filterProperties(propList, includeQualifiers,
				     includeClassOrigin); 
	    // An unknown name in propList makes this throw before any instance is built.
	    int pMask = getPropertiesMask(propList);
	    aci = new CIMInstance[list.length];
	    // The scope values are built once and shared by every instance in the result.
	    CIMValue cvtype = new CIMValue(provUtil.getScopeClassType(scope));
	    CIMValue cvname = new CIMValue(provUtil.getScopeDomainName(scope));
	    for (int i = 0; i < list.length; i++) {
		AuthAttrObj aa = list[i];
		aci[i] = buildInstance(fc, pMask, aa, cvtype, cvname);
	    }
	}
	return aci;
    }

    /**
     * Using a specified CIMObjectPath object = return an 
     * instance of the authorization attribute with the specified authName
     *
     * @see javax.wbem.provider.InstanceProvider#getInstance
     */
    public CIMInstance getInstance(CIMObjectPath op,
	    boolean localOnly,
	    boolean includeQualifiers,
	    boolean includeClassOrigin,
	    String[] propList,
	    CIMClass cc)
	    throws CIMException {
	CIMInstance ci = null;
	SolarisAuthAttrTable aat = null;
	AuthAttrObj aa = null;
	String scope = null;
	String name = null;
	String msg = null;
	provUtil.checkAuthenticated();
	scope = provUtil.getMgmtScope(op);
	// All keys are scanned and matched case-insensitively, so if authName appears twice the last
	// one wins.
	Enumeration e = op.getKeys().elements();
	while (e.hasMoreElements()) {
	    CIMProperty cp = (CIMProperty)e.nextElement();
	    if (cp.getName().equalsIgnoreCase(AUTH_NAME)) {
		name = (String)cp.getValue().getValue();
	    }
	}
	// A path without an authName key fails here, before the table is opened.
	if (name == null) {
	    msg = provUtil.writeLog(2, 
		"LM_2400", "LM_2402", scope, null, null, null);
	    throw new CIMProviderException(
		CIMProviderException.GENERAL_EXCEPTION, msg);
	}
	try {
	    aat = new SolarisAuthAttrTable(scope);
	    aa = aat.readAuthAttrObj(name);
	} catch (DirectoryTableRowNotFoundException dex) {
	    // Something was not found.
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, name);
	} catch (Exception ex) {
	    msg = provUtil.writeLog(2,
		"LM_2400", "LM_2415", name, scope, ex.getLocalizedMessage(),
		null);
	    throw new CIMProviderException(
		CIMProviderException.GENERAL_EXCEPTION, msg);
	}
	// A missing row is reported as CIM_ERR_NOT_FOUND whether the table throws
	// DirectoryTableRowNotFoundException or returns null.
	if (aa == null) { // Something was not found.
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, name);
	}
	CIMClass fc = cc.localElements();
	fc = fc.filterProperties(propList, includeQualifiers,
				 includeClassOrigin); 
	CIMValue cvtype = new CIMValue(provUtil.getScopeClassType(scope));
	CIMValue cvname = new CIMValue(provUtil.getScopeDomainName(scope));
	int pMask = getPropertiesMask(propList);
	ci = buildInstance(fc, pMask, aa, cvtype, cvname);
	return ci;
    }

   /**
    * enumerate the instances selected by query and return them as 
    * CIM Objects in an array. 
    * 
    * @see javax.wbem.provider.InstanceProvider#execQuery
    */	
    public CIMInstance[] execQuery(CIMObjectPath op, 
		    String query,
		    String ql,
		    CIMClass cc) 
			throws CIMException {
	List results = new ArrayList();
	CIMInstance ci = null;
	SolarisAuthAttrTable aat = null;
	AuthAttrObj[] list = null;
	String scope = null;
	String msg = null;
	provUtil.checkAuthenticated();
	scope = provUtil.getMgmtScope(op);
	ProviderFilter pf = null;
	ProviderDirectoryFilter pdf = null;
	try {
	    // A query the filter cannot parse becomes CIM_ERR_INVALID_QUERY; the logged message is not
	    // passed on.
	    pf = new ProviderFilter(cc, query);
	} catch (Exception ex) {
	    msg = provUtil.writeLog(2, 
		"LM_2400", "LM_2403", scope, query, null, null);
	    throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY);
	}
	try {
	    // When the query can be turned into a directory filter, the table does the selection; if
	    // construction throws, pdf is null and every record is listed and tested below.
	    pdf = new AuthProviderDirectoryFilter(pf);
	} catch (Exception ex) {
	    pdf = null; // filter each instance below instead
	}
	try {
	    aat = new SolarisAuthAttrTable(scope);
	    list = aat.listAuthAttributes(pdf);
	} catch (Exception ex) {
	    msg = provUtil.writeLog(2, 
		"LM_2400", "LM_2401", scope, ex.getLocalizedMessage(),
		null, null);
	    throw new CIMProviderException(
		CIMProviderException.GENERAL_EXCEPTION, msg);
	}
	if (list != null) {
	    String[] propList = pf.getPropertiesList();
	    // Unlike the other instance methods, the full class is filtered without qualifiers or
	    // class origin, using the properties the query selects.
	    CIMClass fc = cc.filterProperties(propList, false, false);
	    int pMask = getPropertiesMask(propList);
	    CIMValue cvtype = new CIMValue(provUtil.getScopeClassType(scope));
	    CIMValue cvname = new CIMValue(provUtil.getScopeDomainName(scope));
	    for (int i = 0; i < list.length; i++) {
		AuthAttrObj aa = list[i];
		ci = buildInstance(fc, pMask, aa, cvtype, cvname);
		// With a directory filter the records are already selected, so apply is skipped; project
		// then cuts each instance down to the queried properties.
		if ((pdf != null) || (pf.apply(ci))) 
		    results.add(pf.project(ci));
	    }
	}
	CIMInstance[] ciArray = new CIMInstance[results.size()];
	results.toArray(ciArray);
	return ciArray;
    }

    /**
     * invoke a method from the provider using a specific operand and
     * return the results
     *
     * @see javax.wbem.provider.MethodProvider#invokeMethod
     */
    public CIMValue invokeMethod(CIMObjectPath op,
	    String methodName,
	    Vector inParams,
	    Vector outParams)
	    throws CIMException {
	CIMValue results = null;
	String scope = null;
	String name = null;
	provUtil.checkAuthenticated();
	// The scope comes from the default rather than from the object path.
	scope = getDefaultScope();
	Enumeration e = op.getKeys().elements();
	while (e.hasMoreElements()) {
	    CIMProperty cp = (CIMProperty)e.nextElement();
	    if (cp.getName().equalsIgnoreCase(AUTH_NAME))
		name = (String)cp.getValue().getValue();
	}
	// Method names are matched exactly and case-sensitively; getUserAuths is the only one
	// answered.
	if (methodName == null) { // Must receive a name
	    provUtil.writeLog(2, 
		"LM_2400", "LM_2405", "(null)", null, null, null);
	    throw new CIMMethodException(
		CIMMethodException.NO_SUCH_METHOD, "(null)", 
		op.getObjectName());
	}
	else if (methodName.equals("getUserAuths")) {
	    results = getUserAuths(inParams, outParams);
	}
	else {
	    provUtil.writeLog(2,
		"LM_2400", "LM_2405", methodName, null, null, null);
	    throw new CIMMethodException(
		CIMMethodException.NO_SUCH_METHOD, 
		methodName, op.getObjectName()
	    );
	}
	return results;
    }


    /**
     * Find the authorizations assigned to the user named by the first
     * input parameter and add them as a vector to the output parameters.
     */	
    private CIMValue getUserAuths(Vector inParams, Vector outParams) 
	throws CIMException {
	// The return value is 0 on success; the authorization names travel in outParams.
	CIMValue rv = new CIMValue(new Integer(0));
	String user_name = null;
	CIMValue iv = null;
	// A missing or non-string first parameter is swallowed, leaving user_name null, so it ends in
	// the same CIM_ERR_NOT_FOUND as a blank name.
	if (inParams != null && inParams.size() > 0) {
	    try {
		iv = (CIMValue)inParams.elementAt(0);
		user_name = (String)iv.getValue();
	    } catch (Exception ex) { /* do nothing */ }
	}
	if (user_name == null || user_name.trim().length() == 0) {
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, "(null)");
	}
	String[] list = null;
	try {
	    list = AuthorizationUtility.getUserAuths(user_name);
	} catch (Exception ex) {
	    // A lookup failure is logged and treated as a user with no authorizations, giving an empty
	    // vector.
	    provUtil.writeLog(2, "LM_2400", "LM_2406",
		user_name, ex.getLocalizedMessage(), null, null);
	    list = null;
	}
	if (list == null) {
	    list = new String[0];
	}
	Vector vlist = new Vector(list.length);
	for (int i = 0; i < list.length; i++) {
	    vlist.addElement(list[i]);
	}
	CIMValue ov = new CIMValue(vlist);
	// The vector is appended to outParams, so outParams must be non-null and earlier entries stay
	// in place.
	outParams.addElement(ov);
	return rv;
    }

    /**
     * return a mask representing the requested properties.
     * Passing in the array of property names, return a bit mask
     * representing the properties to return, or -1 for all of them.
     *
     * @throws CIMException if an unknown property name is given
     */
    private int getPropertiesMask(String[] propList) throws CIMException {
	// A null or empty list means every property, shown as -1.
	if (propList != null && propList.length != 0) {
	    int mask = 0;
	    // Null entries are skipped; each other name must equal a table entry exactly, with case.
	    for (int i = 0, tsize = PROP_NAME_TABLE.length; i < propList.length; i++) {
		String str = propList[i];
		if (str != null) {
		    int tmask = 0;
		    for (int j = 0; j < tsize; j++) {
			if (str.equals(PROP_NAME_TABLE[j])) {
			    tmask = PROP_MASK_TABLE[j];
			    break;
			}
		    }
		    // Every mask is positive, so a value of zero or less means the name matched nothing.
		    if (tmask <= 0) {
			throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER,
			    "propertiesList");
		    }
		    // The mask is the union of the named bits. For example, {"authName", "longDesc"}
		    // gives 0x0004 | 0x0010 = 0x0014.
		    mask |= tmask;
		}
	    }
	    // no property named - return all of them.
	    if (mask == 0)
		mask = -1;
	    // A list holding only nulls leaves mask at 0 and is treated as all properties.
	    return mask;
	} else {
	    return -1;
	}
    }

    /**
     * Build a CIMInstance with the specified properties
     * using the AuthAttrObj value.
     */
    private CIMInstance buildInstance(CIMClass bc, int pMask, 
		    AuthAttrObj aa, CIMValue cvtype, CIMValue cvname) 
			    throws CIMException {
	// The instance starts from the already filtered class; -1 sets all six properties.
	CIMInstance ci = bc.newInstance();
	if (pMask == -1) {
	    // set all of the properties
	    ci.setProperty(SYS_CREATE, cvtype);
	    ci.setProperty(SYS_NAME,  cvname);
	    ci.setProperty(AUTH_NAME, new CIMValue(aa.getAuthName()));
	    ci.setProperty(SHORT_DESC, new CIMValue(aa.getShortDesc()));
	    ci.setProperty(LONG_DESC, new CIMValue(aa.getLongDesc()));
	    ci.setProperty(KEY_VALUE, new CIMValue(aa.getAttributeString()));
	} else {
	    // Each bit is tested on its own; for example a mask of 0x0014 sets only authName and
	    // longDesc.
	    if ((pMask & M_SYS_CREATE) != 0)
		ci.setProperty(SYS_CREATE, cvtype);
	    if ((pMask & M_SYS_NAME) != 0)
		ci.setProperty(SYS_NAME,  cvname);
	    if ((pMask & M_AUTH_NAME) != 0)
		ci.setProperty(AUTH_NAME, new CIMValue(aa.getAuthName()));
	    if ((pMask & M_SHORT_DESC) != 0)
		ci.setProperty(SHORT_DESC, new CIMValue(aa.getShortDesc()));
	    if ((pMask & M_LONG_DESC) != 0)
		ci.setProperty(LONG_DESC, new CIMValue(aa.getLongDesc()));
	    if ((pMask & M_KEY_VALUE) != 0)
		ci.setProperty(KEY_VALUE, new CIMValue(aa.getAttributeString()));
	}
	return ci;
    }
}
