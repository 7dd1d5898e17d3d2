package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderException;
import com.sun.wbem.solarisprovider.common.ProviderFilter;

/*
  This is the class responsible for translating the Solaris_UserAccount where
  clause into a DirectoryTableFilter object capable of communicating with
  the directory table.
 */
public class UserProviderDirectoryFilter extends ProviderDirectoryFilter {

    private final static String USER_COLUMN_NAME = "name";
    private final static String USER_COLUMN_UID = "uid";
    private final static String USER_COLUMN_DESC = "gcos";
    private final static String USER_CLASS_NAME = "Solaris_UserAccount";
    private final static String USER_TABLE_NAME = "passwd";
    private final static String USER_PROP_NAME = "Name";
    private final static String USER_PROP_UID = "userUID";
    private final static String USER_PROP_DESC = "userDescr";

    /*
      The constructor called to create a DirectoryTableFilter object
      @param filter ProviderFilter object created from the filter object
             passed into processQuery
     */
    public UserProviderDirectoryFilter(ProviderFilter filter)
	throws ProviderException
    {
        // The filter always targets the passwd table.
        super(filter, USER_TABLE_NAME); 
    }

    /**
     * Maps a CIM property to a passwd column; an unknown or null property gives null. Matching is
     * case-sensitive, so "name" does not map.
     */
    public String mapPropertyToColumnName(String propName)
    {
	String colName = null;
	if (propName != null) {
            if (propName.equals(USER_PROP_NAME)) {
		colName = USER_COLUMN_NAME;
	    }
           else if (propName.equals(USER_PROP_UID)) {
		colName = USER_COLUMN_UID;
	    }
           else if (propName.equals(USER_PROP_DESC)) {
		colName = USER_COLUMN_DESC;
	    }
	}
	return colName;
    }
}
