package com.sun.wbem.solarisprovider.usermgr.groups;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderException;
import com.sun.wbem.solarisprovider.common.ProviderFilter;

/**
 * Maps the GroupName and GroupID properties onto columns of the "group" table for the shared
 * directory filter.
 */
public class GroupProviderDirectoryFilter extends ProviderDirectoryFilter {

    // the columnames for the requested table
    private static final String GROUP_COLUMN_NAME = "name";
    private static final String GROUP_COLUMN_ID = "gid";
    private static final String GROUP_CLASS_NAME = "Solaris_UserGroup";
    private static final String GROUP_TABLE_NAME = "group";

    /** Common property names */
    private static final String GROUP_NAME = "GroupName";
    private static final String GROUP_ID = "GroupID";

    public GroupProviderDirectoryFilter(ProviderFilter filter)
                    throws ProviderException {
        super(filter, 
                GROUP_TABLE_NAME);
    }

    /**
     * This should implement the mapping of property names to colunm names in
     * the provider directory.
     * 
     * @param propName
     *            <c>String</c> containing the name of the property.
     * @return <c>String</c> containing the name of the column for the
     *         property name.
     */

    public String mapPropertyToColumnName(String propName) {
        // Returns null for a null name and for any property other than GroupName and GroupID.
        // Callers must expect null for unmapped properties.
        String colName = null;
        if (propName != null) {
            if (propName.equals(GROUP_NAME)) {
                colName = GROUP_COLUMN_NAME;
            } else if (propName.equals(GROUP_ID)) {
                colName = GROUP_COLUMN_ID;
            }

        }
        return colName;
    }

}
