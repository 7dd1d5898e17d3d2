/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * The definition of one table: its columns in file order (numbered from 1), the file format,
 * the key column, the numeric columns, the file it maps to, and the owner, group and mode given
 * to the file whenever it is written.
 * <p>
 * Definitions known: project, passwd, shadow, group, user_attr, prof_attr, exec_attr, auth_attr
 * (':' separated), aliases, auto_home, auto_master, pkginfo (key=value), crontab and text
 * (one column "line"). pkginfo, crontab and text have no file of their own: call
 * setMappedTableName before opening them.
 */
public class TableDefinitions {

    /** Fields separated by ':'; the last column takes the rest of the line. */
    static final int SEPARATED = 1;
    /** key=value lines. */
    static final int KEY_VALUE = 2;
    /** Whitespace separated words; the last column takes the rest of the line. */
    static final int WHITESPACE = 3;
    /** Five time fields, the command, then an optional #comment. */
    static final int CRONTAB = 4;
    /** The whole line is the only column, and every line is a row. */
    static final int LINE = 5;
    /** "alias: expansion", with continuation lines that start with white space. */
    static final int ALIASES = 6;

    String name;
    String[] columns;
    int format;
    int keyColumn;
    boolean[] numeric;
    String mappedTableName;
    int user = -1;
    int group = -1;
    int access = -1;

    /** Definitions are handed out by DirectoryTable.getTableDefinitionsInstance. */
    TableDefinitions() {
    }

    /**
     * Loads the definition of a table by its standard name. The file becomes the table's standard
     * file (none for pkginfo, crontab and text); owner, group and mode are reset to "keep".
     *
     * @param tableName the standard table name, e.g. "passwd" or "pkginfo"
     * @exception DirectoryTableException the name is unknown (InvalidParameter)
     */
    public void loadTableDefinitions(String tableName) throws DirectoryTableException {
        if ("project".equals(tableName)) {
            define(SEPARATED, "/etc/project", "name,id,comment,user,group,keyvalue", "name", "id");
        } else if ("passwd".equals(tableName)) {
            define(SEPARATED, "/etc/passwd", "name,passwd,uid,gid,gcos,home,shell", "name", "uid,gid");
        } else if ("shadow".equals(tableName)) {
            define(SEPARATED, "/etc/shadow", "name,passwd,lastchg,min,max,warn,inactive,expire,flag",
                "name", "lastchg,min,max,warn,inactive,expire");
        } else if ("group".equals(tableName)) {
            define(SEPARATED, "/etc/group", "name,passwd,gid,users", "name", "gid");
        } else if ("user_attr".equals(tableName)) {
            define(SEPARATED, "/etc/user_attr", "name,qualifier,res1,res2,attr", "name", "");
        } else if ("prof_attr".equals(tableName)) {
            define(SEPARATED, "/etc/security/prof_attr", "name,res1,res2,long_descr,attr", "name", "");
        } else if ("exec_attr".equals(tableName)) {
            define(SEPARATED, "/etc/security/exec_attr", "name,policy,type,res1,res2,id,attr", "", "");
        } else if ("auth_attr".equals(tableName)) {
            define(SEPARATED, "/etc/security/auth_attr", "name,res1,res2,short_desc,long_desc,attr",
                "name", "");
        } else if ("aliases".equals(tableName)) {
            define(ALIASES, "/etc/mail/aliases", "alias,expansion", "alias", "");
        } else if ("auto_home".equals(tableName)) {
            define(WHITESPACE, "/etc/auto_home", "key,value", "key", "");
        } else if ("auto_master".equals(tableName)) {
            define(WHITESPACE, "/etc/auto_master", "key,value,options", "key", "");
        } else if ("pkginfo".equals(tableName)) {
            define(KEY_VALUE, null, "key,value", "key", "");
        } else if ("crontab".equals(tableName)) {
            define(CRONTAB, null, "minute,hour,dayofmonth,month,dayofweek,command,comment", "", "");
        } else if ("text".equals(tableName)) {
            define(LINE, null, "line", "", "");
        } else {
            throw new DirectoryTableInvalidParameterException("Unknown table " + tableName);
        }
        name = tableName;
    }

    private void define(int fmt, String file, String cols, String key, String nums) {
        format = fmt;
        mappedTableName = file;
        columns = cols.split(",");
        numeric = new boolean[columns.length + 1];
        keyColumn = 0;
        String n = "," + nums + ",";
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(key)) {
                keyColumn = i + 1;
            }
            numeric[i + 1] = n.indexOf("," + columns[i] + ",") >= 0;
        }
        user = -1;
        group = -1;
        access = -1;
    }

    /**
     * Returns the number (from 1) of a column.
     *
     * @param columnName the column name, e.g. "uid"
     * @return the column number
     * @exception DirectoryTableException no such column, or nothing loaded (InvalidParameter)
     */
    public int getColumnNumber(String columnName) throws DirectoryTableException {
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i].equals(columnName)) {
                return i + 1;
            }
        }
        throw new DirectoryTableInvalidParameterException("Unknown column " + columnName + " in table " + name);
    }

    /**
     * Returns the number of columns, 0 when nothing is loaded.
     *
     * @return the number of columns
     */
    public int getNumberOfColumns() {
        return (columns == null) ? 0 : columns.length;
    }

    /**
     * Maps the table onto a file. An absolute path is taken under solaris.root when opened, but
     * a crontab table's as it is.
     *
     * @param fileName the path of the file, e.g. "/etc/TIMEZONE"
     */
    public void setMappedTableName(String fileName) {
        mappedTableName = fileName;
    }

    /**
     * Sets the owner given to the file when it is written or created (ignored when not allowed).
     *
     * @param uid the numeric user id
     */
    public void setUser(int uid) {
        user = uid;
    }

    /**
     * Sets the group given to the file when it is written or created (ignored when not allowed).
     *
     * @param gid the numeric group id
     */
    public void setGroup(int gid) {
        group = gid;
    }

    /**
     * Sets the mode given to the file when it is written or created. The value holds one hex
     * digit per class, owner, group and others from high to low, each the sum of read = 1,
     * write = 2, execute = 4; so 0x111 (273) is read-only for all (Unix mode 0444).
     *
     * @param rights the access rights
     */
    public void setAccess(int rights) {
        access = rights;
    }

    /** Whether a column sorts as a number. */
    boolean isNumeric(int column) {
        return numeric != null && column > 0 && column < numeric.length && numeric[column];
    }

    /** The Unix mode of setAccess, or -1 when not set. */
    int unixMode() {
        if (access < 0) {
            return -1;
        }
        int mode = 0;
        for (int c = 0; c < 3; c++) {
            int digit = (access >> (4 * c)) & 0xF;
            int bits = (((digit & 1) != 0) ? 4 : 0) | (((digit & 2) != 0) ? 2 : 0) | (((digit & 4) != 0) ? 1 : 0);
            mode |= bits << (3 * c);
        }
        return mode;
    }
}
