/*
 * Reads, writes, removes and lists profile rows of the prof_attr table through the directory table
 * library, at the scope given to the constructor. It turns each row's name, long description and
 * attr columns into ProfAttrObj objects and back. Every public method first opens the table, which
 * looks up the column numbers by name into instance fields, then works on rows, then closes the
 * table, which resets those numbers to 0. Because the column numbers are instance state, two
 * operations running at once on one instance would share them.
 */
package com.sun.wbem.solarisprovider.usermgr.profs;

import com.sun.wbem.solarisprovider.usermgr.common.KeyValue;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.utility.directorytable.DirectoryMask;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.Vector;

/**
 * This class defines methods required to create, read, modify
 * and remove data from the prof_attr database.
 * It implements the ProfAttrTable interface.
 *
 */


public class SolarisProfAttrTable implements ProfAttrTable {

    // Data members

    private static final String table = new String("prof_attr");
    /**
     * Column names that openProfAttrTable turns into the column numbers below.
     */
    private static final String emptyString = new String("");
    private static final String nameCol = "name";
    private static final String res1Col = "res1";
    private static final String res2Col = "res2";
    private static final String descCol = "long_descr";
    private static final String attrCol = "attr";


    /**
     * These hold real positions only between openProfAttrTable and closeProfAttrTable, and are 0
     * otherwise.
     */
    private int nameColNum = 0;
    private int res1ColNum = 0;
    private int res2ColNum = 0;
    private int descColNum = 0;
    private int attrColNum = 0;

    /**
     * Scope URL passed to DirectoryTableFactory each time the table is opened or created.
     */
    private String scope;

    // Methods
    public SolarisProfAttrTable(String scopeUrl) {
	scope = scopeUrl;

	Class[] noArgs = new Class[0];
	Class[] stringArray = {String[].class};
	ProfAttrObj profAttrObj = new ProfAttrObj();
    }

    public ProfAttrObj readProfAttr(String profName) throws
							     DirectoryTableException {
	ProfAttrObj attrObj = null;

	DirectoryTable etcTable =  openProfAttrTable();

	try {
	    DirectoryRow profAttrRow = etcTable.getRowInstance();
	    // A row holding only the name column serves as the lookup key for getFirstRow.
	    profAttrRow.putColumn(nameColNum, profName);

	    //get it from the table if exists
	    profAttrRow = etcTable.getFirstRow(profAttrRow);
	    // No matching row leaves attrObj null, so callers get null for an unknown profile rather
	    // than an exception.
	    if (profAttrRow != null) {
		attrObj = new ProfAttrObj(profName);
		attrObj.setLongDesc(profAttrRow.getColumn(descColNum));

		String attrList = profAttrRow.getColumn(attrColNum);
		KeyValue.getAttributes(attrList, attrObj.attrSet);
	    }
	} finally {
	    closeProfAttrTable(etcTable);
	}
        return attrObj;
    }

    public void writeProfAttr(ProfAttrObj profAttr) throws
							   DirectoryTableException {
	// Assumption profAttr object is valid

	DirectoryTable etcTable =  openProfAttrTable();

	try {
	    DirectoryRow newAttrRow = etcTable.getRowInstance();
	    newAttrRow.putColumn(nameColNum, profAttr.getProfName());

	    String attrs;
	    // Any existing attr text is kept and this object's attributes are merged into it, so keys
	    // present only in the table survive the write.
	    DirectoryRow oldAttrRow = etcTable.getFirstRow(newAttrRow);
	    if (oldAttrRow != null) {
		attrs = oldAttrRow.getColumn(attrColNum);
	    } else
		attrs = null;

	    // merge the object's attributes into the existing attribute list
	    attrs = KeyValue.putAttributes(attrs, profAttr.attrSet, false);
	    // Only the default long description is written; further entries of the description array
	    // are not stored.
	    newAttrRow.putColumn(descColNum, profAttr.getLongDesc());
	    newAttrRow.putColumn(attrColNum, attrs);

	    // A new profile is added as a row; an existing one is replaced in place by the rebuilt
	    // row.
	    if (oldAttrRow == null) {
		etcTable.addRow(newAttrRow);
	    } else {
		etcTable.modifyRow(oldAttrRow, newAttrRow);
	    }
	} finally {
	    closeProfAttrTable(etcTable);
	}
    }

    /**
     * Remove an entry from the database.
     * @param profName Name of the profile.
     */
    public void removeProfAttr(String profName) throws
	DirectoryTableException, SolServerException {
	DirectoryTable etcTable = openProfAttrTable();
	try {
	    DirectoryRow profAttrRow = etcTable.getRowInstance();
	    profAttrRow.putColumn(nameColNum, profName);

	    //get it from the table if exists
	    profAttrRow = etcTable.getFirstRow(profAttrRow);
	    // The early return still runs the finally block, so the table is closed on success, on the
	    // not-found exception and on library failures alike.
	    if (profAttrRow != null) {
		etcTable.deleteRow(profAttrRow);
		return;
	    }
	    // Return SolException
	    throw new SolServerException("EXM_SUS78", profName);
	} finally {
	    closeProfAttrTable(etcTable);
	}
    }

    public void removeProfAttr(ProfAttrObj profAttr) throws
	DirectoryTableException, SolServerException {
	// Removal goes by profile name alone; the object's other fields are not compared.
	String profName = profAttr.getProfName();
	removeProfAttr(profName);
    }

    /**
     * Create the prof_attr table if it does not exist.
     */
    public void createProfAttrTable() throws DirectoryTableException  {
	DirectoryTable profAttrTable = null;
	boolean exists = true;

	// Opening the table serves as the existence test: a missing table sets exists to false, while
	// any other failure closes the table and rethrows.
	try {
	    profAttrTable = DirectoryTableFactory.
		getDirectoryTableInstance(scope);

	    //check if table already exists
	    profAttrTable.open(table);
	} catch (DirectoryTableDoesNotExistException ex) {
	    exists = false;
	} catch (DirectoryTableException ex) {
	    closeProfAttrTable(profAttrTable);
	    throw ex;
	}
	TableDefinitions tbldef = null;
	try {
	    // Only a missing table is created, from the stored definitions for prof_attr; an existing
	    // one is just closed.
	    if (!exists) {
		tbldef = profAttrTable.getTableDefinitionsInstance();
		tbldef.loadTableDefinitions(table);
		profAttrTable.create(table);
	    }
	} catch (DirectoryTableException ex) {
	    throw ex;
	} finally {
	    closeProfAttrTable(profAttrTable);
	}
    }

    private DirectoryTable openProfAttrTable() throws DirectoryTableException {
	DirectoryTableFactory dtFactory = new
	    DirectoryTableFactory();
	DirectoryTable profAttrTable = DirectoryTableFactory.
	    getDirectoryTableInstance(scope);
	try {
	    // Column numbers are resolved by name from the open table's current definitions, so their
	    // positions are not fixed in this class. A missing table is reported as EXM_TABLE_EMPTY,
	    // the same key used when a listing finds no rows.
	    profAttrTable.open(table);
	    TableDefinitions tabledefs = profAttrTable.
		getCurrentTableDefinitions();
	    nameColNum = tabledefs.getColumnNumber(nameCol);
	    res1ColNum = tabledefs.getColumnNumber(res1Col);
	    res2ColNum = tabledefs.getColumnNumber(res2Col);
	    descColNum = tabledefs.getColumnNumber(descCol);
	    attrColNum = tabledefs.getColumnNumber(attrCol);
	    return profAttrTable;
	} catch (DirectoryTableDoesNotExistException ex) {
	    throw new DirectoryTableException("EXM_TABLE_EMPTY", table);
	}
    }

    private void closeProfAttrTable(DirectoryTable dirTable) {
	// Closes the table and sets every column number back to 0.
	dirTable.close();
	nameColNum = 0;
	res1ColNum = 0;
	res2ColNum = 0;
	descColNum = 0;
	attrColNum = 0;
    }

    public Vector listProfAttributes() throws DirectoryTableException {
        int numRows = 0;
	Vector profs = null;

	DirectoryTable etcTable = openProfAttrTable();
	try {
	    // The mask limits getAll to the name, description and attr columns.
	    DirectoryMask mask = etcTable.getDirectoryMaskInstance();
	    mask.setColumn(nameColNum);
            mask.setColumn(descColNum);
            mask.setColumn(attrColNum);

	    // get rows from table
	    DirectoryRow profRow = etcTable.getAll(mask);

	    // getAll returns one DirectoryRow holding every row; a null result becomes an
	    // EXM_TABLE_EMPTY error instead of an empty Vector.
	    if (profRow == null) {
		// no rows returned by getAll
		throw new DirectoryTableException("EXM_TABLE_EMPTY", table);
	    }


	    numRows = profRow.getNumberOfRows();
	    profs = new Vector(numRows);
	    // setSize fills the Vector with numRows nulls so that setElementAt can place each row;
	    // without it, setElementAt would throw even for index 0.
	    profs.setSize(numRows);

	    //collect all the values from the row
	    for (int i = 1; i <= numRows; i++) {

		// Rows are numbered from 1, so with 3 rows i runs from 1 to 3 and fills indexes 0 to 2.
		ProfAttrObj profAttr = new ProfAttrObj();
		profAttr.setProfName(profRow.getColumn(nameColNum, i));
		profAttr.setLongDesc(profRow.getColumn(descColNum, i));

		String attrList = profRow.getColumn(attrColNum, i);
		KeyValue.getAttributes(attrList, profAttr.attrSet);

		profs.setElementAt(profAttr, i-1);
	    }
	} finally {
	    closeProfAttrTable(etcTable);
	}
	return profs;
    }

    /**
     * Works like listProfAttributes but is masked to the name column, returning only the names in
     * row order.
     */
    public String[] getProfilesList()
	throws DirectoryTableException {
        String profArray[] = null;
        String profName = null;
        int numRows = 0;

        DirectoryTable etcTable = openProfAttrTable();

        DirectoryMask mask = etcTable.getDirectoryMaskInstance();
        mask.setColumn(nameColNum);

        // get rows from table
        DirectoryRow profRow = etcTable.getAll(mask);

        if (profRow == null) {
                // no rows returned by getAll
                throw new DirectoryTableException("EXM_TABLE_EMPTY", table);

        }

        numRows = profRow.getNumberOfRows();
        profArray = new String[numRows];


        //collect all the values from the row
        for (int i = 1; i <= numRows; i++) {
                profName = profRow.getColumn(nameColNum,i);
                // The one-based row number i is stored at array index i-1.
                profArray[i-1] = profName;
        }
        closeProfAttrTable(etcTable);
        return profArray;
    }
}
