/*
 * Holds the settings for one user home directory as a plain mutable value: server, path, user
 * name, uid, primary group, option flags and three permission digits. Solaris_UserHomeDirectory
 * fills it from CIM properties and hands it to UMgrWrapper to create or modify a directory, or
 * gets one back from UMgrWrapper when reading. Permissions are kept as strings. The int setters
 * convert them with Integer.toString. A new object has empty identity strings, every flag false,
 * and owner, group and world permissions of "7", "5" and "0". initFilePath and both script fields
 * stay null until they are set.
 */
package com.sun.wbem.solarisprovider.usermgr.homedir;

public class HomeDirObj {
	public static String DEFAULT_HOME_DIRECTORY_PREFIX = "/export/home";

	private String server;
	private String pathname;
	private String userName;
	private String uid;
	private String primaryGroup;
	private String initFilePath;
	private String scriptBefore;
	private String scriptAfter;

	/**
	 * This true initializer does not survive construction, because the only constructor sets
	 * automount back to false.
	 */
	private boolean automount = true;
	private boolean allowModifyServer;
	private boolean forceModify;
	private boolean initFiles;
	private String ownerPerms;
	private String groupPerms;
	private String worldPerms;

    /**
     * Each constant is a single Unix permission digit for one class of user: 7 is read, write and
     * execute, 5 is read and execute, and 0 is nothing.
     */
    public static final int NO_PERMISSIONS = 0;
    public static final int READ_ONLY = 5;
    public static final int READ_WRITE = 7;

    public HomeDirObj() {
		server = "";
		pathname = "";
		userName = "";
		uid = "";
		primaryGroup = "";
		initFiles = false;
		automount = false;
		allowModifyServer = false;
		forceModify = false;
		setOwnerPerms(READ_WRITE);
		setGroupPerms(READ_ONLY);
		setWorldPerms(NO_PERMISSIONS);
	}

	/**
	 * Returns the flag set by setForceModify; getInstance reads it here to fill the
	 * homeDirForceModify property.
	 */
	public boolean requireModify() {
		return forceModify;
	}

	public void setServer(String input) {
		server = input;
	}

	public String getServer() {
		return server;
	}

	public void setUID(String input) {
		uid = input;
	}

	public String getUID() {
		return uid;
	}

	public void setPrimaryGroup(String input) {
		primaryGroup = input;
	}

	public String getPrimaryGroup() {
		return primaryGroup;
	}

	public void setPathname(String input) {
		pathname = input;
	}

	public String getPathname() {
		return pathname;
	}

	public void setUserName(String input) {
		userName = input;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Does no range check, so READ_WRITE becomes "7" and a value such as 12 would be stored as
	 * "12".
	 */
	public void setOwnerPerms(int input) {
		ownerPerms = Integer.toString(input);
	}

	/**
	 * Stores the string as given, null included, so a missing permission property in a request
	 * replaces the constructor's default digit.
	 */
	public void setOwnerPerms(String input) {
		ownerPerms = input;
	}

	public String getOwnerPerms() {
		return ownerPerms;
	}

	public void setGroupPerms(int input) {
		groupPerms = Integer.toString(input);
	}

	public void setGroupPerms(String input) {
		groupPerms = input;
	}

	public String getGroupPerms() {
		return groupPerms;
	}

	public void setWorldPerms(int input) {
		worldPerms = Integer.toString(input);
    }

	public void setWorldPerms(String input) {
		worldPerms = input;
    }

	public String getWorldPerms() {
        return worldPerms;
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

	public void setInitFilePath(String input) {
		initFilePath = input;
	}

	public String getInitFilePath() {
		return initFilePath;
	}

	public void setScriptBefore(String input) {
		scriptBefore = input;
	}

	public String getScriptBefore() {
		return scriptBefore;
	}

	public String getScriptAfter() {
		return scriptAfter;
	}

	public void setScriptAfter(String input) {
		scriptAfter = input;
	}


}
