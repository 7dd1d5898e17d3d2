/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown for a bad scope, table name, column, row number, row value or filter.
 */
public class DirectoryTableInvalidParameterException extends DirectoryTableException {

    /**
     * @param key a message key (e.g. EXM_INVALID) or a plain text
     */
    public DirectoryTableInvalidParameterException(String key) {
        super(key, (String) null);
    }
}
