/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * A row selector written by the caller, for DirectoryTable.getFirstRow(SearchTemplate).
 */
public interface SearchTemplate {

    /**
     * Tells whether row 1 of a row object is wanted.
     *
     * @param row the candidate row
     * @param tableDefs the definitions of the table
     * @return true when the row is wanted
     * @exception DirectoryTableException the row cannot be read
     */
    boolean matchRow(DirectoryRow row, TableDefinitions tableDefs) throws DirectoryTableException;

    /**
     * Tells whether one row of a row object is wanted.
     *
     * @param row the row object
     * @param rowNum the row number, from 1
     * @param tableDefs the definitions of the table
     * @return true when the row is wanted
     * @exception DirectoryTableException the row cannot be read
     */
    boolean matchRow(DirectoryRow row, int rowNum, TableDefinitions tableDefs) throws DirectoryTableException;

    /**
     * Returns a template row (non-null columns must be equal) that narrows the rows offered to
     * matchRow, or null to offer every row.
     *
     * @param tableDefs the definitions of the table
     * @return the template, or null
     * @exception DirectoryTableException the template cannot be built
     */
    DirectoryRow getTemplateAsRow(TableDefinitions tableDefs) throws DirectoryTableException;
}
