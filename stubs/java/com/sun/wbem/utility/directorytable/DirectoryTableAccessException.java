/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown when the caller may not read or write the file of a table.
 */
public class DirectoryTableAccessException extends DirectoryTableException {

    /**
     * @param table the table or file that could not be accessed
     */
    public DirectoryTableAccessException(String table) {
        super("Permission denied on table {0}", table);
    }
}
