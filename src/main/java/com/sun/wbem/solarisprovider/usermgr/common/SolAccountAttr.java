package com.sun.wbem.solarisprovider.usermgr.common;

import java.io.Serializable;

/**
 * The account attributes of a user object. Its DATE_FORMAT is the form of the account expiry
 * date that the user objects carry and the shadow table reads and writes.
 */
public class SolAccountAttr implements Serializable, Cloneable {

    /** The account expiry date form, a SimpleDateFormat pattern (GMT). */
    public static final String DATE_FORMAT = "ddMMyyyy";

    public SolAccountAttr() {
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
     * @param inObj the attributes to compare with
     * @return true: these attributes hold no values of their own
     */
    public boolean equals(SolAccountAttr inObj) {
        return inObj != null;
    }

    /**
     * Traces the attributes.
     */
    public void debugPrint() {
        AdminCommonTools.CMN_Trace3("Account expiry date format is " + DATE_FORMAT);
    }
}
