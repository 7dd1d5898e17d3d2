/*
 * Reads, adds, changes, renames and deletes one user's row in the "shadow" directory table of a
 * scope. For scopes whose type is "nisplus", it also keeps the cred table in step by running
 * nistbladm and nisaddcred. Each public method first calls openShadowTable, which stores the
 * table's column numbers in instance fields, then matches rows by user name, and finally calls
 * closeShadowTable in a finally block, which resets those numbers to zero. Dates move between
 * SolAccountAttr.DATE_FORMAT text in GMT and day counts since the epoch. Passwords arrive
 * encrypted, are decrypted through ProviderUtility and are hashed by AdminSecurityUtil before
 * being stored. An account is marked locked by putting accountLockedValue at the start of the
 * password column.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;
import com.sun.wbem.solarisprovider.usermgr.common.AdminSecurityUtil;
import com.sun.wbem.solarisprovider.usermgr.common.SolAccountAttr;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableAccessException;
import com.sun.wbem.utility.directorytable.DirectoryTableConnectionException;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
**
** This class manipulates the user's shadow table and, for NIS+ scopes,
** the matching entries in the cred table.
**
*/

public class SolarisShadowTable {

  /**
   * Name given to DirectoryTable.open, and also used as the message of the row-not-found exception
   * thrown by getShadowRow.
   */
  private static String                 tableName = "shadow";
  private String                        emptyString = new String("");
  private String                        fileType = new String("File");
  /**
   * 24 * 60 * 60; the divisor that turns epoch seconds into the day counts the shadow table
   * stores, and the multiplier that turns them back.
   */
  private long                          secondsInaDay = 86400;
  /**
   * Both date conversions use this zone, so a day count always maps to a GMT calendar day whatever
   * the host's own zone is.
   */
  private String                        GMT_TIMEZONE = new String("GMT");
  
  /**
   * Empty password text. addShadowRow replaces an empty value with accountLockedValue;
   * modifyShadowRow may store it as is, which leaves the account with no password.
   */
  private String                        nullPassword = "";


  //
  // Locked Password Value (clear text indicator that acct is locked)
  //
  private String                        accountLockedValue
               = UMgrNative.getLockString();


  /**
   * Fixed at construction. It selects the DirectoryTable instance, and through ProviderUtility it
   * decides whether the cred steps run.
   */
  private String          scope;


  //
  // Columns of the shadow table
  //
  private String                        nameCol = "name",
                                        passwdCol = "passwd",
                                        lastchngCol = "lastchg",
                                        minCol = "min",
                                        maxCol = "max",
                                        warnCol = "warn",
                                        inactiveCol = "inactive",
                                        exCol = "expire",
                                        flagCol = "flag";

  //
  //  Shadow Column Numbers (Entry [0] is 0)
  //
  private int                           nameColNum = 0,
                                        passwdColNum = 0,
                                        lastchngColNum = 0,
                                        minColNum = 0,
                                        maxColNum = 0,
                                        warnColNum = 0,
                                        inactiveColNum = 0,
                                        exColNum = 0,
                                        flagColNum = 0;


  /**
   * Only records the scope; no table is opened until a public method is called.
   */
  public SolarisShadowTable(String scope)
    throws Exception
  {
    this.scope = scope;

  }


  /**
   * Turns a DATE_FORMAT date into whole days since the epoch, as text. Null, empty or unparsable
   * input gives "", which callers write as an empty expire column. Example: a date that parses to
   * 1,000,000,000,000 ms becomes 1,000,000,000 s, then 11574 days (the division truncates), so the
   * result is "11574".
   */
  private String setUpExpirationDate(String inputDate) {

    String                   returnDate = "";

    if (inputDate == null) {
      return returnDate;
    }
    if (inputDate.equals("")) {
      return returnDate;
    }
    
    SimpleDateFormat sdf = new SimpleDateFormat(SolAccountAttr.DATE_FORMAT);
    sdf.setTimeZone(TimeZone.getTimeZone(GMT_TIMEZONE));
    // Non-lenient parsing makes out-of-range fields throw instead of rolling over into the next
    // month or year, so such input also yields "".
    sdf.setLenient(false);
    Date date;

    try {
      date = sdf.parse(inputDate);
    } 
    catch (Exception e) {
      return returnDate;
    }

    long nsecs = date.getTime();

    //
    // getTime returns a long that gets the time in milliseconds
    //   need to convert this value to seconds by dividing by 1000
    //
    nsecs = nsecs / 1000;

    //
    // Shadow File requires the date to be in days, so divide number of
    // seconds since the epoch by the number of seconds in a day
    //
    nsecs = nsecs / secondsInaDay;

    //
    // Convert the long to a string and then set the return value
    //
    returnDate = String.valueOf(nsecs);
    
    return returnDate;
  }

  /**
   * Reverses setUpExpirationDate: days times 86400, plus one second, times 1000, then formatted in
   * GMT. Example: "11574" gives 999,993,601 s, a moment just after GMT midnight of that day. Text
   * that is not a number makes parseLong throw, and getShadowRow passes that on to its caller.
   */
  private String getExpirationDate(String inputDate) {

    //
    // Conver the date to number of milliseconds since the epoch
    //
    String returnDate = "";
    
    long tmp = Long.parseLong(inputDate);

    long numSecs = tmp * secondsInaDay + 1;
    
    numSecs *= 1000;
    
    Date tmpDate = new Date(numSecs);
    
    SimpleDateFormat sdf = new SimpleDateFormat(SolAccountAttr.DATE_FORMAT);
    sdf.setTimeZone(TimeZone.getTimeZone(GMT_TIMEZONE));
    sdf.setLenient(false);
    String myDate = sdf.format(tmpDate);
    return myDate;
  }

  /**
   * Returns true, so in the cred methods only the scope-type test decides whether commands run.
   */
  private boolean isCredProcessingNecessary() {

    //
    // Credential management is always enabled
    //
    return true;
  }

  /**
   * For nisplus scopes, builds the principals name.domain with a trailing dot and runs nistbladm
   * -E twice, rewriting cname first on the LOCAL and then on the DES entry of cred.org_dir. If the
   * first command fails, the second is not run; either failure is wrapped in a
   * DirectoryTableException.
   */
  private void modifyCredUserName(String newName,
				  String oldName,
				  ProviderUtility provUtil)
    throws DirectoryTableException
  {

    String myScopeType = provUtil.getScopeType(scope);
    if (!myScopeType.equals("nisplus")) {
      return;
    }
    if (!isCredProcessingNecessary()) {
      return;
    }
    
    String myDomain = provUtil.getScopeDomainName(scope);
    String myOldPrincipal = new String(oldName + "."
				       + myDomain);
    // The dot is added only when missing. Example: name "user1" with domain "a.b" gives
    // "user1.a.b.", and with domain "a.b." it gives "user1.a.b." as well.
    if (!myOldPrincipal.endsWith(".")) {
      myOldPrincipal = myOldPrincipal.concat(".");
    }
    String myNewPrincipal = new String(newName + "."
				       + myDomain);
    if (!myNewPrincipal.endsWith(".")) {
      myNewPrincipal = myNewPrincipal.concat(".");
    }
    
    String[] cmd = null;
    
    // The bracketed part is an indexed name that selects the entry by old principal and auth type,
    // and -E edits that entry in place.
    cmd = new String[] {"/usr/bin/nistbladm", "-E", "cname="
		      + myNewPrincipal,
		      "[cname="
		      + myOldPrincipal
		      + ",auth_type=LOCAL" 
		      + "],cred.org_dir"};

    try {
      AdminCommonTools.CMN_exec(cmd, true);
    } catch(Exception ex) {
      throw new  DirectoryTableException(
	      "change principal in cred table failed",ex);
    }
    
    cmd = new String[] {"/usr/bin/nistbladm", "-E", "cname="
		      + myNewPrincipal,
		      "[cname="
		      + myOldPrincipal
		      + ",auth_type=DES" 
		      + "],cred.org_dir"};

    try {
      AdminCommonTools.CMN_exec(cmd, true);
    } catch(Exception ex) {
      throw new  DirectoryTableException(
	      "nistbladm to change principal name in cred table failed",ex);
    }
  }
    

  /**
   * For nisplus scopes, runs nisaddcred -r on the user's principal to remove its credentials. A
   * blank user name returns without running anything, and a command failure is wrapped in a
   * DirectoryTableException.
   */
  private void removeCredTableEntry(FlatUserObj fUserObj,
				    ProviderUtility provUtil)
    throws DirectoryTableException
  {
    
    String myScopeType = provUtil.getScopeType(scope);
    if (!myScopeType.equals("nisplus")) {
      return;
    }
    if (!isCredProcessingNecessary()) {
      return;
    }
    
    String myDomain = provUtil.getScopeDomainName(scope);

    String myName = fUserObj.getUserName();
    
    if (myName == null || 
	myName.trim().length() == 0) {
      return;
    }
    String myPrincipal = new String(myName + "."
				    + myDomain);
    
    if (!myPrincipal.endsWith(".")) {
      myPrincipal = myPrincipal.concat(".");
    }
    
    String[] cmd = null;
    
    cmd = new String[] {"nisaddcred", "-r", 
		      myPrincipal};
    
    try {
      AdminCommonTools.CMN_exec(cmd, true);
    } catch(Exception ex) {
      throw new DirectoryTableException(
           "nisaddcred failed to remove credentials", ex);
    }
  }

  /**
   * For nisplus scopes, adds credentials for the user. The current password must be non-blank and
   * must decrypt to non-blank text, otherwise a plain Exception is thrown. That check comes before
   * the UID and name checks, so a missing password fails even when the UID is blank. A blank UID
   * or name returns without adding anything. Then nisaddcred runs twice: first a LOCAL entry keyed
   * by UID, then a DES entry keyed by a netname, using the clear password.
   */
  private void setupCredTableEntry(FlatUserObj fUserObj,
				   ProviderUtility provUtil)
    throws DirectoryTableException, Exception
  {

    String myScopeType = provUtil.getScopeType(scope);
    if (!myScopeType.equals("nisplus")) {
      return;
    }
    if (!isCredProcessingNecessary()) {
      return;
    }

    String unEncryptedPassword = null;

    if (fUserObj.getCurPassword() == null || 
	fUserObj.getCurPassword().trim().length() == 0) {
      unEncryptedPassword = null;
    } else {
      unEncryptedPassword = provUtil.decryptPassword(
			fUserObj.getCurPassword());
    }

    if (unEncryptedPassword == null ||
	unEncryptedPassword.trim().length() == 0) {
      throw new Exception(
	  "Password is null. Unable to setup credentials");
    }
    
    String myDomain = provUtil.getScopeDomainName(scope);

    String myUid = fUserObj.getUserUID();
    
    if (myUid == null || 
	myUid.trim().length() == 0) {
      return;
    }
    
    String myName = fUserObj.getUserName();
    
    if (myName == null || 
	myName.trim().length() == 0) {
      return;
    }
    String myPrincipal = new String(myName + "."
				    + myDomain);
    
    if (!myPrincipal.endsWith(".")) {
      myPrincipal = myPrincipal.concat(".");
    }
    
    String[] cmd = null;
    
    cmd = new String[] {"nisaddcred", "-p", 
		      myUid,
		      "-P",
		      myPrincipal,
		      "local"};
    
    try {
      AdminCommonTools.CMN_exec(cmd, true);
    } catch(Exception ex) {
      throw new DirectoryTableException(
           "nisaddcred failed to add LOCAL credentials", ex);
    }
    
    String myNetname = new String("unix."
				  + myUid
				  + "@"
				  + myDomain);
    
    cmd = new String[] {"nisaddcred", "-p",
		     myNetname,
		     "-P",
		     myPrincipal,
		     "-l",
		     unEncryptedPassword,
		     "des"};
    // Drops this reference to the clear password; the command array still holds it until cmd is
    // set to null after the exec.
    unEncryptedPassword = "";
    
    try {
      AdminCommonTools.CMN_exec(cmd, true);
      cmd = null;
    } catch(Exception ex) {
      throw new DirectoryTableException(
                   "nisaddcred failed to add DES credentials", ex);
    } finally {
      cmd = null;
    }
    unEncryptedPassword = "";
    return;
  }
  

  /**
   * Opens "shadow" for the scope and loads every column number into the fields. This must run
   * before any putColumn or getColumn call, because those use the fields. Every catch rethrows the
   * same exception unchanged.
   */
  private DirectoryTable openShadowTable()
    throws DirectoryTableException
  {
    try {
      DirectoryTable dirTable = DirectoryTableFactory.
                                         getDirectoryTableInstance(scope);
      dirTable.open(tableName);
      TableDefinitions tabledefs = dirTable.getCurrentTableDefinitions();

      //
      // Read the column numbers
      //
      nameColNum = tabledefs.getColumnNumber(nameCol);
      passwdColNum = tabledefs.getColumnNumber(passwdCol);
      lastchngColNum = tabledefs.getColumnNumber(lastchngCol);
      minColNum = tabledefs.getColumnNumber(minCol);
      maxColNum = tabledefs.getColumnNumber(maxCol);
      warnColNum = tabledefs.getColumnNumber(warnCol);
      inactiveColNum = tabledefs.getColumnNumber(inactiveCol);
      exColNum = tabledefs.getColumnNumber(exCol);
      flagColNum = tabledefs.getColumnNumber(flagCol);

      return dirTable;
    } catch (DirectoryTableInvalidParameterException ex) {
      throw ex;
    } catch (DirectoryTableDoesNotExistException ex) {
      throw ex;
    } catch (DirectoryTableConnectionException ex) {
      throw ex;
    } catch (DirectoryTableException ex) {
      throw ex;
    }
  }
  
  /**
   * After this call every column-number field is 0 until the next openShadowTable call, so no row
   * access may follow it.
   */
  private void closeShadowTable(DirectoryTable dirTable) {
    
    dirTable.close();

    nameColNum = 0;
    passwdColNum = 0;
    lastchngColNum = 0;
    minColNum = 0;
    maxColNum = 0;
    warnColNum = 0;
    inactiveColNum = 0;
    exColNum = 0;
    flagColNum = 0;
  }

  /**
   * Finds the row by name. It removes cred entries whether or not a row exists, and does so before
   * deleting the row, so if nisaddcred fails the shadow row stays in place. Exceptions that are
   * not DirectoryTableExceptions are caught, and the method returns normally.
   */
  public void deleteShadowRow(FlatUserObj fUserObj,
			      ProviderUtility provUtil)
                                 throws DirectoryTableException {


    DirectoryTable etcTable = null;

    try {
      etcTable = openShadowTable();
    } catch ( DirectoryTableException ex) {
      throw ex;
    }

    try {
      DirectoryRow shadowEntry = etcTable.getRowInstance();
      shadowEntry.putColumn(nameColNum, fUserObj.getUserName());
      // A row with only the name column set serves as the search template; the result is null when
      // no row has that name.
      shadowEntry = etcTable.getFirstRow(shadowEntry);
      if (shadowEntry == null) {
	//
	// Need to verify that if an entry is not in the shadow file, there
	// won't be an entry in the cred file.
	//
	removeCredTableEntry(fUserObj, provUtil);
	return;
      }
      removeCredTableEntry(fUserObj, provUtil);
      etcTable.deleteRow(shadowEntry);
    } catch (DirectoryTableInvalidParameterException ex) {
      throw ex;
    } catch (DirectoryTableAccessException ex) {
      throw ex;
    } catch (DirectoryTableConnectionException ex) {
      throw ex;
    } catch (DirectoryTableException ex) {
      throw ex;
    } catch (Exception ex) {
      return;
    } finally {

      if (etcTable != null) {
	closeShadowTable(etcTable);
      }
    }
  }


  /**
   * Builds and adds a new row. A blank current password leaves an empty value, which is later
   * replaced by the lock value; otherwise the password is decrypted and hashed. The row is added
   * before credentials are set up, so a cred failure throws with the row already stored. Every
   * exception is printed and rethrown.
   */
  public void addShadowRow(FlatUserObj fUserObj,
			   ProviderUtility provUtil) 
    throws Exception {

    String                   writePassword = nullPassword;
    String                   unEncryptedPassword = nullPassword;
    
    //
    // The current password will come in as encrypted; decrypt it
    // and create the unix password hash
    //
    if (fUserObj.getCurPassword() == null ||
	fUserObj.getCurPassword().trim().length() == 0) {
      unEncryptedPassword = nullPassword;
    } else {
      unEncryptedPassword = provUtil.decryptPassword(
                                  fUserObj.getCurPassword());
      writePassword = AdminSecurityUtil.createUnixPassword( 
                                 unEncryptedPassword);
      // The clear text is dropped as soon as the hash exists.
      unEncryptedPassword = "";
    }

    DirectoryTable etcTable = null;

    try {
      etcTable = openShadowTable();
    } catch (DirectoryTableException ex) {
      throw ex;
    }

    try {
      DirectoryRow shadowEntry = etcTable.getRowInstance();
      //
      // Set up the user name just like password will get set up
      //
      if (fUserObj.getUserName() != null) {
        shadowEntry.putColumn(nameColNum, fUserObj.getUserName());
      }
      // Whenever a password value is written, lastchg is set to today's day count, the same rule
      // modifyShadowRow applies when the password changes.
      if (writePassword != null) {
        shadowEntry.putColumn(passwdColNum, writePassword);
        String lastChangedValue = computeLastChangeCol();
        shadowEntry.putColumn(lastchngColNum, lastChangedValue);	
      }


      //
      // If the account is to be locked or no passwd or null
      // passwd is given, set field in table with acctLocked char
      //
      if (fUserObj.getIsAccountLocked() || 
	  (writePassword == null ||
	   writePassword.trim().length() == 0)) {
        writePassword = accountLockedValue;
	shadowEntry.putColumn(passwdColNum, writePassword);
      }
      // Aging columns are set only when the object supplies a value, so a null leaves the new
      // row's default for that column.
      if (fUserObj.getMustChangePasswdInDays() != null) {
        shadowEntry.putColumn(minColNum, fUserObj.getMustChangePasswdInDays());
      }
      if (fUserObj.getDoNotReUsePwdForDays() != null) {
        shadowEntry.putColumn(maxColNum, fUserObj.getDoNotReUsePwdForDays());
      }
      if (fUserObj.getWarnBeforePwdExpiresDays() != null) {
        shadowEntry.putColumn(warnColNum, 
                                fUserObj.getWarnBeforePwdExpiresDays());
      }
      if (fUserObj.getPwdInactiveDays() != null) {
        shadowEntry.putColumn(inactiveColNum, fUserObj.getPwdInactiveDays());
      }
      String expirationDate = "";
      if (fUserObj.getAccountExpireDate() != null) {
        expirationDate = setUpExpirationDate(fUserObj.getAccountExpireDate());
      }
      // expirationDate starts as "" and setUpExpirationDate never returns null, so the expire
      // column is always written, as "" when no usable date is given.
      if (expirationDate != null) {
        shadowEntry.putColumn(exColNum, expirationDate);
      }

      etcTable.addRow(shadowEntry);
      String myScopeType = provUtil.getScopeType(scope);
      // Credentials are set up only for a password, as modifyShadowRow does.
      if (myScopeType.equals("nisplus") && fUserObj.getCurPassword() != null &&
	  fUserObj.getCurPassword().trim().length() != 0) {
	try {
	  setupCredTableEntry(fUserObj, provUtil);
	  // Clears the object's password once credentials exist, so it is not held on after the add.
	  fUserObj.setCurPassword("");
	} catch(Exception ex) {
	  throw ex;
	}
      }
    } catch (DirectoryTableInvalidParameterException ex) {
      ex.printStackTrace();
      throw ex;
    } catch (DirectoryTableAccessException ex) {
      ex.printStackTrace();
      throw ex;
    } catch (DirectoryTableConnectionException ex) {
      ex.printStackTrace();
      throw ex;
    } catch (DirectoryTableException ex) {
      ex.printStackTrace();
      throw ex;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      if (etcTable != null) {
	closeShadowTable(etcTable);
      }
    }
  }

  /**
   * Fills fUserObj from the row matching its user name and returns that same object. changePasswd,
   * curPassword and the expire date are reset before the lookup, so they stay cleared even when
   * the lookup throws. A missing row throws DirectoryTableRowNotFoundException.
   */
  public FlatUserObj getShadowRow(FlatUserObj fUserObj)
    throws Exception
  {
    DirectoryTable etcTable = null;

    try {
      etcTable = openShadowTable();
    } catch (DirectoryTableException ex) {
      throw ex;
    }
    
    //
    //  programming note: any code in this method that
    //  extracts the value of the password from the flag
    //  field must set password to default even if not
    //  deemed necessary to simplify other methods
    //
    fUserObj.setChangePasswd(false);
    fUserObj.setCurPassword(null);

    //
    // clear the expiration date until it is read from the table
    //
    fUserObj.setAccountExpireDate(null);

    String usrName = fUserObj.getUserName();
    
    try {
      DirectoryRow shadowEntry = etcTable.getRowInstance();

      //
      // set the row to have the same user name as the one passed in
      //
      shadowEntry.putColumn(nameColNum, usrName);

      //
      // Get the first row that matches the one setup
      //
      shadowEntry = etcTable.getFirstRow(shadowEntry);
      if (shadowEntry == null) {
	throw new DirectoryTableRowNotFoundException(tableName);
      }

      //
      // Now push off the values from the table entry to the FlatUserObj
      //
      fUserObj.setMustChangePasswdInDays(shadowEntry.getColumn(minColNum));
      fUserObj.setDoNotReUsePwdForDays(shadowEntry.getColumn(maxColNum));
      fUserObj.setWarnBeforePwdExpiresDays(shadowEntry.getColumn(warnColNum));
      fUserObj.setPwdInactiveDays(shadowEntry.getColumn(inactiveColNum));
      
      String pswd = shadowEntry.getColumn(passwdColNum);

      // A prefix test, so it detects both the bare lock value written by addShadowRow and the lock
      // value followed by a hash written by modifyShadowRow.
      if (pswd.regionMatches(0, accountLockedValue, 0, 
	accountLockedValue.length())) { 
	fUserObj.setIsAccountLocked(true);
      } else {
	fUserObj.setIsAccountLocked(false);
      }

      String exprVal = shadowEntry.getColumn(exColNum);
      if (exprVal == null || exprVal.equals("")) {
        // An empty stored expiry gives "" rather than null; modifyShadowRow reads null as "leave
        // unchanged" but "" as "clear".
        fUserObj.setAccountExpireDate("");
      } else {
        fUserObj.setAccountExpireDate(getExpirationDate(exprVal));
      }
      // Checks the raw column length, lock prefix included.
      if (pswd.length() != 0) {
        fUserObj.setHasPasswd(true);
      } else {
        fUserObj.setHasPasswd(false);
      }
      fUserObj.setChangePasswd(false);
      fUserObj.setCurPassword(null);
    } catch (DirectoryTableInvalidParameterException ex) {
      throw ex;
    } catch (DirectoryTableAccessException ex) {
      throw ex;
    } catch (DirectoryTableConnectionException ex) {
      throw ex;
    } catch (DirectoryTableException ex) {
      throw ex;
    } catch (Exception ex) {
      throw ex;
    } finally {

      if (etcTable != null) {
	closeShadowTable(etcTable);
      }
    }
    return fUserObj;
  }

  
  /**
   * Updates the row matching the user name, or calls addShadowRow when there is none. addShadowRow
   * opens and closes its own table while this one is still open, and its close zeroes the column
   * fields, so nothing here reads them afterwards. The clear-password variable is blanked in
   * finally whatever the outcome.
   */
  public void modifyShadowRow(FlatUserObj fUserObj,
			      ProviderUtility provUtil)
    throws Exception
  {
    DirectoryTable etcTable = null;
    
    try {
      etcTable = openShadowTable();
    } catch (DirectoryTableException ex) {
      throw ex;
    }
    
    String unEncryptedPassword = "";
    
    try {
	
      DirectoryRow shadowEntry = etcTable.getRowInstance();
      shadowEntry.putColumn(nameColNum, fUserObj.getUserName());
      
      //
      //  get first row that matches user to be modified
      //
      shadowEntry = etcTable.getFirstRow(shadowEntry);
      
      if (shadowEntry != null) {
        // The new row is built from the found row, and only the columns put below are overwritten,
        // so the name match and any columns not set here come from the stored entry.
        DirectoryRow newEntry = shadowEntry.extractRows(1, 1);
        newEntry.putColumn(nameColNum, fUserObj.getUserName());
	
	//
	// default writePassword to value found in table
	//
	String writePassword = shadowEntry.getColumn(passwdColNum);
	
	try {
	  // A password change always unlocks the account. A blank current password leaves the column
	  // empty, meaning no password; otherwise the column gets a fresh hash. If decryption or
	  // hashing fails, a message is printed and the exception is rethrown.
	  if (fUserObj.getChangePasswd()) {

            //
            // always unlock account as a side effect of changing
            // the password, have to clear flag in lock field
            // to clear the account locked indicator or no password
            //
	    writePassword = nullPassword;
	    fUserObj.setIsAccountLocked(false);
	    
	    try {
		
	      //
	      // decrypt pswd, convert to DES
	      //   and set GetShadow object
	      //
	      if (fUserObj.getCurPassword() == null ||
		  fUserObj.getCurPassword().trim().length() == 0) {
		unEncryptedPassword = nullPassword;
	      } else {
		unEncryptedPassword = provUtil.decryptPassword(
		   fUserObj.getCurPassword());

		writePassword = AdminSecurityUtil.
		   createUnixPassword( unEncryptedPassword);
	      }
	      } catch (Exception ex) {
		System.out.println("Shadow Entry "
				   + fUserObj.getUserName()
				   + " could not decrypt password");
		throw ex;
	      }
	  }
	} catch (Exception ex) {
	  throw ex;
	}
      
	// A null date leaves the stored expiration as it is.
	String expirationDate = (fUserObj.getAccountExpireDate() == null) ? null :
	  setUpExpirationDate(fUserObj.getAccountExpireDate());
	  
	// Example: locking an account stored with hash H writes the lock value followed by H, and
	// unlocking later strips the prefix back to H. The prefix is never added twice.
	if (fUserObj.getIsAccountLocked()) {
	  if (!writePassword.regionMatches(0, accountLockedValue, 0,
				    accountLockedValue.length())) {
	    writePassword = accountLockedValue + writePassword;
	  }
	} else if (writePassword.regionMatches(0, accountLockedValue, 0,
				    accountLockedValue.length())) {
	  //
	  // remove account locked indicator from beginning of field
	  //
	  writePassword = writePassword.substring(accountLockedValue.length());
	}
	newEntry.putColumn(passwdColNum, writePassword);
	  
	String lastChangedValue = "";

	  //
	  // If there was a change in the password that has been entered, as 
	  // done above, do the following:
	  //   - change the last changed date
	  // if the new password field is now empty, set the last indicator 
	  //   to zero days to indicate that they need to add a password
	  //
	if (!writePassword.equals(shadowEntry.getColumn(passwdColNum))) {
	  if (writePassword.trim().length() != 0) {
	    lastChangedValue = computeLastChangeCol();
	  } else {
	    lastChangedValue = "0";
	  }
	} else {
	   //
	   //  password has not changed, use last value
	   //
	   lastChangedValue = shadowEntry.getColumn(lastchngColNum);
	}
	newEntry.putColumn(lastchngColNum, lastChangedValue);
	  
	if (fUserObj.getMustChangePasswdInDays() != null) {
	  newEntry.putColumn(minColNum, fUserObj.getMustChangePasswdInDays());
	}
	if (fUserObj.getDoNotReUsePwdForDays() != null) {
	  newEntry.putColumn(maxColNum, fUserObj.getDoNotReUsePwdForDays());
	}
	if (fUserObj.getWarnBeforePwdExpiresDays() != null) {
	  newEntry.putColumn(warnColNum, 
				fUserObj.getWarnBeforePwdExpiresDays());
	}
	if (fUserObj.getPwdInactiveDays() != null) {
	  newEntry.putColumn(inactiveColNum, fUserObj.getPwdInactiveDays());
	}
	if (expirationDate != null) {
	  newEntry.putColumn(exColNum, expirationDate);
	}
	  
	// Replaces the matched stored row with newEntry.
	etcTable.modifyRow(shadowEntry, newEntry);

	// Runs only when a non-blank password was decrypted above, which needs changePasswd.
	// setupCredTableEntry decrypts again from fUserObj and does nothing for scopes that are not
	// nisplus.
	if (unEncryptedPassword.trim().length() != 0) {
	  setupCredTableEntry(fUserObj, provUtil);
	  unEncryptedPassword = "";
	}
      } else {
	//
        //  Did not find the entry in shadow file,
        //  so add it
        //
        try {
	  addShadowRow(fUserObj, provUtil);
        } catch (Exception e) {
          throw e;
        } 
      }
    } catch (DirectoryTableInvalidParameterException ex) {
      throw ex;
    } catch (DirectoryTableAccessException ex) {
      throw ex;
    } catch (DirectoryTableConnectionException ex) {
      throw ex;
    } catch (DirectoryTableException ex) {
      throw ex;
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (etcTable != null) {
	closeShadowTable(etcTable);
      }
      unEncryptedPassword = "";
    }
  }

  /**
   * Renames a user's row and cred principals. A blank oldName does nothing, and newName is not
   * checked. When the row exists, cred failures are rethrown; when it is missing, the cred rename
   * is still tried and any failure is ignored.
   */
  public void modifyShadowUsername(String newName,
				   String oldName,
				   ProviderUtility provUtil)
    throws DirectoryTableException
  {
    
    if (oldName == null ||
        oldName.trim().length() == 0) {
      return;
    }
    DirectoryTable etcTable = null;
    
    try {
      etcTable = openShadowTable();
    } catch (DirectoryTableException ex) {
      throw ex;
    }
    
    try {
      DirectoryRow shadowEntry = etcTable.getRowInstance();
      shadowEntry.putColumn(nameColNum, oldName);
      
      //
      //  get first row that matches user to be modified
      //
      shadowEntry = etcTable.getFirstRow(shadowEntry);
      
      if (shadowEntry != null) {
	// A separate name-only search row is needed because shadowEntry now carries newName, while the
	// match must still use oldName.
	DirectoryRow searchEntry = etcTable.getRowInstance();
	searchEntry.putColumn(nameColNum, oldName);
	shadowEntry.putColumn(nameColNum, newName);
	
	etcTable.modifyRow(searchEntry, shadowEntry);
      } else {
	try {
	  modifyCredUserName(newName, oldName, provUtil);
	} catch( Exception ex) {
	}
	return;
      }
      modifyCredUserName(newName, oldName, provUtil);
    } catch (DirectoryTableInvalidParameterException ex) {
      throw ex;
    } catch (DirectoryTableAccessException ex) {
      throw ex;
    } catch (DirectoryTableConnectionException ex) {
      throw ex;
    } catch (DirectoryTableException ex) {
      throw ex;
    } catch (Exception ex) {
    } finally {
      if (etcTable != null) {
	closeShadowTable(etcTable);
      }
    }
    
  }

  /**
   * Today as whole days since the epoch, in UTC. Example: 1,700,000,000,000 ms becomes
   * 1,700,000,000 s, then 19675 days after truncation, so the result is "19675".
   */
  private String computeLastChangeCol() {
    long timeInMills = System.currentTimeMillis();
    timeInMills = timeInMills / 1000;
    timeInMills = timeInMills / secondsInaDay;
    String returnDate = String.valueOf(timeInMills);
    return returnDate;
  }
}
