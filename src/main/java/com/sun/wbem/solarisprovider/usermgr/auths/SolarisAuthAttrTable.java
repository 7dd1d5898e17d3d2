package com.sun.wbem.solarisprovider.usermgr.auths;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.usermgr.common.KeyValue;
import com.sun.wbem.utility.directorytable.DirectoryMask;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

/**
 * This class defines methods required to read the authorizations
 * of the auth_attr database: name:res1:res2:short_desc:long_desc:attr.
 */
public class SolarisAuthAttrTable {

    private static final String table = "auth_attr";
    private static final String nameCol = "name";
    private static final String shortDescCol = "short_desc";
    private static final String longDescCol = "long_desc";
    private static final String attrCol = "attr";

    /**
     * Column numbers are valid only between openAuthAttrTable and
     * closeAuthAttrTable, which resets them to 0.
     */
    private int nameColNum = 0;
    private int shortDescColNum = 0;
    private int longDescColNum = 0;
    private int attrColNum = 0;

    private String scope;

    public SolarisAuthAttrTable(String scopeUrl) {
	scope = scopeUrl;
    }

    /**
     * Returns the authorization of this name, or null when no row has it.
     */
    public AuthAttrObj readAuthAttrObj(String authName)
	throws DirectoryTableException {
	AuthAttrObj attrObj = null;
	// Opened before the try, so a failed open needs no close.
	DirectoryTable etcTable = openAuthAttrTable();
	try {
	    DirectoryRow authRow = etcTable.getRowInstance();
	    // Only the name column is filled in, as the search key.
	    authRow.putColumn(nameColNum, authName);
	    authRow = etcTable.getFirstRow(authRow);
	    if (authRow != null) {
		// Row 1 is the first row of the result, since rows are numbered from 1.
		attrObj = authAttrObj(authRow, 1);
	    }
	} finally {
	    // Closing also resets the column numbers, even when the read threw.
	    closeAuthAttrTable(etcTable);
	}
	return attrObj;
    }

    /**
     * Returns every authorization of the table; an empty table gives an
     * empty array.
     */
    public AuthAttrObj[] listAuthAttributes() throws DirectoryTableException {
	return listAuthAttributes(null);
    }

    /**
     * Returns the authorizations that the filter selects, or all of them
     * when the filter is null.
     */
    public AuthAttrObj[] listAuthAttributes(ProviderDirectoryFilter pdf)
	throws DirectoryTableException {
	DirectoryTable etcTable = openAuthAttrTable();
	try {
	    DirectoryRow authRow;
	    if (pdf == null) {
		// The mask selects exactly the four columns that authAttrObj reads.
		DirectoryMask mask = etcTable.getDirectoryMaskInstance();
		mask.setColumn(nameColNum);
		mask.setColumn(shortDescColNum);
		mask.setColumn(longDescColNum);
		mask.setColumn(attrColNum);
		authRow = etcTable.getAll(mask);
	    } else {
		// The filter is built against the open table, whose column numbers it needs.
		authRow = etcTable.getAll(pdf.getDirectoryFilter(etcTable));
	    }
	    // A null result is read as no rows.
	    if (authRow == null) {
		return new AuthAttrObj[0];
	    }
	    // Rows are numbered from 1, array slots from 0.
	    AuthAttrObj[] auths = new AuthAttrObj[authRow.getNumberOfRows()];
	    // E.g. 3 rows: i runs 1..3 and fills slots 0..2.
	    for (int i = 1; i <= auths.length; i++) {
		auths[i-1] = authAttrObj(authRow, i);
	    }
	    return auths;
	} finally {
	    closeAuthAttrTable(etcTable);
	}
    }

    /** The authorization of a row of what the open table returned. */
    private AuthAttrObj authAttrObj(DirectoryRow authRow, int i)
	throws DirectoryTableException {
	AuthAttrObj attrObj = new AuthAttrObj(authRow.getColumn(nameColNum, i));
	attrObj.setShortDesc(authRow.getColumn(shortDescColNum, i));
	attrObj.setLongDesc(authRow.getColumn(longDescColNum, i));
	// A null attr column leaves attrSet empty, since getAttributes ignores null.
	KeyValue.getAttributes(authRow.getColumn(attrColNum, i), attrObj.attrSet);
	return attrObj;
    }

    /**
     * Opens the table and looks its column numbers up. A missing table is
     * reported as EXM_TABLE_EMPTY.
     */
    private DirectoryTable openAuthAttrTable() throws DirectoryTableException {
	// scope is the URL given to the constructor.
	DirectoryTable authTable =
	    DirectoryTableFactory.getDirectoryTableInstance(scope);
	try {
	    authTable.open(table);
	    TableDefinitions tabledefs = authTable.getCurrentTableDefinitions();
	    // The numbers are looked up on every open rather than fixed, so they follow the table's
	    // definition.
	    nameColNum = tabledefs.getColumnNumber(nameCol);
	    shortDescColNum = tabledefs.getColumnNumber(shortDescCol);
	    longDescColNum = tabledefs.getColumnNumber(longDescCol);
	    attrColNum = tabledefs.getColumnNumber(attrCol);
	    return authTable;
	} catch (DirectoryTableDoesNotExistException ex) {
	    throw new DirectoryTableException("EXM_TABLE_EMPTY", table);
	}
    }

    private void closeAuthAttrTable(DirectoryTable dirTable) {
	// Resetting to 0 keeps a number from one open from being taken as valid after close.
	dirTable.close();
	nameColNum = 0;
	shortDescColNum = 0;
	longDescColNum = 0;
	attrColNum = 0;
    }
}
