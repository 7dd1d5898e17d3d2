package com.sun.wbem.solarisprovider.usermgr.auths;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderException;
import com.sun.wbem.solarisprovider.common.ProviderFilter;

/**
 * This class converts a generic provider filter into a more
 * specific one for the auth_attr table.
 */
public class AuthProviderDirectoryFilter extends ProviderDirectoryFilter {
    /**
     * These must match the column names of the auth_attr table definitions.
     */
    private static final String AUTH_COLUMN_NAME	= "name";
    private static final String AUTH_COLUMN_SHORT	= "short_desc";
    private static final String AUTH_COLUMN_LONG	= "long_desc";
    private static final String AUTH_TABLE_NAME		= "auth_attr";

    /**
     * These must match the CIM property names exactly: equals is case-sensitive, so "authname"
     * maps to null.
     */
    private static final String AUTH_PROP_NAME		= "authName";
    private static final String AUTH_PROP_SHORT		= "shortDesc";
    private static final String AUTH_PROP_LONG		= "longDesc";

    public AuthProviderDirectoryFilter(ProviderFilter filter)
	throws ProviderException {
        // The table name tells the parent which table the filter is built for.
        super(filter, AUTH_TABLE_NAME);
    }

    /**
     * Maps CIM property names to auth_attr table columns: authName to "name",
     * shortDesc to "short_desc" and longDesc to "long_desc"; any other or null
     * name gives null.
     */
    public String mapPropertyToColumnName(String propName) {
	// null tells the caller that the property has no column in auth_attr.
	String colName = null;
	if (propName != null) {
	    if (propName.equals(AUTH_PROP_NAME)) {
		colName = AUTH_COLUMN_NAME;
	    } else if (propName.equals(AUTH_PROP_SHORT)) {
		colName = AUTH_COLUMN_SHORT;
	    } else if (propName.equals(AUTH_PROP_LONG)) {
		colName = AUTH_COLUMN_LONG;
	    }
	}
	return colName;
    }
}
