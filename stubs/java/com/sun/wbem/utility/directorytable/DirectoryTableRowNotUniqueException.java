/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown when a row would repeat the key of another row.
 */
public class DirectoryTableRowNotUniqueException extends DirectoryTableException {

    /**
     * Creates the exception.
     */
    public DirectoryTableRowNotUniqueException() {
        super("A row with this key already exists", (String) null);
    }
}
