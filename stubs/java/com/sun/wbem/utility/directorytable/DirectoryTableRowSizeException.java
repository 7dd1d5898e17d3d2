/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown when a row is too long to be written as one line of its file.
 */
public class DirectoryTableRowSizeException extends DirectoryTableException {

    /**
     * @param table the table the row was meant for
     */
    public DirectoryTableRowSizeException(String table) {
        super("Row too long for table {0}", table);
    }
}
