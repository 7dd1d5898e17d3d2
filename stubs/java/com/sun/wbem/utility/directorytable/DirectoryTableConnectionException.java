/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Thrown when the name service of a scope cannot be reached; every scope other than local files.
 */
public class DirectoryTableConnectionException extends DirectoryTableException {

    /**
     * @param scope the scope that was asked for
     */
    public DirectoryTableConnectionException(String scope) {
        super("Name service not available for scope {0}", scope);
    }
}
