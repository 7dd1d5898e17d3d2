/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * A name-service table, e.g. passwd or project, opened in one scope. Rows are read from the
 * table's file on open; every addRow, deleteRow and modifyRow rewrites the file at once, keeping
 * comment lines, blank lines and untouched rows as they were. Rows handed out are copies.
 */
public interface DirectoryTable {

    /**
     * Opens a table by its standard name, with its standard definitions.
     *
     * @param tableName e.g. "project", "passwd", "aliases"
     * @exception DirectoryTableException unknown name (InvalidParameter), missing file
     *            (DoesNotExist), unreadable file (Access)
     */
    void open(String tableName) throws DirectoryTableException;

    /**
     * Opens a table with loaded definitions and the file they map to.
     *
     * @param tableDefs the definitions
     * @exception DirectoryTableException definitions not loaded or no file (InvalidParameter),
     *            missing file (DoesNotExist), unreadable file (Access)
     */
    void open(TableDefinitions tableDefs) throws DirectoryTableException;

    /**
     * Creates the empty file of a table by its standard name and leaves the table open.
     *
     * @param tableName e.g. "aliases"
     * @exception DirectoryTableException unknown name, file already there, or not writable
     */
    void create(String tableName) throws DirectoryTableException;

    /**
     * Creates the empty file of a table with loaded definitions and leaves the table open.
     *
     * @param tableDefs the definitions
     * @exception DirectoryTableException no file mapped, file already there, or not writable
     */
    void create(TableDefinitions tableDefs) throws DirectoryTableException;

    /**
     * Closes the table; closing a table that is not open does nothing.
     */
    void close();

    /**
     * Returns the definitions of the open table.
     *
     * @return the definitions
     * @exception DirectoryTableException the table is not open
     */
    TableDefinitions getCurrentTableDefinitions() throws DirectoryTableException;

    /**
     * Returns new, empty definitions, to be loaded with loadTableDefinitions.
     *
     * @return the definitions
     */
    TableDefinitions getTableDefinitionsInstance();

    /**
     * Returns a new row of this table with every column unset.
     *
     * @return the row
     * @exception DirectoryTableException the table is not open
     */
    DirectoryRow getRowInstance() throws DirectoryTableException;

    /**
     * Returns a new mask with no column selected.
     *
     * @return the mask
     * @exception DirectoryTableException the table is not open
     */
    DirectoryMask getDirectoryMaskInstance() throws DirectoryTableException;

    /**
     * Returns every row.
     *
     * @return the rows, or null when there are none
     * @exception DirectoryTableException the table is not open
     */
    DirectoryRow getAll() throws DirectoryTableException;

    /**
     * Returns the rows that pass a filter.
     *
     * @param filter the filter
     * @return the rows, or null when there are none
     * @exception DirectoryTableException the table is not open, or a bad filter column
     */
    DirectoryRow getAll(DirectoryFilter filter) throws DirectoryTableException;

    /**
     * Returns every row with only the columns of a mask filled.
     *
     * @param mask the columns wanted
     * @return the rows, or null when there are none
     * @exception DirectoryTableException the table is not open
     */
    DirectoryRow getAll(DirectoryMask mask) throws DirectoryTableException;

    /**
     * Returns the rows that pass a filter, with only the columns of a mask filled.
     *
     * @param filter the filter
     * @param mask the columns wanted
     * @return the rows, or null when there are none
     * @exception DirectoryTableException the table is not open, or a bad filter column
     */
    DirectoryRow getAll(DirectoryFilter filter, DirectoryMask mask) throws DirectoryTableException;

    /**
     * Starts a scan of every row.
     *
     * @return the first row, or null when there are none
     * @exception DirectoryTableException the table is not open
     */
    DirectoryRow getFirstRow() throws DirectoryTableException;

    /**
     * Continues a scan of every row.
     *
     * @return the next row, or null at the end
     * @exception DirectoryTableException the table is not open
     */
    DirectoryRow getNextRow() throws DirectoryTableException;

    /**
     * Starts a scan for rows whose columns equal every set column of a template.
     *
     * @param template the template
     * @return the first such row, or null
     * @exception DirectoryTableException the table is not open, or no template
     */
    DirectoryRow getFirstRow(DirectoryRow template) throws DirectoryTableException;

    /**
     * Continues a scan for rows whose columns equal every set column of a template.
     *
     * @param template the template
     * @return the next such row, or null at the end
     * @exception DirectoryTableException the table is not open, or no template
     */
    DirectoryRow getNextRow(DirectoryRow template) throws DirectoryTableException;

    /**
     * Returns the first row that passes a filter.
     *
     * @param filter the filter
     * @return the row, or null
     * @exception DirectoryTableException the table is not open, or a bad filter column
     */
    DirectoryRow getFirstRow(DirectoryFilter filter) throws DirectoryTableException;

    /**
     * Returns the first row that a search template accepts.
     *
     * @param template the search template
     * @return the row, or null
     * @exception DirectoryTableException the table is not open, or from the template
     */
    DirectoryRow getFirstRow(SearchTemplate template) throws DirectoryTableException;

    /**
     * Appends row 1 of a row object; unset columns are written empty.
     *
     * @param row the row
     * @exception DirectoryTableException the key is taken (RowNotUnique), too long (RowSize),
     *            a value the file format cannot hold (InvalidParameter), or a write failure
     */
    void addRow(DirectoryRow row) throws DirectoryTableException;

    /**
     * Deletes the first row that equals every set column of row 1 of a row object.
     *
     * @param row the row or template
     * @exception DirectoryTableException null or no match (RowNotFound), or a write failure
     */
    void deleteRow(DirectoryRow row) throws DirectoryTableException;

    /**
     * Finds the first row that equals every set column of oldRow and replaces the columns that
     * are set in newRow; the others keep their values.
     *
     * @param oldRow the row or template to find
     * @param newRow the new values
     * @exception DirectoryTableException null or no match (RowNotFound), the key is taken
     *            (RowNotUnique), too long (RowSize), a bad value, or a write failure
     */
    void modifyRow(DirectoryRow oldRow, DirectoryRow newRow) throws DirectoryTableException;
}
