package com.sun.wbem.solarisprovider.tz;

import com.sun.wbem.solarisprovider.osserver.DBTableException;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.Vector;

/**
 * This DBTable class contains the methods that add, delete and modify
 * /etc/TIMEZONE entries, each represented by a TzObject.
 *
 */
public class TzTable {

    private String table = new String("/etc/TIMEZONE");
    private String keyCol = "key";
    private String valCol = "value";
    private int keyColNum = 0;
    private int valColNum = 0;

    /**
     * This has a return type, so it is an ordinary method named TzTable and not a constructor; the
     * class uses the implicit no-argument constructor.
     */
    public void TzTable() {
    }


    /**
     * Opens table, creating it if it does not exist.
     *
     * @return the table object
     *
     * @exception DirectoryTableException
     */
    private DirectoryTable openTimezoneTable()
	throws DirectoryTableException {
	DirectoryTable timezoneTable = null;

        // Each call builds a fresh file-backed table and re-reads the column numbers into the
        // shared fields, so every public method opens and closes its own handle.
        timezoneTable = DirectoryTableFactory.getDirectoryTableInstance("File",
                                                    "", "");
	// Get table definition interface
	TableDefinitions tableDefs =
	    timezoneTable.getTableDefinitionsInstance();
	// Load table definitions
	tableDefs.loadTableDefinitions("pkginfo");
	// The definitions are loaded under "pkginfo" and then remapped onto /etc/TIMEZONE, so the key
	// and value column numbers come from that definition set.
	tableDefs.setMappedTableName(table);

	// Get column numbers
	keyColNum = tableDefs.getColumnNumber(keyCol);
	valColNum = tableDefs.getColumnNumber(valCol);

	// Open table
	try {
	    // A missing file is created rather than reported, so reads on a fresh system see an empty
	    // table instead of failing.
	    timezoneTable.open(tableDefs);
        } catch (DirectoryTableDoesNotExistException ex) {
            // The table is missing, so create it
            timezoneTable.create(tableDefs);
        }
	catch (DirectoryTableException ex) {
	    throw ex;
	}

	return timezoneTable;
    }


    /**
     * Adds the specified timezone object to database.
     *
     * @param timezoneObject containing the information of the new entry.
     *
     * @return void
     *
     * @exception DBTableException
     * @exception DirectoryTableException
     */
    public void addTimezoneEntry(TzObject timezoneObject)
	throws DBTableException, DirectoryTableException {

	DirectoryTable timezoneTable = null;
	DirectoryRow timezoneEntry = null;	// Object for working row

	String sKey = timezoneObject.getKey();
	String sTz = timezoneObject.getValue();
	// Blank means null or only whitespace; either field blank rejects the add before the table is
	// opened.
	if (sKey == null ||  (sKey.trim().length() == 0)
	    || sTz == null || (sTz.trim().length() == 0)) {
	     throw new DBTableException("EXM_ADD_INV", table);
	}

	try {
	    timezoneTable = openTimezoneTable();


	    // Lookup is by key alone, so an existing row with the same key but a different value
	    // counts as a conflict.
	    timezoneEntry = checkTimezoneEntry(timezoneTable, timezoneObject);
	    if (timezoneEntry != null) {
		TzObject tzObj = makeTimezoneObject(timezoneEntry);
		timezoneTable.close();
		// The comparison relies on TzObject.equals; an identical existing entry makes the add a
		// no-op rather than an error.
		if (!tzObj.equals(timezoneObject)) {
		    throw new DBTableException("EXM_ADD_EXIST", table);
		}
		// Exists, all the same - just ignore

                return;
	    } else {
		timezoneEntry = makeRow(timezoneTable, timezoneObject);
		if (timezoneEntry != null) {
                    timezoneTable.addRow(timezoneEntry);
                }
	    }
	} catch (DirectoryTableException ex) {
	    // The table is closed on every exit path: the early return closes it above, the error path
	    // here, and the normal path after the try.
	    if (timezoneTable != null) {
	        timezoneTable.close();
	    }
	    throw ex;
	}
	timezoneTable.close();
    }


    /**
     * Deletes the specified timezone object from database.
     *
     * @param timezoneObject timezone object of the entry to delete.
     *
     * @return void
     *
     * @exception DBTableException
     * @exception DirectoryTableException
     */
    public void deleteTimezoneEntry(TzObject timezoneObject)
	throws DBTableException, DirectoryTableException {

	DirectoryTable timezoneTable = null;
	DirectoryRow timezoneEntry = null;


	String sKey = timezoneObject.getKey();
	// Deletion matches on the key only; the value is not checked.
	if (sKey == null || (sKey.trim().length() == 0)) {
	     throw new DBTableException("EXM_DEL_INV", table);
	}

	try {
	    timezoneTable = openTimezoneTable();
	    timezoneEntry = checkTimezoneEntry(timezoneTable, timezoneObject);
	    // Deleting a key that is not present succeeds silently.
	    if (timezoneEntry  == null) {
		timezoneTable.close();
		// Doesn't exist, so return
		return;
	    } else {
		timezoneTable.deleteRow(timezoneEntry);
	    }
	} catch (DirectoryTableException ex) {
	    if (timezoneTable != null) {
	        timezoneTable.close();
	    }
	    throw ex;
	}
	timezoneTable.close();
    }


    /**
     * Modifies the specified timezone object in database.
     *
     * @param oldTZObject Object with old entry.
     * @param newTZObject Object with new entry.
     *
     * @return void
     *
     * @exception DBTableException
     */
    public void modifyTimezoneEntry(TzObject oldTZObject, TzObject newTZObject)
	throws DBTableException, DirectoryTableException {

	//
	// This is a non-atomic Modify. ie: delete object and add object. Thus
	// the object is not really "locked" during modify.
	//

	deleteTimezoneEntry(oldTZObject);
	// If this add throws, the old entry has already been deleted and is not restored.
	addTimezoneEntry(newTZObject);
    }

    /**
     * Reads the value of the specified timezone from database.
     *
     * @param key
     *
     * @return String containing value.
     *
     * @exception DirectoryTableException
     */
    public String getTimezoneValue(String key) throws DirectoryTableException {
	String tzval = null;
	DirectoryTable timezoneTable = null;
	DirectoryRow searchRow = null;
	DirectoryRow resultRow = null;

	try {
	    timezoneTable = openTimezoneTable();
	    searchRow = timezoneTable.getRowInstance();
	    searchRow.putColumn(keyColNum, key);
	    // Returns null when no row has this key, so callers must allow a null value.
	    resultRow = timezoneTable.getFirstRow(searchRow);
	    if (resultRow != null) {
		tzval = resultRow.getColumn(valColNum);
	    }
	}  catch (DirectoryTableException ex) {
	    if (timezoneTable != null) {
		timezoneTable.close();
	    }
	    throw ex;
	}
	timezoneTable.close();
	return tzval;
    }


    /**
     * Modifies the specified timezone value in database.
     *
     * @param key
     * @param value
     *
     * @return void
     *
     * @exception DBTableException
     */
    public void setTimezoneValue(String key, String value)
	throws DirectoryTableException, DBTableException {
	String oldtzval = null;
	TzObject oldtzObj = null;

	oldtzval = getTimezoneValue(key);
	// When the key is absent the old object carries a null value; its delete then finds nothing
	// and does nothing.
	oldtzObj = makeTimezoneObject(key, oldtzval);


	TzObject newtzObj = null;
	// A blank value makes the add reject with EXM_ADD_INV after the old entry is gone, leaving the
	// key absent.
	newtzObj = makeTimezoneObject(key, value);
	modifyTimezoneEntry(oldtzObj, newtzObj);
    }


    /**
     * Lists all the timezone entrys in database.
     *
     * @return Vector containing all the timezone objects.
     *
     * @exception DirectoryTableException
     */
    public Vector list()
	throws DirectoryTableException {

	Vector vTimezone = new Vector();
	DirectoryTable timezoneTable = null;
	DirectoryRow timezoneEntry = null;

	try {
	    timezoneTable = openTimezoneTable();
	    // Rows come back in the table's own order; the Vector holds one TzObject per row,
	    // including rows with empty columns.
	    for (timezoneEntry = timezoneTable.getFirstRow(); timezoneEntry !=
		null; timezoneEntry = timezoneTable.getNextRow()) {
		vTimezone.addElement(makeTimezoneObject(timezoneEntry));
	    }
	}  catch (DirectoryTableException ex) {
	    if (timezoneTable != null) {
		timezoneTable.close();
	    }
	    throw ex;
	}
	timezoneTable.close();
	return vTimezone;
    }


    /**
     * Gets timezone entry object. May return null.
     *
     * @param timezoneObject timezone object containing the key to look up.
     *
     * @return TzObject entry found.
     *
     * @exception DirectoryTableException
     */
    public TzObject getTimezoneEntry(TzObject timezoneObject)
	throws DirectoryTableException {

	DirectoryTable timezoneTable = null;
	DirectoryRow timezoneEntry = null;
	TzObject tzObj = null;

	try {
	    timezoneTable = openTimezoneTable();
	    timezoneEntry = checkTimezoneEntry(timezoneTable, timezoneObject);
	    if (timezoneEntry != null) {
		tzObj = makeTimezoneObject(timezoneEntry);
	    }
	} catch (DirectoryTableException ex) {
	    if (timezoneTable != null) {
		timezoneTable.close();
	    }
	    throw ex;
	}
	timezoneTable.close();
	return tzObj;
    }


    /**
     * Gets the entry object for the specified timezone key. May return null.
     *
     * @param key The timezone key.
     *
     * @return TzObject entry found.
     *
     * @exception DirectoryTableException
     */
    public TzObject getTimezoneEntry(String key)
	throws DirectoryTableException {

	// Only the key is used for the lookup, so the value may be null.
	TzObject tzObj = new TzObject(key, null);
	return getTimezoneEntry(tzObj);
    }


    /**
     * Checks if entry is found. May return null if not found.
     *
     * @param timezoneTable  object that contains timezone info from database.
     * @param timezoneObject contains key value of the timezone entry
     *
     * @return DirectoryRow entry found.
     *
     * @exception DirectoryTableException
     */
    private DirectoryRow checkTimezoneEntry(
				    DirectoryTable timezoneTable,
				    TzObject timezoneObject)
	throws DirectoryTableException {

	DirectoryRow timezoneEntry = null;
	String sKey = timezoneObject.getKey();

	// A blank key never matches, so callers treat it as "not found" rather than an error.
	if (sKey == null || (sKey.trim().length() == 0)) {
	    return null;
	}
	timezoneEntry = timezoneTable.getRowInstance();
	timezoneEntry.putColumn(keyColNum, sKey);

	timezoneEntry = timezoneTable.getFirstRow(timezoneEntry);

	return timezoneEntry;
    }

    /**
     * Converts a timezone row into a timezone object.
     *
     * @param timezoneEntry The entry of a timezone entry.
     *
     * @return TzObject containing key-value.
     *
     * @exception DirectoryTableException
     */
    private TzObject makeTimezoneObject(DirectoryRow timezoneEntry)
	throws DirectoryTableException {

	String tzkey = timezoneEntry.getColumn(keyColNum);
	String tzvalue = timezoneEntry.getColumn(valColNum);

	TzObject timezoneObject = new TzObject(tzkey, tzvalue);

	return timezoneObject;
    }


     /**
     * Makes a timezone object from strings.
     *
     * @param key The timezone key.
     * @param value The timezone value.
     *
     * @return TzObject containing key-value.
     *
     * @exception DirectoryTableException
     */
    private TzObject makeTimezoneObject(String key, String value)
	throws DirectoryTableException {

	TzObject timezoneObject = new TzObject(key, value);

	return timezoneObject;
    }

    /**
     * Makes a row that contains the timezone object.
     *
     * @param timezoneTable  object that contains timezone info from database.
     * @param timezoneObject contains key value of the timezone entry
     *
     * @return DirectoryRow made.
     *
     * @exception DirectoryTableException
     */
    private DirectoryRow makeRow(DirectoryTable timezoneTable,
				    TzObject timezoneObject)
	throws DirectoryTableException {

	DirectoryRow timezoneEntry = timezoneTable.getRowInstance();
	String sKey = timezoneObject.getKey();
	// Blank fields are left unset in the row instead of being written as empty strings.
	if (sKey != null && (sKey.trim().length() != 0)) {
	    timezoneEntry.putColumn(keyColNum, sKey);
	}

	String sValue = timezoneObject.getValue();
	if (sValue != null && (sValue.trim().length() != 0)) {
	    timezoneEntry.putColumn(valColNum, sValue);
	}

	return timezoneEntry;
    }
}
