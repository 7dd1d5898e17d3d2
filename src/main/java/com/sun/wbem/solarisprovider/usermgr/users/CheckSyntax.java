package com.sun.wbem.solarisprovider.usermgr.users;

/**
 * Syntax checks of the names that user accounts are stored under.
 */
public class CheckSyntax {

    /** The longest login name that passwd(4) entries should hold. */
    public static final int MAX_NAME_LENGTH = 32;

    private CheckSyntax() {
    }

    /**
     * Tells whether a login name can be stored: it starts with a letter, has at most
     * MAX_NAME_LENGTH characters, and holds only letters, digits, '.', '_' and '-' (so no ':',
     * ',' or white space, which would break the passwd, group and user_attr rows).
     * @param name the login name
     * @return true when the name is well formed
     */
    public static boolean isNameOK(String name) {
        // Null, empty and over-long names fail here, before charAt(0), so the checks below never
        // index an empty string.
        if (name == null || name.length() == 0 || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }
        // Starts at 1 because the first character was checked on its own; a one-letter name such
        // as "a" passes.
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-') {
                return false;
            }
        }
        return true;
    }
}
