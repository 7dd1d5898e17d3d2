/*
 * Serves the Solaris_Project CIM class by reading and writing project rows through
 * SolarisProjectTable, for the management scope taken from each request's object path. Each
 * instance operation and extrinsic method first checks a read or write right with ProviderUtility,
 * then resolves the scope, opens a table for it, and converts between ProjectObj rows and CIM
 * instances or object paths through ProjCommon. invokeMethod dispatches extrinsic methods that
 * list resource controls, suggest the next free project ID, and read or replace a project's user
 * or group list. Table and project errors are logged and rethrown as CIMProviderException, and
 * queries are not supported.
 */
package com.sun.wbem.solarisprovider.project;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowSizeException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.CIMProviderException;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;

public class Solaris_Project
    implements
        Authorizable,
        MethodProvider,
        InstanceProvider {

/*********** CONSTANTS ***************/
    private static final String PROJECT_NAME = "ProjectName";
    private static final String PROJECT_ID = "ProjectID";
    private static final String PROJECT_DESCRIPTION = "Description";
    private static final String PROJECT_USERS = "Users";
    private static final String PROJECT_GROUPS = "Groups";
    private static final String PROJECT_ATTRIBUTES = "ProjectAttributes";
    private static final String PROJECT_CLASS = "Solaris_Project";
    private static final String PROJECT_USER_CLASS = "Solaris_ProjectUser";
    private static final String PROJECT_GROUP_CLASS = "Solaris_ProjectGroup";
    private static final String SYSTEM_CCN = "SystemCreationClassName";
    private static final String SYSTEM_NAME = "SystemName";
    private static final String USER_PREFIX = "user.";
    private static final String GROUP_PREFIX = "group.";
    /**
     * Upper bound for the candidate ID in getNextID, equal to the largest Java int.
     */
    public static final int MAX_PROJ_INTEGER_VALUE = Integer.MAX_VALUE;
    /**
     * The write right guards createInstance, setInstance, deleteInstance and setMembers; the read
     * right below guards getInstance, both enumerations, and the resource-control, next-ID and
     * member-listing methods.
     */
    public static final String PROJECT_WRITE_RIGHT = "solaris.project.write";
    public static final String PROJECT_READ_RIGHT = "solaris.project.read";

/*********** GLOBALS *****************/
    private CIMOMHandle cimomhandle = null;
    /**
     * Created in initialize and used by every operation for rights checks, scope lookup and
     * logging, so any call made before initialize fails with a NullPointerException.
     */
    private ProviderUtility provUtil = null;

    public static final String PROVIDERNAME = "Project Provider";

/*********** Method - initialize *****************/

    public void initialize(CIMOMHandle cimomhandle) throws CIMException {
	this.cimomhandle = cimomhandle;
	provUtil = new ProviderUtility(cimomhandle, PROVIDERNAME);
    }

/*********** Method - cleanup *****************/

    public void cleanup() throws CIMException {
    }

/*********** Method - getInstance *****************/

	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
	boolean includeQualifiers, boolean includeClassOrigin, String propList[],
	CIMClass cc) throws CIMException {

		// The rights check sits outside any try block, so its CIMException reaches the caller
		// unchanged and comes before any table access.
		provUtil.checkRights(PROJECT_READ_RIGHT, op);
	SolarisProjectTable spt = null;
    String scope = null;
    String msg = null;
	scope = provUtil.getMgmtScope(op);
	String name =  null;
	String id = null;
	String systemCCN = null;
	String systemName = null;

	// Only the ProjectName key is read, matched case-insensitively, and other keys are ignored. If
	// the key is absent, name stays null and the lookup below runs with a null name.
	for(Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
		CIMProperty cp = (CIMProperty)e.nextElement();

		if (cp.getName().equalsIgnoreCase(PROJECT_NAME)) {
		    if (cp.getValue() != null) {
			 name = (String)cp.getValue().getValue();
		    }	
		    else {
		   		// log that the instance name isn't specified.
		   		msg = provUtil.writeLog(1, "LM_12001", "LM_12010", null, null, null, null);
		    	// A ProjectName key that has no value is rejected here instead of being looked up.
		    	throw new CIMException ("GENERAL_EXCEPTION", msg);
		    }
		}
	}

	ProjectObj newObj = null;
	ProjectObj tempObj = new ProjectObj(name);

	if (name != null) {
		tempObj.setProjectName(name);
	}
	
	// Get requested project
	try {
		// A fresh table is opened for each request, for the scope resolved from the path, so no
		// table state carries over between calls.
		SolarisProjectTable pt = new SolarisProjectTable(scope);
		// tempObj serves only as a key holder carrying the requested project name.
		newObj = pt.getProjectRow(tempObj);
	}
	catch (DirectoryTableException ex) {
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}
	catch (ProjectException ex) {
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}

	// If the project requested is not found, log the error
	// and throw an exception stating that failure
	if (newObj == null) 
		{
			// A missing project is reported as GENERAL_EXCEPTION with the logged message, which
			// includes the requested name.
			msg = provUtil.writeLog(1, "LM_12000", "LM_12010", name, null, null, null);
			throw new CIMException ("GENERAL_EXCEPTION", msg);
		}

		// If the project requested is found, try to convert the
		// Project object to a CIMInstance and return if successful,
		// otherwise log the error and throw an exception.
		try {

		// The conversion receives the scope's class type and domain name along with the row and
		// the class definition.
		CIMInstance ci = ProjCommon.projectToCim(newObj, cc, provUtil.getScopeClassType(scope), 
		   	                           provUtil.getScopeDomainName(scope));
				// localOnly is applied before filtering, so filterProperties works on the reduced
				// set of elements.
				if (localOnly)//to convert to localinstance
				{
					ci = ci.localElements();
				}
				return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);
		}
		catch (CIMException cex) {			
			// Any CIMException from conversion or filtering is replaced by the logged LM_12020
			// message, and the original exception is not passed on.
			msg = provUtil.writeLog(1, "LM_12020", "LM_12020", null, null, null, null);
			throw new CIMException ("GENERAL_EXCEPTION", msg);
		}
	  
    }

/*********** Method - enumerateInstances *****************/

    public CIMInstance[] enumerateInstances(CIMObjectPath op,
                                            boolean localOnly,
                                            boolean includeQualifiers,
                                            boolean includeClassOrigin,
					    String[] propList,
                                            CIMClass cc) throws CIMException {

	provUtil.checkRights(PROJECT_READ_RIGHT, op);
	Vector projectInstances = new Vector();
	Vector allProjects = new Vector();
	SolarisProjectTable spt = null;
    String scope = null;

	scope = provUtil.getMgmtScope(op);

	// Gather a Vector of ProjectObj objects.
	try {
		// All rows for the scope are fetched at once, then converted one by one in the order
		// getAllProjectRows returns them, applying localOnly and propList as getInstance does.
		spt = new SolarisProjectTable(scope);
		allProjects = spt.getAllProjectRows();
		
		ProjectObj projObj = null;
		String name = null;

		// Convert each project to a CIMInstance
		for (Enumeration e = allProjects.elements(); e.hasMoreElements();) {
			projObj = (ProjectObj)e.nextElement();
			name = projObj.getProjectName();

			CIMInstance ci = ProjCommon.projectToCim(projObj, cc, provUtil.getScopeClassType(scope), 
		   												   provUtil.getScopeDomainName(scope));
				
			if (localOnly)//convert to local instance if localOnly = true
				{
					ci = ci.localElements();
				}
				projectInstances.addElement(ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
		}
	}
	catch (DirectoryTableException ex) {
		// Only table errors are caught here, so a CIMException from conversion reaches the caller
		// unchanged.
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}


	// Copies the results into an array of exact size, so an empty table gives an empty array, not
	// null.
	CIMInstance[] ciArray= new CIMInstance[projectInstances.size()];
	projectInstances.toArray(ciArray);
	return ciArray;
    }

/*********** Method - enumerateInstanceNames *****************/

    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) throws CIMException {

	provUtil.checkRights(PROJECT_READ_RIGHT, op);
	Vector projectOPs = new Vector();
	Vector allProjects = new Vector();
	SolarisProjectTable spt = null;
    String scope = null;

	scope = provUtil.getMgmtScope(op);

	// Gather a Vector of ProjectObj objects and convert each
	// to an object path.
	try {
		spt = new SolarisProjectTable(scope);
		allProjects = spt.getAllProjectRows();

		for (Enumeration e = allProjects.elements(); e.hasMoreElements();) {			
			// Each row becomes an object path built from the request path op and the scope's class
			// type and domain name.
			projectOPs.addElement(ProjCommon.projectToCOP((ProjectObj)e.nextElement(), op, provUtil.getScopeClassType(scope), 
		   		                                          provUtil.getScopeDomainName(scope)));
		}
	}
	catch (DirectoryTableException ex) {
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}

	CIMObjectPath[] copArray= new CIMObjectPath[projectOPs.size()];
	projectOPs.toArray(copArray);
	return copArray;
    }

/*********** Method - createInstance *****************/

    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException
    {
	SolarisProjectTable spt = null;
    String scope = null;
	ProjectObj projObj = null;

	// As with reads, the rights check runs before the try, so its failure is not rewrapped.
	provUtil.checkRights(PROJECT_WRITE_RIGHT, op);	

	try {
		scope = provUtil.getMgmtScope(op);
		spt = new SolarisProjectTable(scope);
		// The scope string is also passed to the conversion, and conversion failures raised as
		// ProjectException or CIMException are handled by the catches below.
		projObj = ProjCommon.cimToProject(ci, scope);
		spt.addProjectRow(projObj);
		provUtil.writeLog(0, "LM_12043", "LM_12026", projObj.getProjectName(), null, null, null);
		// The incoming path op is returned unchanged, not a path built from the new row.
		return op;
		
	} 
		catch(DirectoryTableRowSizeException drsx){
		// Row-size failures are caught ahead of the general DirectoryTableException and get their
		// own log entry naming the project.
		provUtil.writeLog(2, "LM_12052", "LM_12053", projObj.getProjectName(), null, null, null);
		throw new CIMProviderException("GENERAL_EXCEPTION", drsx.getMessage());
		}
		catch (DirectoryTableException dex) {
		provUtil.writeLog(2, dex);
		throw new CIMProviderException("GENERAL_EXCEPTION", dex.getMessage());
	}
	catch (ProjectException sse) {
		provUtil.writeLog(2, sse);
		throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());
	}
	catch (CIMException cex) {
		// A CIMException raised inside the try, for example by scope lookup or conversion, is
		// replaced by the logged LM_12009 message.
		String msg = provUtil.writeLog(2, "LM_12009", "LM_12019", null, null, null, null);
		throw new CIMProviderException ("GENERAL_EXCEPTION", msg);
	}
    }

/*********** Method - setInstance *****************/
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
	
	SolarisProjectTable spt = null;
	ProjectObj projObj = null;
	String scope = null;
	String name = null;

	provUtil.checkRights(PROJECT_WRITE_RIGHT, op);	

	try {
		scope = provUtil.getMgmtScope(op);
		spt = new SolarisProjectTable(scope);
		projObj = ProjCommon.cimToProject(ci, scope);
		// The name is captured before the write so the success log and the CIMException message
		// below can use it; if conversion fails, it is still null there.
		name = projObj.getProjectName();
		spt.modifyProjectRow(projObj);

		provUtil.writeLog(0, "LM_12044", "LM_12028", name, null, null, null);
		return;
	}
	catch(DirectoryTableRowSizeException drsx){
			provUtil.writeLog(2, "LM_12052", "LM_12053", projObj.getProjectName(), null, null, null);
			throw new CIMProviderException("GENERAL_EXCEPTION", drsx.getMessage());
	}
	catch (DirectoryTableException ex) {
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}
	catch (ProjectException sse) {
		provUtil.writeLog(2, sse);
		throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());
	}
	catch (CIMException cex) {
		String msg = provUtil.writeLog(2, "LM_12021", "LM_12022", name, null, null, null);
		throw new CIMProviderException ("GENERAL_EXCEPTION", msg);
	}
    }

/*********** Method - deleteInstance *****************/
    public void deleteInstance(CIMObjectPath op) throws CIMException {
	SolarisProjectTable spt = null;
    String scope = null;

	provUtil.checkRights(PROJECT_WRITE_RIGHT, op);	

	try {
		scope = provUtil.getMgmtScope(op);
		spt = new SolarisProjectTable(scope);
		// The key properties of the path are turned into a ProjectObj, and the stored row is not
		// fetched before it is deleted.
		ProjectObj projObj = ProjCommon.opToProject(op, scope);
		spt.deleteProjectRow(projObj);
		provUtil.writeLog(0, "LM_12045", "LM_12030", projObj.getProjectName(), null, null, null);
		return;
	}
	catch (DirectoryTableException ex) {
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}
	catch (ProjectException sse) {
		provUtil.writeLog(2, sse);
		throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());
	}
	catch (Exception ex) {
		// Catch-all for any other failure, including a CIMException from scope lookup or path
		// conversion and runtime exceptions, all reported as LM_12024.
		String msg = provUtil.writeLog(2, "LM_12024", "LM_12024", null, null, null, null);
		throw new CIMProviderException ("GENERAL_EXCEPTION", msg);
	}
    }

/*********** Method - invokeMethod *****************/
    public CIMValue invokeMethod(CIMObjectPath op, String methodName,
			       Vector inParams, Vector outParams)
	throws CIMException { 
	    try {
		// Method names match case-insensitively. Each helper runs its own rights check, so
		// invokeMethod checks none itself.
		if (methodName.equalsIgnoreCase("getResourceControls")) {
		    return getrctls(op);
		}
		else if (methodName.equalsIgnoreCase("getNextProjectID")) {
		    return getNextID(op);
		}
		else if (methodName.equalsIgnoreCase("getProjectUsers")) {
		    return getMembers(op, PROJECT_USER_CLASS);
		}
		else if (methodName.equalsIgnoreCase("getProjectGroups")) {
		    return getMembers(op, PROJECT_GROUP_CLASS);
		}
		else if (methodName.equalsIgnoreCase("setProjectUsers")) {
		    return setMembers(op, PROJECT_USER_CLASS, inParams);
		}
		else if (methodName.equalsIgnoreCase("setProjectGroups")) {
		    return setMembers(op, PROJECT_GROUP_CLASS, inParams);
		}
	    }
	    catch (Exception e) {
		    // Every exception from a helper, including the CIMProviderException that setMembers
		    // throws for empty input, is logged and rewrapped as a CIMProviderException with that
		    // exception's message.
		    provUtil.writeLog(2, e);
		throw new CIMProviderException("GENERAL_EXCEPTION", e.getMessage());
	    }	
	// Reached only when no method name matched; logs the unknown name and throws a plain
	// CIMException.
	String msg = provUtil.writeLog(1, "LM_12003", "LM_12013", methodName, null, null, null);
	throw new CIMException("GENERAL_EXCEPTION", msg);

    }

/*********** Method - myExecQuery *****************/

    public Vector myExecQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
	throws CIMException {
	// Both query entry points reject every query with CIM_ERR_NOT_SUPPORTED.
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }


/*********** Method - execQuery *****************/

    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
	throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

/*********** BEGIN METHOD PROVIDER METHODS *****************/

/*********** rctls *****************/

    private CIMValue getrctls(CIMObjectPath op) throws CIMException {

	provUtil.checkRights(PROJECT_READ_RIGHT, op);	
	String[] strl = null;
	try {
	    // A failure while listing resource controls and a null result both end as CIM_ERR_FAILED.
	    strl = ProjCommon.rctls();
	} catch (Exception ex) {
	    throw new CIMException(CIMException.CIM_ERR_FAILED, ex);
	}
	if (strl == null) {
	    throw new CIMException(CIMException.CIM_ERR_FAILED);
	}
   
	// The string array goes into a Vector so it can be returned as one array-valued CIMValue.
	Vector attribs = ProjCommon.buildVector(strl);
        return new CIMValue(attribs);
    }


/*********** projid *****************/

    private CIMValue getNextID(CIMObjectPath op) throws CIMException {

	provUtil.checkRights(PROJECT_READ_RIGHT, op);	
	Vector allProjects = new Vector();
	SolarisProjectTable spt = null;
	// The search starts at 100, so IDs below 100 are never offered.
	int baseID = 100;
	int id = -1;
	String scope = null;
	ProjectObj projectObj = null;
	boolean found = false;
	CIMValue nextID=null;

	scope = provUtil.getMgmtScope(op);

	try {
	    spt = new SolarisProjectTable(scope);
	    allProjects = spt.getAllProjectRows();

	    // Collect the IDs of all projects
	    Enumeration e = allProjects.elements();
	    // This will be a sorted array of all project IDs
	    int[] projIDs = new int[allProjects.size()];
	    int index = 0;
	    
	    while (e.hasMoreElements()) {
		projectObj = (ProjectObj)e.nextElement();
		if (projectObj != null) {
		    // Null rows are skipped and leave their slots at 0; after sorting, these zeros come
		    // first and the scan treats them like any ID below 100.
		    projIDs[index] = (new Integer(projectObj.getProjectID())).intValue();
		    index++;
		}
	    }

	    // Sort the array that contains all project IDs
	    Arrays.sort(projIDs);
		    
	    // Starting at 100, sift through all IDs and find the first available ID	
	    index = 0;

	    // baseID is the candidate and index walks the sorted IDs. An equal ID advances both, while
	    // an ID below 100 or below the candidate (a duplicate) advances only index, and a gap
	    // stops the scan. Example: IDs 0, 1, 100, 101, 103 skip 0 and 1, match 100 and 101, then
	    // stop at 103 with baseID 102. For IDs 100, 100 the second 100 is passed over and the
	    // result is 101.
	    while (!found && (index < allProjects.size()) && (baseID <= MAX_PROJ_INTEGER_VALUE)) {
		// We are only interested in IDs of 100 and above
		if (projIDs[index] < 100) {
		    index++;
		}
		else if (baseID == projIDs[index]) {
		    baseID++;
		    index++;
		}
		else if (baseID < projIDs[index]) {
		    id = baseID;
		    found = true;
		}
		else if (baseID > projIDs[index]) {	
		    index++;
		}
	    }	    
	}

	catch (DirectoryTableException ex) {
		provUtil.writeLog(2, ex);
		throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
	}

	// After the loop baseID is the answer, whether a gap was found or the IDs ran out: IDs 100,
	// 101 end the scan with baseID 102, and an empty table gives 100.
	if (baseID <= MAX_PROJ_INTEGER_VALUE) {
	    id = baseID;
	}

    	// A positive id is returned as an UnsignedInt32; otherwise the failure is logged and null
    	// is returned instead of an exception.
    	if (id > 0) {
		    nextID = new CIMValue(new UnsignedInt32(id));
			return nextID;
		}
   		else {
		provUtil.writeLog(1, "LM_12002", "LM_12012", null, null, null, null);
	    return null;
	}
    }


/*********** getMembers *****************/

    private CIMValue getMembers(CIMObjectPath op, String type) throws CIMException {
		provUtil.checkRights(PROJECT_READ_RIGHT, op);	
		String scope = null;
		String name = null;		

		scope = provUtil.getMgmtScope(op);

		// Parse through the objectpath key list
		for (Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
			CIMProperty cp = (CIMProperty)e.nextElement();

			// Unlike getInstance, a ProjectName key with no value is ignored here, leaving name
			// null.
			if (cp.getName().equalsIgnoreCase(PROJECT_NAME)) {
				if (cp.getValue() != null) {
					name = (String)cp.getValue().getValue();
				}
			}
		}

		try {

			ProjectObj projObj = new ProjectObj(name);
			SolarisProjectTable pt = new SolarisProjectTable(scope);

			// Retrieve the project holding the members (users or groups)
			projObj = pt.getProjectRow(projObj);
			
			// Format members array into a string
			if (type.equals(PROJECT_USER_CLASS)) {				
				// The member array is joined into one string by formatMembersIntoString before it
				// is returned.
				return new CIMValue(SolarisProjectTable.formatMembersIntoString(projObj.getProjectUsers()));
			}
			else if (type.equals(PROJECT_GROUP_CLASS)) {
				return new CIMValue(SolarisProjectTable.formatMembersIntoString(projObj.getProjectGroups()));
			}
			else {
				// Null is returned only for a type other than the user or group class, which
				// invokeMethod never passes.
				return null;
			}

		}
		catch (DirectoryTableException ex) {
			provUtil.writeLog(2, ex);
			throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
		}
		catch (ProjectException sse) {
			provUtil.writeLog(2, sse);
			throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());
		}
    }


/*********** setMembers *****************/

    private CIMValue setMembers(CIMObjectPath op, String type, Vector members) throws CIMException {
	
		provUtil.checkRights(PROJECT_WRITE_RIGHT, op);			
		String scope = null;
		String name = null;

		scope = provUtil.getMgmtScope(op);

		// Parse through the objectpath key list
		for (Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
			CIMProperty cp = (CIMProperty)e.nextElement();
			if (cp.getName().equalsIgnoreCase(PROJECT_NAME)) {
				if (cp.getValue() != null) {
					name = (String)cp.getValue().getValue();
				}
			}
		}
		try {
		    // Missing or empty input parameters are rejected before the table is opened, with a
		    // different message key for users and for groups.
		    if (members == null || members.isEmpty()) {
			if (type.equals(PROJECT_USER_CLASS)) {
				provUtil.writeLog(2, "LM_12004", "LM_12014", name, null, null, null);
			    throw new CIMProviderException("GENERAL_EXCEPTION", "EXM_PRJ24");
			}
			else {
				provUtil.writeLog(2, "LM_12007", "LM_12017", name, null, null, null);
			    throw new CIMProviderException("GENERAL_EXCEPTION", "EXM_PRJ25");
			}
   
		    }
		    // Retrieve the project object to be modified
			ProjectObj projObj = new ProjectObj(name);
			SolarisProjectTable pt = new SolarisProjectTable(scope);
			// getProjectRow does not return null: a missing project throws EXM_PRJ20, which the
			// ProjectException handler below logs and reports.
			projObj = pt.getProjectRow(projObj);

		    // Convert the first parameter to an array of users/groups and set
		    // the array as the new set of users/groups for the project.
		    CIMValue cv = (CIMValue)members.elementAt(0);
		    // Only the first input parameter is used. It must be a CIMValue holding a String, or a
		    // ClassCastException reaches invokeMethod's catch-all.
		    String newMembers = (String)cv.getValue();
		    String[] allMembers = null;
		    // A null string becomes a one-element array holding the empty string, so the setters
		    // below never receive a null array.
		    if (newMembers == null) {
			allMembers = new String[1];
			allMembers[0] = "";
		    } else {
			allMembers = ProjCommon.stringToArray(newMembers);
		    }

		    // typeMsg names the member kind in the success log; it stays empty only for a type
		    // invokeMethod never passes.
		    String typeMsg = "";
		    if (type.equals(PROJECT_USER_CLASS)) {
				projObj.setProjectUsers(allMembers);
				typeMsg = "users";
			}
			else if(type.equals(PROJECT_GROUP_CLASS)) {
				projObj.setProjectGroups(allMembers);
				typeMsg = "groups";
			}
	
			// Update this project
			pt.modifyProjectRow(projObj);
			provUtil.writeLog(0, "LM_12044", "LM_12054", projObj.getProjectName(), typeMsg, null, null);

			// Convert allMembers array to a String and return
			return new CIMValue(SolarisProjectTable.formatMembersIntoString(allMembers));
		}
	  catch (DirectoryTableException ex) {
			provUtil.writeLog(2, ex);
			throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
		}
		catch (ProjectException sse) {
			provUtil.writeLog(2, sse);
			throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());
		}
    }
}
