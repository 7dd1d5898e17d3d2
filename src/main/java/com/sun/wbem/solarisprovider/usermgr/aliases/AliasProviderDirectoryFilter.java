/*
 * Adapts a generic provider filter to the aliases table by handing that table name to the
 * superclass and mapping the two email alias property names to table columns.
 */
package com.sun.wbem.solarisprovider.usermgr.aliases;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderException;
import com.sun.wbem.solarisprovider.common.ProviderFilter;

/**
 * This class converts a generic provider filter into a more
 * specific one.
 *
 */
public class AliasProviderDirectoryFilter extends ProviderDirectoryFilter {
    private static final String ALIAS_COLUMN_NAME 	= "alias";
    private static final String ALIAS_COLUMN_EXP 	= "expansion";
    private static final String ALIAS_CLASS_NAME 	= "Solaris_EmailAlias";
    private static final String ALIAS_TABLE_NAME 	= "aliases";

    private static final String ALIAS_PROP_NAME		= "aliasName";
    private static final String ALIAS_PROP_MEM		= "aliasMembers";

    public AliasProviderDirectoryFilter(ProviderFilter filter)
	throws ProviderException {
        super(filter, ALIAS_TABLE_NAME);
    }

    /**
     * Returns the column for aliasName or aliasMembers, and null for a null or any other property
     * name, so only these two properties translate to columns.
     */
    public String mapPropertyToColumnName(String propName) {
	String colName = null;
	if (propName != null) {
	    if (propName.equals(ALIAS_PROP_NAME)) {
		colName = ALIAS_COLUMN_NAME;
	    } else if (propName.equals(ALIAS_PROP_MEM)) {
		colName = ALIAS_COLUMN_EXP;
	    }
	}
	return colName;
    }
}
