/*
 * Serves the Solaris_UserGroup CIM class by mapping the group rows of a SolarisGroupTable to and
 * from CIM instances. Each request opens the table for the management scope resolved from its
 * object path. Create, modify and delete check the write authorization, change the table, log, and
 * then send an audit event; a failure in the audit step is only traced. Reads check the read
 * authorization and convert rows through groupToCim. Queries try to push a filter down to the
 * table and otherwise parse the WQL and filter enumerated instances in memory.
 */
package com.sun.wbem.solarisprovider.usermgr.groups;

import com.sun.audit.AuditEvent_usermgr_add;
import com.sun.audit.AuditEvent_usermgr_delete;
import com.sun.audit.AuditEvent_usermgr_modify;
import com.sun.audit.AuditSession;
import com.sun.wbem.cimom.audit.WbemAuditSession;
import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderException;
import com.sun.wbem.solarisprovider.common.ProviderFilter;
import com.sun.wbem.solarisprovider.usermgr.common.FilterItem;
import com.sun.wbem.solarisprovider.usermgr.common.ListProperties;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.solarisprovider.usermgr.common.UMgrProvider;
import com.sun.wbem.solarisprovider.usermgr.users.SolarisPasswdTable;
import com.sun.wbem.solarisprovider.usermgr.users.UserObj;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethodException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.Debug;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.MethodProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * Provider for the Solaris_UserGroup class.
 */

public class Solaris_UserGroup extends UMgrProvider 
		implements Authorizable,
		MethodProvider {	

	/**
	 * Property and class names
	 */
    private static final String GROUP_NAME = "GroupName";
    /**
     * GroupName and GroupID are both read from request object paths as keys and written as keys
     * into the paths this provider returns.
     */
    private static final String GROUP_ID = "GroupID";
    /**
     * The member list travels as a vector of strings, and an empty list is carried as a single
     * empty string.
     */
    private static final String MEMBER_NAMES= "GroupMembers";
    private static final String OS_TYPE= "OSType";
    private static final String GROUP_CLASS = "Solaris_UserGroup";

	/**
	 * Adds a group row built from the instance and returns a path keyed by the scope's class type,
	 * the scope's domain name, the group name and the gid. The steps run in a fixed order:
	 * authorization, scope, conversion, gid check, write, then logging and auditing. Any failure
	 * before addGroupRow throws before the row is written.
	 */
	@Override
	public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) 
			throws CIMException {
		checkRights("solaris.admin.usermgr.write", op);
        SolarisGroupTable gat = null;
		String scope = null;
		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			// getKeys leaves its last slot empty for this label, so the log message lists every
			// key value of the path followed by the item that could not be resolved.
			String[] args = getKeys(op);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}
		
        GroupObj newObj = cimToGroup(ci);
        gat = new SolarisGroupTable(scope);
        if (newObj == null) {
			String[] args = getKeys(op);
			args[args.length -1] = "the Group Object";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
            throw new CIMProviderException ("CIM_ERR_FAILED", msg);
        } 
		String groupId = newObj.getGroupID();
		// Gids that are not numbers or are above 2147483647 (the largest Java int) are rejected
		// before anything is written.
		if (!groupId.matches("-?[0-9]{1,18}") || Long.parseLong(groupId) > GroupObj.MAX_GID_INTEGER_VALUE) {
			String[] args = { groupId };
			String msg = logUtil.writeLog(providerName,
                "LM_2013", 
                "LM_2198", 
                args, 
                null, 
                false, 0, 
                2);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
		}
        try {
            gat.addGroupRow(newObj);
        } catch (SolServerException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } catch (DirectoryTableException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        }
		// The returned path is built from the scope and the converted object rather than copied
		// from op, so it carries the gid even when the request path did not.
		CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), 
			op.getNameSpace());
		cop.addKey("SystemCreationClassName", 
			new CIMValue(provUtil.getScopeClassType(scope)));
        cop.addKey("SystemName", 
			new CIMValue(provUtil.getScopeDomainName(scope)));
        cop.addKey(GROUP_NAME, new CIMValue(newObj.getGroupName()));
		cop.addKey(GROUP_ID, new CIMValue(newObj.getGroupID()));
	
        writeLog(0, "LM_2012", "LM_2084", 
			newObj.getGroupName(), null, null, null);

		// Start of auditing AuditEvent(usermgr_add)
		try {
			// Auditing starts only after the row is written. If the session is missing, the path
			// is returned without an audit record, and any exception here is only traced, so the
			// create still succeeds.
			WbemAuditSession wbemAuditSession =
				provUtil.getAuditSession();
			if (wbemAuditSession == null) {
				Debug.trace1("Solaris_UserGroup createInstance() : null " +
					"WbemAuditSession.");

				return cop;
			} else {
				AuditSession auditSession = (AuditSession)
					wbemAuditSession.getPlatformAuditSession();
				if (auditSession == null) {
					Debug.trace1("Solaris_UserGroup createInstance() : null " +
						"platform AuditSession.");

					return cop;
				} else {
					AuditEvent_usermgr_add groupAddEvent = new
						AuditEvent_usermgr_add(auditSession);
					if (groupAddEvent == null) {
						Debug.trace1("Solaris_UserGroup createInstance() : " +
							"null AuditEvent_usermgr_add.");
						return cop;
					} else {
						String propertyToken = null;
						// The audit record's initial values are formatted from the whole incoming
						// instance.
						propertyToken = provUtil.formatAuditToken(ci);

						groupAddEvent.object_name(op.getObjectName());
						
						groupAddEvent.domain(
							provUtil.getDomainToken(scope));

						groupAddEvent.name_service(
							provUtil.getNameServiceToken(scope));

						groupAddEvent.auth_used(
							"solaris.admin.usermgr.write");
						
						groupAddEvent.initial_values(
							propertyToken);

						groupAddEvent.putEvent(0, 0);
					}
				}
			}
		} catch (Exception ex) {
			Debug.trace1("Solaris_UserGroup createInstance() : " +
				"Auditing threw exception", ex);
		}
		// end of auditing AuditEvent(usermgr_add)

        return cop;
    }
    
	/**
	 * Replaces an existing group row with one converted from the instance. The row is found by the
	 * GroupName key and, if given, the GroupID key. Without a gid, the group is first looked up by
	 * name so that the second lookup can use both.
	 */
	@Override
	public void setInstance(CIMObjectPath op, CIMInstance ci) 
			throws CIMException {
		checkRights("solaris.admin.usermgr.write", op);
        SolarisGroupTable gat = null;
		String scope = null;
		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			String[] args = getKeys(op);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}
		
        String name = null;
		String id = null;

        // Key names are matched case-insensitively, and a later key with the same name overwrites
        // an earlier one.
        Enumeration e = op.getKeys().elements();
        while (e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty)e.nextElement();
            if (cp.getName().equalsIgnoreCase(GROUP_NAME)) {
                name = (String)cp.getValue().getValue();
            }
			if (cp.getName().equalsIgnoreCase(GROUP_ID)) {
                id = (String)cp.getValue().getValue();
            }
        }
        if (name == null) {
			String[] args = getKeys(op);
			args[args.length -1] = "Group Name";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
            throw new CIMException("CIM_ERR_FAILED" , msg);
        }

		GroupObj oldObj = null;

        // tempObj serves only as a lookup key: the name plus, when known, the gid.
        GroupObj tempObj = new GroupObj(name);
		// An empty gid string is treated the same as a missing one.
		if (id != null && !id.equals("")) {
			tempObj.setGroupID(id);
		} 
		else {
			/*
			 * No group id given, so look the group up by name
			 * first to get its gid.
			 */
			GroupObj newObj = null;
			try {
				gat = new SolarisGroupTable(scope);
				newObj = gat.getGroupRow(tempObj);

			} catch (DirectoryTableException ex) {
				String msg = writeLog(2, ex);
				throw new CIMProviderException("GENERAL_EXCEPTION", 
					ex.getMessage());
			} catch (SolServerException ex) {
				String msg = writeLog(2, ex);
				throw new CIMProviderException("GENERAL_EXCEPTION", 
					ex.getMessage());
			}
			// If no group has this name, tempObj keeps no gid and the lookup below decides whether
			// the group exists.
			if (newObj != null) {
				// group name exists, get the gid
				id = newObj.getGroupID();
				if (id != null) {
					tempObj.setGroupID(id);
				}
			}
		}

        try {
            gat = new SolarisGroupTable(scope);
            // This lookup both proves that the group exists and supplies the stored gid and member
            // list.
            oldObj = gat.getGroupRow(tempObj);
        } catch (DirectoryTableException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } catch (SolServerException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", ex.getMessage());
        }

        if (oldObj == null) {
			writeLog(1, "LM_2017", "LM_2189",
				name, id, null, null);
            throw new CIMProviderException ("CIM_ERR_NOT_FOUND");
        }

        GroupObj changedObj = cimToGroup(ci);

        // A missing or empty gid in the incoming instance keeps the stored gid, so a client can
        // change the members without restating the gid.
        if (changedObj.getGroupID() == null || 
			changedObj.getGroupID().equals("")) {
            changedObj.setGroupID(oldObj.getGroupID());
        }

		boolean changed = false;
		boolean in_users_null = false;
		boolean str_users_null = false;
		String inUsers[] = changedObj.getGroupUsers();
		String strUsers[] = oldObj.getGroupUsers();
		if (inUsers == null && strUsers != null) {
			in_users_null = true;
			str_users_null = false;
		} else if (inUsers != null && strUsers == null) {
			in_users_null = false;
			str_users_null = true;
		} else if (inUsers == null && strUsers == null) {
			changed = false;
		} else {
			if (inUsers.length != strUsers.length) {
				changed = true;
			} else {
				for (int i = 0; i < strUsers.length; i++) {
					if (!strUsers[i].equals(inUsers[i])) {
						changed = true;
					}
				}	
			}
		}

        try {
            // gat is the table opened just above for the lookup of the stored row.
            gat.modifyGroupRow(changedObj);
        } catch (SolServerException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } catch (DirectoryTableException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        }
		writeLog(0, "LM_2016", "LM_2081",
			name, null, null, null);

		// Start of auditing AuditEvent(usermgr_modify)
		try {
			// As in createInstance, auditing happens only after the row has changed and cannot
			// fail the call. The changed values are formatted from the whole incoming instance.
			WbemAuditSession wbemAuditSession =
				provUtil.getAuditSession();
			if (wbemAuditSession == null) {
				Debug.trace1("Solaris_UserGroup setInstance() : null " +
					"WbemAuditSession.");

				return;
			} else {
				AuditSession auditSession = (AuditSession)
					wbemAuditSession.getPlatformAuditSession();
				if (auditSession == null) {
					Debug.trace1("Solaris_UserGroup setInstance() : null " +
						"AuditEvent_usermgr_modify.");
					return;
				} else {
					AuditEvent_usermgr_modify groupModEvent = new
						AuditEvent_usermgr_modify(auditSession);
					if (groupModEvent == null) {
						Debug.trace1("Solaris_UserGroup setInstance() : " +
							"null AuditEvent_usermgr_modify.");
						return;
					} else {
						String propertyToken = null;
						propertyToken = provUtil.formatAuditToken(ci);

						groupModEvent.object_name(op.getObjectName());
							
						groupModEvent.domain(
							provUtil.getDomainToken(scope));

						groupModEvent.name_service(
							provUtil.getNameServiceToken(scope));

						groupModEvent.auth_used(
							"solaris.admin.usermgr.write");
						
						groupModEvent.changed_values(
							propertyToken);

						groupModEvent.putEvent(0, 0);
					}
				}
			}
		} catch (Exception ex) {
			Debug.trace1("Solaris_UserGroup setInstance() : " +
				"Auditing threw exception", ex);
		}
		// end of auditing AuditEvent(usermgr_modify)

		return;
    }
    
	/**
	 * Removes the group named by the path's keys. Before that, each user whose group attribute is
	 * set is moved to the staff group. A gid given as a key, or one found by looking up the name,
	 * must pass checkID before anything is changed. The group row is deleted only after the pass
	 * over the users.
	 */
	@Override
	public void deleteInstance(CIMObjectPath op) throws CIMException {
        checkRights("solaris.admin.usermgr.write", op);
        SolarisGroupTable gat = null;
		String scope = null;
		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			String[] args = getKeys(op);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}
        String name = null;
		String id = null;

        Enumeration e = op.getKeys().elements();
        while (e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty)e.nextElement();
            if (cp.getName().equalsIgnoreCase(GROUP_NAME)) {
                name = (String)cp.getValue().getValue();
            }
			if (cp.getName().equalsIgnoreCase(GROUP_ID)) {
                id = (String)cp.getValue().getValue();
            }
        }
        if (name == null) {
			String[] args = getKeys(op);
			args[args.length -1] = "Group Name";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
            throw new CIMException("CIM_ERR_FAILED" , msg);
        }

       /*
        * To delete a group first verify that the group exists.
        * get the group id, remove the group using groupid, and name.
        */
        GroupObj tempObj = new GroupObj(name);

		// Unlike setInstance, an empty gid string is not skipped here; it reaches checkID, fails
		// to parse and is rejected.
		if (id != null) {
			tempObj.setGroupID(id);
			checkID(id);
		} 
		else {
			/*
			 * No group id given, so look the group up by name
			 * first to get its gid.
			 */
			GroupObj newObj = null;
			try {
				gat = new SolarisGroupTable(scope);
				newObj = gat.getGroupRow(tempObj);
	
			} catch (DirectoryTableException ex) {
	    		writeLog(2, ex);
				throw new CIMProviderException("GENERAL_EXCEPTION", 
					ex.getMessage());
			} catch (SolServerException ex) {
				writeLog(2, ex);
				throw new CIMProviderException("GENERAL_EXCEPTION", 
					ex.getMessage());
			}
			if (newObj != null) {
				// group name exists, get the gid
				id = newObj.getGroupID();
				if (id != null) {
					tempObj.setGroupID(id);
					checkID(id);
				}
			}
		}

		/*
		 * check if any user that belong to the group has its group attribute
		 * pointing to this group and change it to staff.
		 */
		try {
			// Builds a one-item filter on this group's gid, so the password table returns only
			// rows matching that gid.
			ListProperties lp = new ListProperties();
			FilterItem fi = new FilterItem("filter_group_id", 5,
				tempObj.getGroupID(), 1);
			SolarisPasswdTable pw = null;
			Vector v = new Vector(1);
			v.addElement(fi);
			lp.setFilters(v);
			try {
				pw = new SolarisPasswdTable(scope);
			} catch (Exception ex) {
				String msg = "";
				msg = provUtil.writeLog(2, 
					"LM_2001", "LM_2100",
					ex.getLocalizedMessage(), null, null, null);
				throw new CIMProviderException("GENERAL_EXCEPTION", msg);
			}
			v = pw.getAllPasswdRows(lp);
			for (int i = 0; i < v.size(); i++) {
				UserObj uo = (UserObj) v.elementAt(i);
				try {
					// Each listed row is reread in full before its group attribute is changed,
					// then written back under the same user name.
					uo = pw.getPasswdRow(uo);
					SolGroupAttr grp = uo.getSolGroupAttr();
					if (grp != null) {
						// set the primary group to staff.
						grp.setPrimaryGroup("staff"); 
						uo.setSolGroupAttr(grp);
						pw.modifyPasswdRow(uo, uo.getUserName());
					} 
				} catch (Exception ex) {
				}
			}
		} catch (Exception e1) { }

        try {
            // A fresh table object is opened for the delete; tempObj carries the name and, when
            // known, the gid.
            gat = new SolarisGroupTable(scope);
            gat.deleteGroupRow(tempObj);
        } catch (DirectoryTableException ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } catch (Exception ex) {
			String msg = writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        }

        writeLog(0, "LM_2014", "LM_2085", 
			name, null, null, null);

		// Start of auditing AuditEvent(usermgr_delete)
		try {
			WbemAuditSession wbemAuditSession =
				provUtil.getAuditSession();
			if (wbemAuditSession == null) {
				Debug.trace1("Solaris_UserGroup deleteInstance() : null " +
					"WbemAuditSession.");

				return;
			} else {
				AuditSession auditSession = (AuditSession)
					wbemAuditSession.getPlatformAuditSession();
				if (auditSession == null) {
					Debug.trace1("Solaris_UserGroup deleteInstance() : null " +
						"platform AuditSession.");

					return;
				} else {
					AuditEvent_usermgr_delete groupDelEvent = new
						AuditEvent_usermgr_delete(auditSession);
					if (groupDelEvent == null) {
						Debug.trace1("Solaris_UserGroup deleteInstance() : " +
							"null AuditEvent_usermgr_delete.");
						return;
					} else {
						groupDelEvent.object_name(op.getObjectName());
						
						groupDelEvent.domain(
							provUtil.getDomainToken(scope));

						groupDelEvent.name_service(
							provUtil.getNameServiceToken(
							scope));

						groupDelEvent.auth_used(
							"solaris.admin.usermgr.write");
						
						// The delete audit records only the group name, since there is no instance
						// to format.
						groupDelEvent.delete_values(name);
						groupDelEvent.putEvent(0, 0);
					}
				}
			}
		} catch (Exception ex) {
			Debug.trace1("Solaris_UserGroup deleteInstance() : " +
				"Auditing threw exception", ex);
		}
		// end of auditing AuditEvent(usermgr_delete)

		return;
    }
    
	/**
	 * Returns one path per stored group, keyed the same way as the path createInstance returns.
	 */
	@Override
	public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) 
			throws CIMException {

		checkRights("solaris.admin.usermgr.read", op);
        Vector allRecs = new Vector();
        SolarisGroupTable gat = null;
        Vector allGroups = null;
		String scope = null;
		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			String[] args = getKeys(op);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}
        
        try {
            gat = new SolarisGroupTable(scope);
            allGroups = gat.getAllGroupRows();
        } catch (DirectoryTableException ex) {
			writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", 
				ex.getMessage());
        }
        
        // A null row vector is treated like an empty one, so the result is an empty array rather
        // than an error.
        for (int i = 0; allGroups != null && i < allGroups.size(); i++) {
            CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), 
				op.getNameSpace());
				cop.addKey("SystemCreationClassName", 
					new CIMValue(provUtil.getScopeClassType(scope)));
        	cop.addKey("SystemName", 
				new CIMValue(provUtil.getScopeDomainName(scope)));
            cop.addKey(GROUP_NAME, 
                new CIMValue(((GroupObj)(allGroups.elementAt(i))).getGroupName()));
			cop.addKey(GROUP_ID, 
				new CIMValue(((GroupObj)(allGroups.elementAt(i))).getGroupID()));
            allRecs.addElement(cop);
        }        
        
        CIMObjectPath[] copArray = new CIMObjectPath[allRecs.size()];
        allRecs.toArray(copArray);
        return copArray;
    }
    
	/**
	 * Converts every stored row with groupToCim, then trims each instance. Local elements are
	 * taken first when localOnly is set, then the property list and the qualifier and class-origin
	 * flags are applied.
	 */
	@Override
	public CIMInstance[] enumerateInstances(CIMObjectPath op, 
			boolean localOnly, boolean includeQualifiers, 
			boolean includeClassOrigin, String[] propList, CIMClass cc) 
			throws CIMException {

		checkRights("solaris.admin.usermgr.read", op);
		Vector allRecs = new Vector();
        SolarisGroupTable gat = null;
        Vector allGroups = null;
		String scope = null;
		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			String[] args = getKeys(op);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}

		try {
            gat = new SolarisGroupTable(scope);
            allGroups = gat.getAllGroupRows();
        } catch (DirectoryTableException ex) {
			writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", 
				ex.getMessage());
        }

		for (int i = 0; allGroups != null && i < allGroups.size(); i++) {
			CIMInstance ci = groupToCim((GroupObj)allGroups.elementAt(i), 
                cc, scope);

			if (localOnly) {
				ci = ci.localElements();
			}
			allRecs.addElement(ci.filterProperties(propList, includeQualifiers,
				includeClassOrigin));
		}

		CIMInstance[] ciArray = new CIMInstance[allRecs.size()];
		allRecs.toArray(ciArray);
		return ciArray;
    }
    
	/**
	 * Fetches one group by the GroupName key and, when present, the GroupID key.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, 
			boolean includeQualifiers, boolean includeClassOrigin, 
			String[] propList, CIMClass cc) 
			throws CIMException {
		
		checkRights("solaris.admin.usermgr.read", op);
        SolarisGroupTable gat = null;
		String scope = null;
		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			String[] args = getKeys(op);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                op.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}
		
        String name = null;
		String id = null;

        Enumeration e = op.getKeys().elements();
        while (e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty)e.nextElement();
            if (cp.getName().equalsIgnoreCase(GROUP_NAME)) {
                // A key with no value is skipped rather than dereferenced, so a GroupName key
                // without a value counts as a missing name.
                if (cp.getValue() != null) {
                    name = (String)cp.getValue().getValue();
                }
            }
			if (cp.getName().equalsIgnoreCase(GROUP_ID)) {
                if (cp.getValue() != null) {
                    id = (String)cp.getValue().getValue();
                }
            }
        }
        // A missing name fails with CIM_ERR_FAILED and, unlike the other methods, writes no log
        // entry.
        if (name == null) {
            throw new CIMException("CIM_ERR_FAILED");
        }

		GroupObj newObj = null;

        GroupObj tempObj = new GroupObj(name);
		if (id != null) {
			tempObj.setGroupID(id);
		} 

		try {
			gat = new SolarisGroupTable(scope);
			newObj = gat.getGroupRow(tempObj);
		} catch (DirectoryTableException ex) {
			writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", 
				ex.getMessage());
		} catch (SolServerException ex) {
			writeLog(2, ex);
            throw new CIMProviderException("GENERAL_EXCEPTION", 
				ex.getMessage());
		}
		
		// A lookup that finds no row is reported as CIM_ERR_NOT_FOUND.
		if (newObj == null) {
			throw new CIMProviderException("CIM_ERR_NOT_FOUND");
        } 
		CIMInstance ci = groupToCim(newObj, cc, scope);

        if (localOnly) {
            ci = ci.localElements();
        }
        
        return ci.filterProperties(propList, includeQualifiers, 
			includeClassOrigin);
    } 

	/**
	 * Dispatches the two extrinsic methods by case-insensitive name and rejects any other name
	 * with NO_SUCH_METHOD. Authorization is left to each method; bulkData checks the read right
	 * itself.
	 */
	public CIMValue invokeMethod(CIMObjectPath op, String methodName, 
			Vector inParams, Vector outParams) 
			throws CIMException {
        CIMValue results = null;
		String scope = null;

        // The class definition is always fetched from the root\\cimv2 namespace, whatever
        // namespace op names.
        CIMObjectPath cop = new CIMObjectPath("Solaris_UserGroup", "root\\cimv2");
        CIMClass cc = cimomhandle.getClass(cop, false, true, true, null);

		try {
			scope = provUtil.getMgmtScope(op);
		} catch (CIMException cex) {
			// Unlike the intrinsic operations, a scope that cannot be resolved falls back to the
			// default scope instead of failing the call.
			scope = getDefaultScope();
		}

        if (methodName.equalsIgnoreCase("bulkData")) {
            results = bulkData(cc, scope, inParams, outParams);
        }
        else if (methodName.equalsIgnoreCase("getNextAvailableGID")) {
            results = getNextAvailableGID(cc, scope, inParams, outParams);
        }
		else {
			throw new CIMMethodException("NO_SUCH_METHOD", methodName, 
				op.getObjectName());
		}
        
        return results;
	}

	/**
	 * Evaluates a WQL query in memory. The query is parsed and every instance is enumerated with
	 * localOnly set. The WHERE clause, if any, keeps only matching instances, and the select list
	 * then projects each one.
	 */
	public CIMInstance[] myExecQuery(CIMObjectPath objectName, String query, 
			String ql, CIMClass cc) throws CIMException {
		checkRights("solaris.admin.usermgr.read", objectName);
        ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
        WQLParser parser = new WQLParser(in);
    	Vector result = new Vector();
		try {
        	SelectExp q = (SelectExp)parser.querySpecification();
        	SelectList attrs = q.getSelectList();
        	NonJoinExp from = (NonJoinExp)q.getFromClause();
        	QueryExp where  = q.getWhereClause();
        	CIMInstance[] ciArray = enumerateInstances(objectName,
			true, false, false, null, cc);

        	for (int i = 0; i < ciArray.length; i++) {
            		if ((where == null || where.apply(ciArray[i]))) {
                		result.addElement(attrs.apply(ciArray[i]));
            		}
        	}
		} catch (Exception e) {
            		// Any parse or evaluation error inside the try block becomes
            		// CIM_ERR_INVALID_QUERY carrying the exception text.
            		throw new CIMException("CIM_ERR_INVALID_QUERY", 
				e.toString());
		}   

		CIMInstance[] ciArray = new CIMInstance[result.size()];
        	result.toArray(ciArray);

        	return ciArray;
	}

	/**
	 * Answers a query by turning it into a directory filter, so the group table itself selects the
	 * matching rows.
	 */
	@Override
	public CIMInstance[] execQuery(CIMObjectPath objectName, String query, 
			String ql, CIMClass cc) 
			throws CIMException {

		Vector results = new Vector(0);
        CIMInstance ci = null;
        SolarisGroupTable gat = null;
        ArrayList list = null;
		String scope = null;

		checkRights("solaris.admin.usermgr.read", objectName);

		try {
			scope = provUtil.getMgmtScope(objectName);
		} catch (CIMException cex) {
			String[] args = getKeys(objectName);
			args[args.length -1] = "Scope";
			String msg = logUtil.writeLog(providerName, 
                "LM_2310",
                "LM_2187", 
                args, 
                objectName.toString(),
                true,
                0,
                2);
			throw new CIMException(cex.getID(), msg);
		}

        ProviderFilter pf = null;
        ProviderDirectoryFilter pdf = null;
        try {
            pf = new ProviderFilter(cc, query);
            // A ProviderException or CIMException while building the filter means the query cannot
            // be expressed this way. Such a query is logged as a warning and handed to
            // myExecQuery; any other error fails the call.
            pdf = new GroupProviderDirectoryFilter(pf);
        } catch (ProviderException ex) {
			writeLog(1, "LM_2310", "LM_2188",
				query, null, null, null);
			return myExecQuery(objectName, query, ql, cc);
        } catch (CIMException cex) {
			writeLog(1, "LM_2310", "LM_2188",
				query, null, null, null);
			return myExecQuery(objectName, query, ql, cc);
        } catch (Exception ex) {
            String msg = writeLog(2, ex);
            throw new CIMException("CIM_ERR_FAILED", msg);
        }

        try {
            gat = new SolarisGroupTable(scope);
            list = gat.getAllGroupRows(pdf);
        } catch (DirectoryTableDoesNotExistException dex) {
			String msg = writeLog(2, dex);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } catch (Exception ex) {
			String msg = writeLog(2, ex);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        }

        // Rows are converted whole, and no select-list projection is applied on this path, unlike
        // myExecQuery.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                GroupObj group =  (GroupObj)list.get(i);
                ci = groupToCim(group, cc, scope);
				results.addElement(ci);
            }
        }

        CIMInstance[] ciArray = new CIMInstance[results.size()];
        results.toArray(ciArray);
        return ciArray;
	}

	/**
	 * Returns 0 and appends one string-array output value listing the name and gid of each
	 * matching group. The optional filter text is the first input value. If it cannot be read as a
	 * string, the error is logged and the table is queried with a null filter.
	 */
	private CIMValue bulkData(CIMClass cc, String scope, Vector inParams, 
			Vector outParams) 
			throws CIMException {

		ProviderFilter pf = null;
        GroupProviderDirectoryFilter pdf = null;
        ArrayList list = null;
		// Read rights are checked without an object path, since none is passed in.
		provUtil.checkRights("solaris.admin.usermgr.read", (CIMObjectPath)null);
		CIMValue rv = new CIMValue (new Integer(0));
		CIMValue iv = null;
        String filter = null;
		iv = null;
		if (inParams != null && inParams.size() > 0) {
			try {
				iv = (CIMValue)inParams.elementAt(0);
				filter = (String)iv.getValue();
			} catch (Exception ex) { 
				writeLog(2, ex);
			}
		}

		pdf = null;
        if (filter != null) {
            try {
                pf = new ProviderFilter (cc, filter);
                pdf = new GroupProviderDirectoryFilter (pf);
            } catch (Exception ex) {
                String msg = writeLog(2, ex);
				throw new CIMException("CIM_ERR_INVALID_QUERY", msg);
            }
        }
		
        SolarisGroupTable gat = null;
        try {
            gat = new SolarisGroupTable(scope);
            list = gat.getAllGroupRows(pdf);
        } catch (DirectoryTableDoesNotExistException dex) {
			String msg = writeLog(2, dex);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } catch (Exception ex) {
			String msg = writeLog(2, ex);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        }

		// No matching rows yields a null string-array value rather than an empty one. Either way
		// the output vector always gains exactly one element.
		if (list == null || list.size() == 0) {
            outParams.addElement(new CIMValue ((Vector)null, 
				new CIMDataType (CIMDataType.STRING_ARRAY)));
        }
        else {
            // name and gid of each group, flattened into one list
            Vector vOutParam = new Vector();
            // For groups eng with gid 200 and ops with gid 201, the output is eng, 200, ops, 201:
            // even positions hold names and odd positions hold the gid of the name before them.
            for (int i = 0, j = 0; i < list.size();) {
                GroupObj obj = (GroupObj)list.get(i++);
                vOutParam.addElement(obj.getGroupName());
				vOutParam.addElement(obj.getGroupID());
            }
            CIMDataType dtype = new CIMDataType (CIMDataType.STRING_ARRAY);
            CIMValue outVal = new CIMValue (vOutParam, dtype);
            outParams.addElement(outVal);
        }
		return rv;
    }
    
	/**
	 * Asks the group table for the next free gid and returns it as a string in outParams, while
	 * the return value is always the integer 0. A null answer from the table is logged and
	 * reported as GENERAL_EXCEPTION.
	 */
	private CIMValue getNextAvailableGID(CIMClass cc, String scope, 
			Vector inParams, Vector outParams) 
			throws CIMException {
	    CIMValue rv = null;
        CIMValue cv = new CIMValue (new Integer(0));
        String groupId = null;
        SolarisGroupTable gat = null;
        try {
            gat = new SolarisGroupTable(scope);
            groupId = gat.getNextAvailableGID();
        } catch (DirectoryTableException ex) {
			String msg = writeLog(2, ex);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        }
        if (groupId == null) {
			String msg = writeLog(2, 
                "LM_2311", "LM_2183", null, null, null, null);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
        } 
        rv = new CIMValue (groupId);
        outParams.addElement(rv);
        return cv;
    }

    /**
     * Converts a CIM instance into a GroupObj from its GroupName, OSType, GroupID and GroupMembers
     * properties. Any exception, including the one raised for a null group name, is logged and
     * rethrown as CIM_ERR_FAILED without its detail.
     */
    private GroupObj cimToGroup(CIMInstance ci) throws CIMException {
        GroupObj newGroup = null;
		String groupName = "";
        String groupType = "";
		String groupID = "";
		String members[] = { "" };

        try {
            groupName = (String)ci.getProperty(GROUP_NAME).getValue().getValue();
            if (groupName == null) {
				throw new Exception("Group Name is null!!");
            }
			newGroup = new GroupObj(groupName);
            groupType = (String)ci.getProperty(OS_TYPE).getValue().getValue();
            if (groupType != null) {
				newGroup.setGroupType(groupType);
            }
            groupID = (String)ci.getProperty(GROUP_ID).getValue().getValue();
            if (groupID != null) {
				newGroup.setGroupID(groupID);
            }
			CIMValue cv = null;
			cv = ci.getProperty(MEMBER_NAMES).getValue();
			// A null members value becomes a one-element array holding an empty string, the same
			// placeholder groupToCim writes for an empty list. A non-null value whose vector is
			// null leaves the members unset.
			if (cv != null) {
				Vector users = (Vector)cv.getValue();
				if (users != null) {
					String[] user_array = new String[users.size()];
					for (int i = 0; users != null && i < users.size(); i++) {
						user_array[i] = (String)users.elementAt(i);
					}
					newGroup.setGroupUsers(user_array);
				}
			} else {
				newGroup.setGroupUsers(members);
			}
    	} catch (Exception ex) {
			writeLog(2, ex);
			throw new CIMException ("CIM_ERR_FAILED");
		}
		return newGroup;
	}
    
	/**
	 * Builds an instance from the class definition, with the two scope-derived system keys plus
	 * the group's name, type, gid and members.
	 */
	private CIMInstance groupToCim(GroupObj group, CIMClass cc, String scope) 
			throws CIMException {
		
	  	CIMInstance ci = null;
	  	ci = cc.newInstance();
		
		ci.setProperty("SystemCreationClassName", 
			new CIMValue(provUtil.getScopeClassType(scope)));
		ci.setProperty("SystemName", 
			new CIMValue(provUtil.getScopeDomainName(scope)));
	  	ci.setProperty(GROUP_NAME, new CIMValue(group.getGroupName()));
		ci.setProperty(OS_TYPE, new CIMValue(group.getGroupType()));
	  	ci.setProperty(GROUP_ID, new CIMValue(group.getGroupID()));
		Vector members = new Vector();
		String[] users = group.getGroupUsers();
		for (int i = 0; users != null && i < users.length; i++) {
			members.addElement(users[i]);
		}
		// An empty or null member list is sent as a vector holding one empty string, matching the
		// placeholder cimToGroup uses.
		if (members.size() == 0) {
			members.addElement("");
		}
		ci.setProperty(MEMBER_NAMES, new CIMValue(members));

		return ci;
	}

	/**
	 * Collects the value of each key of the path into an array one slot longer than the key count.
	 * The last slot is left null for the caller's label of what was missing. For a path with four
	 * keys the array has five slots, and a caller writes, for example, Scope into slot 4.
	 */
	private String[] getKeys(CIMObjectPath op) {
		String[] keys = new String[op.getKeys().size() +1];
		int i = 0;
		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements()) {
			CIMProperty cp = (CIMProperty)e.nextElement();
			keys[i] = (String)cp.getValue().getValue();
			// A null key value is replaced by a single space, so only the caller's label slot can
			// start out null.
			if (keys[i] == null) {
				keys[i] = " ";
			}
			i++;
		}
		return keys;
	}

	/*
	 * Perform the following checks on gid:
	 * 1. Greater than 99.
	 * 2. Disallowed values are 60001, 60002 and 65534.
	 * Throw GENERAL_EXCEPTION if the check is not met. 
	 */
	private void checkID(String id) throws CIMException {
		int idNum = 0;
		String msg = "";
		try {
			// Text that is not an int, such as "abc" or a value beyond the int range, is rejected
			// with the same message as a gid that fails the range test below.
			idNum = Integer.parseInt (id);
		} catch (Exception ex) {
			msg = writeLog(1, "LM_2015", 
				"LM_2197", id, null, null, null);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
		}
		// For example, 99 is rejected, 100 and 60000 pass, and 60001 is rejected.
		if (idNum < 100 || idNum == 60001 || 
			idNum == 60002 || idNum == 65534) {
			msg = writeLog(1, "LM_2015", 
				"LM_2197", id, null, null, null);
			throw new CIMProviderException("GENERAL_EXCEPTION", msg);
		}
	}
}
