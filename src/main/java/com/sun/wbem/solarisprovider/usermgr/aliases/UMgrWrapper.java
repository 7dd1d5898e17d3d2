/*
 * Wraps a SolarisAliasesTable for email alias reads and writes. Each public method opens a fresh
 * table on the stored scope, does one operation, and turns any failure into a CIMProviderException
 * whose text comes from writeLog; a severity 0 success message is logged only when no exception
 * escaped. Deleting an alias also rewrites every other alias that lists it as a member, through
 * performDeleteAliasFromAddresses. A rename in modifyEmailAlias first scans all aliases for a
 * clash, and a modify whose old row is missing falls back to adding the new one. The lookups, add
 * and delete are synchronized on this wrapper, so those calls through one instance do not overlap.
 */
package com.sun.wbem.solarisprovider.usermgr.aliases;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.usermgr.common.UserException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrNameNotFoundException;
import com.sun.wbem.utility.directorytable.DirectoryTableAccessException;
import com.sun.wbem.utility.directorytable.DirectoryTableConnectionException;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotUniqueException;

import java.net.InetAddress;
import java.util.Vector;

import javax.wbem.client.CIMProviderException;

public class UMgrWrapper {

    /**
     * Source of every log message and exception text in this class; writeLog dereferences it, so
     * it must be set by the constructor before any other call.
     */
    ProviderUtility provUtil = null;

    /**
     * Scope used when opening the aliases table.
     */
    private String scope = "";

    /**
     * Stores the utility and scope. The host name lookup falls back to an empty string on any
     * exception, so construction does not fail because of it.
     */
    public UMgrWrapper(ProviderUtility pu, String strScope) throws UserException {
	provUtil = pu;
	String localhost = "";
	try {
	    InetAddress homename = InetAddress.getLocalHost();
	    localhost = homename.getHostName();
	} catch (Exception ex) {
	    localhost = "";
	}
	scope = strScope;
    }

    /**
     * Reads every alias row for the scope. Each table failure kind maps to its own detail id
     * (LM_2123 to LM_2126), and anything else maps to LM_2128. All of them are raised as
     * GENERAL_EXCEPTION with the logged message as text.
     */
    public synchronized Vector getAllEmailAliases() throws CIMProviderException {
	String msg = null;
	Vector v = new Vector();
	try {
	    SolarisAliasesTable alias = new SolarisAliasesTable(scope);
	    v = alias.getAllAliasRows();
	} catch (DirectoryTableInvalidParameterException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2123", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableDoesNotExistException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2124", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableAccessException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2125", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2126", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2039", "LM_2128", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	writeLog(0, "LM_2038", "LM_2112", null, null, null, null);
	return v;
    }

    /**
     * Returns all alias rows, restricted by the given filter if it is not null.
     * @throws CIMProviderException 
     **/
    public synchronized Vector getAllEmailAliases(ProviderDirectoryFilter pdf) throws CIMProviderException {
	Vector v = new Vector();
	String msg = null;
	try {
	    SolarisAliasesTable alias = new SolarisAliasesTable(scope);
	    // A null filter takes the unfiltered read, so getAllEmailAliases(null) behaves like the
	    // no-argument overload; modifyEmailAlias relies on this for its rename scan.
	    if (pdf == null) {
		v = alias.getAllAliasRows();
	    } else {
		v = alias.getAllAliasRows(pdf);
	    }
	} catch (DirectoryTableInvalidParameterException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2123", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableDoesNotExistException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2124", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableAccessException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2125", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2126", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2039", "LM_2128", null, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	writeLog(0, "LM_2038", "LM_2112", null, null, null, null);
	return v;
    }

    /**
     * Unlike delete, a name that is not found is thrown here, as in modify. The result is the row
     * read from the table, not aliasObj.
     */
    public synchronized EmailAliasObj getEmailAliasAttributes(EmailAliasObj aliasObj) throws CIMProviderException {
	// This placeholder is either replaced by the row getEmailRow returns or never returned,
	// because every catch below throws. Only the alias name of aliasObj is used as the lookup key.
	EmailAliasObj eobj = new EmailAliasObj();
	String msg = null;
	try {
	    SolarisAliasesTable alias = new SolarisAliasesTable(scope);
	    eobj = alias.getEmailRow(aliasObj.getAliasName());
	} catch (DirectoryTableInvalidParameterException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2129", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableDoesNotExistException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2130", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableAccessException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2131", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2132", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (UserMgrNameNotFoundException ex) {
	    msg = writeLog(2, "LM_2039", "LM_2108", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2039", "LM_2133", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	writeLog(0, "LM_2038", "LM_2119", aliasObj.getAliasName(), null, null, null);
	return eobj;
    }

    public synchronized void deleteEmailAlias(EmailAliasObj aliasObj) throws CIMProviderException {
	String msg = null;
	// Check to see of aliasName is forbidden:
	String strAliasname = aliasObj.getAliasName();
	// The reserved names are compared ignoring case, so "postmaster" or "Mailer-Daemon" are
	// rejected before the table is even opened.
	String reservedName = "Postmaster";
	if (strAliasname.equalsIgnoreCase(reservedName)) {
	    msg = writeLog(2, "LM_2021", "LM_2134", reservedName, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	reservedName = "MAILER-DAEMON";
	if (strAliasname.equalsIgnoreCase(reservedName)) {
	    msg = writeLog(2, "LM_2021", "LM_2134", reservedName, null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	try {
	    SolarisAliasesTable alias = new SolarisAliasesTable(scope);
	    alias.deleteEmailRow(aliasObj);
	    // Member cleanup runs only after the row itself is deleted, so if deleteEmailRow throws,
	    // no other alias is touched. A CIMProviderException from the cleanup is none of the table
	    // exception types, so it lands in the final Exception catch and is re-raised with detail
	    // LM_2139.
	    performDeleteAliasFromAddresses(aliasObj);
	} catch (DirectoryTableInvalidParameterException ex) {
	    msg = writeLog(2, "LM_2021", "LM_2135", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableDoesNotExistException ex) {
	    msg = writeLog(2, "LM_2021", "LM_2136", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableAccessException ex) {
	    msg = writeLog(2, "LM_2021", "LM_2137", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableConnectionException ex) {
	    msg = writeLog(2, "LM_2021", "LM_2138", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableException ex) {
	    msg = writeLog(2, "LM_2021", "LM_2140", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (UserMgrNameNotFoundException ex) {
	    msg = writeLog(2, "LM_2021", "LM_2108", aliasObj.getAliasName(), null, null, null);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2021", "LM_2139", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	writeLog(0, "LM_2020", "LM_2113", aliasObj.getAliasName(), null, null, null);
    }

    public synchronized void addEmailAlias(EmailAliasObj aliasObj) throws CIMProviderException {
	String msg = null;
	try {
	    SolarisAliasesTable alias = new SolarisAliasesTable(scope);
	    // A duplicate name surfaces as DirectoryTableRowNotUniqueException and gets LM_2111, the
	    // same detail id modifyEmailAlias uses for a rename clash. The last two catches share
	    // LM_2145.
	    alias.addEmailRow(aliasObj);
	} catch (DirectoryTableInvalidParameterException ex) {
	    msg = writeLog(2, "LM_2019", "LM_2141", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableRowNotUniqueException ex) {
	    msg = writeLog(2, "LM_2019", "LM_2111", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableDoesNotExistException ex) {
	    msg = writeLog(2, "LM_2019", "LM_2142", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableAccessException ex) {
	    msg = writeLog(2, "LM_2019", "LM_2143", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableConnectionException ex) {
	    msg = writeLog(2, "LM_2019", "LM_2144", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableException ex) {
	    msg = writeLog(2, "LM_2019", "LM_2145", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2019", "LM_2145", aliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	writeLog(0, "LM_2018", "LM_2101", aliasObj.getAliasName(), null, null, null);
    }

    /**
     * Replaces the row named by oldAliasObj with newAliasObj and returns newAliasObj itself, not a
     * row re-read from the table.
     */
    public EmailAliasObj modifyEmailAlias(EmailAliasObj newAliasObj, EmailAliasObj oldAliasObj)
	    throws CIMProviderException {
	String msg = null;
	// A renamed alias must not collide with an existing one.
	String tmpName = newAliasObj.getAliasName();
	// The comparison is case-sensitive, so renaming "Sales" to "sales" runs the scan. The scan
	// then only rejects an exact match of the new name. Any failure while reading the list
	// propagates with getAllEmailAliases's own LM_2039 message.
	if (!tmpName.equals(oldAliasObj.getAliasName())) {// only check if the names
	    // aren't the same
	    Vector vAliases = getAllEmailAliases(null);
	    for (int ii = 0; ii < vAliases.size(); ii++) {
		EmailAliasObj tmpAliasObj = (EmailAliasObj) vAliases.elementAt(ii);
		String tmpAlias = tmpAliasObj.getAliasName();
		if (tmpName.equals(tmpAlias)) {// this alias name is in use
		    msg = writeLog(2, "LM_2023", "LM_2111", tmpName, null, null, null);
		    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
		}
	    }
	}
	try {
	    SolarisAliasesTable addAlias = new SolarisAliasesTable(scope);
	    // The row is located by the old name, so a rename and a member change happen in one modify
	    // call.
	    addAlias.modifyEmailRow(newAliasObj, oldAliasObj.getAliasName());
	} catch (DirectoryTableInvalidParameterException ex) {
	    msg = writeLog(2, "LM_2023", "LM_2146", oldAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableRowNotUniqueException ex) {
	    msg = writeLog(2, "LM_2023", "LM_2111", newAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableDoesNotExistException ex) {
	    msg = writeLog(2, "LM_2023", "LM_2147", oldAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableAccessException ex) {
	    msg = writeLog(2, "LM_2023", "LM_2148", oldAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableRowNotFoundException ex) {
	    // If the old row is gone, the new alias is added instead. Any exception addEmailAlias
	    // throws leaves this catch with its own add messages, because sibling catch clauses do not
	    // catch exceptions thrown inside a catch block. On success the modify success message is
	    // still logged below.
	    addEmailAlias(newAliasObj);
	} catch (DirectoryTableConnectionException ex) {
	    msg = writeLog(2, "LM_2023", "LM_2149", oldAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (UserMgrNameNotFoundException ex) {
	    msg = writeLog(2, "LM_2023", "LM_2108", oldAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2023", "LM_2150", oldAliasObj.getAliasName(), null, null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
	writeLog(0, "LM_2022", "LM_2102", newAliasObj.getAliasName(), null, null, null);
	return newAliasObj;
    }

    /**
     * Removes the given alias name from the member list of every alias row that contains it,
     * rewriting only those rows.
     */
    private void performDeleteAliasFromAddresses(EmailAliasObj aliasObj) throws CIMProviderException {
	EmailAliasObj tmpObj = null;
	EmailAliasObj newObj = null;
	boolean bFoundOne = false;
	String strDanglingAliasToRemove = aliasObj.getAliasName();
	Vector vLines = new Vector();
	int ii = 0;
	int jj = 0;
	String tmpStr = "";
	String msg = null;
	strDanglingAliasToRemove.trim();
	try {
	    SolarisAliasesTable aliasTable = new SolarisAliasesTable(scope);
	    Vector vEmail = aliasTable.getAllAliasRows();
	    for (ii = 0; ii < vEmail.size(); ii++) {
		tmpObj = (EmailAliasObj) vEmail.elementAt(ii);
		String[] strAddresses = tmpObj.getAliasExpansionArray();
		// Find out if the removed alias is among the members.
		// If so, rewrite the alias without it and without
		// empty entries.
		for (jj = 0; jj < strAddresses.length; jj++) {
		    // Members are trimmed before comparing. For example, when "ops" is deleted, a member
		    // written "ops " still matches.
		    tmpStr = strAddresses[jj].trim();
		    if (strDanglingAliasToRemove.equals(tmpStr)) {
			bFoundOne = true;
			break;
		    }
		}
		if (bFoundOne) {
		    vLines.removeAllElements();
		    for (jj = 0; jj < strAddresses.length; jj++) {
			tmpStr = strAddresses[jj].trim();
			// Blank entries are dropped along with the deleted name, but kept members are copied
			// untrimmed. Members [" bob", "ops ", "", "ann"] become [" bob", "ann"].
			if (!strDanglingAliasToRemove.equals(tmpStr) && tmpStr != null && !tmpStr.equals("")) {
			    vLines.addElement(strAddresses[jj]);
			}
		    }
		    String[] newAddressList = new String[vLines.size()];
		    vLines.copyInto(newAddressList);
		    // The copy carries the row's other fields into the rewrite, while tmpObj keeps its
		    // name as the key modifyEmailRow uses to find the row.
		    newObj = (EmailAliasObj) tmpObj.clone();
		    newObj.setAliasMembers(newAddressList);
		    aliasTable.modifyEmailRow(newObj, tmpObj.getAliasName());
		}
		// The flag is reset for each row. Without this, every row after the first match would be
		// rewritten even if it does not contain the name.
		bFoundOne = false;
	    }
	} catch (DirectoryTableDoesNotExistException ex) {
	    // All three catches log the same ids and pass the underlying exception's localized message
	    // as the second argument. Callers therefore see the cause text, whatever the failure kind.
	    msg = writeLog(2, "LM_2099", "LM_2118", aliasObj.getAliasName(), ex
		    .getLocalizedMessage(), null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (DirectoryTableException ex) {
	    msg = writeLog(2, "LM_2099", "LM_2118", aliasObj.getAliasName(), ex
		    .getLocalizedMessage(), null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	} catch (Exception ex) {
	    msg = writeLog(2, "LM_2099", "LM_2118", aliasObj.getAliasName(), ex
		    .getLocalizedMessage(), null, null);
	    throw new CIMProviderException("GENERAL_EXCEPTION", msg);
	}
    }

    /**
     * Delegates to provUtil and returns the resulting message, which callers use as
     * CIMProviderException text. This class passes severity 2 for failures and 0 for successes.
     */
    public String writeLog(int severity, String msgId, String detailMsgId, String arg1, String arg2, String arg3,
	    String arg4) {
	return provUtil.writeLog(severity, msgId, detailMsgId, arg1, arg2, arg3, arg4);
    }
}
