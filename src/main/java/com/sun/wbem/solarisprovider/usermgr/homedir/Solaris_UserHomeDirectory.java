/*
 * Serves CIM requests for user home directories by turning create, modify, delete and get into
 * HomeDirObj values and UMgrWrapper calls, while both enumerate operations fail with
 * CIM_ERR_NOT_SUPPORTED. Each operation first calls checkRights with the write or read
 * authorization. It then finds the directory through the case-insensitive Name key of the object
 * path, or reads the other settings from instance properties through the private value getters.
 * Create, delete and modify then record an audit event through the session obtained from provUtil.
 * A failure while auditing is only traced and never fails or undoes the change already made.
 */
package com.sun.wbem.solarisprovider.usermgr.homedir;

import com.sun.audit.AuditEvent_usermgr_add;
import com.sun.audit.AuditEvent_usermgr_delete;
import com.sun.audit.AuditEvent_usermgr_modify;
import com.sun.audit.AuditSession;
import com.sun.wbem.cimom.audit.WbemAuditSession;
import com.sun.wbem.solarisprovider.usermgr.common.UMgrProvider;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.Debug;
import javax.wbem.provider.Authorizable;

public class Solaris_UserHomeDirectory
			extends UMgrProvider
			implements Authorizable {

	/**
	 * These are the CIM property names used when reading request instances and building returned
	 * ones. PATHNAME is "Name", the key looked up in object paths.
	 */
	private static String CAPTION = "Caption";
	private static String DESCRIPTION = "Description";
	private static String INSTALLDATE = "InstallDate";
	private static String STATUS = "Status";
	private static String CS_CLASSNAME = "CSCreationClassName";
	private static String SERVERNAME = "CSName";
	private static String FS_CLASSNAME = "FSCreationClassName";
	private static String FS_NAME = "FSName";
	private static String CREATION_NAME = "CreationClassName";
	private static String PATHNAME = "Name";
	private static String FILESIZE = "FileSize";
	private static String CREATION_DATE = "CreationDate";
	private static String LAST_MODIFIED = "LastModified";
	private static String LAST_ACCESSED = "LastAccessed";
	private static String READABLE = "Readable";
	private static String WRITEABLE = "Writeable";
	private static String ENCRYPTION = "EncryptionMethod";
	private static String IN_USE_COUNT = "InUseCount";
	private static String USERNAME = "userName";
	private static String USERID = "uid";
	private static String PRIMARYGROUP = "primaryGroup";
	private static String INITFILES = "initFiles";
	private static String AUTOMOUNTHDIR = "autoMountHomeDir";
	private static String FORCE_MODIFY = "homeDirForceModify";
	private static String ALLOW_MODIFY = "homeDirAllowModifyServer";
	private static String OWNER_PERMS = "ownerPerms";
	private static String GROUP_PERMS = "groupPerms";
	private static String WORLD_PERMS = "worldPerms";
	/**
	 * Only setInstance reads this name. Its value goes to modifyHomeDir as a separate argument,
	 * while the HomeDirObj keeps the path taken from the key.
	 */
	private static String NEW_PATHNAME = "newPathName";
	private static String SCRIPT_BEFORE = "scriptBefore";
	private static String SCRIPT_AFTER = "scriptAfter";
	private static String INIT_FILEPATH = "initFilePath";

	/**
	 * Creates a new instance of this Solaris_UserHomeDirectory
	 */
	public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
			throws CIMException {

		// Everything, checkRights included, sits in one try, so a rights failure also reaches the
		// caller as GENERAL_EXCEPTION carrying the original message.
		try {
			checkRights("solaris.admin.usermgr.write", op);
			UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil);
			HomeDirObj homedir = new HomeDirObj();
			// An absent property yields a null string or a false boolean. For example, leaving out
			// worldPerms stores null instead of the default "0".
			String serverName = getStringValue(ci, SERVERNAME);
			homedir.setServer(serverName);
			String userName = getStringValue(ci, USERNAME);
			 homedir.setUserName(userName);
			 String uid = getStringValue(ci, USERID);
			 homedir.setUID(uid);
			 String primaryGroup = getStringValue(ci, PRIMARYGROUP);
			 homedir.setPrimaryGroup(primaryGroup);
			 String pathName = getStringValue(ci, PATHNAME);
			 homedir.setPathname(pathName);
			 boolean initFiles = getBooleanValue(ci, INITFILES);
			 homedir.setInitFiles(initFiles);
			 boolean automount = getBooleanValue(ci, AUTOMOUNTHDIR);
			 homedir.setAutomount(automount);
			 boolean forceMod = getBooleanValue(ci, FORCE_MODIFY);
			 homedir.setForceModify(forceMod);
			 boolean allowMod = getBooleanValue(ci, ALLOW_MODIFY);
			 homedir.setModifyServer(allowMod);
			 String worldPerms = getStringValue(ci, WORLD_PERMS);
			 homedir.setWorldPerms(worldPerms);
			 String groupPerms = getStringValue(ci, GROUP_PERMS);
			 homedir.setGroupPerms(groupPerms);
			 String ownerPerms = getStringValue(ci, OWNER_PERMS);
			 homedir.setOwnerPerms(ownerPerms);
			 String initFilePath = getStringValue(ci, INIT_FILEPATH);
			 homedir.setInitFilePath(initFilePath);
			 uMgrWrapper.createHomeDir(homedir);

		} catch (Exception ex) {
			throw new CIMProviderException(
				"GENERAL_EXCEPTION", ex.getMessage());
		}
		// Auditing starts only after createHomeDir has returned. If the session, platform session
		// or event is missing, the method returns early without an event. Every path returns null
		// rather than a new object path.
		try {
		    WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
		    if (wbemAuditSession == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "createInstance() : null WbemAuditSession."); 
			return null;
		    } 
		    AuditSession auditSession = (AuditSession) 
			    wbemAuditSession.getPlatformAuditSession();
		    if (auditSession == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "createInstance() : null platform AuditSession."); 
			return null;
		    } 
		    AuditEvent_usermgr_add homedirAddEvent = 
			    new AuditEvent_usermgr_add(auditSession);
		    if (homedirAddEvent == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "createInstance() : null AuditEvent_usermgr_add."); 
			return null;
		    } 
		    // The initial values are a token that provUtil formats from the supplied instance.
		    // putEvent is called last, after object name, domain, name service and authorization
		    // are set.
		    String propertyToken = provUtil.formatAuditToken(ci);
		    String scope = provUtil.getMgmtScope(op);
		    homedirAddEvent.object_name(op.getObjectName());
		    homedirAddEvent.domain(provUtil.getDomainToken(scope));
		    homedirAddEvent.name_service(provUtil.getNameServiceToken(scope));
		    homedirAddEvent.auth_used("solaris.admin.usermgr.write");
		    homedirAddEvent.initial_values(propertyToken);
		    homedirAddEvent.putEvent(0, 0);
		} catch (Exception ex) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "createInstance() : Auditing threw exception", ex); 
		}
		return null;
	}

	/** 
	 * Deletes a Solaris_UserHomeDirectory
	 */

	public void deleteInstance(CIMObjectPath op)
			throws CIMException {

		// Unlike createInstance, checkRights and the missing-key check run outside the try, so
		// their CIMException propagates unchanged.
		checkRights("solaris.admin.usermgr.write", op);
		UMgrWrapper uMgrWrapper = null;
		String pathName = null;

		// Checks every key. A key whose value is null is skipped, and if more than one key matches
		// Name, the last one with a value wins.
		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements()) {
			CIMProperty cp = null;
			cp = (CIMProperty) e.nextElement();
			if (cp != null && cp.getName().equalsIgnoreCase(PATHNAME)) {
				CIMValue cv = null;
				cv = cp.getValue();
				if (cv != null) {
					pathName = (String) cv.getValue();
				}
			}
		}
		// Without a path there is nothing to delete, so the request fails before any UMgrWrapper
		// is built.
		if (pathName == null) {
			throw new CIMProviderException(
				"GENERAL_EXCEPTION");
		}

		try {
			uMgrWrapper = new UMgrWrapper(provUtil);
			if (uMgrWrapper == null) {
				throw new CIMProviderException(
					"GENERAL_EXCEPTION");
			}
			uMgrWrapper.deleteHomeDir(pathName);
		} catch (Exception ex) {
			throw new CIMProviderException(
				"GENERAL_EXCEPTION", ex.getMessage());
		}
		try {
		    WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
		    if (wbemAuditSession == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "deleteInstance() : null WbemAuditSession."); 
			return ;
		    } 
		    AuditSession auditSession = (AuditSession) 
			    wbemAuditSession.getPlatformAuditSession();
		    if (auditSession == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "deleteInstance() : null platform AuditSession."); 
			return ;
		    } 
		    AuditEvent_usermgr_delete homedirDelEvent = 
			    new AuditEvent_usermgr_delete(auditSession);
		    if (homedirDelEvent == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "deleteInstance() : null AuditEvent_usermgr_delete."); 
			return ;
		    } 
		    String scope = provUtil.getMgmtScope(op);
		    homedirDelEvent.object_name(op.getObjectName());
		    homedirDelEvent.domain(provUtil.getDomainToken(scope));
		    homedirDelEvent.name_service(provUtil.getNameServiceToken(scope));
		    homedirDelEvent.auth_used("solaris.admin.usermgr.write");
		    // Only the path is recorded as the deleted value, because a delete request carries no
		    // instance to format.
		    homedirDelEvent.delete_values(pathName);
		    homedirDelEvent.putEvent(0, 0);
		} catch (Exception ex) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "deleteInstance() : Auditing threw exception", ex); 
		}
		return ;
	}

	/**
	 * Enumerating Solaris_UserHomeDirectory references is not supported.
	 */
	public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
			throws CIMException {

		// Rejects every request, without checking rights.
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}

	/**
	 * Enumerating Solaris_UserHomeDirectory instances is not supported.
	 */
	public CIMInstance[] enumerateInstances(
			CIMObjectPath op,
			boolean localOnly,
			boolean includeQualifiers,
			boolean includeClassOrigin,
			String propertyList[],
			CIMClass cc)
			throws CIMException {

		throw new CIMException("CIM_ERR_NOT_SUPPORTED");

	} // enumerateInstances

	/**
	 * Gets the property values for an object specified by 
	 * Solaris_UserHomeDirectory
	 */
	public CIMInstance getInstance(
			CIMObjectPath op,
			boolean localOnly,
			boolean includeQualifiers,
			boolean includeClassOrigin,
			String propertyList[],
			CIMClass cc)
			throws CIMException {

		// Reading needs only the read authorization, while create, modify and delete need the
		// write one.
		checkRights("solaris.admin.usermgr.read", op);

		UMgrWrapper uMgrWrapper = null;
		String pathName = null;

		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements()) {
			CIMProperty cp = null;
			cp = (CIMProperty) e.nextElement();
			if (cp != null && cp.getName().equalsIgnoreCase(PATHNAME)) {
				CIMValue cv = null;
				cv = cp.getValue();
				if (cv != null) {
					pathName = (String) cv.getValue();
				}
			}
		}
		// A path with no usable Name key yields null rather than an error, unlike deleteInstance
		// and setInstance.
		if (pathName == null) {
			return null;
		}
		// Only the pathname is seeded. homeObj is then replaced by the object getPermissions
		// returns, so every property below comes from that result.
		HomeDirObj homeObj = new HomeDirObj();
		homeObj.setPathname(pathName);
		try {
			uMgrWrapper = new UMgrWrapper(provUtil);
			homeObj = uMgrWrapper.getPermissions(homeObj);
		} catch (Exception ex) {
			throw new CIMProviderException(
				"GENERAL_EXCEPTION", ex.getMessage());
		}

		// The instance is built from the class supplied by the caller. initFilePath and the two
		// script fields are not copied into it.
		CIMInstance ci = cc.newInstance();
		ci.setProperty( SERVERNAME, new CIMValue(homeObj.getServer()));
		ci.setProperty( USERNAME, new CIMValue(homeObj.getUserName()));
		ci.setProperty( USERID, new CIMValue(homeObj.getUID()));
		ci.setProperty( PRIMARYGROUP, 
			new CIMValue(homeObj.getPrimaryGroup()));
		ci.setProperty( PATHNAME, new CIMValue(homeObj.getPathname()));
		// The flags are boxed as Boolean because CIMValue is built from an object.
		ci.setProperty( INITFILES, 
			new CIMValue(new Boolean(homeObj.getInitFiles())));
		ci.setProperty( AUTOMOUNTHDIR, 
			new CIMValue(new Boolean(homeObj.getAutomount())));
		ci.setProperty( FORCE_MODIFY, 
			new CIMValue(new Boolean(homeObj.requireModify())));
		ci.setProperty( ALLOW_MODIFY, 
			new CIMValue(new Boolean(homeObj.getModifyServer())));
		ci.setProperty( OWNER_PERMS, 
			new CIMValue(homeObj.getOwnerPerms()));
		ci.setProperty( GROUP_PERMS, 
			new CIMValue(homeObj.getGroupPerms()));
		ci.setProperty( WORLD_PERMS, 
			new CIMValue(homeObj.getWorldPerms()));

		// localOnly first trims the instance to locally defined elements. filterProperties then
		// applies propertyList and the qualifier and class-origin options.
		if (localOnly) {
			ci = ci.localElements();
		}

		return ci.filterProperties(propertyList, includeQualifiers, 
			includeClassOrigin);
	} // getInstance

	/**
	 * Modifies a Solaris_UserHomeDirectory
	 */
	public void setInstance(CIMObjectPath op, CIMInstance ci)
			throws CIMException {
		// As in createInstance, a rights failure or a missing key thrown inside this try is
		// rewrapped as GENERAL_EXCEPTION by the outer catch.
		try {
			checkRights("solaris.admin.usermgr.write", op);
			UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil);
			HomeDirObj homedir = new HomeDirObj();
			String pathName = null;

			// Uses the same key scan as deleteInstance: null values are skipped and the last
			// matching Name key wins.
			Enumeration e = op.getKeys().elements();
			while (e.hasMoreElements()) {
				CIMProperty cp = null;
				cp = (CIMProperty) e.nextElement();
				if (cp != null && cp.getName().equalsIgnoreCase(PATHNAME)) {
					CIMValue cv = null;
					cv = cp.getValue();
					if (cv != null) {
						pathName = (String) cv.getValue();
					}
				}
			}
			if (pathName == null) {
				throw new CIMProviderException(
					"GENERAL_EXCEPTION");
			}

			// The directory is addressed by the key, not by the Name property of ci. Unlike
			// createInstance, initFilePath is not read here.
			homedir.setPathname(pathName);
			String serverName = getStringValue(ci, SERVERNAME);
			homedir.setServer(serverName);
			String userName = getStringValue(ci, USERNAME);
			 homedir.setUserName(userName);
			 String uid = getStringValue(ci, USERID);
			 homedir.setUID(uid);
			 String primaryGroup = getStringValue(ci, PRIMARYGROUP);
			 homedir.setPrimaryGroup(primaryGroup);
			 boolean initFiles = getBooleanValue(ci, INITFILES);
			 homedir.setInitFiles(initFiles);
			 boolean automount = getBooleanValue(ci, AUTOMOUNTHDIR);
			 homedir.setAutomount(automount);
			 boolean forceMod = getBooleanValue(ci, FORCE_MODIFY);
			 homedir.setForceModify(forceMod);
			 boolean allowMod = getBooleanValue(ci, ALLOW_MODIFY);
			 homedir.setModifyServer(allowMod);
			 String worldPerms = getStringValue(ci, WORLD_PERMS);
			 homedir.setWorldPerms(worldPerms);
			 String groupPerms = getStringValue(ci, GROUP_PERMS);
			 homedir.setGroupPerms(groupPerms);
			 String ownerPerms = getStringValue(ci, OWNER_PERMS);
			 homedir.setOwnerPerms(ownerPerms);
			 String newPath = getStringValue(ci, NEW_PATHNAME);
			 uMgrWrapper.modifyHomeDir(homedir, newPath);

		} catch (Exception ex) {
			throw new CIMProviderException(
				"GENERAL_EXCEPTION", ex.getMessage());
		}
		try {
		    WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
		    if (wbemAuditSession == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "setInstance() : null WbemAuditSession."); 
			return ;
		    } 
		    AuditSession auditSession = (AuditSession) 
			    wbemAuditSession.getPlatformAuditSession();
		    if (auditSession == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "setInstance() : null platform AuditSession."); 
			return ;
		    } 
		    AuditEvent_usermgr_modify homedirModEvent = 
			    new AuditEvent_usermgr_modify(auditSession);
		    if (homedirModEvent == null) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "setInstance() : null AuditEvent_usermgr_modify."); 
			return ;
		    } 
		    // The changed values are a token that provUtil formats from the whole supplied
		    // instance. It is recorded only after modifyHomeDir has returned.
		    String propertyToken = provUtil.formatAuditToken(ci);
		    String scope = provUtil.getMgmtScope(op);
		    homedirModEvent.object_name(op.getObjectName());
		    homedirModEvent.domain(provUtil.getDomainToken(scope));
		    homedirModEvent.name_service(provUtil.getNameServiceToken(scope));
		    homedirModEvent.auth_used("solaris.admin.usermgr.write");
		    homedirModEvent.changed_values(propertyToken);
		    homedirModEvent.putEvent(0, 0);
		} catch (Exception ex) {
	        	Debug.trace3("Solaris_UserHomeDirectory " +
			    "setInstance() : Auditing threw exception", ex); 
		}
		return ;
	} // setInstance


        /**
         * Returns null when the property is absent or its value is null. A non-String value fails
         * the cast, and callers inside a try turn that into GENERAL_EXCEPTION.
         */
        private String getStringValue(CIMInstance ci, String propName) {
		String stringValue = null;
		CIMValue cv = null;

		CIMProperty cp = ci.getProperty(propName);
		if (cp != null) {
			cv = cp.getValue();
		}
		if (cv != null) {
			stringValue = (String) cv.getValue();
		}
		return stringValue;
	}

        private Vector getVectorValue(CIMInstance ci, String propName) {
		Vector vValue = null;
		CIMValue cv = null;

		CIMProperty cp = ci.getProperty(propName);
		if (cp != null) {
			cv = cp.getValue();
		}
		if (cv != null) {
			vValue = (Vector) cv.getValue();
		}
		return vValue;
	}

        /**
         * Defaults to false for an absent property or a null value, so an unset flag cannot be
         * told apart from an explicit false. A non-Boolean value fails the cast.
         */
        private boolean getBooleanValue(CIMInstance ci, String propName) {
		boolean bVal = false;
		CIMValue cv = null;

		CIMProperty cp = ci.getProperty(propName);
		if (cp != null) {
			cv = cp.getValue();
		}
		if (cv != null) {
			bVal = ((Boolean) cv.getValue()).booleanValue();
		}
		return bVal;
	}

}
