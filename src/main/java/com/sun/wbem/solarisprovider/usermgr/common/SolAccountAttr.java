package com.sun.wbem.solarisprovider.usermgr.common;

import java.io.Serializable;

/**
 * The account part of a user's meta data (UserObj), and the date format of account dates.
 */
public class SolAccountAttr implements Serializable, Cloneable {

    /** The format of account dates, e.g. an expiry date: day, month, year. */
    public static final String DATE_FORMAT = "ddMMyyyy";

    /**
     * Creates a copy of the object.
     * @return the copy
     */
    public Object clone() {
        try {
            // A shallow copy; with no fields, it is also a full copy.
            return super.clone();
        } catch (CloneNotSupportedException ex) { // cannot happen: this class is Cloneable
            return null;
        }
    }

    /**
     * Traces the object's values; it holds none.
     */
    public void debugPrint() {
        // Only the class name is traced, as there are no values.
        AdminCommonTools.CMN_Trace3("SolAccountAttr");
    }
}
