/*
 * Holds one mail alias: a name, a comment, and its members kept both as an array and as a single
 * comma-separated expansion string. Setting the members rebuilds the expansion, while setting the
 * expansion leaves the member array as it was; getAliasExpansionArray splits the expansion back
 * into members.
 */
package com.sun.wbem.solarisprovider.usermgr.aliases;

import java.util.Vector;

/**
 * Object to represent the information contained within an aliases
 * table entry.
 *
 */
public class EmailAliasObj implements Cloneable {

    private String strAliasName = "";
    private String strAliasComment = "";
    private String strAliasExpansion;
    private String[] strAliasMembers;

    public EmailAliasObj() {
    }


    public EmailAliasObj(String strNewAlias) {
	strAliasName = strNewAlias;
    }


    /**
     * Object.clone copies fields shallowly, so a clone shares the member array with the original.
     */
    @Override
    public Object clone() {
	try {
	    return super.clone();
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }


    public String getAliasName() {
	return strAliasName;
    }


    public void setAliasName(String strNewAlias) {
	strAliasName = strNewAlias;
    }


    public String getAliasComment() {
	return strAliasComment;
    }


    public void setAliasComment(String strNewAliasComment) {
	strAliasComment = strNewAliasComment;
    }


    public String getAliasExpansion() {
	return strAliasExpansion;
    }


    /**
     * Splits at each comma and trims each piece; the loop stops only once no comma remains, so the
     * last piece is always added. For " a , b,c " this yields a, b and c; for an empty expansion
     * it yields one empty string.
     */
    public String[] getAliasExpansionArray() {
	String 	tmpExpansion = strAliasExpansion;
	int	iCommaOffset = 0;
	Vector vLines = new Vector();

	tmpExpansion = tmpExpansion.trim();

	while ((iCommaOffset = tmpExpansion.indexOf(',')) != -1) {
	    String strTmpName = tmpExpansion.substring(0, iCommaOffset);
	    strTmpName = strTmpName.trim();

	    vLines.addElement(strTmpName);
	    tmpExpansion = tmpExpansion.substring(iCommaOffset + 1);
	    tmpExpansion = tmpExpansion.trim();
	}

	if (iCommaOffset == -1) {
	    // Be sure to add the last member.
	    tmpExpansion = tmpExpansion.trim();
	    vLines.addElement(tmpExpansion);
	}

	String [] strAddresses = new String[vLines.size()];

	vLines.copyInto(strAddresses);
	return strAddresses;
    }

    public void setAliasExpansion(String strNewAliasExpansion) {
	strAliasExpansion = strNewAliasExpansion;
    }


    public String[] getAliasMembers() {
	return strAliasMembers;
    }

    /**
     * Keeps the given array as is and rebuilds the expansion, skipping null or empty members; for
     * {"a", null, "b"} the expansion becomes a,b.
     */
    public void setAliasMembers(String[] strNewAliasMembers) {
	strAliasMembers = strNewAliasMembers;

	strAliasExpansion = "";
        for (int ii = 0; ii < strNewAliasMembers.length; ii++) {
	    if (strNewAliasMembers[ii] == null ||
		strNewAliasMembers[ii].equals("")) {
		continue;
	    }

	    strAliasExpansion = strAliasExpansion + strNewAliasMembers[ii];
            if (ii < strNewAliasMembers.length - 1) {
		strAliasExpansion = strAliasExpansion + ",";
	    }
        }
    }


    public void debugPrint() {
	System.out.println("\nstrAliasName is:\t"       + strAliasName);
	System.out.println("\nstrAliasComment is:  "    + strAliasComment);
	System.out.println("\nstrAliasExpansion is:  "  + strAliasExpansion);
    }
}
