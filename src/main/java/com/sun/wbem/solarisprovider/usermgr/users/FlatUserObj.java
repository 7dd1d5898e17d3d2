/*
 * Holds one user account as flat fields, one value per attribute, set and read through plain
 * accessors with no validation or defaults, so every String and Vector starts null and every
 * boolean false. equals walks the fields in a fixed order and returns false at the first
 * difference. For strings it treats null as equal only to null, and it compares the secondary
 * group and project lists as unordered sets through areVectorsTheSame and isVectorEmpty.
 * debugPrint writes most fields to standard output. A PartialSuccessObject can be attached to
 * carry per-subsystem failure flags alongside the account data.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import java.util.Vector;

/**
 * 
 * The FlatUserObj is a simple user object that holds the user account data
 * in flattened form, one value of each attribute.
 */

public class FlatUserObj {

	private String userName;
	private String userUID;
	private String fullName;
	private String userDescr;
	private String userType;
	private String primaryGroup;
	/**
	 * Secondary group names; the elements should be Strings, because isVectorEmpty casts the first
	 * one, and a list whose first element is blank counts as having no groups.
	 */
	private java.util.Vector secondaryGroups;

	private String accountExpireDate;
	private boolean isAccountLocked;
	/**
	 * Not compared by equals and masked in debugPrint, so a change of password alone does not make
	 * two objects differ.
	 */
	private String curPassword;
	private String pwdInactiveDays;
	private String mustChangePasswdInDays;
	private String doNotReUsePwdForDays;
	private String warnBeforePwdExpiresDays;
	private boolean changePasswd;
	private boolean hasPasswd;
	private boolean pwdForceModify;
	private String homeDirServer;
	private String homeDirPathName;
	private boolean autoMountHomeDir;
	private boolean homeDirForceModify;
	private boolean homeDirAllowModifyServer;
	/**
	 * The owner, group and world permission strings are stored here but neither compared by equals
	 * nor printed by debugPrint.
	 */
	private String ownerPerms;
	private String groupPerms;
	private String worldPerms;
	private String initFilePath;
	private String mailServer;
	private boolean mailBoxAllowModifyServer;
	private boolean mailBoxForceModify;
	private String initialShell;
	private String templateName;
	/**
	 * Kept apart from userName; equals compares userName but not newName, so two objects that
	 * differ only here are equal.
	 */
	private String newName;
	private String attrKey;

	private String primaryProject;
	private java.util.Vector secondaryProjects;

	/**
	 * Per-subsystem failure flags; not part of equals, so attaching one does not change
	 * comparisons.
	 */
	private PartialSuccessObject psObj;

	public String getUserName() {
		return userName;
	}

	public String getNewName() {
		return newName;
	}

	public String getUserUID() {
		return userUID;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUserDescr() {
		return userDescr;
	}

	public String getUserType() {
		return userType;
	}

	public String getPrimaryGroup() {
		return primaryGroup;
	}

	/**
	 * Returns the stored Vector itself, not a copy, so changes the caller makes show up in this
	 * object and in later equals calls.
	 */
	public java.util.Vector getSecondaryGroups() {
		return secondaryGroups;
	}

	public String getAccountExpireDate() {
		return accountExpireDate;
	}

	public boolean getIsAccountLocked() {
		return isAccountLocked;
	}

	public String getCurPassword() {
		return curPassword;
	}

	public String getPwdInactiveDays() {
		return pwdInactiveDays;
	}

	public String getMustChangePasswdInDays() {
		return mustChangePasswdInDays;
	}

	public String getDoNotReUsePwdForDays() {
		return doNotReUsePwdForDays;
	}

	public String getWarnBeforePwdExpiresDays() {
		return warnBeforePwdExpiresDays;
	}

	public boolean getChangePasswd() {
		return changePasswd;
	}

	public boolean getHasPasswd() {
		return hasPasswd;
	}

	public boolean getPwdForceModify() {
		return pwdForceModify;
	}

	public String getHomeDirServer() {
		return homeDirServer;
	}

	public String getHomeDirPathName() {
		return homeDirPathName;
	}

	public boolean getAutoMountHomeDir() {
		return autoMountHomeDir;
	}

	public boolean getHomeDirForceModify() {
		return homeDirForceModify;
	}

	public boolean getHomeDirAllowModifyServer() {
		return homeDirAllowModifyServer;
	}

	public String getOwnerPerms() {
		return ownerPerms;
	}

	public String getGroupPerms() {
		return groupPerms;
	}

	public String getWorldPerms() {
		return worldPerms;
	}

	public String getInitFilePath() {
		return initFilePath;
	}

	public String getMailServer() {
		return mailServer;
	}

	public boolean getMailBoxAllowModifyServer() {
		return mailBoxAllowModifyServer;
	}

	public boolean getMailBoxForceModify() {
		return mailBoxForceModify;
	}

	public String getInitialShell() {
		return initialShell;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getAttrKey() {
		return attrKey;
	}
	
	public String getPrimaryProject() {
		return primaryProject;
	}

	public java.util.Vector getSecondaryProjects() {
		return secondaryProjects;
	}

	public PartialSuccessObject getPSobj() {
		return psObj;
	}

	/**
	 * Sets userName, not the newName field, despite the parameter name; setNewName sets that one.
	 */
	public void setUserName(String newName) {
		userName = newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public void setUserUID(String newVal) {
		userUID = newVal;
	}

	public void setFullName(String newVal) {
		fullName = newVal;
	}

	public void setUserDescr(String newVal) {
		userDescr = newVal;
	}

	public void setUserType(String newVal) {
		userType = newVal;
	}

	public void setPrimaryGroup(String newVal) {
		primaryGroup = newVal;
	}

	/**
	 * Keeps the caller's Vector reference as given, so later edits to that Vector change this
	 * object.
	 */
	public void setSecondaryGroups(java.util.Vector newVal) {
		secondaryGroups = newVal;
	}

	public void setAccountExpireDate(String newVal) {
		accountExpireDate = newVal;
	}

	public void setIsAccountLocked(boolean newVal) {
		isAccountLocked = newVal;
	}

	public void setCurPassword(String newVal) {
		curPassword = newVal;
	}

	public void setPwdInactiveDays(String newVal) {
		pwdInactiveDays = newVal;
	}

	public void setMustChangePasswdInDays(String newVal) {
		mustChangePasswdInDays = newVal;
	}

	public void setDoNotReUsePwdForDays(String newVal) {
		doNotReUsePwdForDays = newVal;
	}

	public void setWarnBeforePwdExpiresDays(String newVal) {
		warnBeforePwdExpiresDays = newVal;
	}

	public void setChangePasswd(boolean newVal) {
		changePasswd = newVal;
	}

	public void setHasPasswd(boolean newVal) {
		hasPasswd = newVal;
	}

	public void setPwdForceModify(boolean newVal) {
		pwdForceModify = newVal;
	}

	public void setHomeDirServer(String newVal) {
		homeDirServer = newVal;
	}

	public void setHomeDirPathName(String newVal) {
		homeDirPathName = newVal;
	}

	public void setAutoMountHomeDir(boolean newVal) {
		autoMountHomeDir = newVal;
	}

	public void setHomeDirForceModify(boolean newVal) {
		homeDirForceModify = newVal;
	}

	public void setHomeDirAllowModifyServer(boolean newVal) {
		homeDirAllowModifyServer = newVal;
	}

	public void setOwnerPerms(String newVal) {
		ownerPerms = newVal;
	}

	public void setGroupPerms(String newVal) {
		groupPerms = newVal;
	}

	public void setWorldPerms(String newVal) {
		worldPerms = newVal;
	}

	public void setInitFilePath(String newVal) {
		initFilePath = newVal;
	}

	public void setMailServer(String newVal) {
		mailServer = newVal;
	}

	public void setMailBoxAllowModifyServer(boolean newVal) {
		mailBoxAllowModifyServer = newVal;
	}

	public void setMailBoxForceModify(boolean newVal) {
		mailBoxForceModify = newVal;
	}

	public void setInitialShell(String newVal) {
		initialShell = newVal;
	}

	public void setTemplateName(String newVal) {
		templateName = newVal;
	}

	public void setAttrKey(String newVal) {
		attrKey = newVal;
	}
	
	public void setPrimaryProject(String newVal) {
		primaryProject = newVal;
	}

	/**
	 * Keeps the caller's Vector reference; equals compares it as an unordered set, the same way as
	 * the secondary groups.
	 */
	public void setSecondaryProjects(Vector newVal) {
		secondaryProjects = newVal;
	}

	public void setPSobj(PartialSuccessObject newVal) {
		psObj = newVal;
	}

	//
	// If newUserObj has a pointer null and this has a pointer that is not null
	// this should return false
	// same goes for when "this" has the pointer as null
	//
	public boolean equals(FlatUserObj newUserObj) {

		// Takes a FlatUserObj, so it overloads rather than overrides Object.equals; a call through
		// an Object-typed reference compares identity. newUserObj must not be null, since its
		// getters are called at once. curPassword, the three permission strings, templateName,
		// newName, attrKey and psObj are left out of the comparison.
		String tmpStr = null;
		boolean b;

		tmpStr = newUserObj.getUserName();
		// Each String field follows this pattern: equal when both are null, or both are non-null
		// and equal; a null on one side only returns false. Example: "ann" against null gives
		// false, and null against null moves on.
		if (userName != null) {
			if (tmpStr == null)
				return false;
			if (!(userName.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getUserUID();
		if (userUID != null) {
			if (tmpStr == null)
				return false;
			if (!(userUID.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getFullName();
		if (fullName != null) {
			if (tmpStr == null)
				return false;
			if (!(fullName.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getUserDescr();
		if (userDescr != null) {
			if (tmpStr == null)
				return false;
			if (!(userDescr.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getUserType();
		if (userType != null) {
			if (tmpStr == null)
				return false;
			if (!(userType.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getPrimaryGroup();
		if (primaryGroup != null) {
			if (tmpStr == null)
				return false;
			if (!(primaryGroup.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		// Secondary groups are compared as sets by areVectorsTheSame rather than by Vector.equals,
		// so order does not matter and a blank-only list counts as empty on either side.
		java.util.Vector v1 = getSecondaryGroups();
		java.util.Vector v2 = newUserObj.getSecondaryGroups();
		b = areVectorsTheSame(v1, v2);
		if (!b)
			return false;

		// There is no explicit null check on tmpStr here, but String.equals(null) is false, so the
		// outcome matches the other fields.
		tmpStr = newUserObj.getAccountExpireDate();
		if (accountExpireDate != null) {
			if (!(accountExpireDate.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		// Booleans are compared directly; any difference ends the comparison.
		if (isAccountLocked != newUserObj.getIsAccountLocked())
			return false;

		tmpStr = newUserObj.getPwdInactiveDays();
		if (pwdInactiveDays != null) {
			if (tmpStr == null)
				return false;
			if (!(pwdInactiveDays.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getMustChangePasswdInDays();
		if (mustChangePasswdInDays != null) {
			if (tmpStr == null)
				return false;
			if (!(mustChangePasswdInDays.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getDoNotReUsePwdForDays();
		if (doNotReUsePwdForDays != null) {
			if (tmpStr == null)
				return false;
			if (!(doNotReUsePwdForDays.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getWarnBeforePwdExpiresDays();
		if (warnBeforePwdExpiresDays != null) {
			if (tmpStr == null)
				return false;
			if (!(warnBeforePwdExpiresDays.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		if (changePasswd != newUserObj.getChangePasswd())
			return false;

		if (hasPasswd != newUserObj.getHasPasswd())
			return false;

		if (pwdForceModify != newUserObj.getPwdForceModify())
			return false;

		tmpStr = newUserObj.getHomeDirServer();
		if (homeDirServer != null) {
			if (tmpStr == null)
				return false;
			if (!(homeDirServer.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getHomeDirPathName();
		if (homeDirPathName != null) {
			if (tmpStr == null)
				return false;
			if (!(homeDirPathName.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		if (autoMountHomeDir != newUserObj.getAutoMountHomeDir())
			return false;

		if (homeDirForceModify != newUserObj.getHomeDirForceModify())
			return false;

		if (homeDirAllowModifyServer != newUserObj
				.getHomeDirAllowModifyServer())
			return false;

		tmpStr = newUserObj.getInitFilePath();
		if (initFilePath != null) {
			if (tmpStr == null)
				return false;
			if (!(initFilePath.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		tmpStr = newUserObj.getMailServer();
		if (mailServer != null) {
			if (tmpStr == null)
				return false;
			if (!(mailServer.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;

		if (mailBoxAllowModifyServer != newUserObj
				.getMailBoxAllowModifyServer())
			return false;

		if (mailBoxForceModify != newUserObj.getMailBoxForceModify())
			return false;

		tmpStr = newUserObj.getInitialShell();
		if (initialShell != null) {
			if (tmpStr == null)
				return false;
			if (!(initialShell.equals(tmpStr)))
				return false;
		} else if (tmpStr != null)
			return false;
		
		tmpStr = newUserObj.getPrimaryProject();
		if (primaryProject != null) {
			if (tmpStr == null) return false;
			if (!(primaryProject.equals(tmpStr)) ) return false;
		}
		else 
		{
			if (tmpStr != null) return false;
		}
		// Reuses v1 and v2 for the project lists with the same set-like test as the groups, so
		// ["p1","p2"] equals ["p2","p1"].
		v1 = getSecondaryProjects();
		v2 = newUserObj.getSecondaryProjects();
		b = areVectorsTheSame(v1,v2);
		if (!b) return false;

		
		// Reached only when every compared field matched.
		return true;
	}

	//
	// Method for debug
	//
	public void debugPrint() {
		// Exceptions raised while printing are caught and their stack trace is printed, not passed
		// to the caller.
		try {
			System.out.println("\nUser Account object:\n");
			System.out.println("Name:    " + userName);
			System.out.println("Uid:     " + userUID);
			// The full name is printed under the same "Name:" label as the user name.
			System.out.println("Name:    " + fullName);
			System.out.println("Desc:    " + userDescr);
			System.out.println("Type:    " + userType);
			System.out.println("PriGrp:  " + primaryGroup);

			System.out.println("accnt exp = " + accountExpireDate);
			System.out.println("is accnt locked =" + isAccountLocked);

			// Prints asterisks when a password is set and null otherwise, so the password itself
			// never reaches the output.
			System.out.println("CurPwd: " + (curPassword == null ? null : "********"));

			System.out.println("pwdInactiveDays " + pwdInactiveDays);
			System.out.println("mustChangePasswdInDays "
					+ mustChangePasswdInDays);
			System.out.println("doNotReUsePwdForDays " + doNotReUsePwdForDays);
			System.out.println("warnBeforePwdExpiresDays "
					+ warnBeforePwdExpiresDays);
			// These boolean flags are printed bare, with no label, in field order: changePasswd,
			// hasPasswd, then pwdForceModify.
			System.out.println(changePasswd); //  pwd rules
			System.out.println(hasPasswd); // pwd rules
			System.out.println(pwdForceModify); // pwd rules

			System.out.println("HomeSvr: " + homeDirServer);
			System.out.println("HomeDir: " + homeDirPathName);
			System.out.println(autoMountHomeDir);
			System.out.println(homeDirForceModify);
			System.out.println(homeDirAllowModifyServer);

			System.out.println("MailSvr: " + mailServer);
			System.out.println(mailBoxAllowModifyServer);
			System.out.println(mailBoxForceModify);
			System.out.println("Shell:   " + initialShell);
			System.out.println("Template " + templateName);
			System.out.println("Attrs:   " + attrKey);

			// Secondary groups and projects, the permission strings, initFilePath, newName and
			// psObj are not printed.
			System.out.println("primaryProject:   " + primaryProject);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	/**
	 * Two vectors match when they have the same size and every element of v1 is found somewhere in
	 * v2, so order does not matter. Duplicates are not counted: only v1's elements are searched,
	 * so [a, a] against [a, b] and [b, b] against [a, b] both return true.
	 */
	private boolean areVectorsTheSame(java.util.Vector v1, java.util.Vector v2) {
		Object elem;
		java.util.Enumeration e1;
		java.util.Enumeration e2;
		boolean foundOne=false;
		
		// none at all can be a null or a vector with an empty value in it.
		if (!(isVectorEmpty(v1))) {
			// v1 has content, so a null v2 cannot match, and the sizes must be equal before the
			// element search.
			if (v2 == null) return false;
			if (v1.size() != v2.size()) return false;
			e1 = v1.elements();
			// For each element of v1, all of v2 is scanned; foundOne is reset for each element,
			// and the scan runs to the end even after a hit.
			while (e1.hasMoreElements()) {
				foundOne=false;
				elem = e1.nextElement();
				e2 = v2.elements();
				while (e2.hasMoreElements()) {
					Object other = e2.nextElement();
					// Matches by reference or by equals, so a null in v1 matches a null in v2
					// without calling equals on null.
					if (elem == other || (elem != null && elem.equals(other))) foundOne = true;
				}
				if (!foundOne) return false;
			}
		}
		else
		{
			// v1 counts as empty, so v2 must too: null, [] and [" "] all match each other, while
			// [] against ["a"] returns false.
			if (!(isVectorEmpty(v2))) return false;
		}
		return true;
	}

	/**
	 * Returns true for null, for a Vector with no elements, or when the first element is only
	 * whitespace.
	 */
	private boolean isVectorEmpty(java.util.Vector v1) {
		if (v1 == null) return true;
		if (v1.isEmpty()) return true;
		// Only the first element is checked, so ["", "a"] counts as empty. The cast needs a String
		// there, and a null first element throws on trim.
		String dblCheck = (String) v1.elementAt(0);
		if (dblCheck.trim().length()==0) {
			return true;
		}		
		return false;
	}
}
