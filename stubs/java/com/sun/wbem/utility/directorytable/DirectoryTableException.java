/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * The checked exception of every table operation. Its message is plain text: a message key the
 * callers pass (EXM_TABLE_EMPTY, EXM_INVALID) is turned into text, with the argument put in.
 */
public class DirectoryTableException extends Exception {

    /**
     * Creates an exception from a message key (or plain text) and one argument.
     *
     * @param key a message key, or a text that may hold the placeholder {0}
     * @param arg the argument, usually the table name; may be null
     */
    public DirectoryTableException(String key, String arg) {
        super(text(key, arg));
    }

    /**
     * Creates an exception that wraps the failure behind it.
     *
     * @param message the text of the exception
     * @param cause the exception that caused it
     */
    public DirectoryTableException(String message, Exception cause) {
        super(message, cause);
    }

    /** The text of a key: known keys get a sentence, {0} takes the argument. */
    static String text(String key, String arg) {
        String t = key;
        if ("EXM_TABLE_EMPTY".equals(key)) {
            t = "Table {0} is empty or does not exist";
        } else if ("EXM_INVALID".equals(key)) {
            t = "Invalid parameter";
        }
        if (arg == null || t == null) {
            return t;
        }
        return (t.indexOf("{0}") >= 0) ? t.replace("{0}", arg) : t + ": " + arg;
    }
}
