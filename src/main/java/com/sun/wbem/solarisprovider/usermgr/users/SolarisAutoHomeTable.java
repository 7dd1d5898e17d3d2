/*
 * Reads, adds, modifies and deletes a user's row in the automounter home table for one directory
 * scope, mapping the row's value column to the home directory server and path fields of a
 * FlatUserObj. Each public operation opens the table through openAutoHomeTable, works on a single
 * row keyed by user name, and closes the table in a finally block. Opening looks up and stores the
 * key and value column numbers in instance fields, and closing resets them to 0. Every operation
 * therefore relies on its own open having run first.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableAccessException;
import com.sun.wbem.utility.directorytable.DirectoryTableConnectionException;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotUniqueException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.StringTokenizer;

public class SolarisAutoHomeTable {
    // name of the automounter home table

    private String table = new String ("auto_home");
    private String emptyString = new String ("");
    private String fileType = new String ("File");
    /**
     * Column names that are resolved to column numbers through the table definitions each time the
     * table is opened.
     */
    private String keyCol = "key";
    private String valueCol = "value";
    /**
     * Cached column indexes, valid only between openAutoHomeTable and closeAutoHomeTable; both are
     * 0 otherwise.
     */
    private int keyColNum = 0;
    private int valueColNum = 0;

    /**
     * Separates the server from the path inside a value token, as in "server:/export/home/user".
     */
    private String pathDelimiter = ":";
    /**
     * A value may hold several tokens separated by spaces or tabs; only the last token is read as
     * the server:path location.
     */
    private String autohomeSeparator = " \t";
    /**
     * Scope handed to DirectoryTableFactory to choose which directory table instance the
     * operations run against.
     */
    private String scope;


    public SolarisAutoHomeTable (String scope) {
        this.scope = scope;
    }

    /**
     * Gets a table instance for the scope, opens the auto_home table and caches the column
     * numbers; the catch clauses only rethrow, so any failure reaches the caller unchanged.
     */
    private DirectoryTable openAutoHomeTable() throws
                                            DirectoryTableException {
        DirectoryTable autohomeTable = null;

        try {
            autohomeTable = DirectoryTableFactory.getDirectoryTableInstance(scope);
        } catch (DirectoryTableInvalidParameterException ex) {
            throw (ex);
        } catch (DirectoryTableConnectionException ex) {
            throw (ex);
        }

        try {
            try {
                autohomeTable.open(table);
            } catch (DirectoryTableDoesNotExistException ex) {
                // A missing table is created rather than reported, so a lookup in a new scope ends
                // with a row-not-found error instead of a missing-table error.
                autohomeTable.create(table);
            }

            TableDefinitions tabledefs = autohomeTable.getCurrentTableDefinitions();
            // cache the column number
            keyColNum = tabledefs.getColumnNumber(keyCol);
            valueColNum = tabledefs.getColumnNumber(valueCol);
            return (autohomeTable);

        } catch (DirectoryTableInvalidParameterException ex) {
            throw (ex);
        } catch (DirectoryTableConnectionException ex) {
            throw (ex);
        }
    }

    /**
     * Clearing the cached column numbers makes sure a later operation cannot reuse indexes from a
     * previous open.
     */
    private void closeAutoHomeTable(DirectoryTable dirTable) {
        dirTable.close();
        keyColNum = 0;
        valueColNum = 0;
    }


    /**
     * Finds the row whose key is the user name and fills in the home server and path, then marks
     * the home directory as automounted. For the value "-nosuid srv1:/export/home/ann" the last
     * token is "srv1:/export/home/ann", which gives server "srv1" and path "/export/home/ann". The
     * same object that was passed in is returned.
     */
    public FlatUserObj getAutoHomeRow(FlatUserObj fUserObj)
        throws DirectoryTableException {

        AdminCommonTools.CMN_Trace3("in getAutoHomeRow");
        DirectoryTable etcTable = null;
        try {
            etcTable = openAutoHomeTable();
        } catch (DirectoryTableException ex) {
            throw (ex);
        }

        try {
            DirectoryRow ahEntry = etcTable.getRowInstance();
            ahEntry.putColumn(keyColNum, fUserObj.getUserName());
            ahEntry = etcTable.getFirstRow(ahEntry);
            if (ahEntry == null) {
                // A missing row is reported as an exception, not as a null result.
                throw new DirectoryTableRowNotFoundException(table);
            }
            // get path;
            String pathname = ahEntry.getColumn(valueColNum);
            // Break up the user field

            StringTokenizer st = new StringTokenizer(pathname,
                                                        autohomeSeparator);
            int numTokens = st.countTokens();
            // there may be multiple tokens
            // we'll want to take the last one.
            for (int i = 0; i < numTokens; i++) {
                // After the loop, pathname holds the last token; a value with a single token is
                // used as it is.
                pathname = st.nextToken();
            }

            st = new StringTokenizer(pathname, pathDelimiter);
            fUserObj.setHomeDirServer(st.nextToken());

            fUserObj.setHomeDirPathName(st.nextToken());
            fUserObj.setAutoMountHomeDir(true);

        } catch (DirectoryTableInvalidParameterException ex) {
            throw (ex);
        } catch (DirectoryTableAccessException ex) {
            throw (ex);
        } catch (DirectoryTableConnectionException ex) {
            throw (ex);
        } catch (DirectoryTableException e) {
            throw (e);
        } finally {
            if (etcTable != null) {
                closeAutoHomeTable(etcTable);
            }
        }
        return (fUserObj);

    }

       /**
        * Builds the value as server + ":" + path and adds a row keyed by the user name. A column
        * is filled only when its source is non-null, so with a null server the row is added
        * without a value. For server "srv2" and path "/export/home/bob" the value is
        * "srv2:/export/home/bob".
        */
       public void addAutoHomeRow(FlatUserObj fUserObj)
        throws DirectoryTableException {

        AdminCommonTools.CMN_Trace3("in addAutoHomeRow");
        DirectoryTable etcTable = null;
        try {
            etcTable = openAutoHomeTable();
        } catch (DirectoryTableException ex) {
            throw (ex);
        }

        // Construct HomeDir Path
        String val = null;
        if ((fUserObj.getHomeDirServer()) != null){
            val = fUserObj.getHomeDirServer();
            val = val.concat(pathDelimiter);
            val = val.concat(fUserObj.getHomeDirPathName());
        }

        // Now add a row

        try {

            DirectoryRow ahEntry = etcTable.getRowInstance();

            if ((fUserObj.getUserName()) != null)
                ahEntry.putColumn(keyColNum, fUserObj.getUserName());
            if (val != null)
                ahEntry.putColumn(valueColNum,val);

            etcTable.addRow(ahEntry);

        } catch (DirectoryTableRowNotUniqueException ex) {
            // A row with this key already exists, so it is deleted by key and added again with the
            // new value. Any failure during this replacement is swallowed, and the method then
            // returns normally.
            try {
                // the entry already exists, try delete-plus-add
                DirectoryRow ahEntry = etcTable.getRowInstance();

                if ((fUserObj.getUserName()) != null)
                        ahEntry.putColumn(keyColNum, fUserObj.getUserName());
                etcTable.deleteRow(ahEntry);
                if ((fUserObj.getUserName()) != null)
                 ahEntry.putColumn(keyColNum, fUserObj.getUserName());
                if (val != null)
                    ahEntry.putColumn(valueColNum, val);
                etcTable.addRow(ahEntry);

            } catch (Exception x) {
                // failures of the replacement are ignored
            }

        } catch (DirectoryTableInvalidParameterException ex) {
            throw (ex);
        } catch (DirectoryTableAccessException ex) {
            throw (ex);
        } catch (DirectoryTableConnectionException ex) {
            throw (ex);
        } catch (DirectoryTableException e) {
            throw (e);
        } finally {
            if (etcTable != null)
                closeAutoHomeTable(etcTable);
        }
    }

       /**
        * Rewrites the user's row for a possible rename and a new home location. The existing row
        * is located by the old user name; the new row uses the new name and keeps every token of
        * the old value except the last one.
        */
       public void modifyAutoHomeRow(FlatUserObj newUsr,
                        FlatUserObj oldUsr)
        throws DirectoryTableException {

        AdminCommonTools.CMN_Trace3("in modifyAutoHomeRow");
        DirectoryTable etcTable = null;
        try {
            etcTable = openAutoHomeTable();
        } catch (DirectoryTableException ex) {
            throw (ex);
        }

        // Now modify a row
        try {

            DirectoryRow ahEntry = etcTable.getRowInstance();

            String name = newUsr.getUserName();
            // When the user is renamed, the row is still stored under the old name, so the old
            // name is the one used for the lookup.
            if (!(name.equals(oldUsr.getUserName())))
                name = oldUsr.getUserName();

            ahEntry.putColumn(keyColNum, name);

            ahEntry = etcTable.getFirstRow (ahEntry);

            DirectoryRow newEntry = etcTable.getRowInstance();
            // Construct HomeDir Path
            String pathname = newUsr.getHomeDirServer();
            // The new location is always built from the new object's server and path; unlike
            // addAutoHomeRow, there is no check for a null server here.
            pathname = pathname.concat(pathDelimiter);
            pathname = pathname.concat(newUsr.getHomeDirPathName());
            newEntry.putColumn(keyColNum, newUsr.getUserName());

            String oldValue = ahEntry.getColumn(valueColNum);
            // Break up the old user field

            StringTokenizer st = new StringTokenizer(oldValue,
                                                        autohomeSeparator);
            // Example: old value "-nosuid srv1:/h/ann" with new server "srv2" and path "/h/ann2"
            // gives "-nosuid srv2:/h/ann2". Leading tokens are joined again with one space each,
            // so tabs between them become spaces.
            int numTokens = st.countTokens();
            String writeValue = "";
            // keep all but the last token of the old value
            if (numTokens > 1) {
                for (int i = 0; i < numTokens-1; i++) {
                    writeValue = writeValue.concat(st.nextToken());
                    writeValue = writeValue.concat (" ");
                }
            }

            // go with the path
            writeValue = writeValue.concat(pathname);
            newEntry.putColumn(valueColNum, writeValue);

            // The row found under the old key is replaced in one step by the row with the new key
            // and the new value.
            etcTable.modifyRow (ahEntry, newEntry);

        } catch (DirectoryTableInvalidParameterException ex) {
            throw (ex);
        } catch (DirectoryTableAccessException ex) {
            throw (ex);
        } catch (DirectoryTableConnectionException ex) {
            throw (ex);
        } catch (DirectoryTableException e) {
            throw (e);
        } finally {
            if (etcTable != null)
                closeAutoHomeTable(etcTable);
        }
    }

    /**
     * Deletes the row keyed by the user name, if one exists.
     */
    public void deleteAutoHomeRow(FlatUserObj fUserObj)
    throws DirectoryTableException {

    AdminCommonTools.CMN_Trace3("in deleteAutoHomeRow");
    DirectoryTable etcTable = null;
    try {
        etcTable = openAutoHomeTable();
    } catch (DirectoryTableException ex) {
        throw (ex);
    }
    try {
        DirectoryRow ahEntry = etcTable.getRowInstance();
        ahEntry.putColumn(keyColNum, fUserObj.getUserName());
        ahEntry = etcTable.getFirstRow (ahEntry);

        // Having no row to delete is not an error: the method returns, and the finally block still
        // closes the table.
        if (ahEntry == null) {
            return;
        }

        etcTable.deleteRow (ahEntry);

    } catch (DirectoryTableInvalidParameterException ex) {
        throw (ex);
    } catch (DirectoryTableAccessException ex) {
        throw (ex);
    } catch (DirectoryTableConnectionException ex) {
        throw (ex);
    } catch (DirectoryTableException e) {
        throw (e);
    } finally {
        if (etcTable != null) {
            closeAutoHomeTable(etcTable);
        }
    }
    }
}
