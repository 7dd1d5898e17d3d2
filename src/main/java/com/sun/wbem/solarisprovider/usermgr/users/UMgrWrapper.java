/*
 * Manages Solaris user accounts and roles across several directory tables: passwd, shadow, group,
 * auto-home, mail aliases, user attributes and projects. Each table object is built for the scope
 * given to the constructor. The list methods read light or flat passwd rows and tell users from
 * roles by matching names against the role list in the user attribute table, and getUser merges
 * one account's rows from all tables into a FlatUserObj. addUser and modifyUser write the passwd
 * row first, deleteUser removes it last, and a failure on that row aborts with UserException. Most
 * failures in the other tables are logged and flagged in the shared psObj field, and a non-null
 * psObj at the end becomes a PartialSuccessException.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.project.ProjectException;
import com.sun.wbem.solarisprovider.project.ProjectObj;
import com.sun.wbem.solarisprovider.project.SolarisProjectTable;
import com.sun.wbem.solarisprovider.usermgr.aliases.EmailAliasObj;
import com.sun.wbem.solarisprovider.usermgr.aliases.SolarisAliasesTable;
import com.sun.wbem.solarisprovider.usermgr.common.GroupNotFoundException;
import com.sun.wbem.solarisprovider.usermgr.common.PartialSuccessException;
import com.sun.wbem.solarisprovider.usermgr.common.UserException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrIDAlreadyInUseException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrNameAlreadyInUseException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrNameNotFoundException;
import com.sun.wbem.solarisprovider.usermgr.groups.GroupObj;
import com.sun.wbem.solarisprovider.usermgr.groups.SolarisGroupTable;
import com.sun.wbem.utility.directorytable.DirectoryTableAccessException;
import com.sun.wbem.utility.directorytable.DirectoryTableConnectionException;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotUniqueException;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.wbem.cim.CIMObjectPath;

/**
 * All public operations are synchronized on the instance, so one wrapper runs a single read, add,
 * delete or modify at a time. This matters because add, delete and modify gather their outcome in
 * the psObj field rather than in a local variable.
 */
public class UMgrWrapper {
  // special system user ids for Solaris
  public static int NOBODY = 60001;
  /**
   * deleteUser compares the parsed UID against these three values, in addition to its minimum-UID
   * test, before it touches any table.
   */
  public static int NOACCESS = 60002;
  public static int NOBODY4 = 65534;
  /**
   * Used for logging by the list methods and project helpers, and by the constructor to learn the
   * scope type. getUser, addUser, deleteUser and modifyUser take their own provUtil parameter,
   * which shadows this field inside those method bodies, so their logging and rights checks go
   * through the argument.
   */
  ProviderUtility provUtil = null;

  /**
   * Assigned only in the constructor, which keeps it consistent with isNISPlusScope; every table
   * and UserAttrUpdate object below is built with it.
   */
  private String scope = "";

  /**
   * modifyUser tests this right through provUtil.testRights before it adds or modifies a shadow
   * row; without it that shadow step is skipped and recorded in psObj.
   */
  private static final String USER_PSWD_RIGHT = "solaris.admin.usermgr.pswd";

  /**
   * Computed once by the constructor. When true, the project edit helpers return true and the
   * project lookups return null, without touching the project or user attribute tables.
   */
  private boolean isNISPlusScope = false;
  /**
   * Null means no secondary step of the current add, delete or modify has failed. A failing step
   * creates the object if needed, sets its own flag and usually attaches it to the FlatUserObj
   * with setPSobj. The final null test then chooses between a success log entry and
   * PartialSuccessException.
   */
  PartialSuccessObject psObj;
  
  /**
   * Both fields must be assigned before isScopeNISPlus runs, because it reads provUtil and scope;
   * provUtil must therefore not be null.
   */
  public UMgrWrapper(ProviderUtility provUtil, String strScope) {
    this.provUtil = provUtil;
    this.scope = strScope;
    isScopeNISPlus();
  }

  /**
   * Returns every passwd row in flat form, without separating out roles. Each directory-table
   * exception type maps to its own message key under one heading, and the text returned by
   * writeLog becomes the UserException message; any other exception is logged with its localized
   * text.
   */
  public synchronized Vector getAllFlatUsers() throws UserException {
    String msg = null;
    try {
      SolarisPasswdTable passwd = new SolarisPasswdTable(scope);
      return passwd.getAllFlatRows();
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2090", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2092", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2094", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableRowNotFoundException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2096", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2095",
	  ex.getLocalizedMessage(), null, null, null);
      throw new UserException(msg);
    }
  }
  
  /**
   * Same as the filtered overload with a null filter; the catch only rethrows, so results and
   * exceptions are identical.
   */
  public synchronized Vector getAllLightUsers() throws UserException {
    Vector vUserList = null;
    try {
      vUserList = getAllLightUsers(null);
    } catch (UserException ex) {
      throw ex;
    }
    return vUserList;
  }

  /**
   * Reads light passwd rows, optionally filtered, then drops the entries whose names are roles.
   * Any failure reading passwd aborts. For the role list, a missing row or missing table is logged
   * and the unfiltered user list is returned, while other role-table errors abort.
   */
  public synchronized Vector getAllLightUsers(ProviderDirectoryFilter pdf)
      throws UserException {
    Vector vUserList = null;
    Vector vJustUsers = new Vector();
    String[] roleList = null;
    String msg = null;
    try {
      SolarisPasswdTable passwd = new SolarisPasswdTable(scope);
      // A null filter selects the overload that reads all rows; any other filter is passed through
      // to the table.
      if (pdf == null) 
	vUserList = passwd.getAllLightRows();
      else
	vUserList = passwd.getAllLightRows(pdf);
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2090", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2092", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2094", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableRowNotFoundException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2096", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2095",
	  ex.getLocalizedMessage(), null, null, null);
      throw new UserException(msg);
    }
    
    // Weed out roles from regular users
    // To do this we must get the role list first.
    boolean roleError = false;
    try {
      SolarisUserAttrTable attrTable = new SolarisUserAttrTable(scope);
      roleList = attrTable.getRolesList();
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2610", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2612", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2614", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableRowNotFoundException ex) {
      // Finding no role rows is not fatal: roleError makes the method return the passwd list
      // unchanged below.
      msg = provUtil.writeLog(2, "LM_2042", "LM_2617", null,
	  null, null, null);
      roleError = true;
    } catch (DirectoryTableDoesNotExistException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2611", null,
	  null, null, null);
      roleError = true;
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2615",
	  ex.getLocalizedMessage(), null, null, null);
      throw new UserException(msg);
    }
    
    // Short-circuit order keeps roleList.length from being read when roleError is set and roleList
    // is still null. An empty role list likewise leaves nothing to remove.
    if (roleError || (roleList.length == 0))
      return vUserList;
    
    // The role names go into a Hashtable so each user needs one lookup instead of a scan of the
    // array. For example, roles {admin} with passwd entries alice, admin, bob yield alice and bob,
    // in their original order.
    Hashtable hTable = new Hashtable();
    for (int i = 0; i < roleList.length; i++)
      hTable.put(roleList[i], roleList[i]);
    
    for (int j = 0; j < vUserList.size(); j++) {
      String userName = ((LightUserObj)vUserList.elementAt(j)).getUserName();
      String hashName = (String)hTable.get(userName);
      if (hashName == null)
	vJustUsers.addElement(vUserList.elementAt(j));
    }
    
    return vJustUsers;
  }
  
  /**
   * Returns the light passwd entries whose names appear in the role list, optionally filtered.
   * Unlike getAllLightUsers, a missing role row or table yields an empty Vector, and role names
   * without a passwd row are left out.
   */
  public synchronized Vector getAllLightRoles(ProviderDirectoryFilter pdf)
      throws UserException  {
    Vector vUserList = null;
    Vector vJustRoles = new Vector();
    String[] roleList = null;
    boolean roleError = false;
    String msg = null;
    
    // get the list of roles first. Then use that list to get the
    // passwd entries and return those in a vector.
    try {
      SolarisUserAttrTable attrTable = new SolarisUserAttrTable(scope);
      roleList = attrTable.getRolesList();
      SolarisPasswdTable passwd = new SolarisPasswdTable(scope);
      // When the role list is empty the passwd table is not read and vUserList stays null; the
      // length test after the try returns before the loop would use it.
      if ((roleList == null) || (roleList.length <= 0))
	vUserList = null;
      else {
	if (pdf == null)
	  vUserList = passwd.getAllLightRows();
	else
	  vUserList = passwd.getAllLightRows(pdf);
      }
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2610", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2612", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2614", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableRowNotFoundException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2617", null,
	  null, null, null);
      roleError = true;
    } catch (DirectoryTableDoesNotExistException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2611", null,
	  null, null, null);
      roleError = true;
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2615",
	  ex.getLocalizedMessage(), null, null, null);
      throw new UserException(msg);
    }
    
    // A role-table failure or an empty role list returns the still-empty vJustRoles, never null.
    if (roleError || (roleList.length == 0))
      return vJustRoles;
    
    Hashtable hTable = new Hashtable();
    for (int i = 0; i < roleList.length; i++)
      hTable.put(roleList[i], roleList[i]);
    
    // Only names found in the role table are kept. For example, roles {admin, oper} with passwd
    // entries alice and admin give a result holding just admin.
    for (int j = 0; j < vUserList.size(); j++) {
      String userName = ((LightUserObj)vUserList.elementAt(j)).getUserName();
      String hashName = (String)hTable.get(userName);
      if (hashName != null)
	vJustRoles.addElement(vUserList.elementAt(j));
    }
    return vJustRoles;
  }

  /**
   * Builds one entry per role name, in role-list order, filling each from its passwd row through
   * getUser. When getUser throws, the entry keeps only the name, so a role with no passwd row
   * still appears, and every non-null entry gets the type role.
   */
  public synchronized Vector getAllLightRoles() throws UserException {
    String[] roleList = null;
    Vector vRoles = new Vector();
    boolean roleError = false;
    String msg = null;
    
    try {
      SolarisUserAttrTable attrTable = new SolarisUserAttrTable(scope);
      roleList = attrTable.getRolesList();
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2610", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2612", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2614", null,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableRowNotFoundException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2617", null,
	  null, null, null);
      roleError = true;
    } catch (DirectoryTableDoesNotExistException ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2611", null,
	  null, null, null);
      roleError = true;
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2312", "LM_2615",
	  ex.getLocalizedMessage(), null, null, null);
      throw new UserException(msg);
    }
    
    if (roleError || (roleList.length == 0))
      return vRoles;
    
    for (int i = 0; i < roleList.length; i++) {
      LightUserObj lUserObj = new LightUserObj();
      lUserObj.setUserName(roleList[i]);
      try {
	// getUser returns the object read from passwd in place of this one; on an exception the
	// assignment does not happen and the name-only object is kept.
	lUserObj = getUser(lUserObj);
      } catch (Exception ex) {
	// This is fine, just eat the exception
      }
      if (lUserObj != null) 
        lUserObj.setUserType("role");
      if (vRoles != null)
        vRoles.addElement(lUserObj);
    }        
    return vRoles;
  }
    /**
     * Reads the passwd row for the name in lUserObj and returns the object the table gives back.
     * Every exception propagates unchanged, which getAllLightRoles relies on to keep the name-only
     * entry.
     */
    public synchronized LightUserObj getUser(LightUserObj lUserObj)
            throws Exception {
        try {
          SolarisPasswdTable passwd = new SolarisPasswdTable(scope);
          return passwd.getPasswdRow(lUserObj);
        } catch (Exception ex) {
          throw ex;
        }
    }
  
  /**
   * The FlatUserObj is required to come filled in with a user name.
   * A new FlatUserObj is returned with all the user's data.
   */
  public synchronized FlatUserObj getUser(FlatUserObj fUserObj,
					  ProviderUtility provUtil)
      throws Exception {
    
    // Both tables are constructed outside any try, so a failure building them propagates
    // unwrapped. Only the passwd read is fatal; the shadow, group, auto-home, alias and attribute
    // lookups log their failures and leave fUserObj as far as it got.
    SolarisPasswdTable pwdTable = new SolarisPasswdTable(scope);
    SolarisShadowTable sdTable = new SolarisShadowTable(scope);
    // The name is captured before fUserObj is replaced by the passwd row, so every error message
    // names the account that was asked for.
    String userName = fUserObj.getUserName();
    String msg = null;
    try {
      fUserObj = pwdTable.getPasswdRow(fUserObj);
    } catch (DirectoryTableRowNotFoundException e) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2506",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2500",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2502",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2042", "LM_2504",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2,"LM_2042", "LM_2505",
	  userName, ex.getLocalizedMessage(), null, null);
      throw new UserException(msg);
    }
    try {
      // Each read returns the object to carry forward, so the order passwd, shadow, groups,
      // auto-home, alias, attributes, projects builds one merged FlatUserObj. A shadow failure
      // keeps the passwd-only object.
      fUserObj = sdTable.getShadowRow(fUserObj);
    } catch (DirectoryTableRowNotFoundException e) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2717",
	  null, null, null, null);
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2170",
	  null, null, null, null);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2172",
	  null, null, null, null);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2174",
	  null, null, null, null);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2176",
	  null, null, null, null);
    }
    try {
	SolarisGroupTable tbl = new SolarisGroupTable(scope);
        // The secondary-group lookup is given the object already filled from passwd and shadow,
        // not just the name.
        Vector vSecGroups = tbl.getAllSecondaryGroups(fUserObj);
	// For mod/del we need to set the secondary groups on the fUserObj 
        fUserObj.setSecondaryGroups(vSecGroups);
    } catch (DirectoryTableRowNotFoundException e) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2186",
	  null, null, null, null);
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2180",
	  null, null, null, null);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2182",
	  null, null, null, null);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2184",
	  null, null, null, null);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2186",
	  null, null, null, null);
    }
    
    try {
      // When the auto-home lookup fails for any reason, including no entry, the home directory is
      // marked as not automounted. The server then defaults to the local host name, or an empty
      // string if that name cannot be resolved.
      SolarisAutoHomeTable ah = new SolarisAutoHomeTable(scope);
      fUserObj = ah.getAutoHomeRow(fUserObj);
    } catch (Exception e) {
      fUserObj.setAutoMountHomeDir(false);
      try {
	  InetAddress homename = InetAddress.getLocalHost();
          fUserObj.setHomeDirServer(homename.getHostName());
      } catch (Exception ex) {
          fUserObj.setHomeDirServer("");        
      }
    }

    try {
      // The mail server is taken from the alias expansion: an alias for alice expanding to
      // alice@mailhost gives mailhost. An access error is only logged. Any other failure, such as
      // no alias or an expansion without a host part, sets the force-modify flag and clears
      // allow-modify-server, and modifyUser later tests the force-modify flag.
      SolarisAliasesTable al = new SolarisAliasesTable(scope);
      EmailAliasObj em = al.getEmailRow(fUserObj.getUserName());
      String exp = em.getAliasExpansion();
      fUserObj.setMailServer(parseForMailServer(exp, fUserObj.getUserName()));
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2125",
	  null, null, null, null);
    } catch (Exception ex) {
      fUserObj.setMailBoxForceModify(true);
      fUserObj.setMailBoxAllowModifyServer(false);
    }
    
    UserAttrObj userAttr = null;
    try {    
      // A failed attribute read is logged and leaves userAttr null, which falls through to the
      // normal user type below.
      UserAttrUpdate attrUpdate = new UserAttrUpdate(provUtil, scope);
      userAttr = attrUpdate.userAttrRead(fUserObj.getUserName());
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2026", "LM_2615", 
	  ex.getLocalizedMessage(), null, null, null);
    }
    // Only the values role and normal are copied; any other stored type leaves whatever type the
    // passwd read set. The raw attribute string is kept as the attribute key whenever a record was
    // read.
    if (userAttr != null) {
      if (userAttr.getUserType().equals("role"))
        fUserObj.setUserType("role");
      else if (userAttr.getUserType().equals("normal"))
	fUserObj.setUserType("normal");
      fUserObj.setAttrKey(userAttr.getAttributeString());
    } else
      fUserObj.setUserType("normal");
    // The primary project comes from the native call and the secondary names from a scan of all
    // project rows. Passing null makes getSecondaryProjects load those rows, and in NIS+ scope the
    // names are null.
    fUserObj.setPrimaryProject(UMgrNative.getPrimaryProject(fUserObj.getUserName()));
    fUserObj.setSecondaryProjects(getSecondaryProjectNames(fUserObj.getUserName(),null));   
    return fUserObj;
  }
  
  /**
   * Creates an account. It validates the name and UID and adds the passwd row, which is fatal on
   * failure. It then adds the shadow row, secondary group memberships, user attributes, auto-home
   * entry, projects and mail alias. Most of these later steps record failures in psObj, and a
   * non-null psObj at the end becomes a PartialSuccessException although the passwd row already
   * exists.
   */
  public synchronized void addUser(FlatUserObj fUserObj, ProviderUtility provUtil, CIMObjectPath objPath)
      throws Exception {
    String userName = fUserObj.getUserName();
    String msg = null;

    // Both checks run before any table is touched, so a rejected name, or a null or blank UID,
    // leaves every table unchanged.
    if (!CheckSyntax.isNameOK(fUserObj.getUserName())) {
      msg = provUtil.writeLog(2, "LM_2043", "LM_2088",
	  userName, null, null, null);
      throw new UserException(msg);
    }
    if (fUserObj.getUserUID() == null ||
        fUserObj.getUserUID().trim().length() == 0) {
      msg = provUtil.writeLog(2, "LM_2043", "LM_2517",
	  userName, null, null, null);
      throw new UserException(msg);
    }
    
    SolarisPasswdTable pwTable = null;
    SolarisShadowTable sdTable = null;
    // psObj is a field shared across calls, so flags from an earlier operation are cleared.
    psObj = null;
    try {
      // The shadow table is constructed before the passwd write, so a failure creating it aborts
      // before the account exists. Either constructor failure lands in the generic catch below.
      pwTable = new SolarisPasswdTable(scope);
      sdTable = new SolarisShadowTable(scope);
      pwTable.addPasswdRow(fUserObj);
    } catch (UserMgrIDAlreadyInUseException ex) {
      msg = provUtil.writeLog(2, "LM_2048", "LM_2519",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (UserMgrNameAlreadyInUseException ex) {
      msg = provUtil.writeLog(2, "LM_2048", "LM_2518",
	  userName, null, null, null);
      // A name clash is rethrown as UserMgrNameAlreadyInUseException so callers can tell it apart;
      // a UID clash becomes a plain UserException.
      throw new UserMgrNameAlreadyInUseException(msg);
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2043", "LM_2510",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2043","LM_2512",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableDoesNotExistException ex) {
      msg = provUtil.writeLog(2, "LM_2043", "LM_2511",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2,"LM_2043", "LM_2514",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2043", "LM_2515",
	  userName, ex.getLocalizedMessage(), null, null);
      throw new UserException(msg);
    }
    
    // A non-blank current password sets the has-password flag before the shadow row is written
    // from this object.
    if ((fUserObj.getCurPassword() != null) &&
	(fUserObj.getCurPassword().trim().length() > 0))
      fUserObj.setHasPasswd(true);
    
    /*****
     DirectoryTableInvalidParameterException
     DirectoryTableAccessException
     DirectoryTableDoesNotExistException
     DirectoryTableConnectionException
     *****/
    try {
      // The passwd row exists by now and is not removed on shadow errors. Most of these errors are
      // recorded as shadowFailed, but a missing shadow table aborts with UserException.
      sdTable.addShadowRow(fUserObj, provUtil);
    } catch (DirectoryTableInvalidParameterException ex) {
      // The shadow step is the first after the reset that can set psObj, so it creates the object
      // directly. Later steps create it only when it is still null and otherwise reuse it.
      psObj = new PartialSuccessObject();
      psObj.setShadowFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2024", "LM_2730",
		userName, null, null, null);
    } catch (DirectoryTableAccessException ex) {
      psObj = new PartialSuccessObject();
      psObj.setShadowFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2024", "LM_2732",
		userName, null, null, null);
    } catch (DirectoryTableConnectionException ex) {
      psObj = new PartialSuccessObject();
      psObj.setShadowFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2024", "LM_2734",
		userName, null, null, null);
    } catch (DirectoryTableDoesNotExistException ex) {
        msg = provUtil.writeLog(2, "LM_2043", "LM_2731",
		userName, null, null, null);
        throw new UserException(msg);
    } catch (Exception ex) {
      psObj = new PartialSuccessObject();
      psObj.setShadowFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2024", "LM_2735",
		userName, ex.getLocalizedMessage(), null, null);
    }

    if ((fUserObj.getSecondaryGroups() == null) ||
	(fUserObj.getSecondaryGroups().size() == 0))
      ; //it's ok
    else {
      // add the user to the defined secondary groups
      Vector vGrps = fUserObj.getSecondaryGroups();
      // One member array and one GroupObj are reused across the loop; only the name changes, and
      // performAddUsersToGroup reloads the full row by name each time. A failure for one group is
      // logged and flagged, and the loop moves on. For example, with groups staff and qa where the
      // qa update fails, staff is updated and groupFailed is set.
      String[] members = {""};
      members[0] = fUserObj.getUserName();
      GroupObj mygrp = new GroupObj();

      for (int i = 0; i < vGrps.size(); i++) {
        mygrp.setGroupName( (String)vGrps.elementAt(i) );
        try {
          performAddUsersToGroup(mygrp, members);
        } catch (DirectoryTableInvalidParameterException ex) {
          if (psObj == null) {
            psObj = new PartialSuccessObject();
          }
          psObj.setGroupFailed(true);
          fUserObj.setPSobj(psObj);
          msg = provUtil.writeLog(2, "LM_2024", "LM_2180",
	      null, null, null, null);
        } catch (DirectoryTableAccessException ex) {
          if (psObj == null) {
            psObj = new PartialSuccessObject();
          }
          psObj.setGroupFailed(true);
          fUserObj.setPSobj(psObj);
          msg = provUtil.writeLog(2, "LM_2024", "LM_2182",
	      null, null, null, null);
        } catch (DirectoryTableConnectionException ex) {
          if (psObj == null) {
            psObj = new PartialSuccessObject();
          }
          psObj.setGroupFailed(true);
          fUserObj.setPSobj(psObj);
          msg = provUtil.writeLog(2, "LM_2024", "LM_2184",
	      null, null, null, null);
        } catch (GroupNotFoundException ex) {
          if (psObj == null) {
            psObj = new PartialSuccessObject();
          }
          psObj.setGroupFailed(true);
          fUserObj.setPSobj(psObj);
          String grpName = mygrp.getGroupName();
          msg = provUtil.writeLog(2, "LM_2024", "LM_2921",
	      userName, grpName, null, null);        
        } catch (Exception ex) {
          if (psObj == null) {
            psObj = new PartialSuccessObject();
          }
          psObj.setGroupFailed(true);
          fUserObj.setPSobj(psObj);
          msg = provUtil.writeLog(2, "LM_2024", "LM_2185",
	      ex.getLocalizedMessage(), null, null, null);
        }
      }
    }

    // User Attributes
    UserAttrObj userAttr = null;
    // User attributes are written only when an attribute string is supplied. A null or unknown
    // user type is forced to normal first, and the type also decides whether the project and alias
    // steps below run.
    if (fUserObj.getAttrKey() != null) {
      userAttr = new UserAttrObj(fUserObj.getUserName());
      userAttr.putAttributeString(fUserObj.getAttrKey());
          
      if (fUserObj.getUserType() == null)
        fUserObj.setUserType("normal");
      if ((!(fUserObj.getUserType().equals("normal"))) &&
	  (!(fUserObj.getUserType().equals("role"))))
	fUserObj.setUserType("normal");
	  
      userAttr.setUserType(fUserObj.getUserType());    
      try {    
        UserAttrUpdate attrUpdate = new UserAttrUpdate(provUtil, scope);
        attrUpdate.userAttrAdd(fUserObj.getUserName(),
			       fUserObj.getUserType(), userAttr, objPath);
      } catch (UserException ex) { 
        // A UserException and any other exception are handled alike: both set userattrFailed and
        // log the same key with the exception text.
        msg = provUtil.writeLog(2, "LM_2024", "LM_2914",
				userName, ex.getLocalizedMessage(), null, null);
	if (psObj == null)
	  psObj = new PartialSuccessObject();
        psObj.setUserattrFailed(true);
        fUserObj.setPSobj(psObj);
      } catch (Exception ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
        psObj.setUserattrFailed(true);
        fUserObj.setPSobj(psObj);
	msg = provUtil.writeLog(2, "LM_2024", "LM_2914",
				userName, ex.getLocalizedMessage(), null, null);
      }
    }
    
    // The auto-home row is added only when automounting was requested. Each failure type has its
    // own log key but sets the same autohomeFailed flag.
    if (fUserObj.getAutoMountHomeDir()) {
      SolarisAutoHomeTable ahTable = new SolarisAutoHomeTable(scope);
      try {
        ahTable.addAutoHomeRow(fUserObj);
      } catch (DirectoryTableInvalidParameterException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2024", "LM_2830",
	    userName, null, null, null);
      } catch (DirectoryTableAccessException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2024", "LM_2832",
	    userName, null, null, null);
      } catch (DirectoryTableConnectionException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2024", "LM_2834",
	    userName, null, null, null);
      } catch (Exception ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
	msg = provUtil.writeLog(2, "LM_2024", "LM_2835",
				userName, ex.getLocalizedMessage(), null, null);
      }
    }
    
    // project
    boolean result = true;
    // Only normal users get a primary project, and only when one is named. modifyPrimaryProject
    // reports failure by returning false rather than throwing, and that false sets projectFailed.
    if (fUserObj.getUserType().equals("normal")) {
      try {
        String flatPrimaryProject = fUserObj.getPrimaryProject();
        if ((flatPrimaryProject != null) &&
            (flatPrimaryProject.trim().length() > 0)) 
          result = modifyPrimaryProject(fUserObj.getUserName(), flatPrimaryProject);        
      } catch (Exception e) {
      }
      if (!result) {
        if (psObj == null) {
          psObj = new PartialSuccessObject();
        }
        psObj.setProjectFailed(true);
        fUserObj.setPSobj(psObj);
      }      
    }
    
    // Secondary projects are set for every user type. A null list leaves projects unchanged
    // because modifySecondaryProjects returns true for it.
    result = true;
    try {
      result = modifySecondaryProjects(fUserObj.getUserName(), 
                                       fUserObj.getSecondaryProjects());
      if (!result) {
        if (psObj == null) {
          psObj = new PartialSuccessObject();
        }
        psObj.setProjectFailed(true);
        fUserObj.setPSobj(psObj);
      }
    } catch (Exception e) {
      if (psObj == null)
        psObj = new PartialSuccessObject();
      psObj.setProjectFailed(true);
      fUserObj.setPSobj(psObj);
    }
        
    
    // email alias, when a mail server is given
    String mailServer = fUserObj.getMailServer();
    // The alias is created only for normal users with a mail server, and it expands to
    // name@server, for example alice@mailhost. If an alias with that name already exists, it is
    // rewritten instead.
    if (fUserObj.getUserType().equals("normal") &&
        (mailServer != null) && (mailServer.trim().length() > 0)) {
      EmailAliasObj myalias = new EmailAliasObj(fUserObj.getUserName());
      SolarisAliasesTable em = new SolarisAliasesTable(scope);
      String aliasExp =
            new String(fUserObj.getUserName()+"@"+fUserObj.getMailServer());
      myalias.setAliasExpansion(aliasExp);
      try {
        em.addEmailRow(myalias);
      } catch (DirectoryTableRowNotUniqueException ex) {
        try {
          em.modifyEmailRow(myalias, fUserObj.getUserName());
        } catch (Exception e) {
	  // a failed alias update is ignored
        }
      } catch (Exception ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAliasFailed(true);
	fUserObj.setPSobj(psObj);
	msg = provUtil.writeLog(2, "LM_2024", "LM_2900",
	    userName, ex.getLocalizedMessage(), null, null);
      }
    }
   
    /*****
      * Done! Now decide what to return;
      *****/
    if (psObj != null) {
	// Any flag set above turns the call into a PartialSuccessException even though the account was
	// created; callers read the flags from the PSobj attached to fUserObj.
	msg = provUtil.writeLog(2, "LM_2024", "LM_2903",
	    userName, null, null, null);
        
      throw new PartialSuccessException(msg);
    } else {
      msg = provUtil.writeLog(0, "LM_2045", "LM_2051",
	  userName, null, null, null);
    }
  }
  
  /**
   * Refuses to delete system accounts. These are UIDs under 100 and the nobody, noaccess and
   * nobody4 IDs. A missing or unparsable UID is refused too.
   */
  public synchronized void deleteUser(FlatUserObj fUserObj, ProviderUtility provUtil)
      throws Exception {
    long uid = -1;
    try {
      uid = Long.parseLong(fUserObj.getUserUID());
    } catch (Exception e) {
      // keep the default uid, which is refused
    }
    String msg = null;
    String userName = fUserObj.getUserName();
    
    // For example, a UID string of 60001 parses to NOBODY and is refused although it is above the
    // minimum, while an unparsable string keeps -1 and is refused as below it.
    if ( (uid < UserObj.MIN_UID_USER_INTEGER_VALUE) || (uid == UMgrWrapper.NOBODY) || 
        (uid == UMgrWrapper.NOBODY4) || (uid == UMgrWrapper.NOACCESS) ) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2901",
	  userName, null, null, null);
      throw new UserException(msg);
    }
    
    SolarisShadowTable sdTable = null;
    SolarisPasswdTable pwTable = null;
    // psObj is reset only after the system-account check, because the refused path throws before
    // this point.
    psObj = null;

    try {
      // Constructing the passwd and shadow tables is fatal, each with its own message key, and
      // happens before anything is deleted.
      pwTable = new SolarisPasswdTable(scope);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2530",
	  userName, null, null, null);
      throw new UserException(msg);
    }
    try {
      sdTable = new SolarisShadowTable(scope);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2750",
	  userName, null, null, null);
      throw new UserException(msg);
    }
    
    /*****
      * must clean up shadow first.
      *****/
    try {
      // The auto-home entry is removed first. A user without an entry raises row-not-found, which
      // is ignored; any other failure only sets autohomeFailed, and deletion goes on.
      SolarisAutoHomeTable ah = new SolarisAutoHomeTable(scope);
      ah.deleteAutoHomeRow(fUserObj);
    } catch (DirectoryTableRowNotFoundException e) {
      /*****
        * it's ok this user is not in the auto home map.
        *****/
    } catch (Exception e) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAutohomeFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2047", "LM_2855",
	  userName, e.getLocalizedMessage(), null, null);
    }

    try {
      // Any shadow delete failure is recorded as shadowFailed, and deletion continues with the
      // groups.
      sdTable.deleteShadowRow(fUserObj, provUtil);
    } catch (Exception e) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setShadowFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2047", "LM_2755",
	  userName, e.getLocalizedMessage(), null, null);
    }
 
    // The user is removed by name from the primary group named in fUserObj, then from each
    // secondary group found by the group table. A primary group row that cannot be found is
    // ignored.
    GroupObj mygrp = new GroupObj();
    mygrp.setGroupName(fUserObj.getPrimaryGroup());
    String[] members = {""};
    members[0] = fUserObj.getUserName();
    try {
      performDeleteUsersFromGroup(mygrp, members);
    } catch (DirectoryTableRowNotFoundException e) {
      /*****
        * We still continue to try to delete the user
        *****/
    } catch (Exception ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
       psObj.setGroupFailed(true);
       msg = provUtil.writeLog(2, "LM_2047", "LM_2902",
	   userName, fUserObj.getPrimaryGroup(), ex.getLocalizedMessage(), null);
    }

    // All secondary groups share one try, so the first failure ends the loop, and the log names
    // the group held in mygrp at that moment.
    try {
        SolarisGroupTable tbl = new SolarisGroupTable(scope);
        Vector vSecGroups = tbl.getAllSecondaryGroups(fUserObj);
        for (int i = 0; i < vSecGroups.size(); i++) {
           mygrp.setGroupName( (String)vSecGroups.elementAt(i) );
           performDeleteUsersFromGroup(mygrp, members);
        }
    } catch (DirectoryTableRowNotFoundException e) {
      /****
        * We still continue to try to delete the user
        ****/
    } catch (Exception ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setGroupFailed(true);
       msg = provUtil.writeLog(2, "LM_2047", "LM_2904",
				userName, mygrp.getGroupName(), ex.getLocalizedMessage(),
				    null);
    }
   
    try {
      // The alias is deleted by user name alone; failures other than the two not-found cases set
      // aliasFailed.
      EmailAliasObj em = new EmailAliasObj(fUserObj.getUserName());
      SolarisAliasesTable alias = new SolarisAliasesTable(scope);
      alias.deleteEmailRow(em);
    } catch (DirectoryTableRowNotFoundException e) {
      /****
        * We still continue to try to delete the user
        ****/
    } catch (UserMgrNameNotFoundException ne) {
      // it is ok if we cant find the alias, hence the catch
    } catch (Exception ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
       msg = provUtil.writeLog(2, "LM_2047", "LM_2905", userName,
           ex.getLocalizedMessage(), null, null);
    }
    
    // User Attribute
    UserAttrObj userAttr = null;
    // userAttrDelete is called whether or not an attribute string was given; without one it
    // receives a null attribute object.
    if (fUserObj.getAttrKey() != null) {
      userAttr = new UserAttrObj(fUserObj.getUserName());
      userAttr.putAttributeString(fUserObj.getAttrKey());
      userAttr.setUserType(fUserObj.getUserType());
    }
    try {
      UserAttrUpdate attrUpdate = new UserAttrUpdate(provUtil, scope);
      attrUpdate.userAttrDelete(fUserObj.getUserName(), userAttr);
    } catch (Exception ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setUserattrFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2047", "LM_2906",
	  userName, ex.getLocalizedMessage(), null, null);
    }
    
    //Project
    if (!deletePrimaryProject(userName)) {
      // deletePrimaryProject reports failure only through its return value, turning every
      // exception into false, so this test is the only way a primary-project failure shows up
      // here.
      if (psObj == null)
        psObj = new PartialSuccessObject();
      psObj.setProjectFailed(true);
      fUserObj.setPSobj(psObj);      
    }
    // deleteSecondaryProjects returns false only for a DirectoryTableException; other errors are
    // logged inside it and still count as success here.
    if (!deleteSecondaryProjects(userName)) {
      if (psObj == null) 
        psObj = new PartialSuccessObject();
      psObj.setProjectFailed(true);
      fUserObj.setPSobj(psObj);      
    } 
    
    /*****
      * The passwd row is deleted last, after the other tables.
      *****/
    try {
      // Unlike the earlier steps, any failure here aborts with UserException, which replaces any
      // partial-success flags gathered above.
      pwTable.deletePasswdRow(fUserObj);
    } catch (DirectoryTableRowNotFoundException e) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2536", userName,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableInvalidParameterException ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2530", userName,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2532", userName,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2534", userName,
	  null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableDoesNotExistException ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2531", userName,
	  null, null, null);
      throw new UserException(msg);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2047", "LM_2535", userName,
	  ex.getLocalizedMessage(), null, null);
      throw new UserException(msg);
    }

    /*****
     * Done! Now decide what to return;
     *****/
    if (psObj != null) {
      // Reached only after the passwd row is gone; a non-null psObj reports through
      // PartialSuccessException that some related table step failed.
      msg = provUtil.writeLog(2, "LM_2027", "LM_2907", userName,
	  null, null, null);
      throw new PartialSuccessException(msg);
    } else {
      msg = provUtil.writeLog(0,"LM_2044", "LM_2052", userName,
	  null, null, null);
    }
  }
  
  /**
   * Updates an account and can rename it: getUserName holds the current name and getNewName the
   * target. The passwd row is modified first, and a shadow rename follows when the name changes;
   * both are fatal on failure. The alias, shadow fields, groups, auto-home entry, user attributes
   * and projects come next, each recording failures in psObj.
   */
  public synchronized void modifyUser(FlatUserObj fUserObj, ProviderUtility provUtil, CIMObjectPath objPath)
      throws Exception {
    String msg = "";
    // userName is captured before the defaulting below, so when no new name is given the log
    // messages receive null or the blank string, not the old name.
    String userName = fUserObj.getNewName();
    String oldName = fUserObj.getUserName();

    
    if (fUserObj.getNewName() == null)
       fUserObj.setNewName(oldName);
     
    String newName = fUserObj.getNewName();
    // A blank new name counts as no rename. For example, a new name of spaces makes newName equal
    // oldName, and the rename branches below are skipped.
    if (newName.trim().length() == 0) {
      /*****
        * no new name given
        *****/
      fUserObj.setNewName(oldName);
      newName = oldName;
    }
    
    SolarisPasswdTable pw = null;
    SolarisShadowTable sd = null;
    try {
      pw = new SolarisPasswdTable(scope);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2525", userName,
	  null, null, null);
      throw new UserException(msg);
    }
    try {
      sd = new SolarisShadowTable(scope);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2745", userName,
	  null, null, null);
      throw new UserException(msg);
    }
    
    /*****
      * by now, oldName, newName and userName
      * have been set appropriately
      *****/
    
    /*****
      * first modify passwd
      *****/
    try {
      // The passwd row is changed first, and every error here is fatal.
      pw.modifyPasswdRow(fUserObj);
    } catch (DirectoryTableInvalidParameterException ex) {
	msg = provUtil.writeLog(2, "LM_2005", "LM_2520",
	    userName, null, null, null);
        throw new UserException(msg);
    } catch (DirectoryTableAccessException ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2522",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableConnectionException ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2524",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableDoesNotExistException ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2521",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (DirectoryTableRowNotFoundException ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2526",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (UserMgrNameAlreadyInUseException ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2518",
	  userName, null, null, null);
      throw new UserException(msg);
    } catch (Exception ex) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2525",
          userName, ex.getLocalizedMessage(), null, null);
      throw new UserException(msg);
    }
    // psObj is reset only after the fatal passwd step succeeds; everything below adds to this
    // fresh state.
    psObj = null;
    
    if (! oldName.equals(newName)) {
      /****
        * name has changed
        *****/
      try {
        // A rename moves the shadow entry from oldName to newName. Failures here are fatal with
        // the passwd row already changed, and the UserException carries a fixed key string rather
        // than the text returned by writeLog.
        sd.modifyShadowUsername(newName, oldName, provUtil);
      } catch (DirectoryTableInvalidParameterException ex) {
        msg = provUtil.writeLog(2, "LM_2005", "LM_2740", null,
	    null, null, null);
        throw new UserException("LM_2090");
      } catch (DirectoryTableAccessException ex) {
        msg = provUtil.writeLog(2, "LM_2005", "LM_2742",
	    userName, null, null, null);
        throw new UserException("LM_2092");
      } catch (DirectoryTableConnectionException ex) {
        msg = provUtil.writeLog(2, "LM_2005", "LM_2744",
	    userName, null, null, null);
        throw new UserException("LM_2094");
      } catch (DirectoryTableDoesNotExistException ex) {
        msg = provUtil.writeLog(2, "LM_2005","LM_2741",
	    userName, null, null, null);
        throw new UserException("LM_2094");
      } catch (DirectoryTableRowNotFoundException ex) {
        msg = provUtil.writeLog(2, "LM_2005","LM_2747",
	    userName, null, null, null);
        throw new UserException("LM_2094");
      } catch (Exception ex) {
        msg = provUtil.writeLog(2, "LM_2005","LM_2745",
	    userName, ex.getLocalizedMessage(), null, null);
        throw new UserException("LM_2100");
      }
    }

    /*******
      * this may be an addition of a password, or
      * just a modification of shadow.
      * However, we dont know which, so depending
      * upon the forcemodify boolean, is how we
      * proceed
      *******/
    if (fUserObj.getUserType().equals("normal")) {
      SolarisAliasesTable at = new SolarisAliasesTable(scope);
      EmailAliasObj em = new EmailAliasObj(newName);
      
      try {
        // The alias lookup under the old name decides the path. If the alias exists, it may be
        // rewritten under the new name; if the lookup throws, the outer catch adds a new alias
        // when a mail server is given. For example, renaming alice to alicia with server mailhost
        // writes alicia@mailhost, and the update is keyed by alice.
        EmailAliasObj tmpEm = at.getEmailRow(oldName);
        String mailServer = fUserObj.getMailServer();
        String aliasExp =
	  new String(newName+"@"+mailServer);
        // This compares the stored alias name against the full expansion, so the test usually
        // differs and the alias is rewritten; without a mail server it is left as it is.
        if ((mailServer != null) && (mailServer.trim().length() > 0) &&
            (! (oldName.equals(newName)) ||
	    !(tmpEm.getAliasName().equals(aliasExp)) ||
	    fUserObj.getMailBoxForceModify())) {
	  em.setAliasExpansion(aliasExp);
	  try {
	    at.modifyEmailRow(em, oldName);
	  } catch (DirectoryTableRowNotUniqueException ex) {
	    if (psObj == null)
	      psObj = new PartialSuccessObject();
	    psObj.setAliasFailed(true);
	    msg = provUtil.writeLog(2, "LM_2005", 
	        "LM_2913", userName, ex.getLocalizedMessage(), null, null);
	  } catch (DirectoryTableAccessException ex) {
	    if (psObj == null)
	      psObj = new PartialSuccessObject();
	    psObj.setAliasFailed(true);
	    msg = provUtil.writeLog(2, "LM_2005", "LM_2092",
	        userName, null, null, null);
	  } catch (DirectoryTableConnectionException ex) {
	    if (psObj == null)
	      psObj = new PartialSuccessObject();
	    psObj.setAliasFailed(true);
	    msg = provUtil.writeLog(2, "LM_2005", "LM_2094",
	        userName, null, null, null);
	  } catch (Exception ex) {
            if (psObj == null)
              psObj = new PartialSuccessObject();
            psObj.setAliasFailed(true);
            msg = provUtil.writeLog(2, "LM_2005", "LM_2913",
		userName, ex.getLocalizedMessage(), null, null);
	  }
        }
      } catch (Exception ex) {
        // no alias found, add one if a mail server is given
        try {
          String mailServer = fUserObj.getMailServer();
          if ( (mailServer == null) || (mailServer.trim().length() == 0) )
              ; //  do nothing, ok
          else {
            String aliasExp =
	      new String(newName+"@"+mailServer);
            em.setAliasExpansion(aliasExp);
            at.addEmailRow(em);
          }
        } catch (Exception e) {
          if (psObj == null)
	    psObj = new PartialSuccessObject();
          psObj.setAliasFailed(true);
          msg = provUtil.writeLog(2, "LM_2005", "LM_2913",
	      userName, ex.getLocalizedMessage(), null, null);
        }
      }
    }
    
    // The object's user name is switched on purpose. It is newName here so the shadow row is
    // written under the new name, oldName for the group and auto-home lookups, newName again for
    // the new auto-home row, and oldName for the attribute update.
    fUserObj.setUserName(newName);
    try {
      // pwdForceModify chooses between adding and modifying the shadow row, and both need the
      // password right. Without that right the shadow row is left as it is, and the step is
      // recorded in psObj with a log entry.
      if (fUserObj.getPwdForceModify()) {
        // In this case, force modify means add a shadow row.
        if ( provUtil.testRights(USER_PSWD_RIGHT, (CIMObjectPath)null) )
          sd.addShadowRow(fUserObj, provUtil);
        else {
          if (psObj == null) 
            psObj = new PartialSuccessObject();
          psObj.setAliasFailed(true);
          msg = provUtil.writeLog(2, "LM_2005", "LM_2923",
	      userName, null, null, null);
        }
      } else {
        if ( provUtil.testRights(USER_PSWD_RIGHT, (CIMObjectPath)null) )
          sd.modifyShadowRow(fUserObj, provUtil);
        else {
         if (psObj == null) 
            psObj = new PartialSuccessObject();
          psObj.setAliasFailed(true);
          msg = provUtil.writeLog(2, "LM_2005", "LM_2923",
	      userName, null, null, null);
        }
      }
    } catch (DirectoryTableInvalidParameterException ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2740", null,
	  null, null, null);
    } catch (DirectoryTableAccessException ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2742",
	  userName, null, null, null);
    } catch (DirectoryTableConnectionException ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2744",
	  userName, null, null, null);
    } catch (DirectoryTableDoesNotExistException ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2741",
	  userName, null, null, null);
    } catch (DirectoryTableRowNotFoundException ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2747",
	  userName, null, null, null);
    } catch (Exception ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setAliasFailed(true);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2745",
	  userName, ex.getLocalizedMessage(), null, null);
    }
    // The name goes back to the old one so getAllSecondaryGroups finds the memberships as
    // currently stored; the member array also holds the old name for the removal.
    fUserObj.setUserName(oldName);
    GroupObj mygrp = new GroupObj();
    mygrp.setGroupName(fUserObj.getPrimaryGroup());
    String[] members = {""};
    members[0] = oldName;
    // grpName is set only in the add loop, so a GroupNotFoundException message names the group
    // being added, or null if the failure came earlier.
    String grpName                              = null;

    // The old name is removed from every current secondary group, then newName is added to each
    // requested group, all in one try, so the first failure stops the rest. For example, renaming
    // alice to alicia with current groups staff, dev and requested staff, qa removes alice from
    // staff and dev and adds alicia to staff and qa.
    try {
      /********
        * we delete the user from all the "old" Secondary Groups
        ********/
      SolarisGroupTable tbl = new SolarisGroupTable(scope);
      Vector vSecGroups = tbl.getAllSecondaryGroups(fUserObj);
      for (int i = 0; i < vSecGroups.size(); i++) {
        mygrp.setGroupName( (String)vSecGroups.elementAt(i) );
        performDeleteUsersFromGroup(mygrp, members);
      }
      
      /********
        * and now we must add the newUserName to all the "new"
        * Secondary Groups
        ********/
      if ( (fUserObj.getSecondaryGroups() == null) ||
          (fUserObj.getSecondaryGroups().size() == 0) )
        ; //it's ok
      else {
        Vector vGrps = fUserObj.getSecondaryGroups();
        String[] newMembers = {""};
        newMembers[0] = newName;
        mygrp = new GroupObj();
        for (int i = 0; i < vGrps.size(); i++) {
          grpName = (String)vGrps.elementAt(i);
  	  mygrp.setGroupName(grpName);
  	  performAddUsersToGroup(mygrp, newMembers);
        }
      }
    } catch (GroupNotFoundException ex) {
      if (psObj == null)
        psObj = new PartialSuccessObject();
      psObj.setGroupFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2922",
          userName, grpName, null, null);
    } catch (Exception ex) {
      if (psObj == null)
	psObj = new PartialSuccessObject();
      psObj.setGroupFailed(true);
      fUserObj.setPSobj(psObj);
      msg = provUtil.writeLog(2, "LM_2005", "LM_2912",
	  userName, mygrp.getGroupName(), ex.getLocalizedMessage(), null);
    }
    
    // Removal of the old auto-home row is attempted every time, ignoring errors, since fUserObj
    // still carries oldName. The row is re-added under newName only when automount is requested,
    // so turning automount off just removes it.
    try {
      SolarisAutoHomeTable ah = new SolarisAutoHomeTable(scope);
      ah.deleteAutoHomeRow(fUserObj);
    } catch (Exception ex) {
      // it is ok if this call fails.
    }

    fUserObj.setUserName(newName);
    if (fUserObj.getAutoMountHomeDir()) {
      SolarisAutoHomeTable ahTable = new SolarisAutoHomeTable(scope);
      try {
        ahTable.addAutoHomeRow(fUserObj);
      } catch (DirectoryTableInvalidParameterException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2005", "LM_2840",
	    userName, null, null, null);
      } catch (DirectoryTableAccessException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2005", "LM_2842",
	    userName, null, null, null);
      } catch (DirectoryTableConnectionException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2005", "LM_2844",
	    userName, null, null, null);
      } catch (DirectoryTableDoesNotExistException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2005", "LM_2841",
	    userName, null, null, null);
      } catch (DirectoryTableRowNotFoundException ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2005", "LM_2847",
	    userName, null, null, null);
      } catch (Exception ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
	psObj.setAutohomeFailed(true);
	fUserObj.setPSobj(psObj);
	msg = provUtil.writeLog(2, "LM_2005", "LM_2845",
	    userName, ex.getLocalizedMessage(), null, null);
      }
    }
    
    fUserObj.setUserName(oldName);
    // The following line is neccesary to handle when the user
    // attributes contain the userName...
    String newAttributes = fUserObj.getAttrKey();  
    String flatPrimaryProject = fUserObj.getPrimaryProject();
    // User attributes are rewritten when the account is renamed or a new attribute string is
    // given. With no new string, the stored record is read and renamed; otherwise a fresh record
    // with the new name and type is built from the string. userAttrModify is keyed by oldName,
    // which is why the name was restored just above.
    if (!oldName.equals(newName) || (newAttributes != null)) {
      try {
        UserAttrUpdate attrUpdate = new UserAttrUpdate(provUtil, scope);        
        UserAttrObj userAttr = null;
        if (newAttributes == null) {
          // The only time we are here is if the name of the account have changed
          // We now need to read in the user attributes, and set the
          // name inside it to the new name.
          userAttr = attrUpdate.userAttrRead(oldName);
	  if (userAttr != null)
	    userAttr.setUserName(newName);
        } else {
          userAttr = new UserAttrObj(newName, fUserObj.getUserType());
          userAttr.putAttributeString(newAttributes);
        }        
        String attrPrimaryProject = null;
                
        if (userAttr != null)
          userAttr.getPrimaryProject();
        // For normal users the project key is removed from the record. Their primary project is
        // handled by modifyPrimaryProject below, which stores it in user_attr itself for names
        // other than the default and staff projects. For other types, a given flat primary project
        // is stored in the record.
        if (fUserObj.getUserType().equals("normal")) {
          if (userAttr != null) {
            userAttr.clearAttribute("project");
          }
        }
        else {
          if (attrPrimaryProject == null) {
            if (flatPrimaryProject != null) 
              userAttr.setPrimaryProject(flatPrimaryProject);
          }
          else {
            if (flatPrimaryProject != null)
              userAttr.setPrimaryProject(flatPrimaryProject);
          }
        }
        attrUpdate.userAttrModify(oldName, userAttr, objPath);
      } catch (UserException ex) { 
	if (psObj == null)
	  psObj = new PartialSuccessObject();
        psObj.setUserattrFailed(true);
        fUserObj.setPSobj(psObj);
        msg = provUtil.writeLog(2, "LM_2005", "LM_2914",
	    userName, ex.getLocalizedMessage(), null, null);
      } catch (Exception ex) {
	if (psObj == null)
	  psObj = new PartialSuccessObject();
        psObj.setUserattrFailed(true);
        fUserObj.setPSobj(psObj);
	msg = provUtil.writeLog(2, "LM_2005", "LM_2914",
				userName, ex.getLocalizedMessage(), null, null);
      }
    }   
    
   
    
    // modify project
    boolean result = true;
    // For a renamed normal user, the old name's primary project entry is deleted before the new
    // name's project is set. Either failure, or an exception, sets projectFailed.
    if (fUserObj.getUserType().equals("normal")) {
      try {
        if (!oldName.equals(newName)) 
          result = deletePrimaryProject(oldName);
        if ((flatPrimaryProject != null) &&
            (flatPrimaryProject.trim().length() > 0)) {
          if (!modifyPrimaryProject(newName, flatPrimaryProject))
            result = false;
        }
      } catch (Exception e) {
        result = false;
      }
      if (!result) {
        if (psObj == null) 
          psObj = new PartialSuccessObject();
        psObj.setProjectFailed(true);
        fUserObj.setPSobj(psObj);
      }
    }
    
    // On rename the old name is first removed from every project, so modifySecondaryProjects finds
    // no current memberships for newName and adds all requested projects. For example, renaming
    // alice to alicia with requested eng, qa puts alicia in eng and qa and takes alice out of
    // every project.
    result = true;    
    try {
      if (!oldName.equals(newName)) 
        result = deleteSecondaryProjects(oldName);
      if (!modifySecondaryProjects(newName, fUserObj.getSecondaryProjects()))
        result = false;
      if (!result) {
        if (psObj == null) 
          psObj = new PartialSuccessObject(); 
        psObj.setProjectFailed(true);
        fUserObj.setPSobj(psObj);
      }
    } catch (Exception e) {
      if (psObj == null)
        psObj = new PartialSuccessObject();
      psObj.setProjectFailed(true);
      fUserObj.setPSobj(psObj);
    }

    
    // Same ending as addUser and deleteUser: recorded flags become a PartialSuccessException,
    // otherwise a success entry is logged.
    if (psObj != null) {
      msg = provUtil.writeLog(2, "LM_2005", "LM_2915",
	  userName, null, null, null);
      throw new PartialSuccessException(msg);
    } else {
      msg = provUtil.writeLog(0, "LM_2004", "LM_2053",
	  userName, null, null, null);
    }
  }
  
  private String parseForMailServer(String exp, String userName)
      throws Exception {    
    if (exp.trim().length() == 0) {
      // it is bogus
    }
    
    StringTokenizer tk = new StringTokenizer(exp, "@");
    if (tk.countTokens() < 2) {
      // it is bogus
    }
    String tmp = tk.nextToken();
    if (!tmp.equals(userName)) {
      // it is bogus
    }
    if (!tk.hasMoreTokens()) {
      // it is bogus
      throw new Exception("Failed");
    } else {
      tmp = tk.nextToken();
    }
    return tmp;
  }
  
  // assumes that grp.setName is called and all target members are in array
  private GroupObj performAddUsersToGroup(GroupObj grp, String[] members)
      throws Exception {
    // A group without a name is returned untouched, without reading any table.
    if (grp.getGroupName() == null)
      return grp;
    

    SolarisGroupTable grpTable = null;
    
    try {
      grpTable = new SolarisGroupTable(scope);
      // The full row read by name replaces the local reference, so the member list below comes
      // from the table.
      grp = grpTable.getGroupRow(grp);
    } catch (Exception ex) {
      throw ex;
    }
    
    // need to check for dups as well
    try {
      String users = SolarisGroupTable.formatMembersIntoString
	  (grp.getGroupUsers());
      
      if (users != "")
	users = users.concat(",");
        
      // Wrapping the list in commas makes the search match whole names only: ,bob, is not found
      // inside ,bobby,. For example, members ann,bob plus the request bob, cy give the test string
      // ,ann,bob,, which already holds ,bob,, so only cy is appended. After the trailing comma is
      // dropped, the list is ann,bob,cy.
      String testUsers = new StringBuffer().append(",").append(users).
          append(",").toString();
        
      for (int i = 0; i < members.length; i++) {      
	String tryUser = new StringBuffer().append(",").append(members[i]).
            append(",").toString();
	if (testUsers.indexOf(tryUser) == -1) {
	  users = users.concat(members[i]);
	  users = users.concat(",");
	}
      }
      // remove last ","
      users = users.substring(0, users.length()-1);
      grp.setGroupUsers( SolarisGroupTable.parseMembersIntoArray(users) );

      /****
        * before modifying, lets check if the group exists
        * if it does not, then throw a group not found
        * exception
        ****/
        if (grp.getGroupID() != null) {
        // The row is written only when it carries a group ID, and only after doesGroupExist
        // confirms the group; otherwise GroupNotFoundException is thrown. Without an ID nothing is
        // written, and the updated object is just returned.
        boolean bGrp = grpTable.doesGroupExist(grp);
        if (bGrp == false)
          throw new GroupNotFoundException("");
        grpTable.modifyGroupRow(grp);
      }
    } catch (Exception ex) {
      throw ex;
    }
    return grp;
  }
  
  /**
   * Rebuilds the member list without any name in members and writes the row back even when nothing
   * was removed. For example, ann,bob,cy minus bob becomes ann,cy. Lookup errors, including
   * row-not-found, propagate to the caller.
   */
  private GroupObj performDeleteUsersFromGroup(GroupObj grpObj, String[] members)
      throws Exception {
    SolarisGroupTable grpTable = new SolarisGroupTable(scope);
    
    GroupObj localGroup = grpTable.getGroupRow(grpObj);
    
    String[] usersArray = localGroup.getGroupUsers();
    String users = "";
    boolean delThisOne = false;
    for (int i = 0; i < usersArray.length; i++) {
      for (int j = 0; j < members.length; j++) {
	if (usersArray[i].equals(members[j]))
	  delThisOne = true;
      }
      // delThisOne is reset after each skipped name, so the next member is judged afresh.
      if (! delThisOne) {
	if (!users.equals(""))
	  users = users.concat(",");
	users = users.concat(usersArray[i]);
      } else
	delThisOne = false;
    }
    
    localGroup.setGroupUsers( SolarisGroupTable.parseMembersIntoArray(users) );
    grpTable.modifyGroupRow(localGroup);
    
    return localGroup;
  }

  /**
   * Treats null, an empty Vector, or a Vector whose first element is blank as empty. Elements
   * after the first are not checked, and the first must be a String.
   */
  private boolean isVectorEmpty(Vector v1){
    if(v1 == null) return true;
    if(v1.isEmpty()) return true;
    String dblCheck = (String) v1.elementAt(0);
    if(dblCheck.trim().length() == 0) return true;
    return false;
  }
    
  /**
   * Reports success as a boolean instead of throwing. For the default or staff project, it deletes
   * the project named user.<userName> and succeeds even if that delete throws ProjectException.
   * For a user. or group. project, it requires another project with the same ID. It then stores
   * the name as the primary project in user_attr, creating the record if absent.
   */
  private boolean modifyPrimaryProject(String userName, String primaryProject) 
      throws Exception {
    SolarisProjectTable pt;
    SolarisUserAttrTable uat;
    ProjectObj projObj;
    ProjectObj actualProj;
    
    try {
      if (isNISPlusScope) 
        return true;            
      pt = new SolarisProjectTable(scope);
      uat = new SolarisUserAttrTable(scope);
      projObj = new ProjectObj(primaryProject);
      actualProj = null;
    
      // A ProjectException from the lookup is ignored and projObj keeps just the name; other
      // directory errors give false at once.
      try {
        // Queries the project table to see if the project exists
        projObj = pt.getProjectRow(projObj);
      } catch (ProjectException pe) {  
      } catch (DirectoryTableException de) {
        return false;
      }
            
      // If the primary project is one of the two transition defaults
      // there will be no actual project being used to direct the primary group,
      // the userXXX or groupXXX projects will, so delete that ID project
      if (primaryProject.equals(pt.DEFAULT_PROJECT_NAME) || 
          primaryProject.equals(pt.STAFF_PROJECT_NAME)) {
        ProjectObj userDot = new ProjectObj("user." + userName);
        try {
          pt.deleteProjectRow(userDot);
        } catch (ProjectException pe) {
          return true;
        }
        return true;
      } else { 
        // Search the project table to find out if there is already a project 
        // with the same ID, this would mean that the user wants to use a actual
        // project as their primary, so the actual project must be used, not 
        // the userXXX or groupXXX project.
          if (primaryProject.startsWith("user.") ||
              primaryProject.startsWith("group.")) {
            // For example, a primary project group.staff with the same ID as project eng passes,
            // while one whose ID matches only user. or group. projects returns false.
            actualProj = getActualProject(pt, projObj.getProjectID());
            if (actualProj == null)
              return false;            
          }
          
        // Store the name of the primary project in user_attr
        if (uat == null) 
          return false;
        UserAttrObj uao = uat.readUserAttr(userName);
        if (uao == null) 
          uao = uat.newUserAttr(userName);
        uao.setPrimaryProject(primaryProject);
        uat.writeUserAttr(uao);
        return true;
      }      
    } catch (DirectoryTableException ex) {
      return false;
    } catch (Exception ex) {
      return false;
    }
  }
    
  /**
   * Reads the user's attribute record and asks it to drop its current primary project; a user
   * without a record counts as success. Any exception is logged and gives false.
   */
  private boolean deletePrimaryProject(String userName) {
    try {      
      if (isNISPlusScope) 
        return true;
      SolarisProjectTable pt = new SolarisProjectTable(scope);    
      SolarisUserAttrTable uat = new SolarisUserAttrTable(scope);
      
      if (uat == null) 
        return false;
      UserAttrObj uao = uat.readUserAttr(userName);
      if (uao != null) {
        String primaryProjectArray[] = new String[1];
        primaryProjectArray[0] = uao.getPrimaryProject();
        uao.delPrimaryProject(primaryProjectArray);
      } 
    } catch (Exception ex) {
      provUtil.writeLog(2, "LM_2047", "LM_2950",
			userName, ex.getLocalizedMessage(), null, null);
      return false;
    }
    return true;
  }
  
  // List editing
  private boolean deleteSecondaryProjects(String userName) 
      throws Exception {
    // Removes the user from the member list of every project that has it. Each list is sorted in
    // place so binarySearch can find the name, so a rewritten list comes out sorted. For example,
    // members cy, ann, bob minus bob become ann, cy.
    try {    
      if (isNISPlusScope) 
        return true;       
      SolarisProjectTable pt = new SolarisProjectTable(scope);
        
      // Populate a vector with the projects' object
      Enumeration allProjects = pt.getAllProjectRows().elements();

      ProjectObj tempProjObj;
      String[] users = null;
      // Loop through each project, removing the user from every project
      // they are a part of
      while (allProjects.hasMoreElements()) {
        tempProjObj = (ProjectObj)allProjects.nextElement();
        users = tempProjObj.getProjectUsers();
        // j counts names copied into newUsers and also marks a write: a project is modified only
        // when j is above zero, and the sole-member case sets j to 1 so an empty list is written.
        int j = 0;
        String[] newUsers = null;

	if (users != null) {  // There must be a member to remove!
	  Arrays.sort(users);
	  if (Arrays.binarySearch(users, userName) >= 0) {
	    /*
	      The User is a part of the project
	    */
	    if (users.length == 1) {  // sole member, empty users list
	      newUsers = new String[0];
	      j = 1;
	    } else {
	      newUsers = new String[users.length - 1];
	      /*
		Loop to create an array of the correct size,
		and populate it  with old members, minus the one
		that is being deleted.
	      */
	      for (int i = 0; i < users.length ; i++) {
		if (!userName.equals(users[i])) {
		  newUsers[j]=users[i];
		  j++;
		}
	      }
	    }
	    /*
	      Checks the results the above loop, and modifies the 
	      current project if a different user set had effected the set
	      , not to forget that if j = 0 then the project will not be modifed
	    */
	  }
        }
        if (j > 0) {
          tempProjObj.setProjectUsers(newUsers);
          pt.modifyProjectRow(tempProjObj);
        }
      }  
    } catch (DirectoryTableException dte) {
      // Only DirectoryTableException yields false; other exceptions are logged, and the method
      // still returns true.
      provUtil.writeLog(2, "LM_2047", "LM_2951",
			userName, dte.getLocalizedMessage(), null, null);
      return false;
    } catch (Exception e) { 
      provUtil.writeLog(2, "LM_2047", "LM_2951",
			userName, e.getLocalizedMessage(), null, null);
    }    
    return true;
  }  
  
  // List editing
  private boolean modifySecondaryProjects(String userName, Vector addProjectNames) 
      throws Exception {
    // Brings the user's secondary projects in line with addProjectNames using one full read of the
    // project table. Names in both sets are left alone and removed from the given Vector, current
    // projects that are not requested lose the user, and the remaining requested projects gain it.
    // For example, current eng, ops and requested ops, qa remove the user from eng and add it to
    // qa. Any exception gives false.
    try {        
      if (isNISPlusScope) 
        return true;
      if (addProjectNames == null)
        return true;      
      SolarisProjectTable pt = new SolarisProjectTable(scope);        
      // get project names for secondary projects to add.
      // get projects for secondary projects to delete
      // need all projects (and users) in memory
      Vector allProjects = pt.getAllProjectRows();
      Enumeration curSecProjects = getSecondaryProjects(userName, allProjects).elements();
    
      // contains names
      Vector delProjectNames = new Vector(20);
    
      ProjectObj tempProject = null;
      String tempProjectName = null;
    
      while(curSecProjects.hasMoreElements()) {
        tempProject = (ProjectObj) curSecProjects.nextElement();
        tempProjectName = tempProject.getProjectName();
        if (addProjectNames.contains(tempProjectName))
          addProjectNames.remove(tempProjectName);
        else
          delProjectNames.add(tempProjectName);
      }
    
      Enumeration deletes = delProjectNames.elements();
      ProjectObj tempProjObj;
      String[] users = null;
      Vector vUsers = null;
      while (deletes.hasMoreElements()) {
        tempProjObj = new ProjectObj((String)deletes.nextElement());
        tempProjObj = pt.getProjectRow(tempProjObj);
        users = tempProjObj.getProjectUsers();
        // Each project being dropped has its list rebuilt without every occurrence of the user
        // name.
        vUsers = new Vector(users.length);
      
        for(int q = 0; q < users.length; q++) {
          if (!userName.equals(users[q]))
            vUsers.add(users[q]);
        }
        tempProjObj.setProjectUsers(toStringArray(vUsers));
        pt.modifyProjectRow(tempProjObj);
      }

      if (addProjectNames != null) {
        Enumeration adds = addProjectNames.elements();
        while (adds.hasMoreElements()) {
          tempProjObj = new ProjectObj((String)adds.nextElement());
          tempProjObj = pt.getProjectRow(tempProjObj);
          users = tempProjObj.getProjectUsers();
          // A project with no member array starts a new list. The user is appended without a
          // duplicate check, since projects already holding the name were removed from the request
          // above.
          if (users != null) {
            vUsers = new Vector(users.length);
            for (int i = 0; i < users.length; i++)
              vUsers.add(users[i]);
          } else {
            vUsers = new Vector();
          }
          vUsers.add(userName);
          tempProjObj.setProjectUsers(toStringArray(vUsers));
          pt.modifyProjectRow(tempProjObj);                      
        }
      }
    } catch (DirectoryTableException dte) {
      return false;
    } catch (Exception e) {
      return false;
    }    
    return true;
  } 
    
  //-------------------------------------------------------------------------
  // private helpers
  //------------------------------------------------------------------------- 
    
  // get the front end project that maps to the projID
  private ProjectObj getActualProject(SolarisProjectTable pt, String ID) {
    // Finds the first project whose ID equals ID and whose name starts with neither user. nor
    // group.; returns null when there is none, on any error, or in NIS+ scope.
    try {
      if (isNISPlusScope) 
        return null;      
      Vector allProjects = pt.getAllProjectRows();          
      ProjectObj projEntry = null;
      // Using the vector of all projects, begin looping through them
      Enumeration e = allProjects.elements();
      String projName = null;
      while (e.hasMoreElements()) {
        projEntry = (ProjectObj)e.nextElement();
        if (projEntry != null) {
          projName = projEntry.getProjectName();
          if (!(projName.startsWith("user.")) &&
              !(projName.startsWith("group.")) &&
                (ID.equals(projEntry.getProjectID())))
            return projEntry;            
        }        
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }
  
  //get the secondary projects (vector of projectObj) for a given user.
  private Vector getSecondaryProjects(String user, Vector allProjects) {    
    // Collects the projects whose member list contains user, in table order; the break adds a
    // project once even if the name is listed twice. A null allProjects makes it read the table
    // itself, and a null user, NIS+ scope or any error returns null.
    try {
      if ((user == null) || (isNISPlusScope)) 
        return null;
      if (allProjects == null) {
        SolarisProjectTable pt = new SolarisProjectTable(scope);   
        allProjects = pt.getAllProjectRows();        
      }
      Vector secondaryProjects = new Vector(20);      
      ProjectObj projEntry = null;
    
      String[] allUsers = null;
      Enumeration e = allProjects.elements();
      while (e.hasMoreElements()) {
        projEntry = (ProjectObj)e.nextElement();
        allUsers = projEntry.getProjectUsers();
        for (int i = 0; allUsers != null && i < allUsers.length; i++) {
          if (allUsers[i].equals(user)) {
            secondaryProjects.add(projEntry);
            break;
          }
        }
      }
      return secondaryProjects;
    } catch (Exception e) { 
      return null;
    }
  }
  
  // get project names (Vector of String) of secondary projects for a given user
  private Vector getSecondaryProjectNames(String user, Vector allProjects) {    
    // Maps getSecondaryProjects to project names in the same order; a null from it ends in the
    // catch, so this also returns null.
    try {
      if ((user == null) || (isNISPlusScope)) 
        return null;
      Vector projectNames = new Vector(20);
      ProjectObj projEntry = null;    
      Enumeration e = getSecondaryProjects(user, allProjects).elements();
      while(e.hasMoreElements()) {
        projEntry = (ProjectObj)e.nextElement();
        projectNames.add(projEntry.getProjectName());
      }
      return projectNames;
    } catch (Exception e) {    
      return null;
    }
  }
    
  // Given a vector of strings, return an array of strings (like getUsers())
  private String[] toStringArray(Vector v) {
    // Copies the Vector's elements in order; a null Vector or a non-String element ends in the
    // catch and gives null.
    try {
    Enumeration e = v.elements();
    String[] s = new String[v.size()];
    int i = 0;
    while (e.hasMoreElements()) {
      s[i] = (String)e.nextElement();
      i++;
    }
    return s;
    } catch (Exception e) { 
      return null;
    }
  }

  /**
   * Sets isNISPlusScope by comparing the scope type reported by provUtil exactly with nisplus, and
   * returns it; the constructor calls it once and ignores the result.
   */
  private boolean isScopeNISPlus() {
    String myScopeType = provUtil.getScopeType(scope);

    if (!(myScopeType.equals("nisplus")))
      isNISPlusScope = false;
    else
      isNISPlusScope = true;

    return isNISPlusScope;
  }
   
}
