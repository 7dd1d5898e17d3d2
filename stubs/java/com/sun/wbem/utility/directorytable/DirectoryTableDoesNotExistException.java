/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown when the file of a table does not exist on open.
 */
public class DirectoryTableDoesNotExistException extends DirectoryTableException {

    /**
     * @param table the table or file that is missing
     */
    public DirectoryTableDoesNotExistException(String table) {
        super("Table {0} does not exist", table);
    }
}
