/*
 * Stand-in for the object manager's utility class com.sun.wbem.utility.common.QuickVector,
 * written for this project: a Vector with element access by index under the names the
 * scheduled job tables call.
 */
package com.sun.wbem.utility.common;

import java.util.Vector;

/**
 * A Vector whose elements are read and replaced by index.
 */
public class QuickVector extends Vector {

    /**
     * An empty vector.
     * @param initialCapacity the room it starts with
     */
    public QuickVector(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Returns the element at an index.
     * @param index from 0
     * @return the element
     * @exception ArrayIndexOutOfBoundsException when there is no such element
     */
    public Object quickElementAt(int index) {
        return elementAt(index);
    }

    /**
     * Replaces the element at an index.
     * @param obj the new element
     * @param index from 0
     * @exception ArrayIndexOutOfBoundsException when there is no such element
     */
    public void quickSetElementAt(Object obj, int index) {
        setElementAt(obj, index);
    }
}
