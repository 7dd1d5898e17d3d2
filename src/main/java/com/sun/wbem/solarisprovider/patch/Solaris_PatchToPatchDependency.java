/*
 * Builds association instances linking Solaris_Patch instances. For each patch it reads the
 * Requires, Obsoletes and Incompatibles list properties through the CIMOM handle and makes one
 * association per listed patch ID: the listed patch becomes the Antecedent and the patch holding
 * the list becomes the Dependent. enumerateInstanceNames and enumerateInstances walk every patch,
 * and getInstance rebuilds one association from its keys. getInstance finds the relation code
 * again by scanning the Dependent patch's lists. initialize must run before the enumeration, get
 * and query methods, since they use cimomhandle and provUtil. Create, delete and set are rejected
 * with CIM_ERR_NOT_SUPPORTED.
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
import javax.wbem.cim.UnsignedInt16;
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
 * Instance provider for Solaris_PatchToPatchDependency.
 */
public class Solaris_PatchToPatchDependency implements InstanceProvider {

    private static final String SOLARIS_PATCH = "Solaris_Patch";
    /**
     * The constant named REQUIRED holds "Antecedent". It is both the key and the property name for
     * the listed patch's side of the association.
     */
    private static final String REQUIRED = "Antecedent";
    private static final String DEPENDENT = "Dependent";
    private static final String NAME = "Name";
    private static final String NAME_SPACE = "/root/cimv2";
    private static final String REQUIRES = "Requires";
    private static final String OBSOLETES = "Obsoletes";
    private static final String INCOMPATIBLES = "Incompatibles";
    /**
     * This property carries the code from getDataType: 0 for Requires, 1 for Obsoletes, 2 for
     * Incompatibles.
     */
    private static final String PATCH_RELATION = "PatchDependencyRelation";
    /**
     * These fields stay null until initialize assigns them, so every CIMOM call and log write
     * depends on initialize having run.
     */
    private ProviderCIMOMHandle cimomhandle = null;
    private LogUtil logUtil = null;
    private ProviderUtility provUtil;

    private final static String providerName = "Solaris_PatchToPatchDependency";

    public Solaris_PatchToPatchDependency() {
    }

    public void initialize(CIMOMHandle cimomhandle) throws CIMException {
	try {
	    this.cimomhandle = (ProviderCIMOMHandle)cimomhandle;
	    this.logUtil = LogUtil.getInstance(cimomhandle);
	    provUtil = new ProviderUtility(cimomhandle, providerName);
	} catch (CIMException cex) {
	    // Setup failures are logged at level 2 and rethrown as a GENERAL_EXCEPTION provider
	    // exception that carries the original message.
	    provUtil.writeLog(2, cex);
	    throw new CIMProviderException(
                    "GENERAL_EXCEPTION",
                    cex.getLocalizedMessage());
	}
    }

    public void cleanup() throws CIMException {
    }

    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
                        throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    public void deleteInstance(CIMObjectPath op)
        throws CIMException {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * Returns only key paths, so no relation code appears here. Each patch name is fetched as a
     * full instance, because the three ID lists live in its properties.
     */
    public CIMObjectPath [] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
                            throws CIMException {
        try {
            CIMObjectPath [] copArray;
            Vector allRecs = new Vector();
            Vector tmpVec = new Vector();
	    // The path starts as a class-only path for the enumeration, then is reused to hold each
	    // returned patch path, which becomes the Dependent key.
	    CIMObjectPath dependentCOP = new CIMObjectPath(SOLARIS_PATCH);
	    dependentCOP.setNameSpace(NAME_SPACE);
	    Vector vRequires = null;
	    Vector vObsoletes = null;
	    Vector vIncompat = null;
            CIMInstance patchCI;
	    CIMProperty cp;
	    CIMValue cv;
			
	    Enumeration e = cimomhandle.enumerateInstanceNames(
				    dependentCOP);
	    while (e.hasMoreElements()) {
		dependentCOP = (CIMObjectPath)e.nextElement();
		patchCI = cimomhandle.getInstance(dependentCOP, false, true, true, null);
		// tmpVec is replaced by each helper call and its contents are copied into allRecs first,
		// so clearing it between lists loses nothing.
		tmpVec.clear();
		cp = patchCI.getProperty(REQUIRES);
		cv = cp.getValue();
		// A null value or an empty list adds no names. For example, patch A with Requires {B, C}
		// adds two paths: (Antecedent B, Dependent A) and (Antecedent C, Dependent A).
		vRequires = (cv != null)? (Vector)cv.getValue(): null;
		if (vRequires != null && vRequires.size() > 0) {
		    tmpVec = formCOPPatchDataVec(dependentCOP,
				    patchCI,
				    vRequires);
		    for (int i = 0; i < tmpVec.size(); i++)
			  allRecs.addElement(
				tmpVec.elementAt(i));
		}
		tmpVec.clear();
		// The lists are handled in a fixed order, Requires, Obsoletes, then Incompatibles, so each
		// patch's associations come out grouped in that order.
		cp = patchCI.getProperty(OBSOLETES);
		cv = cp.getValue();
		vObsoletes = (cv != null)? (Vector)cv.getValue(): null;
		if (vObsoletes != null && vObsoletes.size() > 0) {
		    tmpVec = formCOPPatchDataVec(dependentCOP,
				    patchCI,
				    vObsoletes);
		    for (int i = 0; i < tmpVec.size(); i++)
			  allRecs.addElement(
				tmpVec.elementAt(i));
		}
		tmpVec.clear();
		cp = patchCI.getProperty(INCOMPATIBLES);
		cv = cp.getValue();
		vIncompat = (cv != null)? (Vector)cv.getValue(): null;
		if (vIncompat != null && vIncompat.size() > 0) {
		    tmpVec = formCOPPatchDataVec(dependentCOP,
				    patchCI,
				    vIncompat);
		    for (int i = 0; i < tmpVec.size(); i++)
			  allRecs.addElement(
				tmpVec.elementAt(i));
		}
	    }
	    // allRecs is copied into an array of exactly its size, so an empty patch set yields a
	    // zero-length array.
	    copArray = new CIMObjectPath [allRecs.size()];
	    allRecs.toArray(copArray);
	    return copArray;
	    
        } catch (CIMException ex) {
	    // Any CIMOM failure is logged and turned into CIM_ERR_FAILED with the same message.
	    provUtil.writeLog(2, ex);
	    throw new CIMException(
                    CIMException.CIM_ERR_FAILED,
                    ex.getLocalizedMessage());
        }
    }

    /**
     * Fetches full patch instances in one enumeration instead of a name walk plus a getInstance
     * per patch. Each list entry then becomes an instance that carries its relation code.
     */
    public CIMInstance [] enumerateInstances(CIMObjectPath op, boolean localOnly,
                            boolean includeQualifiers, boolean includeClassOrigin,
                            String[] propertyList, CIMClass cc)
                            throws CIMException {
        try {
            CIMInstance [] ciArray;
            CIMObjectPath dependentCOP;
            Vector allRecs = new Vector();
            Vector tmpVec = new Vector();
	    dependentCOP = new CIMObjectPath(SOLARIS_PATCH);
	    dependentCOP.setNameSpace(NAME_SPACE);
	    Vector vRequires = null;
	    Vector vObsoletes = null;
	    Vector vIncompat = null;
            CIMInstance patchCI;
	    CIMProperty cp;
	    CIMValue cv;
			
	    Enumeration e = cimomhandle.enumerateInstances(
				    dependentCOP, 
				    false,
				    false,
				    true,
				    true,
				    null);
	    while (e.hasMoreElements()) {
		patchCI = (CIMInstance)e.nextElement();
		// The Dependent path is rebuilt from the patch's Name property alone in /root/cimv2, not
		// taken from a path returned by the CIMOM.
		dependentCOP = new CIMObjectPath(SOLARIS_PATCH, NAME_SPACE);
		dependentCOP.addKey(NAME, patchCI.getProperty(NAME).getValue());
		cp = patchCI.getProperty(REQUIRES);
		cv = cp.getValue();
		vRequires = (cv != null)? (Vector)cv.getValue(): null;
		if (vRequires != null && vRequires.size() > 0) {
		    // The list label passed here decides the PatchDependencyRelation value: REQUIRES gives
		    // 0.
		    tmpVec = formCIPatchDataVec(dependentCOP,
				    patchCI,
				    cc,
				    vRequires,
				    REQUIRES);
		    for (int i = 0; i < tmpVec.size(); i++) {
			  CIMInstance tmpCI = (CIMInstance)tmpVec.elementAt(i);
			  // localOnly trimming happens before filterProperties, which then applies
			  // propertyList and the qualifier and class-origin flags to what remains.
			  if (localOnly) {
			  /*
			   * Include only those properties that have been 
			   * explicitly defined in the instance.
			   */
			       tmpCI = tmpCI.localElements();
			  }
			  allRecs.addElement(tmpCI.filterProperties(
				  propertyList,
				  includeQualifiers,
				  includeClassOrigin));
		    }
		}
		tmpVec.clear();
		cp = patchCI.getProperty(OBSOLETES);
		cv = cp.getValue();
		vObsoletes = (cv != null)? (Vector)cv.getValue(): null;
		if (vObsoletes != null && vObsoletes.size() > 0) {
		    tmpVec = formCIPatchDataVec(dependentCOP,
				    patchCI,
				    cc,
				    vObsoletes,
				    OBSOLETES);
		    for (int i = 0; i < tmpVec.size(); i++) {
			  CIMInstance tmpCI = (CIMInstance)tmpVec.elementAt(i);
			  if (localOnly) {
			  /*
			   * Include only those properties that have been 
			   * explicitly defined in the instance.
			   */
			       tmpCI = tmpCI.localElements();
			  }
			  allRecs.addElement(tmpCI.filterProperties(
			      propertyList, includeQualifiers, includeClassOrigin));
		    }
		}
		tmpVec.clear();
		cp = patchCI.getProperty(INCOMPATIBLES);
		cv = cp.getValue();
		vIncompat = (cv != null)? (Vector)cv.getValue(): null;
		if (vIncompat != null && vIncompat.size() > 0) {
		    tmpVec = formCIPatchDataVec(dependentCOP,
				    patchCI,
				    cc,
				    vIncompat,
				    INCOMPATIBLES);
		    for (int i = 0; i < tmpVec.size(); i++) {
			  CIMInstance tmpCI = (CIMInstance)tmpVec.elementAt(i);
			  if (localOnly) {
			  /*
			   * Include only those properties that have been 
			   * explicitly defined in the instance.
			   */
			       tmpCI = tmpCI.localElements();
			  }
			  allRecs.addElement(tmpCI.filterProperties(
			      propertyList, includeQualifiers, includeClassOrigin));
		    }
		}
		tmpVec.clear();
	    }
	    ciArray = new CIMInstance [allRecs.size()];
	    allRecs.toArray(ciArray);
	    return ciArray;

        } catch (CIMException ex) {
	    // The text returned by writeLog becomes the exception message.
	    String msg = provUtil.writeLog(2, ex);
	    throw new CIMProviderException(
                    CIMProviderException.CIM_ERR_FAILED, msg);
        }
    }

    /**
     * Reads the Dependent and Antecedent keys from the path, matching key names
     * case-insensitively. It returns null when neither key is present.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
                            boolean includeQualifiers, boolean includeClassOrigin, 
                            String[] propertyList, CIMClass cc) 
                            throws CIMException {
            try {


		CIMObjectPath sPatchDependentCOP = null;
		CIMObjectPath sPatchAntecedentCOP = null;
		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements()){
			    CIMProperty cp = (CIMProperty)e.nextElement();
			    if (cp.getName().equalsIgnoreCase(DEPENDENT)) {
				sPatchDependentCOP = 
				    (CIMObjectPath)cp.getValue().getValue();
			    }
			    if (cp.getName().equalsIgnoreCase(REQUIRED)) {
				sPatchAntecedentCOP =
				    (CIMObjectPath)cp.getValue().getValue();
			    }
		}
		if (sPatchDependentCOP == null && sPatchAntecedentCOP == null)
			    return null;

		// The instance is built from the class passed in, and the two references are copied
		// straight from the keys.
		CIMInstance ci  = cc.newInstance();
		ci.setProperty(REQUIRED,
			   new CIMValue(sPatchAntecedentCOP));
		ci.setProperty(DEPENDENT,
			   new CIMValue(sPatchDependentCOP));
		// The relation is recomputed by fetching the Dependent patch. The property is left unset
		// when the Antecedent ID is in none of its lists.
		UnsignedInt16 pri = getPatchRelationInfo(sPatchDependentCOP,
					sPatchAntecedentCOP);
		if (pri != null)
		    ci.setProperty(PATCH_RELATION,
			   new CIMValue(pri));

                // As in enumeration, localOnly trimming comes before property and qualifier
                // filtering.
                if (localOnly) {
                   ci = ci.localElements();
                }
		return ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin);
	   
    } catch (CIMException ex) {
        String msg = provUtil.writeLog(2, ex);
        throw new CIMProviderException(
                CIMProviderException.CIM_ERR_FAILED, msg);
    }

}

    public void setInstance(CIMObjectPath op, CIMInstance ci)
                            throws CIMException {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);  
    }
    
    /**
     * Parses the query text with WQLParser, reading it through a byte stream built with the
     * platform default charset. It enumerates all associations with localOnly true and no
     * qualifiers or class origin. Each instance is kept when there is no where clause or the where
     * clause accepts it, then projected through the select list.
     */
    public CIMInstance [] execQuery(CIMObjectPath op, String query, 
                            String ql, CIMClass cc)
                            throws CIMException {
        ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
        WQLParser parser = new WQLParser(in);

        SelectExp q;
        SelectList attrs;
        NonJoinExp from;
        QueryExp where;
        Vector result = new Vector();
        CIMInstance[] ciArray;

        try {
            q = (SelectExp)parser.querySpecification();
            attrs = q.getSelectList();
            // A FROM clause that is not a NonJoinExp fails this cast.
            from = (NonJoinExp)q.getFromClause();
            where = q.getWhereClause();

            ciArray = enumerateInstances(op, true, false, false, null, cc);
            for (int i = 0; i < ciArray.length; i++)
                if (where == null || where.apply(ciArray[i]))
                    result.addElement(attrs.apply(ciArray[i]));
        } catch (ParseException e) {
            // Syntax errors are reported as CIM_ERR_FAILED with the parser's message.
            throw new CIMException(CIMException.CIM_ERR_FAILED, 
                e.getLocalizedMessage());
        }
        ciArray = new CIMInstance [result.size()];
	result.toArray(ciArray);
        return ciArray;
    }

    /**
     * Makes one association path per ID in inVector and returns them in list order. A null or
     * empty list gives an empty vector. Each element must be a String, or the cast throws.
     */
    private Vector formCOPPatchDataVec(CIMObjectPath patchCOP,
			CIMInstance patchCI,
			Vector inVector) {
	Vector allRecs = new Vector();
	CIMObjectPath sPatchRequiredCOP;
	CIMObjectPath cop;
	int size = 0;

	size = (inVector != null)? inVector.size() : 0;
	for (int i = 0; i < size; i++) {
	    // providerName equals the association class name, so these paths name
	    // Solaris_PatchToPatchDependency. No namespace is set on them.
	    cop = new CIMObjectPath(providerName);
	    sPatchRequiredCOP = new CIMObjectPath(SOLARIS_PATCH);
	    sPatchRequiredCOP.setNameSpace(NAME_SPACE);
	    sPatchRequiredCOP.addKey(NAME,
			       new CIMValue((String)inVector.elementAt(i)));
	    cop.addKey(REQUIRED,
			       new CIMValue(sPatchRequiredCOP));
	    cop.addKey(DEPENDENT,
			       new CIMValue(patchCOP));
	    allRecs.addElement(cop);
	}
	return allRecs;
    }

    /**
     * Same loop as formCOPPatchDataVec, but it builds full instances from cc. The relation code is
     * worked out once from dataType and shared by every instance in the batch.
     */
    private Vector formCIPatchDataVec(CIMObjectPath patchCOP,
			CIMInstance patchCI,
			CIMClass cc,
			Vector inVector,
			String dataType) {
	Vector allRecs = new Vector();
	UnsignedInt16 dt = null;
	CIMObjectPath sPatchRequiredCOP;
	int size = 0;

	dt = getDataType(dataType);
	size = (inVector != null)? inVector.size() : 0;
	for (int i = 0; i < size; i++) {
	    sPatchRequiredCOP = new CIMObjectPath(SOLARIS_PATCH);
	    sPatchRequiredCOP.setNameSpace(NAME_SPACE);
	    sPatchRequiredCOP.addKey(NAME,
			       new CIMValue((String)inVector.elementAt(i)));
	    CIMInstance ci  = cc.newInstance();
	    ci.setProperty(REQUIRED,
			   new CIMValue(sPatchRequiredCOP));
	    ci.setProperty(DEPENDENT,
			   new CIMValue(patchCOP));
	    ci.setProperty(PATCH_RELATION,
			   new CIMValue(dt));
	    allRecs.addElement(ci);
	}
	return allRecs;
    }

    /**
     * Maps a list label to its relation code with case-sensitive matching, and returns null for
     * any other label.
     */
    private UnsignedInt16 getDataType(String dataType) {

	if (dataType.equals(REQUIRES))
	    return new UnsignedInt16(0);
	else if (dataType.equals(OBSOLETES))
	    return new UnsignedInt16(1);
	else if (dataType.equals(INCOMPATIBLES))
	    return new UnsignedInt16(2);
	else
	    return null;
    }

    /**
     * Finds the relation code for one pair. It fetches the Dependent patch, takes the first key of
     * the Antecedent path named Name (any case), and checks the Requires, Obsoletes and
     * Incompatibles lists in that order. The code of the first list that contains the ID is
     * returned, so an ID listed under both Requires and Obsoletes yields 0.
     */
    private UnsignedInt16 getPatchRelationInfo(CIMObjectPath dependentCOP,
				CIMObjectPath antecedentCOP)
				throws CIMException {
	CIMInstance patchCI = null;
	CIMProperty cp;
	CIMValue cv;
	Vector vRequires = null;
	Vector vObsoletes = null;
	Vector vIncompat = null;
	String antecPatchId = "";
	patchCI = cimomhandle.getInstance(dependentCOP, false, true, true, null);
	
	Enumeration e = antecedentCOP.getKeys().elements();
	while(e.hasMoreElements()){
	    cp = (CIMProperty)e.nextElement();
	    if (cp.getName().equalsIgnoreCase(NAME)) {
		antecPatchId = (String)cp.getValue().getValue();
		break;
	    }
	}

	cp = patchCI.getProperty(REQUIRES);
	cv = cp.getValue();
	vRequires = (cv != null)? (Vector)cv.getValue(): null;
	if (vRequires != null && vRequires.size() > 0) {
	    for (int i = 0; i < vRequires.size(); i++) {
		if (((String)vRequires.elementAt(i)).equals(antecPatchId))
		    return new UnsignedInt16(0);
	    }			
	}
	cp = patchCI.getProperty(OBSOLETES);
	cv = cp.getValue();
	vObsoletes = (cv != null)? (Vector)cv.getValue(): null;
	if (vObsoletes != null && vObsoletes.size() > 0) {
	    for (int i = 0; i < vObsoletes.size(); i++) {
		if (((String)vObsoletes.elementAt(i)).equals(antecPatchId))
		    return new UnsignedInt16(1);
	    }			
	}
	cp = patchCI.getProperty(INCOMPATIBLES);
	cv = cp.getValue();
	vIncompat = (cv != null)? (Vector)cv.getValue(): null;
	if (vIncompat != null && vIncompat.size() > 0) {
	    for (int i = 0; i < vIncompat.size(); i++) {
		if (((String)vIncompat.elementAt(i)).equals(antecPatchId))
		    return new UnsignedInt16(2);
	    }			
	}
    // null means the Antecedent ID is in none of the three lists, and getInstance then leaves the
    // relation unset.
    return null;
    }
}
