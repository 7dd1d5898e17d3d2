/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * Hands out tables for a scope. Only the local files scope is served; the name services
 * (nis, nisplus, ldap) answer DirectoryTableConnectionException.
 */
public class DirectoryTableFactory {

    /**
     * Creates a factory; its methods are static.
     */
    public DirectoryTableFactory() {
    }

    /**
     * Returns a table for a management scope. A scope that is null, empty or starts with "file"
     * (any case) is the local files.
     *
     * @param scope the scope
     * @return a table, not yet open
     * @exception DirectoryTableException a name-service scope (Connection), or an unknown one
     *            (InvalidParameter)
     */
    public static DirectoryTable getDirectoryTableInstance(String scope) throws DirectoryTableException {
        String s = (scope == null) ? "" : scope.trim().toLowerCase();
        if (s.length() == 0 || s.startsWith("file")) {
            return new FileDirectoryTable();
        }
        if (s.startsWith("nis") || s.startsWith("ldap")) {
            throw new DirectoryTableConnectionException(scope);
        }
        throw new DirectoryTableInvalidParameterException("Unknown scope " + scope);
    }

    /**
     * Returns a table for a name-service type; "File" is the local files.
     *
     * @param type "File", "nis", "nisplus" or "ldap"
     * @param server the name server (not used for files)
     * @param domain the domain (not used for files)
     * @return a table, not yet open
     * @exception DirectoryTableException a name-service type (Connection), or an unknown one
     *            (InvalidParameter)
     */
    public static DirectoryTable getDirectoryTableInstance(String type, String server, String domain)
        throws DirectoryTableException {
        return getDirectoryTableInstance(type);
    }
}
