package com.sun.wbem.solarisprovider.usermgr.common;

import java.util.Vector;

/**
 * What a table listing returns: the filter terms (FilterItem) its rows must meet.
 */
public class ListProperties {

    /**
     * Starts empty, so getFilters returns null only after setFilters(null).
     */
    private Vector filters = new Vector();

    /**
     * @param filters a Vector of FilterItem
     */
    public void setFilters(Vector filters) {
        // The Vector itself is kept, not a copy; later changes by the caller are seen here.
        this.filters = filters;
    }

    /**
     * @return a Vector of FilterItem
     */
    public Vector getFilters() {
        return filters;
    }
}
