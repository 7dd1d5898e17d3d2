/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown when no row matches the row given to delete or modify, or the template of DirectoryRow.getFirstRow.
 */
public class DirectoryTableRowNotFoundException extends DirectoryTableException {

    /**
     * @param table the table that was searched
     */
    public DirectoryTableRowNotFoundException(String table) {
        super("No matching row in table {0}", table);
    }
}
