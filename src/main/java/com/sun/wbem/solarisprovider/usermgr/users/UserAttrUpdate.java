package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.usermgr.common.UserAttrUtil;
import com.sun.wbem.solarisprovider.usermgr.common.UserException;
import com.sun.wbem.solarisprovider.usermgr.common.UserRightsUtil;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMObjectPath;

/**
 *  The class is the class responsible for making calls to the flat
 *  files from Solaris_UserAttr.
 */
public class UserAttrUpdate {

    /**
     * Compared against the user type read from the attribute entry; any other value, including
     * USER_TYPE, is handled as a plain user.
     */
    private static final String ROLE_TYPE = "role";
    private static final String USER_TYPE = "normal";
    private static final String USER_LIST = "members";
    private static final String ROLE_LIST = "roles";
    private static final String PRIM_PROJ = "project";
    /**
     * checkUserInScope returns these codes, and checkList compares them with the expected kind, so
     * CK_BAD never matches either kind and always counts as bad.
     */
    private static final int CK_BAD = -1;
    private static final int CK_USER = 0;
    private static final int CK_ROLE = 1;

    private ProviderUtility		provUtil;
    private UserAttrUtil		validUtil;
    private String		scope;  // the file system target

    /**
     * Class constructor.
     */
    public UserAttrUpdate (ProviderUtility provUtility, String scopeURL) {
	provUtil = provUtility;
	scope = scopeURL;
        validUtil = new UserAttrUtil(scope);
    }

    /**
     * Method to read user attributes for a given role or user.
     * @param   userName   User name of the attributes to read.
     * @return  Returns UserAttrObj object.
     * @throws  UserException  Thrown if there is an error reading from
     *			the Solaris_UserAttr.
     */
    public UserAttrObj userAttrRead(String userName) throws UserException {
        UserAttrObj uao = null;
        // A new table object is built for each call on the current scope; nothing is kept between
        // calls.
        SolarisUserAttrTable uat = new SolarisUserAttrTable(scope);
        try {
            uao = uat.readUserAttr(userName);
        }
        catch (DirectoryTableDoesNotExistException dex) {
	    throw new UserException("EXM_UAU_DB1", scope);
        }
        catch (DirectoryTableRowNotFoundException dex) {
	    throw new UserException("EXM_UAU_RD1", scope, userName);
        }
        catch (Exception ex) {
	    throw new UserException("EXM_UAU_RD2", scope, userName,
				ex.getLocalizedMessage());
        }

        // The member list is only attached for roles, and only when non-empty, so callers see no
        // "members" key for a role without members.
        if (uao != null) {
            String userType = uao.getUserType();
            if (userType.equals(ROLE_TYPE)) {
	        Vector vMembers = null;
                try {
                    vMembers = uat.getUsersInRole(userName);
		} catch (Exception ex) {
		    throw new UserException("EXM_UAU_RD3", userName, scope);
                }
		if ((vMembers != null) && (vMembers.size() > 0)) {
                    uao.setAttribute(USER_LIST, vMembers);
		}
	    }
    	}
	return uao;
    }


    /**
     * Method to add user attributes for a given role or user.
     * @param   userName   User name of the entry to be added.
     * @param   userType   User type of the entry to be added.
     * @param   newAttr    UserAttrObj object of the entry to be added.
     * @param   objPath    CIMObjectPath object of current security context.
     * @throws  UserException  Thrown if there is an error from write to
     *			Solaris_UserAttr.
     */
    public void userAttrAdd(String userName, String userType,
			    UserAttrObj newAttr, CIMObjectPath objPath)
			    throws UserException {

        // userType must not be null; any value other than "role" takes the user path.
        boolean bRole = userType.equals(ROLE_TYPE);

	// create role even if we have no attribute data
	if (newAttr == null) {
	    if (bRole) {
                // A role entry is written even with no attributes, so the role is committed; for a
                // user a null attribute object writes nothing.
                createEmptyRoleEntry(userName);  //throws UserException
	    }
	    return;
	}

        // check keys and name  - error will throw UserException
	validUtil.validateUserAttrKeys(newAttr);
	// Passing null as the old object means every name and right in newAttr is checked as newly
	// assigned.
	validUtil.validateAuthNames(null, newAttr);
	validUtil.validateProfNames(null, newAttr);

	// check for assign rights. -error will throw UserException
	UserRightsUtil uru = new UserRightsUtil(provUtil);
	try {
	    // If any rights check fails for a role, the bare role entry is still written before the
	    // original exception is rethrown, so the role exists without the rejected attributes.
	    uru.checkAuthAssignRights(null, newAttr);
	    uru.checkProfAssignRights(null, newAttr, objPath);
	    uru.checkRoleAssignRights(userName, userType, null, newAttr,
				      objPath);
	    uru.checkAttrAssignRights(null, newAttr);
        }
	catch (UserException ex) {
	    // create empty role affectively commits role
	    if (bRole) {
	        try {
		    createEmptyRoleEntry(userName);
		}
		catch (Exception tex) {
		    // ignored; the original error is rethrown below
		}
	    }
	    throw ex;
	}
        SolarisUserAttrTable uat = new SolarisUserAttrTable(scope);
	// A "file" scope checks names through UMgrNative; other scopes look each name up in the passwd
	// and user_attr tables of the scope.
	String type = provUtil.getScopeType(scope);
	boolean bLocal = false;
	if (type.equalsIgnoreCase("file")) {
	    bLocal = true;
	}

	// remove users from role list that do not exist or are not role
        Vector vMembers = null;
	Vector vBad = null;
	if (bRole) {
	    vMembers = newAttr.getAttribute(USER_LIST);
	    // remove user/role list from attr object 
	    newAttr.clearAttribute(USER_LIST);
	    // check bad or users
	    vBad = checkList(uat, vMembers, bRole, bLocal);
	    if (vBad.size() > 0) {
		// remove bad users from list
	        vMembers = getVectorDiff(vMembers, vBad);
	    }
	}
	else {
	    // user attributes
	    // check nonexist or role names
	    vMembers = newAttr.getAttribute(ROLE_LIST);
	    // The user path checks role names; bad ones are dropped from the role list only when some
	    // were found, otherwise newAttr keeps its list unchanged.
	    vBad = checkList(uat, vMembers, bRole, bLocal);
	    if (vBad.size() > 0) {
		// remove bad roles from list
	        vMembers = getVectorDiff(vMembers, vBad);
		// add good roles to user attribute
	        newAttr.setAttribute(ROLE_LIST, vMembers);
	    }
        }

        // add attributes  --throws UserException
	try {
	    // The entry is written before the bad-name error is raised, so good names are saved even
	    // when the call ends in UserException.
	    uat.writeUserAttr(newAttr);
        }
        catch (DirectoryTableDoesNotExistException dex) {
	    throw new UserException("EXM_UAU_DB1", scope);
        }
	catch (Exception ex) {
	    throw new UserException("EXM_UAU_AD1", scope, userName,
				    ex.getLocalizedMessage());
	}

	// add role to users --throws UserException
	if (bRole && (vMembers != null) && (vMembers.size() > 0)) {
	    try {
		uat.addRoleToUsers(userName, vMembers);
	    }
            catch (Exception ex) {
		throw new UserException("EXM_UAU_AD2", userName, scope,
				ex.getLocalizedMessage());
            }
	}

	// throw error if there were bad roles or users
	if (vBad.size() > 0) {
	    String ul = getBadUserList(vBad);
	    if (bRole) {
	        throw new UserException("EXM_UAU_CK1", userName, scope, ul);
	    }
	    else {
	        throw new UserException("EXM_UAU_CK3", userName, scope, ul);
	    }
	}
    }
    

    /**
     * Method to delete user attributes for a given role or user.
     * @param   userName   User name of the entry to be deleted.
     * @param   oldAttr    UserAttrObj object of the entry to be deleted.
     * @throws  UserException  Thrown if there is an error deleting user
     *		    or removing users from the roleList.
     */
    public void userAttrDelete(String userName,
				UserAttrObj oldAttr) throws UserException {

        Exception sex = null;
        // if user attr object is not passed as argument, go read it
	UserAttrObj uao = oldAttr;
	if (uao == null) {
             // When no object is passed the entry is read first; for a missing row userAttrRead
             // returns null and nothing is removed.
             uao = userAttrRead(userName);
        }

	if (uao != null) {
            SolarisUserAttrTable uat = new SolarisUserAttrTable(scope);
            String userType = uao.getUserType();
	    boolean bError = false;

	    //remove role from user role lists --throws UserException
            if (userType.equals(ROLE_TYPE)) {
                Vector vMembers = uao.getAttribute(USER_LIST);
		if ((vMembers != null) && (vMembers.size() > 0)) {
		    try {
                        // A failure here is held and raised only after the entry itself is
                        // removed, so the role entry is deleted even if some member lists could
                        // not be updated.
                        uat.removeRoleFromUsers(userName, vMembers);
		    }
		    catch (DirectoryTableDoesNotExistException dex) {
		        throw new UserException("EXM_UAU_DB1", scope);
		    }
		    catch (Exception ex) {
		        // snag it hold it
			bError = true;
			sex = ex;
		    }
                }
            }

	    // remove delete entry --throws UserExcetion
	    try {
                // A table or row that is already gone is not an error, so deleting an absent entry
                // succeeds.
                uat.removeUserAttr(userName);
            }
	    catch (DirectoryTableDoesNotExistException dex) {
		// do nothing.  Someone else deleted it under us, but we
		// not going to faile the remove request.
            }
	    catch (DirectoryTableRowNotFoundException dex) {
		// do nothing. Same as above
	    }
	    catch (Exception ex) {
		// we are failing the remove
	        throw new UserException("EXM_UAU_DL1", scope, userName,
				    ex.getLocalizedMessage());
	    }

	    if (bError == true) {
		throw new UserException("EXM_UAU_DL2", userName, scope, 
					sex.getLocalizedMessage());
	    }
	}
    }
    
    /**
     * Method to modify user attributes for a given role or user.
     * @param   userName   User name of the entry to be modified.
     * @param   newAttr    UserAttrObj object of the new modified entry.
     * @param   objPath    CIMObjectPath object of current security context.
     * @throws  UserException  Thrown if there is an error validating,
     *		    checking assign rights or writing to Solaris_UserAttr.
     */
    public void userAttrModify(String userName, UserAttrObj newAttr,
			       CIMObjectPath objPath) throws UserException {

	if (newAttr == null) {
	    return;
        }

	String oldUser = userName;
	String userType = newAttr.getUserType();
        String newUser = newAttr.getUserName();
	boolean bChg = false;
	// A rename is detected by comparing the path name with the name inside newAttr; userName must
	// not be null.
	if (!oldUser.equals(newUser)) {
            bChg = true;
	}

	// if the old entry doesn't exist, add it...
        UserAttrObj oldAttr = userAttrRead(oldUser);
	if (oldAttr == null) {
            userAttrAdd(newUser, userType, newAttr, objPath);
	    return;
        }

	// if the new and old are the same, and the username has not
	// changed, then don't do anything
	if (oldAttr.equals(newAttr) && !bChg) {
 	    return;
	}


        // check keys and name  - error will throw UserException
	validUtil.validateUserAttrKeys(newAttr);
	validUtil.validateAuthNames(oldAttr, newAttr);
	validUtil.validateProfNames(oldAttr, newAttr);

	// check assigning rights to old and new values
	UserRightsUtil uru = new UserRightsUtil(provUtil);
	// Unlike userAttrAdd, a failed rights check here throws at once and leaves the stored entry as
	// it was.
	uru.checkAuthAssignRights(oldAttr, newAttr);
	uru.checkProfAssignRights(oldAttr, newAttr, objPath);
	uru.checkRoleAssignRights(oldUser, userType, oldAttr, newAttr, objPath);
	uru.checkAttrAssignRights(oldAttr, newAttr);

	boolean bRole = userType.equals(ROLE_TYPE);
        SolarisUserAttrTable uat = new SolarisUserAttrTable(scope);
	String type = provUtil.getScopeType(scope);
	boolean bLocal = false;
	if (type.equalsIgnoreCase("file")) {
	    bLocal = true;
	}

	// remove users from member lists that do not exist or are not user
        Vector vOldMembers = null;
        Vector vNewMembers = null;
	Vector vBad = null;

	if (bRole) {
	    vOldMembers = oldAttr.getAttribute(USER_LIST);
	    vNewMembers = newAttr.getAttribute(USER_LIST);
	    // remove user/role list from attr object
	    newAttr.clearAttribute(USER_LIST);

	    // check bad or nonexistant users
	    vBad = checkList(uat, vNewMembers, bRole, bLocal);

	    if (vBad.size() > 0) {
		// throw away bad record
	        vNewMembers = getVectorDiff(vNewMembers, vBad);
	    }
	}
	else {
	    // user attributes
	    // check nonexist or role names
	    vNewMembers = newAttr.getAttribute(ROLE_LIST);
	    vBad = checkList(uat, vNewMembers, bRole, bLocal);
	    if (vBad.size() > 0) {
	        vNewMembers = getVectorDiff(vNewMembers, vBad);
                // reset the roleList with good roleList
	        newAttr.setAttribute(ROLE_LIST, vNewMembers);
	    }
        }


	// write new data to flat files --throws UserException
	try {
	    // if we are not a role and have nothing to write, delete the entry
	    if (!bRole && uat.isEmpty(newAttr)) {
		uat.removeUserAttr(newAttr);
	    }
	    else {
                uat.writeUserAttr(newAttr);
	    }
        }
	catch (DirectoryTableDoesNotExistException dex) {
	    throw new UserException("EXM_UAU_DB1", scope);
	}
        catch (Exception ex) {
	    throw new UserException("EXM_UAU_MD1", scope, oldUser,
				    ex.getLocalizedMessage());
        }

	// if the user name changed, remove the old one
	if (bChg) {
	    // The old row is removed only after the new one is written, so a failure leaves both
	    // rather than neither.
	    try {
	        uat.removeUserAttr(oldAttr);
	        }
		catch (DirectoryTableRowNotFoundException dex) {
		// do nothing, looks like someone already removed this 
		}
	    catch (Exception ex) {
		// we are failing the MODIFY
	        throw new UserException("EXM_UAU_DL1", scope, oldUser,
				    ex.getLocalizedMessage());
	    }
	}

	// update the member userLists for roles --throws UserException
	if (bRole) {
	    Vector v1 = null;  // remove from good list
	    Vector v2 = null;  //add to good list
	    // After a rename every old member loses the old role name and every new member gains the
	    // new one. Without a rename only the differences change: old [a,b] and new [b,c] remove a
	    // and add c.
	    if (bChg) {
		// if name changed, remove all historical users
		v1 = vOldMembers;
		v2 = vNewMembers;
            }
	    else {
	        // remove only users that are not in both lists
                v1 = getVectorDiff(vOldMembers, vNewMembers);
                v2 = getVectorDiff(vNewMembers, vOldMembers);
	    }

	    try {
		if ((v1 != null) && (v1.size() > 0)) {
                    // Removal uses the old role name and addition the new one, which matters when
                    // the role was renamed.
                    uat.removeRoleFromUsers(oldUser, v1);
		}
		if ((v2 != null) && (v2.size() > 0)) {
		    uat.addRoleToUsers(newUser, v2);
		}
            }
            catch (Exception ex) {
		throw new UserException("EXM_UAU_MD2", oldUser, scope,
					ex.getLocalizedMessage());
            }
	}

	// throw error if there were bad roles or users
	if (vBad.size() > 0) {
	    String ul = getBadUserList(vBad);
	    if (bRole) {
	        throw new UserException("EXM_UAU_CK1", oldUser, scope, ul);
	    }
	    else {
	        throw new UserException("EXM_UAU_CK3", oldUser, scope, ul);
	    }
	}
    }

    /**
     * Method to check if the users on a vector list exist and are of the
     * correct type
     * @param   uat    SolarisUserAttrTable object.
     * @param   vMem   Vector object of member names to check
     * @param   bRole  Boolean object: true is the request is a role.
     * @param   bLocal Boolean object: true if file system.
     * @return  Vector object of bad names.
     */
    Vector checkList(SolarisUserAttrTable uat, Vector vMem, boolean bRole, boolean bLocal) {
	 
	SolarisPasswdTable spt = null;
        Vector vBad = new Vector();
        
	// A null list counts as having no bad names.
	if (vMem == null) {
	    return vBad;  // return empty vector
	}
	// if this is a role add, check should be user for member list
	// and role for the user attribute role list
	int ckValue;
	// Role members must be normal users; a user's role list must name roles.
	if (bRole) {
	    ckValue = CK_USER;
	}
	else {
	    ckValue = CK_ROLE;
	}
        if (!bLocal) {
	    spt = new SolarisPasswdTable(scope);
	}
        Enumeration en = vMem.elements();
	while (en.hasMoreElements()) {
	    String name = (String)en.nextElement();
	    int i;
	    if (bLocal) {  // file system
            	i = UMgrNative.checkUserName(name);
	    }
	    else {  // nis or pdt
		i = checkUserInScope(name, spt, uat);
	    }
            // Any name that is missing or of the other kind is collected, in list order,
            // duplicates included.
            if (i != ckValue) {
                 vBad.addElement(name);
	    }
        }
        return vBad;
    }

    /**
     * Method to tell if is a valid user and of the correct type.
     * @param name    The user or role name to check.
     * @param   spt   Solaris_PasswdTable object.
     * @param   uat   Solaris_UserAttrTable object.
     * @return  i =CK_BAD(-1) if the user name is not on the current scope;
     *		  =CK_USER(0) if the name is a normal user;
     *		  =CK_ROLE(1) if the name is a role.
     */
    private int checkUserInScope(String name, SolarisPasswdTable spt,
				 SolarisUserAttrTable uat) {
        FlatUserObj fuo = new FlatUserObj();
        UserAttrObj uao = null;
        fuo.setUserName(name);
	// Any lookup failure counts as not found, and a user_attr read failure leaves the name as a
	// normal user.
	int i = CK_BAD;
        try {
            fuo = spt.getPasswdRow(fuo);
	}
        catch (Exception ex) {
            fuo = null;
	}
        if (fuo != null) {
	    i = CK_USER;
	    uao = null;
	    try {
	        uao = uat.readUserAttr(name);
	    }
	    catch (Exception ex) {
	        uao = null;
	    }
	    if (uao != null) {
                // Only an entry with type "role" makes the name a role; a missing or unreadable
                // entry keeps CK_USER.
                if (uao.getUserType().equals(ROLE_TYPE)) {
		    i = CK_ROLE;
	        }
            }
        }
	return i;
    }


    /**
     * Forms a comma separated list of user names in the vector
     * @param vBad  Vector that contains the list of user names
     * @return  String object that contains a comman separated list of the
     *		user or role names.
     */
    private String getBadUserList(Vector vBad) {
	String ul = "";
	String name = null;
	boolean sw = false;
        Enumeration en = vBad.elements();
        while (en.hasMoreElements()) {
            name = (String)en.nextElement();
	    // The separator goes before every name but the first; an empty vector gives "".
	    if (sw) {
		ul = ul + ", ";
	    }
	    ul = ul + name;
	    sw = true;
	}
	return ul;
    }
  

    /**
     * Method to return the difference between vector list.
     * @param v1  Original vector list
     * @param v2  New vector list
     * @return  Vector object that contians the v1 not in v2
     */
    private Vector getVectorDiff(Vector v1, Vector v2) {
	if (v1 == null) {
	    return new Vector(0);  //return empty vector
	}
        // The copy keeps v1 unchanged. removeElement drops only the first equal match, so v1
        // [a,a,b] minus [a] gives [a,b].
        Vector v3 = (Vector)v1.clone();
	if (v2 != null) {
	    int i;
	    for (i = 0; i < v2.size(); i++) {
	        v3.removeElement(v2.elementAt(i));
	    }
    	}
	return v3;
    }

    
    /**
     * Method to commit an empty role to the Solaris_UserAttrTable
     * @param roleName  The name of the role
     * @throws UserException  Thrown if there is an error writing
     *			to the Solaris_UserAttrTable.
     */
    private void createEmptyRoleEntry(String roleName) throws UserException {
	
	try {
            SolarisUserAttrTable uat = new SolarisUserAttrTable(scope);
            // The entry holds only the name and the role type, with no attributes.
            UserAttrObj uao = new UserAttrObj(roleName, ROLE_TYPE);
            uat.writeUserAttr(uao);
	}
        catch (DirectoryTableDoesNotExistException dex) {
	    throw new UserException("EXM_UAU_DB1", scope);
	}
	catch (Exception ex) {
	    throw new UserException("EXM_UAU_AD1", scope, roleName,
				    ex.getLocalizedMessage());
	}
    }

}
