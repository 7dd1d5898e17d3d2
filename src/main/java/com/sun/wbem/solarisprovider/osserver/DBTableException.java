package com.sun.wbem.solarisprovider.osserver;

import com.sun.wbem.solarisprovider.common.ProviderException;

/**
 * DBTableException: an entry of a system table that cannot be added or deleted as asked.
 * The argument names the table.
 */
public class DBTableException extends ProviderException {

    /**
     * @param key the message key
     * @param table the table the entry belongs to
     */
    public DBTableException(String key, String table) {
        super(key);
        // The table name becomes argument {0} of the message.
        addArg(table);
    }

    /**
     * Names the resource bundle for this package's exception keys.
     * @return the bundle's base name
     */
    protected String getBundleName() {
        return "com.sun.wbem.solarisprovider.osserver.resources.Exceptions";
    }
}
