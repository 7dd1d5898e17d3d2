package com.sun.wbem.solarisprovider.usermgr.common;

import java.io.Serializable;

/**
 * The password attributes of a user object.
 */
public class SolPasswordAttr implements Serializable, Cloneable {

    private boolean forceModify = false;

    public SolPasswordAttr() {
    }

    /**
     * @return a copy of this object
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen, this class is Cloneable
            return null;
        }
    }

    /**
     * @return whether the password entry must be written even when nothing else changed
     */
    public boolean requireModify() {
        return forceModify;
    }

    /**
     * @param inObj the attributes to compare with
     * @return true when both force a write or neither does
     */
    public boolean equals(SolPasswordAttr inObj) {
        return forceModify == inObj.requireModify();
    }

    /**
     * Traces the attributes.
     */
    public void debugPrint() {
        AdminCommonTools.CMN_Trace3("Password force modify is " + forceModify);
    }
}
