/*
 * Reads and writes mail alias rows, each an alias name and its comma-separated expansion, through
 * a directory table opened in the scope given to the constructor. Each table operation opens its
 * own handle, which loads the alias and expansion column numbers into instance fields, and closing
 * a handle resets those numbers to 0, so a column number is only meaningful while a handle is
 * open. When opening fails, the get, add and modify paths create the table and open it again. Rows
 * reach callers as EmailAliasObj values; static helpers split and join the comma-separated member
 * lists.
 */
package com.sun.wbem.solarisprovider.usermgr.aliases;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrNameNotFoundException;
import com.sun.wbem.utility.directorytable.DirectoryFilter;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotUniqueException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowSizeException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.StringTokenizer;
import java.util.Vector;

public class SolarisAliasesTable {
    private String table = "aliases";
    private String fileType = new String("File");

    /**
     * Scope handed to the directory table factory on every open or create.
     */
    private String 	scope;
    private String	emptyString	= new String("");

    private static String aliasCol	= "alias";
    private static String expansionCol	= "expansion";

    private static final String DEV_NULL = "/dev/null";

    /**
     * Loaded by openAliasesTable and reset to 0 by closeAliasesTable; every row built or read must
     * use them while its handle is open.
     */
    private int aliasColNum	= 0;
    private int expansionColNum	= 0;

    public SolarisAliasesTable(String scope) {
        this.scope = scope;
    }

    /**
     * Callers run this only after an open has failed, then open the table again to get its column
     * numbers.
     */
    private DirectoryTable createAliasesTable()
	throws DirectoryTableException {
                DirectoryTable aliasesTable =
		    DirectoryTableFactory.getDirectoryTableInstance(scope);

        aliasesTable.create(table);
        return aliasesTable;
    }


    private DirectoryTable openAliasesTable()  throws DirectoryTableException {
	    DirectoryTable dirTable =

		DirectoryTableFactory.getDirectoryTableInstance(
							scope);
	    dirTable.open(table);
	    TableDefinitions tabledefs  = dirTable.getCurrentTableDefinitions();
	    aliasColNum		= tabledefs.getColumnNumber(aliasCol);
	    expansionColNum	= tabledefs.getColumnNumber(expansionCol);
	    return dirTable;
    }

    private void closeAliasesTable(DirectoryTable dirTable) {
	dirTable.close();
	aliasColNum		= 0;
	expansionColNum		= 0;
    }

    /**
     * Builds one EmailAliasObj per row; the result has exactly as many slots as rows, and a row
     * whose trimmed name is empty leaves its slot null. Three rows with a blank second name give
     * [first, null, third].
     */
    public Vector getAllAliasRows() throws DirectoryTableException {

	EmailAliasObj solarisAlias = null;
	Vector aliases 	= null;
	int numRows 	= 0;

        DirectoryTable etcTable = openAliasesTable();

        try {
	    DirectoryRow aliasEntry =  etcTable.getAll();
	    // When getAll finds no rows, an empty vector is returned.
	    if (aliasEntry == null) {
		aliases = new Vector();
		return aliases;
	    }
	    numRows = aliasEntry.getNumberOfRows();
	    aliases = new Vector(numRows);
	    // setSize fills the vector with nulls so setElementAt can write any index below numRows.
	    aliases.setSize(numRows);

	    // Row indexes in getColumn start at 1, so row i goes to slot i - 1.
	    for (int i = 1; i <= numRows; i++) {
		solarisAlias = new EmailAliasObj();

		solarisAlias.setAliasName(
			    aliasEntry.getColumn(aliasColNum, i));
		solarisAlias.setAliasExpansion(
			    aliasEntry.getColumn(expansionColNum, i));

		String tmpStr = solarisAlias.getAliasName();
		tmpStr = tmpStr.trim();
		if (tmpStr != null && !tmpStr.equals("")) {
		    // Only add non-empty entries.
		    aliases.setElementAt(solarisAlias, i - 1);
		}
	    }
        }
	catch (DirectoryTableException ex) {
	    throw ex;
	}
        catch (Exception ex) {
	    return aliases;
        } finally {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
        }
	return aliases;
    }


    // Returns all rows matching the given filter, or all rows if no filter.
    public Vector getAllAliasRows(ProviderDirectoryFilter pdf)
						throws Exception {
	EmailAliasObj solarisAlias = null;
	Vector aliases 	= null;
	int numRows 	= 0;

        DirectoryTable etcTable = openAliasesTable();

	DirectoryFilter df = null;
	if (pdf != null) {
	    try {
		df = pdf.getDirectoryFilter(etcTable);
	    } catch (Exception ex) {
		// Any failure to translate the filter is reported as an invalid parameter.
		throw new DirectoryTableInvalidParameterException(
			"EXM_INVALID");
	    }
	}
        try {
	    DirectoryRow aliasEntry = null;
	    if (df != null) {
		aliasEntry =  etcTable.getAll(df);
	    } else {
		aliasEntry =  etcTable.getAll();
	    }
	    if (aliasEntry == null) {
		aliases = new Vector();
		return aliases;
	    }
	    numRows = aliasEntry.getNumberOfRows();
	    aliases = new Vector(numRows);
	    aliases.setSize(numRows);

	    for (int i = 1; i <= numRows; i++) {
		solarisAlias = new EmailAliasObj();

		solarisAlias.setAliasName(
			    aliasEntry.getColumn(aliasColNum, i));
		solarisAlias.setAliasExpansion(
			    aliasEntry.getColumn(expansionColNum, i));

		String tmpStr = solarisAlias.getAliasName();
		tmpStr = tmpStr.trim();
		if (tmpStr != null && !tmpStr.equals("")) {
		    // Only add non-empty entries.
		    aliases.setElementAt(solarisAlias, i - 1);
		}
	    }
        }
	catch (DirectoryTableException ex) {
	    throw ex;
	}
        catch (Exception ex) {
	    throw ex;
        } finally {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
        }
	return aliases;
    }


    /**
     * Looks up one alias by exact name; a missing table is created first, a null or empty name
     * returns null, and an absent row raises UserMgrNameNotFoundException, which modifyEmailRow
     * relies on to learn that a name is free.
     */
    public EmailAliasObj getEmailRow(String strAliasName) throws Exception {

	DirectoryTable etcTable = null;
	EmailAliasObj solarisAlias = null;
	try {
	    etcTable = openAliasesTable();
        }  catch (DirectoryTableException e) {
	    createAliasesTable();
	    etcTable =  openAliasesTable();
        }
	if (strAliasName == null || strAliasName.equals("")) {
	    return solarisAlias;
	}

	solarisAlias = new EmailAliasObj();

        try {
	    DirectoryRow aliasEntry =  etcTable.getRowInstance();

	    aliasEntry.putColumn(aliasColNum, strAliasName);
	    aliasEntry =  etcTable.getFirstRow(aliasEntry);
	    if (aliasEntry == null) {
		throw new UserMgrNameNotFoundException(null);
	    }
	    solarisAlias.setAliasName(
			    aliasEntry.getColumn(aliasColNum));

	    solarisAlias.setAliasExpansion(
			    aliasEntry.getColumn(expansionColNum));
        } catch (DirectoryTableException ex) {
	    throw ex;
	}
        catch (Exception ex) {
	    throw ex;
        } finally {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
        }

	return solarisAlias;

    }

    /**
     * Adds one row, creating the table first if it cannot be opened; the name is written as given,
     * with no check here for an existing alias.
     */
    public void addEmailRow(EmailAliasObj aliasObj) throws Exception {

	DirectoryTable aliasesTable = null;
	try {
	    aliasesTable = openAliasesTable();
        }  catch (DirectoryTableException e) {
	    createAliasesTable();
	    aliasesTable = openAliasesTable();
        }
	try {
            DirectoryRow aliasEntry = aliasesTable.getRowInstance();

	    aliasEntry.putColumn(aliasColNum, aliasObj.getAliasName());
            if (aliasObj.getAliasExpansion() == null ||
		aliasObj.getAliasExpansion().equals("")) {
		// If the expansion is null or empty
		// the expansion will be /dev/null.
		aliasEntry.putColumn(expansionColNum, DEV_NULL);
            } else {
		aliasEntry.putColumn(expansionColNum,
			aliasObj.getAliasExpansion());
            }

            aliasesTable.addRow(aliasEntry);
        } catch (DirectoryTableRowSizeException ex) {
	    throw ex;
        } catch (DirectoryTableException ex) {
	    throw ex;
        }
        catch (Exception ex) {
	    throw ex;
        } finally {
	    if (aliasesTable != null) {
		closeAliasesTable(aliasesTable);
	    }
        }
    }


    /**
     * Rewrites the row named strOldAliasName, or the row named by aliasObj when strOldAliasName is
     * null, so one call can rename an alias and change its members.
     */
    public void modifyEmailRow(EmailAliasObj aliasObj,
		String strOldAliasName) throws Exception {

	DirectoryTable etcTable = null;
	boolean bDuplicateAliasExists = true;

	try {
	    etcTable = openAliasesTable();
        } catch (DirectoryTableException e) {
	    createAliasesTable();
	    etcTable = openAliasesTable();
        }
        try {

 	    DirectoryRow aliasEntry =  etcTable.getRowInstance();
	    EmailAliasObj emailObj = new EmailAliasObj();

	    // Search for the row we're going to modify
            if (strOldAliasName != null) {
		// Only check the old alias, if we are told to.
		aliasEntry.putColumn(aliasColNum, strOldAliasName);
	    } else {
		aliasEntry.putColumn(aliasColNum, aliasObj.getAliasName());
	    }

	    // Is it possible the alias is being changed to a name
	    // that already exists...
	    if (strOldAliasName != null
		&& !strOldAliasName.equals(aliasObj.getAliasName())) {
		// When renaming, getEmailRow serves as an existence probe: a normal return means the new
		// name is taken, so the rename fails with DirectoryTableRowNotUniqueException, while any
		// exception from it counts as the name being free.
		try {
		    getEmailRow(aliasObj.getAliasName());
		} catch (Exception e) {
		    // The new name is not in use yet.
		    bDuplicateAliasExists = false;
		}

		if (bDuplicateAliasExists) {
		    throw new DirectoryTableRowNotUniqueException();
		}
	    }

	    // The search row already holds its key, so this lookup works even though the nested
	    // getEmailRow closed its own handle and reset the column numbers.
	    aliasEntry = etcTable.getFirstRow(aliasEntry);

	    if (aliasEntry == null) {
		// Nothing found - so, we need to throw a name not found
		// exception
		throw new UserMgrNameNotFoundException(null);
	    }

	    // The first handle is closed before it is replaced; the second one is closed in finally.
	    closeAliasesTable(etcTable);
	    try {
		// Reopening reloads the column numbers that the nested getEmailRow call reset to 0, which
		// newEntry needs below.
		etcTable = openAliasesTable();
	    } catch (DirectoryTableException e) {
		createAliasesTable();
		etcTable = openAliasesTable();
	    }

	    DirectoryRow newEntry = etcTable.getRowInstance();
	    emailObj.debugPrint();

	    newEntry.putColumn(aliasColNum, aliasObj.getAliasName());
            if (aliasObj.getAliasExpansion() == null ||
		aliasObj.getAliasExpansion().equals("")) {
		// If the expansion is null or empty
		// the expansion will be /dev/null.
		newEntry.putColumn(expansionColNum, DEV_NULL);
	    } else {
		newEntry.putColumn(expansionColNum, aliasObj.getAliasExpansion());
	    }
	    // The row found under the old key is replaced by newEntry, carrying the new name and
	    // either /dev/null or the given expansion.
	    etcTable.modifyRow(aliasEntry, newEntry);
        } catch (DirectoryTableException ex) {
	    throw ex;
        }
        catch (Exception ex) {
	    throw ex;
        } finally {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
        }
    }


    /**
     * Removes the row named by aliasObj; if the table cannot be opened it is created empty and the
     * call returns without error, while a missing row raises UserMgrNameNotFoundException.
     */
    public void  deleteEmailRow(EmailAliasObj aliasObj) throws Exception {


	DirectoryTable  etcTable = null;
        try {
            etcTable = openAliasesTable();
        }
        catch (DirectoryTableException e) {
	    // There is no file, so return;
	    createAliasesTable();
	    return;
	}

        try {
            DirectoryRow aliasEntry =  etcTable.getRowInstance();
            aliasEntry.putColumn(aliasColNum, aliasObj.getAliasName());
	    aliasEntry = etcTable.getFirstRow(aliasEntry);

	    // Throw a name not found exception
	    if (aliasEntry == null) {
		throw new UserMgrNameNotFoundException(null);
	    }
	    etcTable.deleteRow(aliasEntry);
        } catch (DirectoryTableException ex) {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
	    throw ex;
        } catch (Exception ex) {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
	    throw ex;
        } finally {
	    if (etcTable != null) {
		closeAliasesTable(etcTable);
	    }
        }
	return;
    }

    /*
     * This method takes a string of the format "a,b,c" and
     * splits it on the comma and returns a String Array with
     * each "word" being an element in the array. (a in 0,
     * b in 1 and c in 2).
     *
     * If there is no "," then there will only be one element in
     * the array.
     *
     * Empty elements are skipped, so a string of only ","s
     * yields an empty array.
     */
    public static String[] parseMembersIntoArray(String members) {

	// Tokens are not trimmed and empty ones are dropped: "a,,b" gives {"a", "b"} and " a, b" gives
	// {" a", " b"}.
	StringTokenizer tk = new StringTokenizer(members, ",");
	String[] myStr = new String[tk.countTokens()];

	int ii=0;
	while (tk.hasMoreTokens()) {
	    myStr[ii++] = tk.nextToken();
	}
	return myStr;
    }

    /**
     * Reverses parseMembersIntoArray for non-empty members: {"a", "b"} gives "a,b", and an empty
     * array gives an empty string.
     */
    public static String formatMembersIntoString(String [] members) {

	if (members.length == 0)
	    return "";
	StringBuffer myBuffer = new StringBuffer(members[0]);
	for (int i = 1; i < members.length; i++) {
	    myBuffer.append(",");
	    myBuffer.append(members[i]);
	}

	return myBuffer.toString();
    }

    /*
     * Based upon a inputed name and a given list of aliases members
     * this method determines if the name is contained within the list.
     */
    private boolean isAliasesMember(String name, String strExpansionList) {

	if (strExpansionList == null)
	    return false;

	if (strExpansionList == "")
	    return false;

	// Matching is exact and case-sensitive on untrimmed tokens, so "bob" is not found in "a, bob"
	// because the token there is " bob".
	String[] myList = parseMembersIntoArray(strExpansionList);

	for (int i = 0; i < myList.length; i++)
	    if (name.compareTo(myList[i]) == 0)
		return true;

	return false;
    }
}
