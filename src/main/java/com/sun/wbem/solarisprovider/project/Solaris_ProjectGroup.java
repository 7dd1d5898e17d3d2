/*
 * Maps a CIM association between Solaris projects and user groups onto the group list kept in each
 * project's row of the project table for the caller's management scope. The read methods pair
 * every Solaris_Project name with every Solaris_UserGroup name, both fetched through the CIMOM
 * handle. They keep only the pairs for which projectContainsGroup finds the group's GroupName in
 * that project's stored group list. createInstance and setInstance add the referenced group to the
 * project's row through concatGroup, and deleteInstance removes it through delGroup; each then
 * writes the row back with modifyProjectRow. cimomhandle and provUtil are shared by every method
 * and are set only by initialize, so initialize must run before any other call. Method invocation,
 * queries and the references calls are rejected as not supported.
 */
package com.sun.wbem.solarisprovider.project;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowSizeException;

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
import javax.wbem.provider.AssociatorProvider;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;

/**
 * Provider object whose only state is the CIMOM handle and the utility built from it; each request
 * builds its own SolarisProjectTable for the scope it derives from the request path.
 */
public class Solaris_ProjectGroup implements Authorizable, MethodProvider, InstanceProvider, AssociatorProvider{

    /**
     * Key names of a Solaris_Project reference; they are matched case-insensitively against the
     * keys of the path held in the Project reference.
     */
    private static final String PROJECT_NAME = "ProjectName";
    private static final String PROJECT_ID = "ProjectID";
    private static final String PROJECT_DESCRIPTION = "Description";
    private static final String PROJECT_USERS = "Users";
    private static final String PROJECT_GROUPS = "Groups";
    private static final String PROJECT_ATTRIBUTES = "ProjectAttributes";

    /**
     * Key names of this association: Project and Group hold object paths, and
     * SystemCreationClassName and SystemName hold strings.
     */
    private static final String PROJECT_GROUP_CLASS = "Solaris_ProjectGroup";
    private static final String SYSTEM_CCN = "SystemCreationClassName";
    private static final String SYSTEM_NAME = "SystemName";
    /**
     * Namespace forced onto the project and user-group paths before they are enumerated.
     */
    private static final String NAME_SPACE = "root/cimv2";
    private static final String PROJECT_CLASS = "Solaris_Project";
    private static final String USER_GROUP_CLASS = "Solaris_UserGroup";
    private static final String GROUP_NAME = "GroupName";
    private static final String PROJECT_REF = "Project";
    private static final String GROUP_REF = "Group";

    /**
     * Rights passed to provUtil.checkRights together with the request path; write methods check
     * this one, and read methods check the read right.
     */
    public static final String PROJECT_WRITE_RIGHT = "solaris.project.write";

    public static final String PROJECT_READ_RIGHT = "solaris.project.read";

    /**
     * Stays null until initialize runs, so every enumeration or association call before then
     * cannot reach the CIMOM.
     */
    private CIMOMHandle cimomhandle = null;

    /**
     * Built in initialize from the handle; it checks rights, writes log entries and turns a
     * request path into a management scope.
     */
    private ProviderUtility provUtil = null;

    public static final String PROVIDERNAME = "Project Group Provider";

    public Solaris_ProjectGroup() {
    }

    /* (non-Javadoc)
     * @see javax.wbem.provider.Provider#initialize(javax.wbem.client.CIMOMHandle)
     */
    public void initialize(CIMOMHandle ch) throws CIMException {
        cimomhandle = ch;
        // Created after the handle is stored, because the utility is given that handle.
        provUtil = new ProviderUtility(cimomhandle, PROVIDERNAME);
    }

    /* (non-Javadoc)
     * @see javax.wbem.provider.Provider#cleanup()
     */
    public void cleanup() throws CIMException {
    }

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, String[] propList, CIMClass cc) throws CIMException {
        // The rights check runs before any key is read or any table is opened, so a denied caller
        // triggers no table lookup.
        provUtil.checkRights(PROJECT_READ_RIGHT,op);
        SolarisProjectTable spt = null;
        String scope = null;
        String SystemCCN = null;
        String SystemName = null;
        String msg=null;

        // The scope taken from the path picks which project table projectContainsGroup reads.
        scope = provUtil.getMgmtScope(op);

        CIMObjectPath solarisProject = null;
        CIMObjectPath solarisUserGroup = null;

        // First, get all the componets of the instance name
        for (Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
            CIMProperty cp = (CIMProperty) e.nextElement();
            if (cp.getName().equalsIgnoreCase(PROJECT_REF)){
                // The reference value is cast straight to CIMObjectPath, so a Project key holding
                // any other type fails with a ClassCastException.
                solarisProject = (CIMObjectPath)cp.getValue().getValue();
            }
            if (cp.getName().equalsIgnoreCase(GROUP_REF)){
            	solarisUserGroup = (CIMObjectPath)cp.getValue().getValue();
            }
            if (cp.getName().equalsIgnoreCase(SYSTEM_CCN)){
                // A SystemCreationClassName key that is present but has no value is rejected; a
                // path with no such key at all gets past this loop with SystemCCN still null.
                if(cp.getValue() != null){
                    SystemCCN = (String)cp.getValue().getValue();
                } else {
                	msg = provUtil.writeLog(1, "LM_12006", "LM_12041", null, null, null, null);
                    throw new CIMException("GENERAL_EXCEPTION", msg);
                }
            }
            if (cp.getName().equalsIgnoreCase(SYSTEM_NAME)){
                // The same rule applies to SystemName: a present key with a null value raises
                // GENERAL_EXCEPTION after logging.
                if(cp.getValue() != null){
                    SystemName = (String)cp.getValue().getValue();
                } else {
                    msg = provUtil.writeLog(1, "LM_12006", "LM_12041", null, null, null, null);
                    throw new CIMException("GENERAL_EXCEPTION", msg);
                }
            }
        }

        // Both references are required, and the project's row must list the group; the instance
        // is then rebuilt from the path keys.
        if ((solarisProject == null) || (solarisUserGroup == null)) {
            msg = provUtil.writeLog(1, "LM_12006", "LM_12016", null, null, null, null);
            throw new CIMException("GENERAL_EXCEPTION", msg);
        }
        // The membership test reads the live project row, so a group removed from the table turns
        // a previously valid path into CIM_ERR_NOT_FOUND.
        if (!projectContainsGroup(solarisProject, solarisUserGroup, scope)) {
            throw new CIMException("CIM_ERR_NOT_FOUND", op);
        }

        // Nothing comes from the table here; the instance only echoes the four keys of the request
        // path.
        CIMInstance ci = cc.newInstance();
        ci.setProperty(PROJECT_REF, new CIMValue(solarisProject));
        ci.setProperty(GROUP_REF, new CIMValue(solarisUserGroup));
        ci.setProperty(SYSTEM_CCN, new CIMValue(SystemCCN));
        ci.setProperty(SYSTEM_NAME, new CIMValue(SystemName));

        if (localOnly){
            // Local elements are taken before filterProperties, so the property list applies only
            // to what remains.
            ci = ci.localElements();
        }

        return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);
    }

    /**
    * Returns all the project_group objects on this system
    *
    */
    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, String[] propList, CIMClass cc) throws CIMException {
        // Every project name is paired with every group name, and each pair opens a table and
        // reads a project row. For example, 3 projects and 10 groups give 30 lookups.
        provUtil.checkRights(PROJECT_READ_RIGHT, op);
        Vector projectGroupInstances = new Vector();
        String scope = null;

        scope = provUtil.getMgmtScope(op);

        // buildCOP copies only the system keys from op, so the project enumeration is scoped to
        // the same system while the group path carries no keys.
        CIMObjectPath projectCOP = buildCOP(PROJECT_CLASS, op);
        CIMObjectPath userGroupCOP = new CIMObjectPath(USER_GROUP_CLASS);

        CIMObjectPath tmpGroupCOP = null;

        try {
            // Only look at my namespace
            projectCOP.setNameSpace(NAME_SPACE);
            userGroupCOP.setNameSpace(NAME_SPACE);

            Enumeration projectEnum = cimomhandle.enumerateInstanceNames(projectCOP);
            while ( projectEnum.hasMoreElements() ) {
                // projectCOP is reused as the loop variable and now holds each enumerated project
                // name in turn.
                projectCOP = (CIMObjectPath) projectEnum.nextElement();
                // Group names are fetched again for each project rather than once before the outer
                // loop.
                Enumeration userGroupEnum = cimomhandle.enumerateInstanceNames(userGroupCOP);
                while (userGroupEnum.hasMoreElements()) {
                    tmpGroupCOP = (CIMObjectPath) userGroupEnum.nextElement();
                    if ( projectContainsGroup(projectCOP, tmpGroupCOP, scope)) {
                        CIMInstance ci = cc.newInstance();
                        ci.setProperty(PROJECT_REF, new CIMValue(projectCOP));
                        ci.setProperty(GROUP_REF, new CIMValue(tmpGroupCOP));
                        // The system keys come from the scope here, not from op as in getInstance,
                        // so both enumerations report the scope's class type and domain name.
                        ci.setProperty(SYSTEM_CCN, new CIMValue(provUtil.getScopeClassType(scope)));
                        ci.setProperty(SYSTEM_NAME, new CIMValue(provUtil.getScopeDomainName(scope)));

                        if (localOnly){
                            ci = ci.localElements();
                        }

                        projectGroupInstances.addElement(ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
                    }
                }
            }
        } catch (Exception e) {
        	// Every failure, including a CIMException from projectContainsGroup, is logged and
        	// rethrown as GENERAL_EXCEPTION, so the original error code is lost.
        	provUtil.writeLog(2,e);
        	throw new CIMProviderException("GENERAL_EXCEPTION", e.getMessage());

        }
        // When no pair matches, the result is a zero-length array, not null.
        CIMInstance[] ciArray = new CIMInstance[ projectGroupInstances.size()];
        projectGroupInstances.toArray(ciArray);
        return ciArray;
    }

    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) throws CIMException {
        // Builds the same project-group pairs as enumerateInstances but returns only their paths.
        provUtil.checkRights(PROJECT_READ_RIGHT, op);
        Vector projectGroupOPs = new Vector();

        String scope = null;

        scope = provUtil.getMgmtScope(op);

        CIMObjectPath projectCOP = buildCOP(PROJECT_CLASS, op);
        CIMObjectPath userGroupCOP = new CIMObjectPath(USER_GROUP_CLASS);

        CIMObjectPath tmpGroupCOP = null;

        try {
            // Only the project path gets its namespace before the loop; the group path's namespace
            // is set inside it.
            projectCOP.setNameSpace(NAME_SPACE);

            Enumeration projectEnum = cimomhandle.enumerateInstanceNames(projectCOP);

            while ( projectEnum.hasMoreElements() ) {
                projectCOP = (CIMObjectPath) projectEnum.nextElement();
                // Need to set namespace here since they are reused
                userGroupCOP.setNameSpace(NAME_SPACE);

                Enumeration userGroupEnum = cimomhandle.enumerateInstanceNames(userGroupCOP);

                while (userGroupEnum.hasMoreElements()) {
                    tmpGroupCOP = (CIMObjectPath) userGroupEnum.nextElement();
                    if ( projectContainsGroup(projectCOP, tmpGroupCOP, scope)) {
                        // Each returned path takes its class name and namespace from op, not from
                        // NAME_SPACE, while its two references keep the namespaces of the
                        // enumerated paths.
                        CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),op.getNameSpace());
                        cop.addKey(PROJECT_REF, new CIMValue(projectCOP));
                        cop.addKey(GROUP_REF, new CIMValue(tmpGroupCOP));
                        // The system keys come from the scope, matching the values
                        // enumerateInstances puts in its instances.
                        cop.addKey(SYSTEM_CCN, new CIMValue(provUtil.getScopeClassType(scope)));
                        cop.addKey(SYSTEM_NAME, new CIMValue(provUtil.getScopeDomainName(scope)));

                        projectGroupOPs.addElement(cop);

                    }
                }
            }
        } catch (Exception e) {
            provUtil.writeLog(2,e);
            throw new CIMProviderException("GENERAL_EXCEPTION", e.getMessage());

        }

        // A zero-length array is returned when no project lists any enumerated group.
        CIMObjectPath[] copArray = new CIMObjectPath[projectGroupOPs.size()];
        projectGroupOPs.toArray(copArray);

        return copArray;
    }

    /**
     * The project and group both come from the keys of op; ci is not read. The rights check runs
     * outside the try, so an authorization failure reaches the caller without being rewrapped.
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {

        SolarisProjectTable spt = null;
        String scope = null;
        ProjectObj existObj = null;

        provUtil.checkRights(PROJECT_WRITE_RIGHT,op);

        try {
            scope = provUtil.getMgmtScope(op);
            // The table is opened for the scope of op, so the row read and the row written belong
            // to the same scope.
            spt = new SolarisProjectTable(scope);

            existObj = getExistingProject(op,spt);

            // When the referenced project is not found in the table getExistingProject throws, so
            // nothing is written and op is not returned.
            if (existObj != null) {
                // concatGroup appends the group only when it is not already listed. For example,
                // groups {staff, dev} plus ops give {staff, dev, ops}, while plus dev they stay
                // {staff, dev}. The row is still rewritten and the addition logged in either case.
                String groupName = getGroupName(op);
                spt.modifyProjectRow(concatGroup(groupName,existObj));
                provUtil.writeLog(0, "LM_12049", "LM_12032",groupName, existObj.getProjectName(), null, null);
            }

        } catch (DirectoryTableRowSizeException drsx) {
            // The row-size failure is caught ahead of the general table failure so its log entry
            // can name the project whose row it is.
            provUtil.writeLog(2, "LM_12052", "LM_12053", existObj.getProjectName(), null, null, null);
            throw new CIMProviderException("GENERAL_EXCEPTION", drsx.getMessage());
        } catch (DirectoryTableException dex) {
            provUtil.writeLog(2,dex);
            throw new CIMProviderException("GENERAL_EXCEPTION", dex.getMessage());
        } catch (ProjectException sse) {
        	provUtil.writeLog(2,sse);
            throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());

        } catch (CIMException cex) {
        	// Any CIMException raised inside the try, including one from concatGroup, is logged
        	// and rethrown as GENERAL_EXCEPTION.
        	provUtil.writeLog(2,cex);
            throw new CIMProviderException("GENERAL_EXCEPTION", cex.getMessage());

        }

	// The caller gets back the same path it passed in, unchanged.
	return op;
    }

    /**
     * Behaves exactly like createInstance: it adds the group to the project's list if absent, and
     * only the log message differs.
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {

        SolarisProjectTable spt = null;
        String scope = null;
        ProjectObj existObj = null;

        provUtil.checkRights(PROJECT_WRITE_RIGHT,op);

        try {
            scope = provUtil.getMgmtScope(op);
            spt = new SolarisProjectTable(scope);

            existObj = getExistingProject(op,spt);

            if (existObj != null) {
                String groupName = getGroupName(op);
                spt.modifyProjectRow(concatGroup(groupName,existObj));
                provUtil.writeLog(0, "LM_12034", "LM_12032",groupName, existObj.getProjectName(), null, null);
            }

        } catch (DirectoryTableRowSizeException drsx) {
            provUtil.writeLog(2, "LM_12052", "LM_12053", existObj.getProjectName(), null, null, null);
            throw new CIMProviderException("GENERAL_EXCEPTION", drsx.getMessage());
        } catch (DirectoryTableException dex) {
        	provUtil.writeLog(2,dex);
            throw new CIMProviderException("GENERAL_EXCEPTION", dex.getMessage());
        } catch (ProjectException sse) {
            provUtil.writeLog(2,sse);
            throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());

        } catch (CIMException cex) {
        	provUtil.writeLog(2,cex);
            throw new CIMProviderException("GENERAL_EXCEPTION", cex.getMessage());

        }
    }

    public void deleteInstance(CIMObjectPath op) throws CIMException {

        SolarisProjectTable spt = null;
        String scope = null;

        // As with create, the rights check sits outside the try and its failure is not rewrapped.
        provUtil.checkRights(PROJECT_WRITE_RIGHT,op);

        try {
            scope = provUtil.getMgmtScope(op);
            spt = new SolarisProjectTable(scope);

            ProjectObj existObj = getExistingProject(op,spt);

            if (existObj != null) {
                String groupName = getGroupName(op);
                // If the group is not in the list, delGroup returns the project unchanged, yet the
                // row is still written back and the removal logged.
                spt.modifyProjectRow(delGroup(groupName,existObj));
                provUtil.writeLog(0, "LM_12051", "LM_12036",groupName, existObj.getProjectName(), null, null);
            }

        } catch (DirectoryTableException dex) {
        	provUtil.writeLog(2,dex);
            throw new CIMProviderException("GENERAL_EXCEPTION", dex.getMessage());
        } catch (ProjectException sse) {
        	provUtil.writeLog(2,sse);
            throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());

        } catch (CIMException cex) {
        	provUtil.writeLog(2,cex);
            throw new CIMProviderException("GENERAL_EXCEPTION", cex.getMessage());

        }
    }

    public CIMValue invokeMethod(CIMObjectPath op, String methodName, Vector inParams, Vector outParams) throws CIMException {

        // Always rejected; this provider defines no extrinsic methods.
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

    public Vector myExecQuery(CIMObjectPath op,String query,String ql, CIMClass cc)  throws CIMException{
        // Always rejected, like execQuery.
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");

    }

    public Vector associators(CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) throws CIMException{

        // Associations are followed only from a user group to its projects. Any other source
        // class, including a Solaris_Project path, gets CIM_ERR_NOT_FOUND.
        provUtil.checkRights(PROJECT_READ_RIGHT, objectName);
        Vector projCIs = new Vector();
        String scope = null;

        if (objectName.getObjectName().equalsIgnoreCase(USER_GROUP_CLASS)) {
            // could be a role
            if (role != null && !role.equalsIgnoreCase(GROUP_REF)) {
                // A role naming the other end yields an empty result; a null role is treated like
                // Group.
                return projCIs;
            }
            scope = provUtil.getMgmtScope(objectName);

            // Projects are enumerated in the association's namespace, not in NAME_SPACE.
            CIMObjectPath tempOP = new CIMObjectPath(PROJECT_CLASS);
            tempOP.setNameSpace(assocName.getNameSpace());
            // The class fetch runs outside the try, so a failure there propagates without being
            // logged or rewrapped.
            cimomhandle.getClass(tempOP,false,includeQualifiers, includeClassOrigin,propertyList);

            try {
                Enumeration e = cimomhandle.enumerateInstanceNames(tempOP);
                while (e.hasMoreElements()) {
                    // tempOP is reused as the loop variable and now holds each enumerated project
                    // name.
                    tempOP = (CIMObjectPath)e.nextElement();
                    if (projectContainsGroup(tempOP,objectName,scope)) {
                        // Each matching project is fetched in full through the CIMOM with
                        // localOnly false, so the property list is applied by that call.
                        CIMInstance projCI = cimomhandle.getInstance(tempOP,false,includeQualifiers,includeClassOrigin,propertyList);
                        projCIs.addElement(projCI);
                    }
                }
                return projCIs;

            } catch (Exception ex) {
                provUtil.writeLog(2,ex);
                throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());

            }
        } else {
            throw new CIMException("CIM_ERR_NOT_FOUND", objectName);
        }
    }

    public CIMObjectPath[] associatorNames(CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole) throws CIMException {

        // Same traversal as associators, but it returns the matching project paths without
        // fetching the instances.
        provUtil.checkRights(PROJECT_READ_RIGHT, objectName);
        String scope = null;

        if (objectName.getObjectName().equalsIgnoreCase(USER_GROUP_CLASS)) {
            // could be a role
            if (role != null && !role.equalsIgnoreCase(GROUP_REF)) {
                // A role naming the other end yields a zero-length array rather than an exception.
                return new CIMObjectPath[0];
            }
            scope = provUtil.getMgmtScope(objectName);

            Vector projOPs = new Vector();
            CIMObjectPath tempOP = new CIMObjectPath(PROJECT_CLASS);
            tempOP.setNameSpace(assocName.getNameSpace());

            try {
                Enumeration e = cimomhandle.enumerateInstanceNames(tempOP);
                while (e.hasMoreElements()) {
                    tempOP = (CIMObjectPath)e.nextElement();
                    if (projectContainsGroup(tempOP,objectName,scope)) {
                        // The enumerated path is stored as is, so its namespace is whatever the
                        // CIMOM returned for the association's namespace.
                        projOPs.addElement(tempOP);
                    }
                }

            } catch (Exception ex) {
                provUtil.writeLog(2,ex);
                throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());

            }

            // A zero-length array results when no project lists the group.
            CIMObjectPath[] copArray = new CIMObjectPath[projOPs.size()];
            projOPs.toArray(copArray);

            return copArray;
        } else {
            throw new CIMException("CIM_ERR_NOT_FOUND", objectName);
        }

    }

    public Vector references(CIMObjectPath assocName, CIMObjectPath objectName, String role, boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) throws CIMException {
        // Always rejected; only the associator calls are served.
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

    public CIMObjectPath[] referenceNames(CIMObjectPath assocName, CIMObjectPath objectName, String role) throws CIMException {
        // Always rejected, like references.
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");

    }

    public CIMInstance[] execQuery(CIMObjectPath op,String query,String ql, CIMClass cc)  throws CIMException{
        // Always rejected, so query requests never reach the project table.
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");

   }

    /*
     *  Checks to see if the project and the group name are in
     * the same entry.
     *  If they are, then true is returned, else it returns false;
     */
    private boolean projectContainsGroup(CIMObjectPath pcop, CIMObjectPath ucop, String scope) throws CIMException {

        // Turns the project path into a ProjectObj, reads the stored row, and compares the group
        // path's GroupName with each listed group ignoring case. For example, a row with {Staff,
        // dev} matches GroupName staff. concatGroup and delGroup, by contrast, compare names
        // case-sensitively.
        ProjectObj fullObj;
        ProjectObj projObj;
        String[] projGroups;

        try {
            projObj = ProjCommon.opToProject(pcop,scope);

            // Each call opens its own table, so enumerations open one per project-group pair.
            SolarisProjectTable spt = new SolarisProjectTable(scope);

            fullObj = spt.getProjectRow(projObj);

            String groupName = null;

            // Keys with a null value are skipped, and if GroupName appears more than once, the
            // last non-null one wins.
            for (Enumeration e = ucop.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty) e.nextElement();

                if (cp.getName().equalsIgnoreCase(GROUP_NAME) && cp.getValue() != null) {
                    groupName = (String)cp.getValue().getValue();
                }
            }

            projGroups = fullObj.getProjectGroups();
            // A project with no groups, or a group path without a GroupName, never matches.
            if ((projGroups == null) || (groupName == null)) {
                return false;
            }

            for (int i =0; i < projGroups.length; i++) {
                if (projGroups[i].equalsIgnoreCase(groupName)) {
                    return true;
                }
            }
        } catch (DirectoryTableException dex) {
        	provUtil.writeLog(2,dex);
            throw new CIMProviderException("GENERAL_EXCEPTION", dex.getMessage());
        } catch (ProjectException sse) {
        	provUtil.writeLog(2,sse);
            throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());

        }
        // Reached when the list has entries but none equals the group name.
        return false;
    }

    /*
     *  Builds an object path of the given class that carries over the
     *  system keys of op
     */
    private CIMObjectPath buildCOP( String className,  CIMObjectPath op) {
        // Copies only SystemName and SystemCreationClassName keys that have values; all other keys
        // are dropped. For example, op keys {SystemName, Project, Group} give a path holding just
        // SystemName. A null op gives a path with no keys.
        CIMObjectPath cop = new CIMObjectPath(className);
        Vector keys = null;

        if (op != null) {
            keys = op.getKeys();
        }

        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                CIMProperty cp = (CIMProperty)keys.elementAt(i);

                if (cp.getName().equalsIgnoreCase(SYSTEM_NAME)) {
                    CIMValue cv = cp.getValue();
                    if (cv != null) {
                        cop.addKey(SYSTEM_NAME, cv);
                    }
                }
                if (cp.getName().equalsIgnoreCase(SYSTEM_CCN)) {
                    CIMValue cv = cp.getValue();
                    if (cv != null) {
                        cop.addKey(SYSTEM_CCN, cv);
                    }
                }
            }
        }
        return cop;
    }

    /**
     * Build a ProjectObj that represents the unique identifier of what project this object refers too.
     */
    private ProjectObj getExistingProject(CIMObjectPath op, SolarisProjectTable spt) throws CIMException {

            // Name and ID are both taken from the Project reference; either can stay null if the
            // reference lacks that key. The table lookup uses the name only.
            ProjectObj projObj = new ProjectObj();
            // Finds the Project reference in op, reads ProjectName and ProjectID from it, then
            // swaps in the full row read from spt.
            CIMObjectPath projCOP = null;
            String name = null;
            String ID = null;

            // Keys with a null value are ignored, and the last non-null Project key wins.
            for (Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty) e.nextElement();

                if (cp.getName().equalsIgnoreCase(PROJECT_REF) && cp.getValue() != null) {
                    projCOP = (CIMObjectPath)cp.getValue().getValue();
                }
            }

            // This sets the namespace on the path object taken from op's key value itself.
            projCOP.setNameSpace(op.getNameSpace());

            for (Enumeration e = projCOP.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty) e.nextElement();

                if (cp.getName().equalsIgnoreCase(PROJECT_NAME) && cp.getValue() != null) {
                    name = (String)cp.getValue().getValue();
                }
                if (cp.getName().equalsIgnoreCase(PROJECT_ID) && cp.getValue() != null) {
                   ID = (String)cp.getValue().getValue();
                }
            }
            // Both fields are set even when null, and this key-only object is used only for the
            // lookup.
            projObj.setProjectName(name);
            projObj.setProjectID(ID);

            try {
                // The object returned by the table replaces the key-only object, so callers get
                // the stored group list; when no row matches, getProjectRow throws EXM_PRJ20.
                projObj = spt.getProjectRow(projObj);
            } catch (DirectoryTableException dex) {
                provUtil.writeLog(2,dex);
                throw new CIMProviderException("GENERAL_EXCEPTION", dex.getMessage());
            } catch (ProjectException sse) {
            	provUtil.writeLog(2,sse);
                throw new CIMProviderException("GENERAL_EXCEPTION", sse.getMessage());
            }

        // On success this is the table's row object, carrying the group list that concatGroup and
        // delGroup edit.
        return projObj;
    }

    /**
     *
     * @return the group the group object path points too
     */
    private String getGroupName(CIMObjectPath op) {

        // Reads the Group reference from op and returns the first non-null GroupName key of that
        // path. It returns null when that path has no such key.
        CIMObjectPath groupCOP = null;

        for (Enumeration e = op.getKeys().elements(); e.hasMoreElements();) {
            CIMProperty cp = (CIMProperty) e.nextElement();

            if (cp.getName().equalsIgnoreCase(GROUP_REF) && cp.getValue() != null) {
               groupCOP = (CIMObjectPath)cp.getValue().getValue();
            }
        }

        for (Enumeration e = groupCOP.getKeys().elements(); e.hasMoreElements();) {
            CIMProperty cp = (CIMProperty) e.nextElement();

            if (cp.getName().equalsIgnoreCase(GROUP_NAME) && cp.getValue() != null) {
                String name = (String)cp.getValue().getValue();
                return name;
            }
        }
        // A null result makes concatGroup leave an existing list unchanged and makes delGroup
        // return the project untouched.
        return null;
    }

    /**
     * Takes a existing groupvector and adds the group
     * passed as a param while keeping the existing unique
     *
     * @return the project with the updated group list
     */
    private ProjectObj concatGroup(String newGroup, ProjectObj existProj) throws CIMException{

        // Builds the new group list in order, with the new group last, and stores it on existProj
        // itself, which is also returned.
        try {
            Vector existingGroups = ProjCommon.buildVector(existProj.getProjectGroups());

            // When buildVector returns null, the list is replaced by a one-element array holding
            // newGroup.
            if (existingGroups == null) {
                String[] groupList = new String[1];
                groupList[0] = newGroup;
                existProj.setProjectGroups(groupList);
                return existProj;
            }

            // dont add if its already there or the group is null
            if ( (newGroup == null) || (existingGroups.contains(newGroup)))
                return existProj;

            // add the group
            existingGroups.addElement(newGroup);
            // The array below is sized from size(), so trimming does not change the result.
            existingGroups.trimToSize();

            // Copies the vector in order. For example, {staff, dev} plus ops yields the array
            // [staff, dev, ops].
            String[] groupList = new String[existingGroups.size()];
            int i = 0;
            String tmpGroup = null;

            for (Enumeration e = existingGroups.elements(); e.hasMoreElements(); ) {
                tmpGroup = (String) e.nextElement();
                groupList[i] = tmpGroup;
                i++;
            }
            existProj.setProjectGroups(groupList);
            return existProj;
            }catch(Exception e) {
                // Any failure while building the list, whatever its type, is logged with the group
                // name and rethrown as GENERAL_EXCEPTION.
                String msg = provUtil.writeLog(1, "LM_12007", "LM_12017", newGroup,null,null,null);
            throw new CIMException("GENERAL_EXCEPTION", msg);
            }
    }

    /**
     * Takes a existing groupvector and deletes the group
     * passed as a param while keeping the remaining unique
     * @return the project with the updated group list
     */


    private ProjectObj delGroup(String delGroup, ProjectObj existProj) throws CIMException{

        // Removes one entry equal to delGroup and writes the shortened list back onto existProj,
        // which is also returned.
        try {
            Vector existingGroups = ProjCommon.buildVector(existProj.getProjectGroups());

            // With no list or no group name there is nothing to remove, so the project is returned
            // as read.
            if (existingGroups == null || delGroup == null) {
                return existProj;
            }

            if (existingGroups.contains(delGroup)) {
                // removeElement drops only the first equal entry and the match is case-sensitive.
                // For example, {a, b, a} minus a gives {b, a}, and Staff does not remove staff.
                existingGroups.removeElement(delGroup);
                existingGroups.trimToSize();
                String[] groupList = new String[existingGroups.size()];

                int i = 0;
                String tmpGroup = null;

                for (Enumeration e = existingGroups.elements(); e.hasMoreElements(); ) {
                    tmpGroup = (String) e.nextElement();
                    groupList[i] = tmpGroup;
                    i++;
                }
                existProj.setProjectGroups(groupList);
            }
            // The same object comes back whether or not its list changed.
            return existProj;
            } catch(Exception e) {
                // Any failure while rebuilding the list, whatever its type, is logged with the
                // group name and rethrown as GENERAL_EXCEPTION.
                String msg = provUtil.writeLog(1, "LM_12005", "LM_12015", delGroup,null,null,null);
                throw new CIMException("GENERAL_EXCEPTION", msg);
            }
    }

}
