package com.sun.wbem.solarisprovider.usermgr.common;

import java.io.Serializable;

/**
 * The password part of a user's meta data (UserObj). It holds nothing that a change of the
 * user must rewrite.
 */
public class SolPasswordAttr implements Serializable, Cloneable {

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
     * @return false: the password part never forces a change
     */
    public boolean requireModify() {
        // A caller deciding whether to rewrite a user can never be pushed to do so by this part.
        return false;
    }

    /**
     * Traces the object's values; it holds none.
     */
    public void debugPrint() {
        // Only the class name is traced, as there are no values.
        AdminCommonTools.CMN_Trace3("SolPasswordAttr");
    }
}
