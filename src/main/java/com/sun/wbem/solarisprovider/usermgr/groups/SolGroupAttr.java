package com.sun.wbem.solarisprovider.usermgr.groups;

import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;

import java.io.Serializable;

/**
 * Primary and secondary group membership for one user. The secondary count is stored apart from
 * the array and is never derived from its length, so callers must keep the two in step.
 */
public class SolGroupAttr implements Serializable, Cloneable {
    private String primaryGroup;
    private String[] secondaryGroups;
    private int numberSecondaryGroups;

    public SolGroupAttr() {}

    /**
     * Shallow copy: the clone shares the secondaryGroups array with this object. The catch cannot
     * fire because this class implements Cloneable.
     */
    public Object clone(){
        try {
            return super.clone();
        } catch(CloneNotSupportedException e){
            return null;
        }
    }

    /**
     * This overloads Object.equals instead of overriding it, and inObj must be non-null. Two
     * attribute sets with identical arrays still differ if their stored counts differ.
     */
    public boolean equals(SolGroupAttr inObj) {

        String inPrim = inObj.getPrimaryGroup();

        // check the primary group
        if (primaryGroup != null) {
            if (inPrim == null) {
                return false;
            }
            if (!primaryGroup.equals(inPrim)) {
                return false;
            }
        } else {
            if (inPrim != null) {
                return false;
            }
        }
        // check the number of secondary groups
        if (inObj.getNumberSecondaryGroups() != numberSecondaryGroups) {
            return false;
        }

        String grpArr[] = inObj.getSecondaryGroups();

        // check the secondary groups
        if (secondaryGroups != null) {
            if (grpArr == null) {
                return false;
            }
            if (secondaryGroups.length != grpArr.length) {
                return false;
            }
            // Loop the list of secondary groups and compare them
            for (int i = 0; i < secondaryGroups.length; i++) {
                // Secondary groups match only in the same order. A null entry in this object's
                // array throws NullPointerException.
                if (!secondaryGroups[i].equals(grpArr[i])) {
                    return false;
                }
            }
        } else {
            if (grpArr != null) {
                return false;
            }
        }
        return true;
    }
    /**************************************************************************
     * Method to set the default primary group of this user
     * 
     *************************************************************************/
    public void setPrimaryGroup(String newGroup) {
        primaryGroup = newGroup;
    } 

    /**************************************************************************
     * Method to return the default primary group of this user
     * 
     *************************************************************************/
    public String getPrimaryGroup() {
        return primaryGroup;
    } 

    /**************************************************************************
     * Method to set the list of secondary groups for this user
     * 
     * @params newGroups - array of string containg the names of secondary
     * groups
     *************************************************************************/
    public void setSecondaryGroups(String[] newGroups) {
        secondaryGroups = newGroups;
    } 

    /**************************************************************************
     * Method to return a listing of secondary group names for this user
     * 
     * @return - array of string containing the names of the secondary groups
     *************************************************************************/
    public String[] getSecondaryGroups() {
        return secondaryGroups;
    } 

    /**************************************************************************
     * Method to set the number of secondary groups that this user belongs to
     * 
     *************************************************************************/
    public void setNumberSecondaryGroups(int newNumber) {
        // Not checked against secondaryGroups.length or against getMaximumGroupNumber().
        // debugPrint reads the array up to this count.
        numberSecondaryGroups = newNumber;
    } 

    /**************************************************************************
     * Method to return the number of secondary groups
     * 
     *************************************************************************/
    public int getNumberSecondaryGroups() {
        return numberSecondaryGroups;
    } 

    /**************************************************************************
     * Utility Method that returns the maximum permissable number of
     * secondary groups
     * 
     * @return - Maximum permissable number of secondary groups
     * 
     *************************************************************************/
    public static int getMaximumGroupNumber() {
        // Fixed at 16. No setter in this class checks a value against it.
        return 16;
    } 

    /**************************************************************************
     * Simply prints out the internal members of this class in a format
     * that is readable
     *************************************************************************/
    public void debugPrint() {
        AdminCommonTools.CMN_Trace3("Primary Group is " + primaryGroup);
        AdminCommonTools.CMN_Trace3("Number of secondary groups is " +
            numberSecondaryGroups);
        AdminCommonTools.CMN_Trace3("Secondary group list:");
        // Loops by the stored count, not by the array length. If the count is above zero, the
        // array must be non-null and at least that long, or this throws. For example, a count of 3
        // with a 2-element array fails at index 2.
        for (int i = 0; i < numberSecondaryGroups; i++) {
            AdminCommonTools.CMN_Trace3(secondaryGroups[i] + " ");
        } 
        AdminCommonTools.CMN_Trace3(" ");
    } 
}
