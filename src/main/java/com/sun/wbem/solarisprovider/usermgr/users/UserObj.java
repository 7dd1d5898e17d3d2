/*
 * Holds one naming-service user account: six string fields, all empty by default, and five
 * optional attribute objects for password, group, home directory, services and account data. clone
 * gives the copy its own clone of each attribute object that is set, so changing one copy's
 * attributes leaves the other alone. equals compares the strings first, then each attribute pair,
 * and returns false at the first difference. requireModify looks only at the password, home
 * directory and services attributes, and reports whether any of them needs modifying. debugPrint
 * writes the fields to the trace log.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;
import com.sun.wbem.solarisprovider.usermgr.common.SolAccountAttr;
import com.sun.wbem.solarisprovider.usermgr.common.SolPasswordAttr;
import com.sun.wbem.solarisprovider.usermgr.groups.SolGroupAttr;

import java.io.Serializable;

/**
 * The "C" structure class storing the naming service user object.
 */
public class UserObj implements Serializable, Cloneable
{
    /**
     * Upper bound for the description value.
     */
    public static final int MAX_DESCRIPTION_INTEGER_VALUE   = 256;

    /**
     * User IDs for ordinary accounts run from MIN_UID_USER_INTEGER_VALUE up to Integer.MAX_VALUE.
     * System accounts may start at zero.
     */
    public static final int MAX_UID_USER_INTEGER_VALUE  = Integer.MAX_VALUE;
    public static final int MIN_UID_USER_INTEGER_VALUE  = 100;
    public static final int MIN_UID_SYSTEM_INTEGER_VALUE   = 0;
    public static final int UID_NONE    = 60001;
    public static final int UID_NOBODY  = 60002;
    public static final int UID_FORMER_MAX  = 65534;

    /**
     * Group name callers can use when no primary group is given.
     */
    public static final String DEFAULT_PRIMARY_GROUP_NAME   = "staff";

    // UserObj.
    private String strName  = "";
    private String strFullName  = "";
    private String strID  = "";
    private String strDescription  = "";
    private String strType  = "";
    private String strTemplateName  = "";
    /**
     * Each attribute object may be null. clone, equals and debugPrint check for null before they
     * use one.
     */
    private SolPasswordAttr    solPasswd;
    private SolGroupAttr   solGroup;
    private SolHomedirAttr  solHomedir;
    private SolServicesAttr solServices;
    private SolAccountAttr solAccount;

    /**
     * Builds an account with every string empty and every attribute object unset.
     */
    public UserObj()
    {
    }

    /**
     * Sets only the name. The other strings stay empty and the attributes stay null.
     */
    public UserObj(String strNewName)
    {
        strName = strNewName;
    }

    public Object clone()
    {
        try {
            // super.clone copies every field as is. The strings can be shared because they are
            // immutable, but the attribute objects would be shared too. So each attribute that is
            // set gets replaced below with its own clone.
            UserObj newObj = (UserObj)super.clone();
            if (solPasswd != null) {
                newObj.solPasswd = (SolPasswordAttr) solPasswd.clone();
            }
            if (solAccount != null) {
                newObj.solAccount = (SolAccountAttr) solAccount.clone();
            }
            if (solGroup != null) {
                newObj.solGroup = (SolGroupAttr) solGroup.clone();
            }
            if (solHomedir != null) {
                newObj.solHomedir = (SolHomedirAttr) solHomedir.clone();
            }
            if (solServices != null) {
                newObj.solServices = (SolServicesAttr) solServices.clone();
            }
            return newObj;
        } catch (CloneNotSupportedException e) {
            // UserObj implements Cloneable, so super.clone does not throw here. Callers still get
            // null if this branch is ever reached.
            return null;
        }
    }

    public boolean requireModify()
    {
        // Calls requireModify on the password, home directory and services attributes without
        // checking for null. All three must be set before this is called. The group and account
        // attributes are not consulted.
        if (solPasswd.requireModify()) {
        return true;
        }
        if (solHomedir.requireModify()) {
        return true;
        }
        if (solServices.requireModify()) {
        return true;
        }
        
        return false;
    }
    
    
    
    /**
     *    Compare the UserObj equality.
     */
    public boolean equals(UserObj inObj)
    {
    // Each comparison can end the method early. For example, two objects with the same name but
    // full names "A" and "B" return false at the second check, and the attributes are never
    // compared.
    if (!strName.equals(inObj.getUserName())) {
        return false;
    }

    if (!strFullName.equals(inObj.getUserFullName())) {
        return false;
    }

    if (!strTemplateName.equals(inObj.getTemplateName())) {
        return false;
    }

    if (!strID.equals(inObj.getUserID())) {
        return false;
    }

    if (!strDescription.equals(inObj.getUserDescription())) {
        return false;
    }

    if (!strType.equals(inObj.getUserType())) {
        return false;
    }

    // solPasswd
    SolPasswordAttr inPassAttr = inObj.getSolPasswordAttr();
    // A null attribute matches only a null attribute. If this side has a password attribute and
    // the other side has none, the result is false, and the same holds the other way round.
    if (solPasswd != null) {
        if (inPassAttr == null) {
        return false;
        }

        if (!solPasswd.equals(inPassAttr)) {
        return false;
        }

    } else if (inPassAttr != null) {
        return false;
    }

    // solAccount
    SolAccountAttr inAccAttr = inObj.getSolAccountAttr();
    if (solAccount != null) {
        if (inAccAttr == null) {
        return false;
        }

        if (!solAccount.equals(inAccAttr)) {
        return false;
        }

    } else if (inAccAttr != null) {
        return false;
    }

    // solGroup
    SolGroupAttr    grpAttr = inObj.getSolGroupAttr();
    if (solGroup != null) {
        if (grpAttr == null) {
        return false;
        }

        if (!solGroup.equals(grpAttr)) {
        return false;
        }

    } else if (grpAttr != null) {
        return false;
    }

    // solHomedir
    SolHomedirAttr  hdirAttr = inObj.getSolHomedirAttr();
    if (solHomedir != null) {
        if (hdirAttr == null) {
        return false;
        }

        if (!solHomedir.equals(hdirAttr)) {
        return false;
        }

    } else if (hdirAttr != null) {
        return false;
    }

    // solServices
    SolServicesAttr srvAttr = inObj.getSolServicesAttr();
    if (solServices != null) {
        if (srvAttr == null) {
        return false;
        }

        if (!solServices.equals(srvAttr)) {
        return false;
        }

    } else if (srvAttr != null) {
        return false;
    }

    // Reached only when all six strings and all five attribute pairs match.
    return true;
    }

    public String getUserName()
    {
    return strName;
    }

    public void setUserName(String strNewName)
    {
    strName = strNewName;
    }

    public String getTemplateName()
    {
        return strTemplateName;
    }

    public void setTemplateName(String strNewName)
    {
        strTemplateName = strNewName;
    }

    public String getUserFullName()
    {
    return strFullName;
    }

    public void setUserFullName(String strNewFullName)
    {
    strFullName = strNewFullName;
    }

    public String getUserID()
    {
    return strID;
    }

    public void setUserID(String strNewID)
    {
    strID = strNewID;
    }

    public String getUserDescription()
    {
    return strDescription;
    }

    public void setUserDescription(String strNewDesc)
    {
    strDescription = strNewDesc;
    }

    public String getUserType()
    {
    return strType;
    }

    public void setUserType(String strOSType)
    {
    strType = strOSType;
    }

    public void setSolPasswordAttr(SolPasswordAttr solPasswd)
    {
    this.solPasswd = solPasswd;
    }

    public SolPasswordAttr getSolPasswordAttr()
    {
    return solPasswd;
    }

    public void setSolGroupAttr(SolGroupAttr input)
    {
    solGroup = input;
    }

    public SolGroupAttr getSolGroupAttr()
    {
    return solGroup;
    }

    public void setSolHomedirAttr(SolHomedirAttr solHomedir)
    {
    this.solHomedir = solHomedir;
    }

    public SolHomedirAttr getSolHomedirAttr()
    {
    return solHomedir;
    }

    public void setSolServicesAttr(SolServicesAttr solServices)
    {
    this.solServices = solServices;
    }

    public SolServicesAttr getSolServicesAttr()
    {
    return solServices;
    }

    public void setSolAccountAttr(SolAccountAttr input)
    {
    solAccount = input;
    }

    public SolAccountAttr getSolAccountAttr()
    {
    return solAccount;
    }


    public void debugPrint()
    {
        // Traces the string fields, then calls debugPrint on the group, password and account
        // attributes that are set.
        AdminCommonTools.CMN_Trace3("--------------------------------------------");
        AdminCommonTools.CMN_Trace3("User Object is as follows:");

        AdminCommonTools.CMN_Trace3("User name is " + strName);
        AdminCommonTools.CMN_Trace3("User ID is " + strID);
        AdminCommonTools.CMN_Trace3("User Description is " + strDescription);
        AdminCommonTools.CMN_Trace3("User type is " + strType);
        AdminCommonTools.CMN_Trace3("User Template is " + strTemplateName);

        if (solServices != null) {
        }
        if (solHomedir != null) {
        }

        if (solGroup != null) {
        solGroup.debugPrint();
        }
        if (solPasswd != null) {
        solPasswd.debugPrint();
        }
        if (solAccount != null) {
        solAccount.debugPrint();
        }

        AdminCommonTools.CMN_Trace3("End of User Object");
        AdminCommonTools.CMN_Trace3("--------------------------------------------");
    }
}
