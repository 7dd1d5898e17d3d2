/*
 * Holds one profile: its name, one long description text, and key/value attributes kept by the
 * parent class under keys such as auths, profiles, help and privs. The accessor groups map each
 * key to the parent's array, Vector, set, add and delete calls. checkAuthName tells whether the
 * auths attribute grants an authorization, either directly or through a wildcard or grant entry on
 * a parent path. Its array form combines several such checks with OR or AND.
 */
package com.sun.wbem.solarisprovider.usermgr.profs;

import com.sun.wbem.solarisprovider.usermgr.common.ExtAttrObj;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents profiles in Solaris.
 * Extends ExtAttrObj as these kind of objects
 * have an attribute section.
 * The attributes are handled in the parent class.
 *
 */

public class ProfAttrObj extends ExtAttrObj implements Cloneable {

    private String profName = null;

    // All profiles have only one long description

    private String longDesc[] = null;

    public static final String SOLARIS_PREFIX = "solaris";
    public static final String SOLARIS_DOT = ".";
    public static final String SOLARIS_ALL = "*";
    public static final String SOLARIS_GRANT = "grant";
    public static final String SOLARIS_AUTHS = "auths";
    public static final String SOLARIS_PROFILES = "profiles";
    public static final String SOLARIS_PROF_HELP = "help";
    public static final String SOLARIS_PRIVILEGE = "privs";

    static {
	// Runs once when the class loads, passing the class, an authorization name and the privs key
	// to the parent's addAuthAttrMap.
	addAuthAttrMap(ProfAttrObj.class,
		       "solaris.admin.privilege.write",
		       new String[]{ProfAttrObj.SOLARIS_PRIVILEGE});
    }

    /**
     * Both constructors start with a one-element array holding null, so getLongDesc returns null
     * instead of failing and setLongDesc(String) can write slot 0 directly.
     */
    public ProfAttrObj() {
	// To handle init cases !!!

	longDesc = new String[1];
	longDesc[0] = null;
    }

    public ProfAttrObj(String profName) {
	this.profName = profName;
	longDesc = new String[1];
	longDesc[0] = null;
    }

    public String getProfName() {
	return profName;
    }

    public void setProfName(String newProfName) {
	profName = newProfName;
    }

    @Override
    public Object clone() {
	// The description array is copied, so setting an element on the copy leaves this object
	// unchanged; a null array stays null.
	ProfAttrObj newobj = new ProfAttrObj(this.profName);
	// Copy the long description; the parent copies the attributes
	newobj.setLongDesc(this.longDesc == null ? null : (String[]) this.longDesc.clone());

	super.clone(newobj);
	return newobj;
    }

    public String getLongDesc() {
	// return default long desc
	if (longDesc == null)
	    return null;
	return longDesc[0];
    }

    public String[] getLongDescs() {
	if (longDesc == null) {
	    return null;
	}
	// Returns the stored array itself, so writes into it change this object.
	return longDesc;
    }

    public String getLongDesc(Locale locale) {
	// The locale is not used; the default long desc is returned

	if (longDesc == null)
	    return null;
	return longDesc[0];
    }

    public void setLongDesc(String longDesc) {
	// Rebuilds the array only when it is null; an array stored by setLongDesc(String[]) is written
	// at slot 0 in place and must have at least one element.
	if (this.longDesc == null) {
	    this.longDesc = new String[1];
	}
	this.longDesc[0] = longDesc;
    }

    public void setLongDesc(String[] longDesc) {
	this.longDesc = longDesc;
    }

    public String[] getAuthNames() {
	return getAttributeArray(SOLARIS_AUTHS);
    }

    public Vector getAuthNamesVector() {
	return getAttribute(SOLARIS_AUTHS);
    }

    public void setAuthNames(String[] authArray) {
	setAttribute(SOLARIS_AUTHS, authArray);
    }

    public void setAuthNamesVector(Vector names) {
	setAttribute(SOLARIS_AUTHS, names);
    }

    public void addAuthNames(String[] authArray) {
	addAttribute(SOLARIS_AUTHS, authArray);
    }

    public void addAuthNames(String authName) {
	addAttribute(SOLARIS_AUTHS, authName);
    }

    public void delAuthNames(String authname) {
	delAttribute(SOLARIS_AUTHS, authname);
    }

    public void delAuthNames(String[] authArray) {
	delAttribute(SOLARIS_AUTHS, authArray);
    }

    public String[] getProfNames() {
	return getAttributeArray(SOLARIS_PROFILES);
    }

    public Vector getProfNamesVector() {
	return getAttribute(SOLARIS_PROFILES);
    }

    public void setProfNames(String[] profArray) {
	setAttribute(SOLARIS_PROFILES, profArray);
    }

    public void setProfNamesVector(Vector names) {
	setAttribute(SOLARIS_PROFILES, names);
    }

    public void addProfNames(String[] profArray) {
	addAttribute(SOLARIS_PROFILES, profArray);
    }

    public void addProfNames(String profName) {
	addAttribute(SOLARIS_PROFILES, profName);
    }

    public void delProfNames(String profName) {
	delAttribute(SOLARIS_PROFILES, profName);
    }

    public void delProfNames(String[] profArray) {
	delAttribute(SOLARIS_PROFILES, profArray);
    }

    /**
     * Returns the first value of the help attribute, or null when the key is missing or empty;
     * these ids are kept apart from the longDesc text.
     */
    public String getLongDescId() {
	Vector v = getAttribute(SOLARIS_PROF_HELP);
	if (v != null && v.size() > 0) {
	    return (String)v.elementAt(0);
	}
	return null;
    }

    public String[] getLongDescIds() {
	return getAttributeArray(SOLARIS_PROF_HELP);
    }

    public Vector getLongDescIdsVector() {
	return getAttribute(SOLARIS_PROF_HELP);
    }

    public void setLongDescId(String longDescHelp) {
	setAttribute(SOLARIS_PROF_HELP, longDescHelp);
    }

    public void setLongDescId(String[] longDescIdArray) {
	setAttribute(SOLARIS_PROF_HELP, longDescIdArray);
    }

    public void setLongDescIdVector(Vector names) {
	setAttribute(SOLARIS_PROF_HELP, names);
    }

    /**
     * Tries an exact match first, then each parent path of the name ending in grant when the name
     * ends in .grant, otherwise in *. For solaris.admin.usermgr.write it tries solaris.*,
     * solaris.admin.* and solaris.admin.usermgr.*; a missing auths attribute gives false.
     */
    public boolean checkAuthName(String authname) {
	Vector authNames;
	StringTokenizer tk;
	String tmpString, matchType, authPath = "";

	if ((authNames = getAttribute(SOLARIS_AUTHS)) == null)
	    return false;
	// Check whether such an entry is present
	if (authNames.contains(authname))
	    return true;
	tk = new StringTokenizer(authname, SOLARIS_DOT);
	// The last part is never appended, so only strict parent paths are tested; a name without a
	// dot gives 0, and only the exact match can succeed.
	int tokCount = tk.countTokens() - 1;
	if (tokCount < 1)
	    return false; // single token, no parent path to match
	if (authname.endsWith(SOLARIS_DOT + SOLARIS_GRANT))
	    matchType = SOLARIS_GRANT;
	else
	    matchType = SOLARIS_ALL;
	for (int i = 0; i < tokCount; i++) {
	    tmpString = (String)tk.nextElement();
	    authPath = authPath.concat(tmpString + SOLARIS_DOT);
	    if (authNames.contains(authPath.concat(matchType)))
		return true;
	}
	return false; // no matching authname found
    }

    /**
     * With OrFlag an empty array gives false, without it true.
     */
    public boolean checkAuthName(String[] authArray, boolean OrFlag) {
	// If OrFlag is specified return 'true' if any one auth name matches
	// Else return true only if all the authnames are matching

	if (OrFlag) {
	    for (int i = 0; i < authArray.length; i++) {
		if (checkAuthName(authArray[i]))
		    return true;
	    }
	    return false;
	} else {
	    for (int i = 0; i < authArray.length; i++) {
		if (!checkAuthName(authArray[i]))
		    return false;
	    }
	    return true;
	}
    }

}
