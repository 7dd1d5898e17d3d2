package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * A failure of a user manager operation. It carries either a message already logged and
 * formatted, or a message key followed by its arguments (no message catalogue ships here, so
 * the text is the key and its arguments).
 */
public class UserException extends Exception {

    /**
     * @param msg the message or message key
     */
    public UserException(String msg) {
        super(msg);
    }

    /**
     * @param key the message key
     * @param a1 argument {0}
     */
    public UserException(String key, String a1) {
        super(format(key, new String[] {a1}));
    }

    /**
     * @param key the message key
     * @param a1 argument {0}
     * @param a2 argument {1}
     */
    public UserException(String key, String a1, String a2) {
        super(format(key, new String[] {a1, a2}));
    }

    /**
     * @param key the message key
     * @param a1 argument {0}
     * @param a2 argument {1}
     * @param a3 argument {2}
     */
    public UserException(String key, String a1, String a2, String a3) {
        super(format(key, new String[] {a1, a2, a3}));
    }

    /** The key followed by its arguments, as the log writes a message. */
    static String format(String key, String[] args) {
        // String.valueOf turns a null key into the text "null" instead of throwing.
        StringBuffer buf = new StringBuffer(String.valueOf(key));
        for (int i = 0; i < args.length; i++) {
            // Null arguments are left out, so that no "null" appears. For example,
            // format("EXM_UAU_KEY", {"jo", null, "x"}) gives "EXM_UAU_KEY jo x".
            if (args[i] != null) {
                buf.append(' ').append(args[i]);
            }
        }
        return buf.toString();
    }
}
