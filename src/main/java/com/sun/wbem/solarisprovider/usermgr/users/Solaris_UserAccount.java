/*
 * Serves the Solaris_UserAccount CIM class: it creates, reads, enumerates, queries, modifies and
 * deletes user and role accounts, and answers three extrinsic methods. Each request resolves a
 * management scope from the object path, builds a UMgrWrapper for that scope, and moves account
 * data between CIM instances and FlatUserObj records through the getXxxValue helpers and
 * buildInstance. The full name is also kept in an entry of the CIMOM's internal provider keyed by
 * Name; the read paths take it from there through readFullName and overwrite the wrapper's value.
 * Writes check rights by account type, change the account, sync that entry, try to record an audit
 * event, and only then raise any PartialSuccessException reported by the wrapper.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.audit.AuditEvent_usermgr_add;
import com.sun.audit.AuditEvent_usermgr_delete;
import com.sun.audit.AuditEvent_usermgr_modify;
import com.sun.audit.AuditSession;
import com.sun.wbem.cimom.audit.WbemAuditSession;
import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderFilter;
import com.sun.wbem.solarisprovider.usermgr.common.PartialSuccessException;
import com.sun.wbem.solarisprovider.usermgr.common.SolAccountAttr;
import com.sun.wbem.solarisprovider.usermgr.common.UMgrProvider;
import com.sun.wbem.solarisprovider.usermgr.common.UserException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrNameAlreadyInUseException;
import com.sun.wbem.utility.authorization.AuthorizationUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethodException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.Debug;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;

/**
 * Relies on provUtil, cimomhandle, checkRights and checkUserUpdateRights, none declared here, so
 * they come from UMgrProvider or its ancestors. MethodProvider supplies the invokeMethod entry
 * point. The class keeps no per-request state in fields, so every method builds its own wrapper
 * and lookups.
 */
public class Solaris_UserAccount extends UMgrProvider 
        implements MethodProvider,
                    Authorizable 
{

    /**
     * The only class name that createInstance, setInstance and deleteInstance accept, and the
     * CreationClassName written into every built path and instance. It also names the class of the
     * internal-provider entries that hold full names.
     */
    private static final String COMPLETE_CLASS = 
		                        "Solaris_UserAccount";
    private static final String SUPER_CLASS = 
		                        "CIM_Account";

//  CIM_ManagedElement
    private static String CAPTION = "Caption";
    private static String DESCRIPTION = "Description";
    private static String INSTALL_DATE = "InstallDate";
    private static String STATUS = "Status";
//  CIM_LogicalElement
    private static String DOMAIN_TYPE = "SystemCreationClassName";
    /**
     * DOMAIN_TYPE and DOMAIN_NAME carry the scope's class type and domain name as keys,
     * CREATION_NAME is always set to COMPLETE_CLASS on built paths and instances, and NAME is the
     * login name that keys both the account and its internal-provider entry. Key lookups on object
     * paths compare these names with equalsIgnoreCase.
     */
    private static String DOMAIN_NAME = "SystemName";
    private static String CREATION_NAME = "CreationClassName";
    private static String NAME = "Name";
//  CIM_Account
    private static String USER_ID = "UserID";
    private static String DESCRIPTONS = "Descriptions";
    private static String HOSTS = "Host";
    private static String LOCALITIES = "LocalityName";
    private static String ORGAN_NAMES = "OrganizationalName";
    private static String OUS = "OU";
    private static String SEE_ALSOS = "SeeAlso";
    private static String USER_CERT = "UserCertificate";
    private static String PASSWORDS = "UserPassword";
//  Solaris_UserAccount
    private static String USER_UID = "userUID";
    /**
     * Passed to the wrapper as the current password on create and modify. buildInstance never sets
     * it, so instances returned by reads and queries do not carry a password.
     */
    private static String USER_PSWD = "loginPassword";

    private static String FULL_NAME = "fullName";
    private static String USER_DESCR = "userDescr";
    private static String USER_TYPE = "userType";
    private static String PRIM_GROUP = "primaryGroup";
    private static String SEC_GROUPS = "secondaryGroups";
    private static String ACCNT_EXPIRE = "accountExpireDate";
    /**
     * Every boolean property is read through getBooleanValue, so a property that is absent, or
     * present with a null value, is treated as false rather than being rejected.
     */
    private static String ACCNT_LOCKED = "isAccountLocked";
    /**
     * The password-aging values travel as strings in both directions: the request strings go into
     * FlatUserObj unchanged, and buildInstance writes the stored strings back out.
     */
    private static String MUST_CHNG_PWD = "mustChangePasswdInDays";
    private static String DO_NOT_REUSE_PWD = "doNotReusePwdForDays";
    private static String WARN_PWD = "warnBeforePwdExpiresDays";
    private static String PWD_INACTIVE = "pwdInactiveDays";
    private static String CHANGE_PWD = "changePasswd";
    private static String HAS_PWD = "hasPasswd";
    private static String PWD_FRC_MOD = "pwdForceModify";

    private static String HOME_DIR_SERVER = "homeDirServer";
    private static String HOME_DIR_PATH = "homeDirPathName";
    private static String AUTOMOUNT = "autoMountHomeDir";
    private static String HOME_DIR_FRC_MOD = "homeDirForceModify";
    private static String HOME_DIR_ALLOW_MOD = "homeDirAllowModifyServer";
    private static String OWNER_PERMS = "ownerPerms";
    private static String GROUP_PERMS = "groupPerms";
    private static String WORLD_PERMS = "worldPerms";

    private static String INIT_FILE_PATH = "initFilePath";

    private static String MAIL_SERVER = "mailServer";
    private static String MBOX_ALLOW_MOD = "mailBoxAllowModifyServer";
    private static String MBOX_FRC_MOD = "mailBoxForceModify";

    private static String INIT_SHELL = "initialShell";

    private static String TEMPLATE_NAME = "templateName";

    /**
     * Holds the account's attribute string. In setInstance a difference here alone is enough to
     * trigger an attribute write, and in deleteInstance a null or blank stored value makes the
     * account count as a normal user.
     */
    private static String ATTR_KEY = "SolarisAttrKeyValue";

    /**
     * Only setInstance reads it. An absent or blank value means the account keeps its current
     * name.
     */
    private static String NEW_NAME = "newName";

    private static String PRIMARY_PROJECT = "primaryProject";
    private static String SECONDARY_PROJECTS = "secondaryProjects";

    /**
     * Both date conversions format and parse in this zone, so the expiry string does not depend on
     * the server's default time zone and a date written by convertDateToString reads back the same
     * way in setUpExpirationDate.
     */
    private String GMT_TIMEZONE = "GMT";

    

    protected String providerName = COMPLETE_CLASS;

    /**
     * Validates the client instance, copies every writable property into a FlatUserObj and asks
     * the wrapper to add the account, then stores the full name in the internal provider and
     * audits. It needs userType of "normal" or "role", a non-null Name and userUID;
     * CreationClassName and UserID are optional but must agree when present. It returns null
     * rather than a path for the new account.
     */
    public CIMObjectPath createInstance(CIMObjectPath objPath
                                        , CIMInstance cimInst)
	throws CIMException {


	String cn = objPath.getObjectName();

	// A create addressed to any other class, including CIM_Account, fails with NOT_SUPPORTED
	// before any property is read.
	if(! cn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
	}

        String scope = null;
        // The scope chosen from the path selects the wrapper's target and later the domain and
        // name-service tokens in the audit record, so every step of the request works on the same
        // scope.
        scope = provUtil.getMgmtScope(objPath);	

        String type = 	getStringValue(cimInst, USER_TYPE);

	if(type == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

        // Type must be known before the rights check because checkUserUpdateRights receives it,
        // and the audit step maps "normal" to the user write authorization and anything else to
        // the role one.
        if (!type.equals("normal") && !type.equals("role")) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
        } 

	// Rights are checked before Name and userUID, so an unauthorized caller gets the rights error
	// even when those properties are missing.
	checkUserUpdateRights(type, objPath);

        String userID = getStringValue(cimInst, NAME);
	if(userID == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}
        String uid = getStringValue(cimInst, USER_UID);
	if(uid == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	String ccn = getStringValue(cimInst, CREATION_NAME);
	if(ccn != null && !ccn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	// UserID may be left out, but when given it must equal Name; for example Name "ops" with
	// UserID "ops1" is rejected with INVALID_PARAMETER.
	String sid = getStringValue(cimInst, USER_ID);
	if(sid != null && !userID.equals(sid)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

        String userPwd = getStringValue(cimInst, USER_PSWD);
        String fName = getStringValue(cimInst, FULL_NAME);
        String uDescr = 	getStringValue(cimInst, USER_DESCR);
        String priGrp =  getStringValue(cimInst, PRIM_GROUP);
        Vector vSecGrps =  getVectorValue(cimInst, SEC_GROUPS);

        // The CIM date is reduced to a Date and then to a SolAccountAttr.DATE_FORMAT string in
        // GMT. An absent date leaves expDat null here, while setInstance sends an empty string;
        // buildInstance reads both as no expiry.
        CIMDateTime datetime = getDateValue(cimInst, ACCNT_EXPIRE);
        String expDat = null;
	if(datetime != null) {
            Calendar cal = datetime.getCalendar();
            Date tempDate = cal.getTime();
	    expDat = convertDateToString(tempDate);
	}

        boolean isLock = getBooleanValue(cimInst, ACCNT_LOCKED);
        String mChgPwd = getStringValue(cimInst, MUST_CHNG_PWD);
        String noReUse = getStringValue(cimInst, DO_NOT_REUSE_PWD);
        String warn = getStringValue(cimInst, WARN_PWD);
        String inactive = getStringValue(cimInst, PWD_INACTIVE);
        boolean chgPwd =  getBooleanValue(cimInst, CHANGE_PWD);
        boolean hasPwd = getBooleanValue(cimInst, HAS_PWD);
        boolean frcMod = getBooleanValue(cimInst, PWD_FRC_MOD);

        String homeSrv = getStringValue(cimInst, HOME_DIR_SERVER);
        String homePth = getStringValue(cimInst, HOME_DIR_PATH);
        boolean autoMnt = getBooleanValue(cimInst, AUTOMOUNT);
        boolean dirMod =  getBooleanValue(cimInst, HOME_DIR_FRC_MOD);
        boolean modSrv = getBooleanValue(cimInst, HOME_DIR_ALLOW_MOD);
        String oPerms =  getStringValue(cimInst, OWNER_PERMS);
        String gPerms =  getStringValue(cimInst, GROUP_PERMS);
        String wPerms =  getStringValue(cimInst, WORLD_PERMS);
        String filePath =  getStringValue(cimInst, INIT_FILE_PATH);
        String mailSrv = getStringValue(cimInst, MAIL_SERVER);
        boolean mboxMod = getBooleanValue(cimInst, MBOX_ALLOW_MOD);
        boolean mboxFrc = getBooleanValue(cimInst, MBOX_FRC_MOD);
        String shell = getStringValue(cimInst, INIT_SHELL);

        String tName = getStringValue(cimInst, TEMPLATE_NAME);
        String attrKey = getStringValue(cimInst, ATTR_KEY);

        String primaryProject = 	getStringValue(cimInst, PRIMARY_PROJECT);
        Vector vSecondaryProjects =  getVectorValue(cimInst, SECONDARY_PROJECTS);

	// A new wrapper is built for each request and bound to the scope resolved above, so there is
	// no shared wrapper state between calls.
	UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);

	FlatUserObj flatUserObj = new FlatUserObj();

	flatUserObj.setUserName(userID);
	flatUserObj.setUserUID(uid);
	flatUserObj.setCurPassword(userPwd);
	flatUserObj.setFullName(fName);
	flatUserObj.setUserDescr(uDescr);
	flatUserObj.setUserType(type);
	flatUserObj.setPrimaryGroup(priGrp);
	flatUserObj.setSecondaryGroups(vSecGrps);
	flatUserObj.setAccountExpireDate(expDat);
	flatUserObj.setIsAccountLocked(isLock); 
	flatUserObj.setMustChangePasswdInDays(mChgPwd);
	flatUserObj.setDoNotReUsePwdForDays(noReUse);
	flatUserObj.setWarnBeforePwdExpiresDays(warn);
	flatUserObj.setPwdInactiveDays(inactive);
	flatUserObj.setChangePasswd(chgPwd);
	flatUserObj.setHasPasswd(hasPwd);
	flatUserObj.setPwdForceModify(frcMod);
	flatUserObj.setHomeDirServer(homeSrv);
	flatUserObj.setHomeDirPathName(homePth);
	flatUserObj.setAutoMountHomeDir(autoMnt);
	flatUserObj.setHomeDirForceModify(dirMod);
	flatUserObj.setHomeDirAllowModifyServer(modSrv);
	flatUserObj.setOwnerPerms(oPerms);
	flatUserObj.setGroupPerms(gPerms);
	flatUserObj.setWorldPerms(wPerms);
	flatUserObj.setInitFilePath(filePath);
	flatUserObj.setMailServer(mailSrv);
	flatUserObj.setMailBoxAllowModifyServer(mboxMod);
	flatUserObj.setMailBoxForceModify(mboxFrc);
	flatUserObj.setInitialShell(shell);
	flatUserObj.setTemplateName(tName);
	flatUserObj.setAttrKey(attrKey);
	flatUserObj.setPrimaryProject(primaryProject);
	flatUserObj.setSecondaryProjects(vSecondaryProjects);

	boolean isPartialSuccess = false;
	String partialSuccessMessage = null;
	// The catches run most specific first. A name already in use becomes ALREADY_EXISTS; a partial
	// success is only remembered so the full-name and audit steps still run; every other failure
	// becomes GENERAL_EXCEPTION carrying the original message and stops the method before anything
	// else is written.
	try {
	    uMgrWrapper.addUser(flatUserObj, provUtil, objPath);
	} catch(UserMgrNameAlreadyInUseException ex) {
	    throw new CIMException(CIMException.CIM_ERR_ALREADY_EXISTS, 
		ex.getMessage());
	} catch(PartialSuccessException pex) {
	    isPartialSuccess = true;
	    partialSuccessMessage = pex.getMessage();
	} catch(UserException ex) {
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            ex.getMessage());
	} catch(Exception ex) {
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            ex.getMessage());
	}

	/****************************************************
	Store the full name in the Internal Provider.
	This info is supplemental and is ignored if
	any part of this logic fails.
	****************************************************/
	try {
	    // The entry lives in /root/cimv2 and holds only Name and fullName. A null or blank full
	    // name is stored as the login name, so user "ops" created with fullName "  " gets an entry
	    // reading "ops". Any failure here is swallowed, since the account itself already exists.
	    InstanceProvider internalProv = cimomhandle.getInternalProvider();
	    CIMObjectPath op = new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
	    CIMClass cc = cimomhandle.getClass(op, false, true, true, null);
	    CIMInstance perCI = cc.newInstance();
	    if(userID != null) { perCI.setProperty(NAME, new CIMValue(userID)); }
	    if( fName == null || fName.trim().length() == 0) { fName = userID; }
	    perCI.setProperty(FULL_NAME, new CIMValue(fName));
	    internalProv.createInstance(op, perCI);
	} catch(Exception ex) {
	    // Do nothing.
	}


	/********************************************************
             Begin audit logging.
        ********************************************************/
	try {
            // A missing session, platform session or event object throws an empty UserException.
            // The catch below treats that as "no audit possible" and does not turn it into an
            // error unless a partial success is pending.
            WbemAuditSession wbemAuditSession =
                provUtil.getAuditSession();
            if(wbemAuditSession == null) {
		Debug.trace1("Solaris_UserAccount createInstance() : " +
                           "null WbemAuditSession.");
		throw new UserException("");
            }
            AuditSession auditSession =
                (AuditSession)wbemAuditSession.getPlatformAuditSession();
            if(auditSession == null) {
		Debug.trace1("Solaris_UserAccount createInstance() : " +
                           "null platform AuditSession.");
		throw new UserException("");
            }
            AuditEvent_usermgr_add userAddEvent = new
                AuditEvent_usermgr_add(auditSession);
            if(userAddEvent == null) {
		Debug.trace1("Solaris_UserAccount createInstance() : " +
                           "null AuditEvent_usermgr_add.");
		throw new UserException("");
            }
	    // The authorization recorded follows the validated type: "normal" records the user write
	    // right and "role" records the role write right.
	    String auth = null;
	    if(type.equals("normal")) {
		auth = "solaris.admin.usermgr.write";
	    } else {
		auth = "solaris.role.write";
	    }
	    String  propertyToken = null;
	    // The audit token is formatted from the whole client instance, so it reflects the
	    // requested values rather than what the wrapper stored.
	    propertyToken = provUtil.formatAuditToken(cimInst);
	    userAddEvent.object_name(cn);
	    userAddEvent.domain(provUtil.getDomainToken(scope));
	    userAddEvent.name_service(provUtil.getNameServiceToken(scope));
	    userAddEvent.auth_used(auth);
	    userAddEvent.initial_values(propertyToken);
	    userAddEvent.putEvent(0, 0);
        } catch (UserException uex) {
	    // A partial success always reaches the caller as GENERAL_EXCEPTION with the wrapper's
	    // message: here when auditing could not start, and otherwise after the try, whether
	    // auditing succeeded or failed with another exception, which is only traced.
	    if(isPartialSuccess) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            partialSuccessMessage);
	    }
        } catch (Exception ex) {
	    Debug.trace1("Solaris_UserAccount createInstance() : " +
			   "Auditing threw exception", ex);
        }
        if(isPartialSuccess) {
            throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            partialSuccessMessage);
        }
	// The created account's path is not returned; the caller gets null even on full success.
	return null;

    }

    /**
     * Deletes the account named by the Name key. It looks up the stored account to learn its type,
     * checks rights for that type, deletes it, removes the internal-provider full-name entry and
     * audits. A PartialSuccessException from the wrapper is raised only after those later steps.
     */
    public void deleteInstance(CIMObjectPath cp)
	throws CIMException {
        
	String userName = null;	
	String scope = null;
	String cn = null;
	// cn starts as the path's class name and is replaced by the CreationClassName key when that
	// key has a value; the final cn is both checked below and recorded as the audited object name.
	cn = cp.getObjectName();
	if(!cn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
	}
	scope = provUtil.getMgmtScope(cp);	
	// Keys are matched by name without regard to case, and a key whose value is null is ignored,
	// so a path without a non-null Name fails with INVALID_PARAMETER below.
	Enumeration e = cp.getKeys().elements();
	while (e.hasMoreElements()) {
	    CIMProperty cprop = null;
	    cprop = (CIMProperty)e.nextElement();
	    if(cprop != null) {
		if(cprop.getName().equalsIgnoreCase(NAME)) {
		    CIMValue cv = cprop.getValue();
		    if(cv != null) {
			userName = (String)cv.getValue();
		    }
		}  
		if(cprop.getName().equalsIgnoreCase(CREATION_NAME)) {
		    CIMValue cv = cprop.getValue();
		    if(cv != null) {
			cn = (String)cv.getValue();
		    }
		}  
	    }
	}
	if(userName == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}
	if(cn != null && !cn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	FlatUserObj fUserObj = new FlatUserObj();
	boolean isPartialSuccess = false;
	String partialSuccessMessage = null;

	try {
	    UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);

	    fUserObj.setUserName(userName);
	    // The stored account is fetched rather than trusting the client, so the rights check and
	    // audit authorization follow the account's real type.
	    fUserObj = uMgrWrapper.getUser(fUserObj, provUtil);
	    // An account with no attribute key, or only whitespace in it, is treated as a normal user
	    // for both the rights check and the audit authorization.
	    if ( fUserObj.getAttrKey() == null || 
		 fUserObj.getAttrKey().trim().equals("") ) {
	    	fUserObj.setUserType("normal");
            } 
	    checkUserUpdateRights(fUserObj.getUserType(), cp);
	    uMgrWrapper.deleteUser(fUserObj, provUtil);
	} catch(PartialSuccessException pex) {
	    isPartialSuccess = true;
	    partialSuccessMessage = pex.getMessage();
	} catch(UserException ex) {
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                           ex.getMessage());
	} catch(CIMException ex) {
	    throw ex;
	} catch(Exception ex) {
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                           ex.getMessage());
	}
	/*****************************************************
	Delete the entry for the FullName/Description 
	property from the Internal Provider.
	*******************************************************/
	try {
	    // Removes the full-name entry keyed by the deleted login name. Failures, such as no entry
	    // existing, are ignored because the account is already gone.
	    InstanceProvider internalProv = cimomhandle.getInternalProvider();
	    CIMObjectPath cop = 
		new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
	    cop.addKey(NAME, new CIMValue(userName));
	    internalProv.deleteInstance(cop);
	} catch(Exception ex) {
	    // Do nothing.
	}
	/********************************************************
             Begin audit logging.
        ********************************************************/
	try {
            WbemAuditSession wbemAuditSession =
                provUtil.getAuditSession();
            if(wbemAuditSession == null) {
		Debug.trace1("Solaris_UserAccount deleteInstance() : " +
                           "null WbemAuditSession.");
		throw new UserException("");
            }
            AuditSession auditSession =
                (AuditSession)wbemAuditSession.getPlatformAuditSession();
            if(auditSession == null) {
		Debug.trace1("Solaris_UserAccount deleteInstance() : " +
                           "null platform AuditSession.");
		throw new UserException("");
            }
            AuditEvent_usermgr_delete userDelEvent = new
                AuditEvent_usermgr_delete(auditSession);
            if(userDelEvent == null) {
		Debug.trace1("Solaris_UserAccount deleteInstance() : " +
                           "null AuditEvent_usermgr_delete.");
		throw new UserException("");
            }
	    String auth = null;
	    if(fUserObj.getUserType().equals("normal")) {
		auth = "solaris.admin.usermgr.write";
	    } else {
		auth = "solaris.role.write";
	    }
	    // Besides the object name, the delete record stores just the login name as the deleted
	    // value, not the account's other properties.
	    userDelEvent.object_name(cn);
	    userDelEvent.domain(provUtil.getDomainToken(scope));
	    userDelEvent.name_service(provUtil.getNameServiceToken(scope));
	    userDelEvent.auth_used(auth);
	    userDelEvent.delete_values(userName);
	    userDelEvent.putEvent(0, 0);
        } catch (UserException uex) {
	    if(isPartialSuccess) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            partialSuccessMessage);
	    }
        } catch (Exception ex) {
	    Debug.trace1("Solaris_UserAccount deleteInstance() : " +
			   "Auditing threw exception", ex);
        }
        if(isPartialSuccess) {
            throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            partialSuccessMessage);
        }

    }

    /**
     * Requires the usermgr read right and returns one path per account in scope, each with the
     * scope's class type and domain name, the concrete class name and the login name as keys. The
     * listed accounts are not fetched in full.
     */
    public CIMObjectPath [] enumerateInstanceNames(CIMObjectPath op
			    , CIMClass cc)
	throws CIMException {

	checkRights("solaris.admin.usermgr.read", op);
	
	String cn = cc.getName();

	//
	// Enumerating the base class CIM_Account returns nothing.
	//
	if(cn.equals("CIM_Account")) {
	    // Enumerating the superclass through this provider yields no paths, so accounts appear
	    // only under the concrete class.
	    return new CIMObjectPath [] { };
	}

	String scope = null;
	scope = provUtil.getMgmtScope(op);	
	
	Vector vKeyPaths = new Vector();
	Vector vUsers = null;

        UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);

	try {
	    vUsers = uMgrWrapper.getAllFlatUsers();
	} catch (Exception ex) {
	    // Any failure from the listing becomes CIM_ERR_FAILED without a message, unlike
	    // enumerateInstances, which reports GENERAL_EXCEPTION carrying the message.
	    throw new CIMException(CIMException.CIM_ERR_FAILED);
	}

	String domType = provUtil.getScopeClassType(scope);
	String domName = provUtil.getScopeDomainName(scope);
	String ns = op.getNameSpace();

	// The loop tolerates a null listing from the wrapper and then returns an empty array.
	for (int i = 0; vUsers != null && i < vUsers.size(); i++) {
	    FlatUserObj  flatUserObj = (FlatUserObj)vUsers.elementAt(i);
	    CIMObjectPath cop = new CIMObjectPath(COMPLETE_CLASS, ns);
	    cop.addKey(DOMAIN_TYPE, new CIMValue(domType));
	    cop.addKey(DOMAIN_NAME, new CIMValue(domName));
	    cop.addKey(CREATION_NAME, new CIMValue(COMPLETE_CLASS));
	    cop.addKey(NAME, new CIMValue(flatUserObj.getUserName()));

	    vKeyPaths.addElement(cop);
	}

	CIMObjectPath [] copArray = new CIMObjectPath [vKeyPaths.size()];
	vKeyPaths.toArray(copArray);

	return copArray;
	

    }
    /**
     * Requires the usermgr read right and returns a complete instance for every account in scope.
     * localOnly, includeQualifiers, includeClassOrigin and propList are not applied here, unlike
     * getInstance.
     */
    public CIMInstance [] enumerateInstances(CIMObjectPath op
			    , boolean localOnly
			    , boolean includeQualifiers
			    , boolean includeClassOrigin
			    , String [] propList
			    , CIMClass cc)
	throws CIMException {

	checkRights("solaris.admin.usermgr.read", op);
	
	String cn = cc.getName();

	//
	// Enumerating the base class CIM_Account returns nothing.
	//
	if(cn.equals("CIM_Account")) {
	    return new CIMInstance [] { };
	}

	String scope = provUtil.getMgmtScope(op);	
	Vector vInstances = new Vector();
	Vector vUsers = null;
        UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
	try {
	    vUsers = uMgrWrapper.getAllFlatUsers();
	} catch (Exception ex) {
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION, 
		                              ex.getMessage());
	}
	String domType = provUtil.getScopeClassType(scope);
	String domName = provUtil.getScopeDomainName(scope);

	/*************************************************************
	Get the Internal Provider so that we can read the GCOS field
	from the Solaris_UserAccount instance.
	*************************************************************/
	InstanceProvider iProv = null;
	CIMClass pcc = null;
	try {
	    // The internal provider and class are fetched once for the whole enumeration. If either
	    // step fails, iProv or pcc stays null, readFullName then yields null for each user, and
	    // the enumeration itself continues.
	    iProv = cimomhandle.getInternalProvider();
	    CIMObjectPath pcop = new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
	    pcc = cimomhandle.getClass(pcop, false, true, true, null);
	} catch(Exception ex) {
	    // Do nothing.
	}

	for (int i = 0; vUsers != null && i < vUsers.size(); i++) {
	    FlatUserObj  fUserObj = (FlatUserObj)vUsers.elementAt(i);
	    String userName = fUserObj.getUserName();	

	    FlatUserObj newFUserObj = null;
	    try {
		 // The listing gives only summary records, so every account is fetched again in full; an
		 // enumeration of n accounts makes n+1 wrapper lookups, and one failed lookup fails the
		 // whole call.
		 newFUserObj = uMgrWrapper.getUser(fUserObj, provUtil);
	    } catch(UserException ex) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION, 
		                              ex.getMessage());
	    } catch (Exception ex) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION, 
		                              ex.getMessage());
	    }
	    /*************************************************************
	    Get the FullName/Description property from the InternalProvider.
	    *************************************************************/
	    String fName = readFullName(iProv, pcc, userName);
	    // The internal-provider value replaces the full name from the wrapper even when it is
	    // null, so an account without an entry shows no full name.
	    newFUserObj.setFullName(fName);
	    CIMInstance ci = buildInstance(cc, domType, domName, newFUserObj);
	    vInstances.addElement(ci);
	}

	CIMInstance [] ciArray = new CIMInstance [vInstances.size()];
	vInstances.toArray(ciArray);

        return ciArray;

    }
    /**
     * Requires the usermgr read right. It parses the query into a ProviderFilter and, when
     * possible, a directory filter that narrows the listing at the source, then builds full
     * instances and projects each one through the ProviderFilter. A request for any class other
     * than the concrete one returns null rather than an empty array.
     */
    public CIMInstance [] execQuery(CIMObjectPath op
			    , String query, String ql
			    , CIMClass cc) 
	throws CIMException {

	Vector vInstances = new Vector();

	checkRights("solaris.admin.usermgr.read", op);

	String cn = op.getObjectName();
	if ( ! cn.equals(COMPLETE_CLASS)) { return null; }

	String scope = null;
	scope = provUtil.getMgmtScope(op);	

	ProviderFilter pf = null;
	ProviderDirectoryFilter pdf = null;

	try {
	    // A query that cannot be parsed for this class fails with INVALID_QUERY before any account
	    // is read.
	    pf = new ProviderFilter(cc, query);
	} catch(Exception ex) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY);
	}

	try {
	    // When the query cannot become a directory filter, pdf stays null, every account in scope
	    // is listed, and the ProviderFilter is applied to each built instance below instead.
	    pdf = new UserProviderDirectoryFilter(pf);
	} catch(Exception ex) {
            pdf = null;
	}

        UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
	String domType = provUtil.getScopeClassType(scope);
	String domName = provUtil.getScopeDomainName(scope);

	Vector vUsers = null;

	try {
	    if (pdf != null) {
                vUsers = uMgrWrapper.getAllLightUsers(pdf);
            } else {
                vUsers = uMgrWrapper.getAllLightUsers();
            }
	} catch (Exception ex) {
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
					    ex.getMessage());
	}

	/*************************************************************
	Get the Internal Provider so that we can read the GCOS field
	from the Solaris_UserAccount instance.
	But we only want to make one call to get the Internal Provider
	for the whole method.
	*************************************************************/
	InstanceProvider iProv = null;
	CIMClass pcc = null;
	try {
	    iProv = cimomhandle.getInternalProvider();
	    CIMObjectPath pcop = new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
	    pcc = cimomhandle.getClass(pcop, false, true, true, null);
	} catch(Exception ex) {
	    // Do nothing.
	}

        // Each light record carries only the login name and type; both are copied into a new
        // FlatUserObj so the wrapper can fetch the full record.
        for (int i = 0; vUsers != null && i < vUsers.size(); i++) {
            LightUserObj lUserObj = (LightUserObj)vUsers.elementAt(i);
            String userName = lUserObj.getUserName();
            String userType = lUserObj.getUserType();
	    FlatUserObj fuo = new FlatUserObj();
	    fuo.setUserName(userName);
	    fuo.setUserType(userType);
	    FlatUserObj newFUserObj = null;
            try {
                 newFUserObj = uMgrWrapper.getUser(fuo, provUtil);
            } catch(UserException ex) {
                 throw new CIMProviderException
                            (CIMProviderException.GENERAL_EXCEPTION,
                            ex.getMessage());
            } catch (Exception ex) {
                 throw new CIMProviderException
                            (CIMProviderException.GENERAL_EXCEPTION,
                            ex.getMessage());
	    }

	    /*************************************************************
	    Get the FullName/Description property from the InternalProvider.
	    *************************************************************/
	    String fName = readFullName(iProv, pcc, userName);
	    newFUserObj.setFullName(fName);

	    CIMInstance ci = buildInstance(cc, domType, domName, newFUserObj);
	// With a directory filter the listing already matched the query, so every instance is kept;
	// without one pf.apply decides per instance. Each kept instance goes through pf.project before
	// it is added to the result.
	if (pdf != null || pf.apply(ci)) {
            vInstances.addElement(pf.project(ci));
	    }
	} 

	CIMInstance [] ciArray = new CIMInstance [vInstances.size()];
	vInstances.toArray(ciArray);

	return ciArray;

    }

    /**
     * Requires the usermgr read right and returns the single account named by the Name key, with
     * localOnly, propList and the qualifier and class-origin flags applied. A class other than the
     * concrete one gives NOT_FOUND, and a CreationClassName key naming another class gives
     * INVALID_PARAMETER.
     */
    public CIMInstance getInstance(CIMObjectPath op
			, boolean localOnly
			, boolean includeQualifiers
			, boolean includeClassOrigin
			, String [] propList
			, CIMClass cc
			) throws CIMException {

	checkRights("solaris.admin.usermgr.read", op);

	String cn = op.getObjectName();
	if ( ! cn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_NOT_FOUND);
	}
	String userName = null;
	String scope = null;
	String ccn = null;
	scope = provUtil.getMgmtScope(op);	

	Enumeration e = op.getKeys().elements();
	while (e.hasMoreElements()) {
	    CIMProperty cp = null;
	    cp = (CIMProperty)e.nextElement();
	    if(cp != null) {
		if(cp.getName().equalsIgnoreCase(NAME)) {
		    CIMValue cv = cp.getValue();
		    if(cv != null) {
			userName = (String)cv.getValue();
		    }
		}  
		if(cp.getName().equalsIgnoreCase(CREATION_NAME)) {
		    CIMValue cv = cp.getValue();
		    if(cv != null) {
			ccn = (String)cv.getValue();
		    }
		}  
	    }
	}

	if(userName == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	if(ccn != null && !ccn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

        UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
	FlatUserObj fUserObj = new FlatUserObj();
	fUserObj.setUserName(userName);
	FlatUserObj newFUserObj = null;

	InstanceProvider iProv ;
	CIMClass pcc;

	// Both locals are assigned inside the try; because every catch throws, Java sees them as
	// definitely assigned when the lookups below use them.
	try {
	     newFUserObj = uMgrWrapper.getUser(fUserObj, provUtil);
	     iProv = null;
	     pcc = null;
	} catch(UserException ex) {
	     throw new CIMProviderException
			(CIMProviderException.GENERAL_EXCEPTION, ex.getMessage());
	} catch(Exception ex) {
	     throw new CIMProviderException
			(CIMProviderException.GENERAL_EXCEPTION, ex.getMessage());
	}
	/*************************************************************
	Get the Internal Provider so that we can read the GCOS field
	from the Solaris_UserAccount instance.
	*************************************************************/
	try {
	    // A failure here leaves iProv or pcc null, so the account is returned with a null full
	    // name instead of failing.
	    iProv = cimomhandle.getInternalProvider();
	    CIMObjectPath pcop = new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
	    pcc = cimomhandle.getClass(pcop, false, true, true, null);
	} catch(Exception ex) {
	    // Do nothing.
	}
	/*************************************************************
	Get the FullName/Description property from the InternalProvider.
	*************************************************************/
	String fName = readFullName(iProv, pcc, userName);
	newFUserObj.setFullName(fName);
	String domType = provUtil.getScopeClassType(scope);
	String domName = provUtil.getScopeDomainName(scope);
	CIMInstance ci = buildInstance(cc, domType, domName, newFUserObj);
	// localOnly drops inherited properties first, and filterProperties then limits the result to
	// propList and applies the qualifier and class-origin flags.
	if ( localOnly ) {
	    ci = ci.localElements();
	}

	return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);

    }

    /**
     * Modifies the account named by the Name key, renaming it to newName when one is given. It
     * compares the request with the stored account: when only the full name or nothing differs it
     * skips modifyUser and writes attributes only if the attribute key changed. It then syncs the
     * internal-provider full-name entry and audits, raising any partial success last.
     */
    public void setInstance(CIMObjectPath objP, CIMInstance cimInst)
	throws CIMException {

	String cn = objP.getObjectName();

	if(!cn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
	}

	String scope = null;
	String userID = null;
	String ccn = null;
	scope = provUtil.getMgmtScope(objP);	
	Enumeration e = objP.getKeys().elements();
	while (e.hasMoreElements()) {
	    CIMProperty cp = (CIMProperty)e.nextElement();
	    if(cp != null) {
		if(cp.getName().equalsIgnoreCase(NAME)) {
		    CIMValue cv = cp.getValue();
		    if(cv != null) {
			userID = (String)cv.getValue();
		    }
		}
		if(cp.getName().equalsIgnoreCase(CREATION_NAME)) {
		    CIMValue cv = cp.getValue();
		    if(cv != null) {
			ccn = (String)cv.getValue();
		    }
		}
	    }
	}

	if(userID == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	if(ccn != null && !ccn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	// A missing type defaults to normal here, whereas createInstance rejects it; the default then
	// governs the rights check and the audit authorization.
	String type = 	getStringValue(cimInst, USER_TYPE);
	if(type == null) {
	    type = new String("normal");
	}

        String uid = getStringValue(cimInst, USER_UID);
	if(uid == null) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	// ccn is reused: after the key's value has been checked, the instance's own CreationClassName
	// must also name the concrete class when present.
	ccn= getStringValue(cimInst, CREATION_NAME);
	if(ccn != null && !ccn.equals(COMPLETE_CLASS)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}

	String sid = getStringValue(cimInst, USER_ID);
	if(sid != null && !userID.equals(sid)) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}
        
        String userPwd = getStringValue(cimInst, USER_PSWD);
        String fName = getStringValue(cimInst, FULL_NAME);
        String uDescr = 	getStringValue(cimInst, USER_DESCR);
        String priGrp =  getStringValue(cimInst, PRIM_GROUP);
        Vector vSecGrps =  getVectorValue(cimInst, SEC_GROUPS);

        CIMDateTime datetime = getDateValue(cimInst, ACCNT_EXPIRE);
        // Starts empty rather than null, so an absent date is sent to the wrapper as an empty
        // string, which buildInstance later reads back as no expiry.
        String expDat = "";

	if(datetime != null) {
            Calendar cal = datetime.getCalendar();
            Date tempDate = cal.getTime();
	    /*************************************************************
	    BE CAREFUL with calendars. as well as Date/String conversions.
	    *************************************************************/
	    expDat = convertDateToString(tempDate);
	}

        boolean isLock = getBooleanValue(cimInst, ACCNT_LOCKED);
        String mChgPwd = getStringValue(cimInst, MUST_CHNG_PWD);
        String noReUse = getStringValue(cimInst, DO_NOT_REUSE_PWD);
        String warn = getStringValue(cimInst, WARN_PWD);
        String inactive = getStringValue(cimInst, PWD_INACTIVE);
        boolean chgPwd =  getBooleanValue(cimInst, CHANGE_PWD);
        boolean hasPwd = getBooleanValue(cimInst, HAS_PWD);
        boolean frcMod = getBooleanValue(cimInst, PWD_FRC_MOD);

        String homeSrv = getStringValue(cimInst, HOME_DIR_SERVER);
        String homePth = getStringValue(cimInst, HOME_DIR_PATH);
        boolean autoMnt = getBooleanValue(cimInst, AUTOMOUNT);
        boolean dirMod =  getBooleanValue(cimInst, HOME_DIR_FRC_MOD);
        boolean modSrv = getBooleanValue(cimInst, HOME_DIR_ALLOW_MOD);
        String oPerms =  getStringValue(cimInst, OWNER_PERMS);
        String gPerms =  getStringValue(cimInst, GROUP_PERMS);
        String wPerms =  getStringValue(cimInst, WORLD_PERMS);
        String filePath =  getStringValue(cimInst, INIT_FILE_PATH);
        String mailSrv = getStringValue(cimInst, MAIL_SERVER);
        boolean mboxMod = getBooleanValue(cimInst, MBOX_ALLOW_MOD);
        boolean mboxFrc = getBooleanValue(cimInst, MBOX_FRC_MOD);
        String shell = getStringValue(cimInst, INIT_SHELL);

        String tName = getStringValue(cimInst, TEMPLATE_NAME);
        String attrKey = getStringValue(cimInst, ATTR_KEY);
        String newName = getStringValue(cimInst, NEW_NAME);

        String primaryProject = 	getStringValue(cimInst, PRIMARY_PROJECT);
        Vector vSecondaryProjects =  getVectorValue(cimInst, SECONDARY_PROJECTS);

	UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
	// newName falls back to the current name when absent or only whitespace, so newName "   "
	// keeps userID and no rename takes place.
	if(newName == null) {
	    newName = userID;
	}
	if(newName.trim().length() == 0) {
	    newName = userID;
	}

	FlatUserObj flatUserObj = new FlatUserObj();

	flatUserObj.setUserName(userID);
	flatUserObj.setUserUID(uid);
	flatUserObj.setCurPassword(userPwd);
	flatUserObj.setFullName(fName);
	flatUserObj.setUserDescr(uDescr);
	flatUserObj.setUserType(type);
	flatUserObj.setPrimaryGroup(priGrp);
	flatUserObj.setSecondaryGroups(vSecGrps);
	flatUserObj.setAccountExpireDate(expDat);
	flatUserObj.setIsAccountLocked(isLock); 
	flatUserObj.setMustChangePasswdInDays(mChgPwd);
	flatUserObj.setDoNotReUsePwdForDays(noReUse);
	flatUserObj.setWarnBeforePwdExpiresDays(warn);
	flatUserObj.setPwdInactiveDays(inactive);
	flatUserObj.setChangePasswd(chgPwd);
	flatUserObj.setHasPasswd(hasPwd);
	flatUserObj.setPwdForceModify(frcMod);
	flatUserObj.setHomeDirServer(homeSrv);
	flatUserObj.setHomeDirPathName(homePth);
	flatUserObj.setAutoMountHomeDir(autoMnt);
	flatUserObj.setHomeDirForceModify(dirMod);
	flatUserObj.setHomeDirAllowModifyServer(modSrv);
	flatUserObj.setOwnerPerms(oPerms);
	flatUserObj.setGroupPerms(gPerms);
	flatUserObj.setWorldPerms(wPerms);
	flatUserObj.setInitFilePath(filePath);
	flatUserObj.setMailServer(mailSrv);
	flatUserObj.setMailBoxAllowModifyServer(mboxMod);
	flatUserObj.setMailBoxForceModify(mboxFrc);
	flatUserObj.setInitialShell(shell);
	flatUserObj.setTemplateName(tName);
	flatUserObj.setAttrKey(attrKey);
	flatUserObj.setNewName(newName);
	flatUserObj.setPrimaryProject(primaryProject);
	flatUserObj.setSecondaryProjects(vSecondaryProjects);

	/*****************************************************************
	Get old user from the Name Service. In this case we want
	to get it personally and NOT rely on the Internal Provider.
	*****************************************************************/
	FlatUserObj tmpUser = new FlatUserObj();
	tmpUser.setUserName(userID);
	FlatUserObj oldUser = null;
	try {
	    // The stored account is read before any change. On failure a localized message is logged
	    // and returned as GENERAL_EXCEPTION, and nothing has been modified yet.
	    oldUser = uMgrWrapper.getUser(tmpUser, provUtil);
	} catch(UserException ex) {
	    String msg = provUtil.writeLog(2, 
		"LM_2005", "LM_2920", userID, null, null, null);
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
					    msg);
	} catch(Exception ex) {
	    String msg = provUtil.writeLog(2, 
		"LM_2005", "LM_2920", userID, null, null, null);
	    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
					    msg);
	}

	/*****************************************************************
	Get the old user full name from the Internal Provider.
	It decides below whether the stored entry is created or updated.
	*****************************************************************/
	InstanceProvider internalProv = cimomhandle.getInternalProvider();
	// Obtaining the internal provider and class here is outside any try, so a failure aborts the
	// request before the account is touched. The later read failing only logs and leaves oldFName
	// null.
	CIMObjectPath cop = 	new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
	cop.addKey(NAME, new CIMValue(userID));
	CIMClass cClass = cimomhandle.getClass(cop, false, true, true, null);
	String oldFName = null;
	try {
	    CIMInstance perCI = internalProv.getInstance(cop, false, false, false, null, cClass);
	    oldFName = getStringValue(perCI, FULL_NAME);
	} catch(Exception ex) {
	    provUtil.writeLog(2, "LM_2042", "LM_2917", 
		userID, null, null, null);
	}

	
	boolean isPartialSuccess = false;
	String partialSuccessMessage = null;

	/****************************************************************
	Copy the requested full name into the oldUser object so that
	it is not counted as a change in the comparison.
	****************************************************************/
	oldUser.setFullName(fName);
	// Copying the requested full name into oldUser first means a request that changes only the
	// full name compares equal and skips modifyUser, leaving that change to the internal-provider
	// step. Which other fields count as a change is decided by FlatUserObj.equals.
	if(userID.equals(newName) && (oldUser.equals(flatUserObj))) {
	    //
	    // No changes in data has been requested.
	    // Let's see if the user attributes need to be updated.
	    //
	    boolean updateAttr = false;
	    // An attribute write is needed only when the request carries an attribute key and the
	    // stored key is null or differs; a request without an attribute key never triggers one.
	    if(attrKey != null) {
		if(oldUser.getAttrKey() == null) {
		    updateAttr = true;
		}
		if(!attrKey.equals(oldUser.getAttrKey())) {
		    //
		    // The Attrkeys do not match.
		    // Update the user attributes.
		    //
		    updateAttr = true;
		}
	    }
	    if(updateAttr) {
		// Rights are checked only when something is about to be written, so a request that changes
		// nothing needs only the path to resolve, not the write right.
		checkUserUpdateRights(type, objP);
		//
		// Set the attributes.
		//
		UserAttrObj userAttr = null;
		// The attribute object is built for newName from the request's attribute string and type,
		// then written against the current name userID.
		userAttr = new UserAttrObj(newName);
		userAttr.putAttributeString(flatUserObj.getAttrKey());
		userAttr.setUserType(flatUserObj.getUserType());
		try {
		    UserAttrUpdate attrUpdate = new UserAttrUpdate(provUtil, scope);
		    attrUpdate.userAttrModify(userID, userAttr, objP);
		    //
		    // If a new name was specified then delete the attributes for oldname.
		    //
		    if(!userID.equals(newName)) {
			UserAttrObj tmpAttr = null;
			tmpAttr = new UserAttrObj(userID);
			tmpAttr.putAttributeString(flatUserObj.getAttrKey());
			tmpAttr.setUserType(flatUserObj.getUserType());
			attrUpdate.userAttrDelete(userID, userAttr);
		    }
	        } catch (UserException ex) {
		    String msg = "";
		    // The failure is logged with its localized message, and the message returned by
		    // writeLog becomes the text of the GENERAL_EXCEPTION sent to the caller.
		    msg = provUtil.writeLog( 2, "LM_2005", "LM_2914", userID, ex.getLocalizedMessage(), null, null);
		    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION, msg);
                }
		catch (Exception ex) {
		    String msg = "";
		    msg = provUtil.writeLog( 2, "LM_2005", "LM_2914", userID, ex.getLocalizedMessage(), null, null);
		    throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION, msg);
                }
	    }

	} else {
	    /**********************************************************
	    Data has been changed. Check rights and then update data.
	    **********************************************************/
	    checkUserUpdateRights(type, objP);
	    try {
		// A partial success is remembered so that the full-name sync and the audit record still
		// happen; other failures stop the method before either step.
		uMgrWrapper.modifyUser(flatUserObj, provUtil, objP);
	    } catch(PartialSuccessException pex) {
		isPartialSuccess = true;
		partialSuccessMessage = pex.getMessage();
	    } catch(UserException ex) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
					    ex.getMessage());
	    } catch(Exception ex) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
					    ex.getMessage());
	    }
	}

	/**********************************************************
	Store the FullName/Description property on the Internal
	Provider. Failures here are ignored.
	**********************************************************/
	try {
            // Any failure in this block is ignored, because the account change has already been
            // made.
            CIMObjectPath op = new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
            CIMClass cc = cimomhandle.getClass(op, false, true, true, null);
            CIMInstance perCI = cc.newInstance();
	    if(newName == null) {
		newName = userID;
	    }
	    if(newName.trim().length() == 0) {
		newName = userID;
	    }

	    // 
	    // If the name is unchanged, create or update the entry
	    // keyed by userID. Otherwise delete the entry of the old
	    // name and create one keyed by the new name.
    	    //
            if(userID.equals(newName)) {
                // With the name unchanged the entry keeps its Name key, and a null or blank full
                // name is stored as the login name, as in createInstance.
                if(userID != null) { perCI.setProperty(NAME, new CIMValue(userID)); }
                if( fName == null || fName.trim().length() == 0) { 
		    fName = userID; 
		}
                perCI.setProperty(FULL_NAME, new CIMValue(fName));
		// A null or blank oldFName means the earlier read found no usable entry, so one is
		// created; otherwise the existing entry is replaced. For example, if the entry was never
		// written, the read fails, oldFName stays null, and createInstance is used.
		if(oldFName == null || oldFName.trim().length() == 0) {
		    /*******************************************************
		    Key did not exist - hence create new instance.
		    *******************************************************/
		    internalProv.createInstance(op, perCI);
		} else {
		    /*******************************************************
		    Key DOES exist - hence set the instance.
		    *******************************************************/
		    internalProv.setInstance(op, perCI);
		}
		
	    } else {
		//
		// Delete the entry of the old name.
		//
		op.addKey(NAME, new CIMValue(userID));
		// On a rename the old-name entry is deleted and a new one created under newName. In this
		// branch fName is stored as given, so a blank full name is not replaced by the login name.
		internalProv.deleteInstance(op);
		//
		// Create a new objectpath.
		//
		CIMObjectPath newOp = 
		    new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
		    CIMClass cc1 = cimomhandle.getClass(newOp, false, true, true, null);
		    CIMInstance newCI = cc1.newInstance();
		    newCI.setProperty(NAME, new CIMValue(newName));
		    newCI.setProperty(FULL_NAME, new CIMValue(fName));
		    internalProv.createInstance(newOp, newCI); 
	    }
	} catch(Exception ex) {
	    // Do nothing.
	}

	/********************************************************
             Begin audit logging.
        ********************************************************/
	try {
            WbemAuditSession wbemAuditSession =
                provUtil.getAuditSession();
            if(wbemAuditSession == null) {
		Debug.trace1("Solaris_UserAccount setInstance() : " +
                           "null WbemAuditSession.");
		throw new UserException("");
            }
            AuditSession auditSession =
                (AuditSession)wbemAuditSession.getPlatformAuditSession();
            if(auditSession == null) {
		Debug.trace1("Solaris_UserAccount setInstance() : " +
                           "null platform AuditSession.");
		throw new UserException("");
            }
            AuditEvent_usermgr_modify userModEvent = new
                AuditEvent_usermgr_modify(auditSession);
            if(userModEvent == null) {
		Debug.trace1("Solaris_UserAccount setInstance() : " +
                           "null AuditEvent_usermgr_modify.");
		throw new UserException("");
            }
	    String  propertyToken = null;
	    // The modify record stores the formatted client instance as the changed values, together
	    // with the scope's domain and name-service tokens and the authorization for the type.
	    propertyToken = provUtil.formatAuditToken(cimInst);
	    String auth = null;
	    if(type.equals("normal")) {
		auth = "solaris.admin.usermgr.write";
	    } else {
		auth = "solaris.role.write";
	    }
	    userModEvent.object_name(cn);
	    userModEvent.domain(provUtil.getDomainToken(scope));
	    userModEvent.name_service(provUtil.getNameServiceToken(scope));
	    userModEvent.auth_used(auth);
	    userModEvent.changed_values(propertyToken);
	    userModEvent.putEvent(0, 0);
        } catch (UserException uex) {
	    if(isPartialSuccess) {
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            partialSuccessMessage);
	    }
        } catch (Exception ex) {
	    Debug.trace1("Solaris_UserAccount setInstance() : " +
			   "Auditing threw exception", ex);
        }
        if(isPartialSuccess) {
            throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
		                            partialSuccessMessage);
        }


    }


    /**
     * Dispatches an extrinsic method by exact, case-sensitive name to getNextUID, getUserRoles or
     * bulkData; a null or unknown name gives NO_SUCH_METHOD. The class is fetched once up front so
     * the methods that parse filters can use it, and each method writes its real output into
     * outParams while returning a status value.
     */
    public CIMValue invokeMethod(CIMObjectPath op
			    , String methodName
			    , Vector inParams
			    , Vector outParams)
	throws CIMException {

	CIMValue results = null;
	String scope = null;


	String name = null;
	CIMObjectPath cop = new CIMObjectPath( COMPLETE_CLASS, "root\\cimv2");
	CIMClass cc =   cimomhandle.getClass(cop,false, true, true, null);
		
	scope = provUtil.getMgmtScope(op);	

	for (Enumeration e = op.getKeys().elements(); e.hasMoreElements() ;) {
	    CIMProperty cp = (CIMProperty)e.nextElement();

	    if (cp.getName().equalsIgnoreCase( NAME)) {
		name = (String)cp.getValue().getValue();
	    }
	}
	if( methodName == null) {
	    throw new CIMMethodException(CIMMethodException.NO_SUCH_METHOD,
		    "(null)", op.getObjectName()) ;
	} else if( methodName.equals("getNextUID")) {
	    results = getNextUID(scope, inParams, outParams);
	} else if( methodName.equals("getUserRoles")) {
	    results = getUserRoles(cc, scope, inParams, outParams);
	} else if( methodName.equals("bulkData")) {
	    results = bulkData(cc, scope, inParams, outParams);
	} else {
	    throw new CIMMethodException(CIMMethodException.NO_SUCH_METHOD, 
				    methodName, op.getObjectName());
	}

	return results;
    }

    private CIMValue getNextUID(String scope, Vector inParams, Vector outParams) 
				throws CIMException
    {
	SolarisPasswdTable spt = null;
	String suid = null;

	// The rights check runs with a null path, so it does not depend on the path the method was
	// invoked on.
	provUtil.checkRights("solaris.admin.usermgr.read", (CIMObjectPath) null);

	// A status of 0 is always returned on success; failures are thrown as exceptions rather than
	// reported through this value.
	CIMValue rv = new CIMValue(new Integer(0));

	try {
	    spt = new SolarisPasswdTable(scope);
	    suid = spt.getNextAvailableUID();
	} catch(Exception ex) {
		String msg = "";
		msg = provUtil.writeLog( 2, "LM_2001", "LM_2100", ex.getLocalizedMessage(), null, null, null);
		throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
			msg);
	}

	// The next free UID goes back as a string value in outParams, taken from SolarisPasswdTable
	// for the scope.
	CIMValue ov = new CIMValue(suid);
	outParams.addElement(ov);
        return rv;

    }

    /**
     * Takes a user name from the first in-parameter and appends that user's role names as one
     * vector value in outParams, returning a status of 0.
     */
    private CIMValue getUserRoles(CIMClass cc, String scope
                        , Vector inParams, Vector outParams)
                                throws CIMException
    {
	CIMValue rv = new CIMValue(new Integer(0));
	String user_name = null;

	CIMValue iv = null;

	// A first parameter that is missing or not a string leaves user_name null, which is then
	// reported as GENERAL_EXCEPTION with the logged message.
	if(inParams != null && inParams.size() > 0) {
            try {
               iv = (CIMValue)inParams.elementAt(0);
               user_name = (String)iv.getValue();
            } catch(Exception ex) {
                // Do nothing.
            }
        }

	if(user_name == null || user_name.trim().length() == 0 ) {
            String msg = provUtil.writeLog( 2, "LM_2312"
							, "LM_2300"
							, user_name, null, null, null);
            throw new CIMProviderException(CIMProviderException.GENERAL_EXCEPTION,
                                                                msg);
	}
	
	String [] list = null;
	try {
            // A failed role lookup is treated like a user with no roles: the caller gets an empty
            // vector, not an error.
            list = AuthorizationUtility.getRoleNames(user_name);
	}catch(Exception ex) {
	    //
	    // Do nothing.
	    //
	    list = null;
	}
	if(list == null ) {
	    list = new String[0];
        }

	Vector vlist = new Vector(list.length);
	for(int i=0; i < list.length; i++) {
	    vlist.addElement(list[i]);
        }

	CIMValue ov = new CIMValue(vlist);
	outParams.addElement(ov);
	return rv;
    }
  		
    /**
     * Requires the usermgr read right. The first in-parameter picks "normal" users or "role"
     * accounts, and an optional second one is a query string that narrows the listing. The output
     * is one flat string array holding four entries per account in order: name, UID, full name and
     * description, so two accounts give eight elements.
     */
    private CIMValue bulkData(CIMClass cc, String scope
                        , Vector inParams, Vector outParams)
                                throws CIMException
    {
	ProviderFilter pf = null;
	UserProviderDirectoryFilter pdf = null;
	Vector list = null;
	LightUserObj luo = null;
	
	provUtil.checkRights("solaris.admin.usermgr.read", (CIMObjectPath) null);

	CIMValue rv = new CIMValue(new Integer(0));

	String type = null;

	CIMValue iv = null;

	if(inParams != null && inParams.size() > 0) {
            try {
               iv = (CIMValue)inParams.elementAt(0);
               type = (String)iv.getValue();
            } catch(Exception ex) {
                // Do nothing.
            }
        }

	if(type == null || type.trim().length() == 0) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
	}
	if (!type.equals("normal") && !type.equals("role")) {
	    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
        }

	String filter = null;
	iv = null;
	if(inParams != null && inParams.size() > 1) {
            try {
               iv = (CIMValue)inParams.elementAt(1);
               filter =  (String)iv.getValue();
            } catch(Exception ex) {
                // Do nothing.
            }
        }

	pdf = null;

	// Unlike execQuery, a query that cannot become a directory filter is fatal here and gives
	// INVALID_QUERY; without a query pdf stays null and is passed to the wrapper as such.
	if(filter != null) {
	    try {
		pf = new ProviderFilter(cc, filter);
		pdf = new UserProviderDirectoryFilter(pf);
	    } catch (Exception ex) {
		throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY);
	    }
	}

	try {
	    UMgrWrapper umw = new UMgrWrapper(provUtil, scope);
	    if(type.equals("normal")) {
		list = umw.getAllLightUsers(pdf);
	    } else {
		list = umw.getAllLightRoles(pdf);
	    }
	} catch(Exception ex) {
	    throw new CIMProviderException(CIMProviderException.
		GENERAL_EXCEPTION, ex.getMessage());
	}

	// A null listing is treated as empty, so the caller still receives an empty string array.
	if(list == null) {
	    list = new Vector(0);
	}
	Vector vOutParam = new Vector();

        for(Enumeration en  =  list.elements() ; en.hasMoreElements() ;) {
	    luo = 	(LightUserObj)en.nextElement();
	    vOutParam.addElement(luo.getUserName());
	    vOutParam.addElement(luo.getUserUID());
	    vOutParam.addElement(luo.getFullName());
	    vOutParam.addElement(luo.getUserDescr());
	}

	// The explicit string-array type keeps the output typed even when the vector is empty and no
	// element could reveal the type.
	CIMDataType dtype = new CIMDataType(CIMDataType.STRING_ARRAY);
	CIMValue outVal = new CIMValue(vOutParam, dtype);
	outParams.addElement(outVal);

        return rv;
    }

    /**
     * Returns the stored full name for userName, or null when there is no internal provider, no
     * entry, or the lookup fails; callers store that null as the full name.
     */
    private String readFullName(InstanceProvider iProv, CIMClass cc
			    , String userName)
			    throws CIMException
    {
	/***************************************************************
	The reading of the Internal provider should only occur if the
	iProv is NOT null.
	***************************************************************/
	String fName = null;

	if(iProv == null) { return fName; }
        CIMObjectPath cop = new CIMObjectPath(COMPLETE_CLASS, "/root/cimv2");
        cop.addKey(NAME, new CIMValue(userName));
        try {
            CIMInstance ci = iProv.getInstance(cop, false, false, false, null, cc);
	    fName = getStringValue(ci, FULL_NAME);
	} catch(Exception ex) {
	    // Do nothing.
	}
	return fName;
    }

    /**
     * Builds a complete instance from a FlatUserObj and the scope's keys. UserID mirrors Name,
     * CreationClassName is always the concrete class, and no password property is set.
     */
    private CIMInstance buildInstance(CIMClass cc, String domType
					, String domName, FlatUserObj fuo) 
    {

	CIMInstance ci = cc.newInstance();
	ci.setProperty(DOMAIN_TYPE, new CIMValue(domType));
	ci.setProperty(DOMAIN_NAME, new CIMValue(domName));
	ci.setProperty(CREATION_NAME, new CIMValue(COMPLETE_CLASS));
	ci.setProperty(NAME, new CIMValue(fuo.getUserName()));

	ci.setProperty(USER_TYPE, new CIMValue(fuo.getUserType()));
	ci.setProperty(USER_ID, new CIMValue(fuo.getUserName()));
	ci.setProperty(USER_UID, new CIMValue(fuo.getUserUID()));
	ci.setProperty(USER_DESCR, new CIMValue(fuo.getUserDescr()));
	ci.setProperty(PRIM_GROUP, new CIMValue(fuo.getPrimaryGroup()));
	ci.setProperty(HOME_DIR_PATH, new CIMValue(fuo.getHomeDirPathName()));
	ci.setProperty(INIT_SHELL, new CIMValue(fuo.getInitialShell()));
	ci.setProperty(FULL_NAME, new CIMValue(fuo.getFullName()));
	ci.setProperty(SEC_GROUPS, new CIMValue(fuo.getSecondaryGroups()));

	// A non-blank expiry string is parsed back into a Date for a CIMDateTime; null or blank gives
	// a null value. Because setUpExpirationDate falls back to the current date, an unparseable
	// string shows up as an expiry of now.
	if(fuo.getAccountExpireDate() != null) {
	    String sDate = fuo.getAccountExpireDate();
	    if(sDate.trim().length() > 0) {
                Date expDate = setUpExpirationDate(sDate);
                ci.setProperty(ACCNT_EXPIRE, new CIMValue(new CIMDateTime(expDate)));
	    } else {
		ci.setProperty(ACCNT_EXPIRE, new CIMValue(null));
	    }
	} else {
		ci.setProperty(ACCNT_EXPIRE, new CIMValue(null));
	}

	ci.setProperty(ACCNT_LOCKED, new CIMValue(new Boolean(fuo.getIsAccountLocked())));
	ci.setProperty(MUST_CHNG_PWD, new CIMValue(fuo.getMustChangePasswdInDays()));
	ci.setProperty(DO_NOT_REUSE_PWD, new CIMValue(fuo.getDoNotReUsePwdForDays()));
	ci.setProperty(WARN_PWD, new CIMValue(fuo.getWarnBeforePwdExpiresDays()));
	ci.setProperty(PWD_INACTIVE, new CIMValue(fuo.getPwdInactiveDays()));
	ci.setProperty(CHANGE_PWD, new CIMValue(new Boolean(fuo.getChangePasswd())));
	ci.setProperty(HAS_PWD, new CIMValue(new Boolean(fuo.getHasPasswd())));
	ci.setProperty(PWD_FRC_MOD, new CIMValue(new Boolean(fuo.getPwdForceModify())));

	ci.setProperty(HOME_DIR_SERVER, new CIMValue(fuo.getHomeDirServer()));

	ci.setProperty(AUTOMOUNT, new CIMValue(new Boolean(fuo.getAutoMountHomeDir())));
	ci.setProperty(HOME_DIR_FRC_MOD, new CIMValue(new Boolean(fuo.getHomeDirForceModify())));
	ci.setProperty(HOME_DIR_ALLOW_MOD, new CIMValue(new Boolean(fuo.getHomeDirAllowModifyServer())));

	ci.setProperty(OWNER_PERMS, new CIMValue(fuo.getOwnerPerms()));
	ci.setProperty(GROUP_PERMS, new CIMValue(fuo.getGroupPerms()));
	ci.setProperty(WORLD_PERMS, new CIMValue(fuo.getWorldPerms()));
	ci.setProperty(INIT_FILE_PATH, new CIMValue(fuo.getInitFilePath()));
	ci.setProperty(MAIL_SERVER, new CIMValue(fuo.getMailServer()));
	ci.setProperty(MBOX_ALLOW_MOD, new CIMValue(new Boolean(fuo.getMailBoxAllowModifyServer())));
	ci.setProperty(MBOX_FRC_MOD, new CIMValue(new Boolean(fuo.getMailBoxForceModify())));

	ci.setProperty(ATTR_KEY, new CIMValue(fuo.getAttrKey()));
	ci.setProperty(TEMPLATE_NAME, new CIMValue(fuo.getTemplateName()));
	ci.setProperty(PRIMARY_PROJECT, new CIMValue(fuo.getPrimaryProject()));
	ci.setProperty(SECONDARY_PROJECTS, new CIMValue(fuo.getSecondaryProjects()));

	return ci;

    }

    /**
     * Returns null when the property is absent or its value is null; a value of another type
     * raises ClassCastException rather than being converted.
     */
    private String 	getStringValue(CIMInstance ci, String propName) {

        String stringValue = null;
        CIMValue cv = null;
        CIMProperty cp = ci.getProperty(propName);

        if(cp != null) {
            cv  = cp.getValue();
        }

        if(cv != null) {
            stringValue = (String)cv.getValue();
        }

        return stringValue;

    }

    /**
     * Returns null when the property is absent or has no value; any non-null value must be a
     * Vector or the cast fails.
     */
    private Vector getVectorValue(CIMInstance ci, String propName) {
        Vector vValue = null;
        CIMValue cv = null;
        CIMProperty cp = ci.getProperty(propName);

        if(cp != null) {
            cv  = cp.getValue();
        }

        if(cv != null) {
            vValue = (Vector)cv.getValue();
        }

        return vValue;

    }


    /**
     * Absent properties and null values both give false, so a client cannot tell "not sent" from
     * "false" apart after this call.
     */
    private boolean  getBooleanValue(CIMInstance ci, String propName) {

        boolean bVal = false;
        CIMValue cv = null;
        CIMProperty cp = ci.getProperty(propName);

        if(cp != null) {
            cv  = cp.getValue();
        }

        if(cv != null) {
            bVal = ((Boolean)cv.getValue()).booleanValue();
        }

        return bVal;

    }

    /**
     * Returns null when the property is absent or unset; a non-null value must already be a
     * CIMDateTime.
     */
    private CIMDateTime getDateValue (CIMInstance ci, String propName) {
        CIMDateTime dateValue  = null;
        CIMValue cv = null;
        CIMProperty cp = ci.getProperty(propName);

        if(cp != null) {
            cv  = cp.getValue();
        }

        if(cv != null) {
            dateValue = (CIMDateTime)cv.getValue();
        }

        return dateValue;

    }

    /**
     * Formats in SolAccountAttr.DATE_FORMAT using GMT and returns null if formatting throws;
     * createInstance passes that null on as no expiry.
     */
    private String convertDateToString(Date theDate) {
	String dateStr = null;
	SimpleDateFormat sdf = 
	new SimpleDateFormat(SolAccountAttr.DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(GMT_TIMEZONE));
	sdf.setLenient(false);
	try {
	    dateStr = sdf.format(theDate);
	} catch (Exception ex) {
	    //Do nothing.
	}
	return dateStr;
    }

   /*********************************************************
     * Parses a date string in SolAccountAttr.DATE_FORMAT (GMT).
     *
     * @return      the parsed date, or the current date if the
     *              input is empty or cannot be parsed
     * @param inputDate the date string to parse
     *********************************************************/

    private Date setUpExpirationDate(String inputDate) {

	Date date = new Date();

	if (inputDate == null || inputDate.equals("")) {

	    return date;

	}
	SimpleDateFormat sdf = 
	new SimpleDateFormat(SolAccountAttr.DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(GMT_TIMEZONE));
	// Non-lenient parsing rejects field values outside their ranges instead of rolling them over,
	// so such input falls back to the current date set at the start.
	sdf.setLenient(false);
	try {
	    date = sdf.parse(inputDate);
	} catch(Exception e) {
	    //Do nothing.
	}

	return date;

    }
    
}
