package com.sun.wbem.solarisprovider.usermgr.users;

import java.io.Serializable;

/**
 * An object managed within the meta data calls for the ability to
 * maintain services attributes for the user.
 */
public class SolServicesAttr implements Serializable, Cloneable {

    // Static values used for initial values of various fields
    static public String DEFAULT_MAILBOX_DIRECTORY = "/var/mail/";
    static public String DEFAULT_MAILBOX_PERMISSIONS = "660";
    static public String DEFAULT_MAILBOX_GROUP = "mail";

    private String mailServer = "";
    private String initialShell = "";
    private boolean modifyMailServer = false;
    private boolean forceModify = false;

    /**
     * Creates a new instance of SolServicesAttr.  Initializes the fields to the
     * default values for a new user.
     */
    public SolServicesAttr() {
    }

    /**
     * Creates a copy of the object.
     */
    public Object clone() {
        try {
            // Object.clone makes a shallow copy; sharing the String fields is harmless because
            // strings are immutable.
            return super.clone();
        } catch (CloneNotSupportedException ex) { // This should never happen
            return null;
        }
    }

    /**
     * Returns the flag set by setForceModify; the constructor leaves it false.
     */
    public boolean requireModify() {
        return forceModify;
    }

    /**
     * Compares a passed in object and checks to see whether their values are
     * equal.  String comparisons are case sensitive.
     * @param    SolServicesAttr - The object to compare to
     * @return   true if the two objects are the same, false otherwise
     */
    public boolean equals(SolServicesAttr inObj) {
        // Overloads rather than overrides Object.equals, so collections and equals(Object) callers
        // do not use this comparison.
        String inMail = inObj.getMailServer();

        // Two null mail servers count as equal, while null against a non-null value never does.
        if (mailServer != null) {
            if (inMail !=null) {
                if (!mailServer.equals(inMail))
                    return false;
            } else
                return false;

        } else {
            if ( inMail != null)
                    return false;
        }

        String inShell = inObj.getInitialShell();
        if (initialShell != null) {
            if (inShell != null) {
                if (!initialShell.equals(inShell))
                    return false;
            } else
                return false;
        } else {
            if (inShell != null)
                return false;
        }

        // forceModify takes no part in the comparison, so objects that differ only in that flag
        // compare equal.
        if (modifyMailServer !=  inObj.getModifyMailServer()) {
            return false;
        }
        return true;
    }

    //-----------------------------------------------------------------------//
    //    ------------ Methods specific to General Services Attributes
    //-----------------------------------------------------------------------//
    /**
     * Set the Mail Server.
     * @param String - input Mail Server.
     */
    public void setMailServer(String input) {
        mailServer = input;
        }
    /**
     * Get the MailServer.
     * @return String - containing the Mail Server.
     */
    public String getMailServer() {
        return (mailServer);
    }

    /**
     * Set the Initial Shell
     * @param String - input Initial Shell.
     */
    public void setInitialShell(String input) {
        initialShell = input;
        }

    /**
     * Get the Initial Shell
     * @return String - return Intial Shell.
     */
    public String getInitialShell() {
        return initialShell;
    }

    /**
     * Set the boolean indicating that mail should be modified
     * @param boolean - true if the mail server should be modified.
     */
    public void setModifyMailServer(boolean input) {
        this.modifyMailServer = input;
        }
    /**
     * Get the boolean indicating that mail should be modified.
     * @return boolean - true if the mail server should be modified.
     */
    public boolean getModifyMailServer() {
        return (modifyMailServer);
    }



     public void setForceModify(boolean input) {
        this.forceModify = input;
    }
}
