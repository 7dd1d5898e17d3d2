/*
 * Bundles a user's home directory settings (server, pathname, a Permissions object, and the
 * init-file, automount and modify flags) into a value that can be copied and compared. clone gives
 * the copy its own Permissions, so edits to one copy's bits do not reach the other. equals
 * compares field by field, with null matching only null. forceModify is read through requireModify
 * and is left out of equals.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import java.io.Serializable;

/*
 * Class SolHomedirAttr.java groups the home directory attributes: [server:]pathname,
 * permissions, automount, init files and the modify flags. Provides setters and
 * getters for them.
 *  
 *
 */


public class SolHomedirAttr implements Serializable,  Cloneable {

    public static String DEFAULT_HOME_DIRECTORY_PREFIX = "/export/home";

    private String server;
    private String pathname;
    private Permissions perms;
    private boolean initFiles;
    private boolean automount;
    private boolean allowModifyServer;
    private boolean forceModify;

    /**
     * Starts with an empty server and pathname rather than null, and a fresh Permissions of owner
     * 7, group 5 and world 5, so equals finds two new objects equal.
     */
    public SolHomedirAttr() {
	super();
	server = "";
	pathname = "";
	perms = new Permissions();
	initFiles = false;
	automount = false;
	allowModifyServer = false;
	forceModify = false;
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies the fields shallowly; the Strings are immutable and need no copy,
            // but perms is cloned so the two objects do not share mutable permission bits.
            SolHomedirAttr myClone = (SolHomedirAttr)super.clone();
            if (perms != null)
                myClone.perms = (Permissions)perms.clone();
            return myClone;
        }
        catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            return null;
        }
    }

    public boolean requireModify() {
        return forceModify ;
    }

    /**
     * Like FlatUserObj.equals, this overloads Object.equals, and inObj must not be null.
     * Permissions are compared through Permissions.equals by their owner, group and world values,
     * not by reference.
     */
    public boolean equals(SolHomedirAttr inObj) {
        String inServ, inPath;
        Permissions inPerm;

        inServ = inObj.getServer();
        if (server != null) {
            if (inServ == null)
                return false;
            if (!(server.equals(inServ)))
                return false;
        }
        else {
            if (inServ != null)
                return false;
        }

        inPath = inObj.getPathname();
        if (pathname != null) {
            if (inPath == null)
                return false;
            if (!(pathname.equals(inPath)))
                return false;
        }
        else {
            if (inPath != null)
                return false;
        }

        inPerm = inObj.getPerms();
        if (perms != null) {
            if (inPerm == null)
                return false;
            if (!(perms.equals(inPerm)))
                return false;
        }
        else {
            if (inPerm != null)
                return false;
        }
        if (initFiles != inObj.getInitFiles())
            return false;
        if (automount != inObj.getAutomount())
            return false;
        // forceModify is not compared, so two objects that differ only in it are equal.
        if (allowModifyServer != inObj.getModifyServer())
            return false;

        return true;
    }

    //
    // setters and getters
    //

    public void setServer(String input) {
	server = input;
    }

    public String getServer() {
	return server;
    }

    public void setPathname(String input) {
	pathname = input;
    }

    public String getPathname() {
	return pathname;
    }

    /**
     * Stores the reference as given; with null here, equals requires null on the other side and
     * clone skips the copy.
     */
    public void setPerms(Permissions input) {
	perms = input;
    }

    public Permissions getPerms() {
	return perms;
    }

    public void setAutomount(boolean input) {
	automount = input;
    }

    public boolean getAutomount() {
	return automount;
    }

    public void setModifyServer(boolean input) {
	allowModifyServer = input;
    }

    public boolean getModifyServer() {
	return allowModifyServer;
    }

    public void setInitFiles(boolean input) {
	initFiles = input;
    }

    public boolean getInitFiles() {
	return initFiles;
    }


    public void setForceModify(boolean input) {
	forceModify = input;
    }
}
