/*
 * Holds one group's name, OS type, GID, password and member list as strings that callers fill
 * through the setters. It offers a field-by-field equality check, a shallow copy and a trace dump.
 * Name, type, GID and password start as empty strings, while the member list starts as null.
 */
package com.sun.wbem.solarisprovider.usermgr.groups;

import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;

public class GroupObj implements Cloneable {

    private String strName = "";
    private String strOSType = "";
    private String strGid = "";
    private String strPassword = "";
    /**
     * Stays null until setGroupUsers is called. equals treats null as different from an empty
     * array, and debugPrint skips the member section when it is null.
     */
    private String[] strUsers;
    
    // Largest value a Java int can hold
    public static final int MAX_GID_INTEGER_VALUE = 2147483647;
    public static final int MIN_GID_USER_INTEGER_VALUE = 16;
    public static final int MIN_GID_SYSTEM_INTEGER_VALUE = 0;
    
    public GroupObj() {
    }

    public GroupObj(String strNewName) {
        this.strName = strNewName;
    }
    
    /**
     * Object.clone copies field references, so the copy shares the same strUsers array. A change
     * to an element through one object shows in the other. The class implements Cloneable, so the
     * catch only satisfies the checked exception.
     */
    public Object clone(){
        try {
            return super.clone();
        } catch(CloneNotSupportedException e){
            return null;
        }
    }

    /**
     * This overloads rather than overrides equals(Object), so code that compares through Object
     * does not reach it. Each string field must match exactly, and two nulls count as equal. A
     * null inObj throws NullPointerException at the first getter call.
     */
    public boolean equals(GroupObj inObj) {

        String inName = inObj.getGroupName();
        if (strName != null) {
            if (inName == null) {
                return false;
            }
            if (!strName.equals(inName)) {
                return false;
            }
        } else {
            if (inName != null) {
                return false;
            }
        }

        String inGid = inObj.getGroupID();
        if (strGid != null) {
            if (inGid == null) {
                return false;
            }
            if (!strGid.equals(inGid)) {
                return false;
            }
        } else {
            if (inGid != null) {
                return false;
            }
        }

        String inOSType = inObj.getGroupType();
        if (strOSType != null) {
            if (inOSType == null) {
                return false;
            }
            if (!strOSType.equals(inOSType)) {
                return false;
            }
        } else {
            if (inOSType != null) {
                return false;
            }
        }

        String inPassword = inObj.getGroupPassword();
        if (strPassword != null) {
            if (inPassword == null) {
                return false;
            }
            if (!strPassword.equals(inPassword)) {
                return false;
            }
        } else {
            if (inPassword != null) {
                return false;
            }
        }

        String[] inUsers = inObj.getGroupUsers();
        if (strUsers != null) {
            if (inUsers == null) {
                return false;
            }

            // Arrays of different lengths fail here before the element loop runs, so the loop
            // never indexes past the end of inUsers.
            if (strUsers.length != inUsers.length) {
                return false;
            }

            // Members are compared by position, so order matters: {"a","b"} against {"b","a"}
            // fails on index 0 and returns false.
            for (int i = 0; i < strUsers.length; i++) {
                if (!(strUsers[i]).equals(inUsers[i])) {
                    return false;
                }
            }
        } else {
            if (inUsers != null) {
                return false;
            }
        }

        return true;
    }

    // The Group Name
    public String getGroupName() {
        return strName;
    }

    public void setGroupName(String strNewName) {
        strName = strNewName;
    }

    // The Type of OS
    public String getGroupType() {
        return strOSType;
    }

    public void setGroupType(String strOSType) {
        this.strOSType = strOSType;
    }

    // List of users in the group
    public void setGroupUsers(String[] strUsers) {
        this.strUsers = strUsers;
    }

    public String[] getGroupUsers() {
        return strUsers;
    }

    // The group's password
    public String getGroupPassword() {
        return strPassword;
    }

    public void setGroupPassword(String strNewPassword) {
        strPassword = strNewPassword;
    }

    // The group ID
    public String getGroupID() {
        return strGid;
    }

    public void setGroupID(String strNewID) {
        strGid = strNewID;
    }

    /**
     * Simply prints out the internal members of this class in a format that is
     * readable
     */
    public void debugPrint() {
        // Writes through the level-3 trace call, and the dashed lines frame one group's dump.
        AdminCommonTools.CMN_Trace3("--------------------------------");
        AdminCommonTools.CMN_Trace3("Group name is " + strName);
        AdminCommonTools.CMN_Trace3("Group type is " + strOSType);
        AdminCommonTools.CMN_Trace3("Group ID is " + strGid);
        AdminCommonTools.CMN_Trace3("Password is " + strPassword);

        // An empty array still prints the header with no names under it.
        if (strUsers != null) {
            AdminCommonTools.CMN_Trace3("List of users is: ");
            for (int i = 0; i < strUsers.length; i++) {
                AdminCommonTools.CMN_Trace3(" " + strUsers[i]);
            }
        }
        
        AdminCommonTools.CMN_Trace3("--------------------------------");
    }
}
