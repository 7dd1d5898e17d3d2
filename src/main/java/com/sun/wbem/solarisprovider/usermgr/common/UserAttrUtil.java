package com.sun.wbem.solarisprovider.usermgr.common;

import com.sun.wbem.solarisprovider.usermgr.users.UserAttrObj;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;

import java.util.Iterator;
import java.util.Vector;

/**
 * Checks the attributes of a rights entry (user_attr, prof_attr) before it is written: the
 * keys a user_attr row may hold, and that the authorizations and profiles it names exist in
 * the auth_attr and prof_attr tables of the scope.
 */
public class UserAttrUtil {

    /** The user_attr keys; "members" is the member list of a role, which is not written. */
    private static final String[] USER_ATTR_KEYS = {"type", "roles", "profiles", "auths",
        "project", "defaultpriv", "limitpriv", "lock_after_retries", "members"};

    private String scope;

    /**
     * @param scope the scope whose tables hold the names
     */
    public UserAttrUtil(String scope) {
        this.scope = scope;
    }

    /**
     * @param uao a user_attr entry
     * @exception UserException EXM_UAU_KEY when it holds a key that user_attr does not know
     */
    public void validateUserAttrKeys(UserAttrObj uao) throws UserException {
        // Every key of the entry is checked, not only the keys the change adds.
        for (Iterator i = uao.attrSet.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            int k = 0;
            // The match is exact and case-sensitive, so "Roles" is rejected.
            while (k < USER_ATTR_KEYS.length && !USER_ATTR_KEYS[k].equals(key)) {
                k++;
            }
            // k reaches the array length only when no known key matched.
            if (k == USER_ATTR_KEYS.length) {
                throw new UserException("EXM_UAU_KEY", uao.getUserName(), key);
            }
        }
    }

    /**
     * Checks the authorizations that an entry gains. A name ending in "*" stands for the
     * entry of what precedes the "*" (e.g. "solaris.admin." for "solaris.admin.*").
     * @param oldAttr the entry as it stands, null for a new one
     * @param newAttr the entry to write
     * @exception UserException EXM_UAU_AUTH for a name that auth_attr lacks
     */
    public void validateAuthNames(ExtAttrObj oldAttr, ExtAttrObj newAttr) throws UserException {
        validateNames("auth_attr", "auths", oldAttr, newAttr, "EXM_UAU_AUTH");
    }

    /**
     * Checks the profiles that an entry gains.
     * @param oldAttr the entry as it stands, null for a new one
     * @param newAttr the entry to write
     * @exception UserException EXM_UAU_PROF for a name that prof_attr lacks
     */
    public void validateProfNames(ExtAttrObj oldAttr, ExtAttrObj newAttr) throws UserException {
        validateNames("prof_attr", "profiles", oldAttr, newAttr, "EXM_UAU_PROF");
    }

    private void validateNames(String tableName, String key, ExtAttrObj oldAttr,
                               ExtAttrObj newAttr, String error) throws UserException {
        // Only names the entry gains are looked up. Names it already held pass even if the table
        // no longer lists them. When nothing is added, the method returns before any table is
        // opened.
        Vector names = UserRightsUtil.added(oldAttr, newAttr, key);
        if (names.isEmpty()) {
            return;
        }
        DirectoryTable table = null;
        try {
            table = DirectoryTableFactory.getDirectoryTableInstance(scope);
            table.open(tableName);
            int nameCol = table.getCurrentTableDefinitions().getColumnNumber("name");
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.elementAt(i);
                DirectoryRow row = table.getRowInstance();
                // A trailing "*" is cut off, so "solaris.admin.*" is looked up as
                // "solaris.admin.".
                row.putColumn(nameCol, name.endsWith("*")
                              ? name.substring(0, name.length() - 1) : name);
                if (table.getFirstRow(row) == null) {
                    // The first missing name stops the check, and the later names are not looked
                    // up.
                    throw new UserException(error, name, scope);
                }
            }
        } catch (UserException ex) {
            // Rethrown as it is, so the catch below does not wrap a missing name as EXM_UAU_DB1.
            throw ex;
        } catch (Exception ex) {
            throw new UserException("EXM_UAU_DB1", tableName, ex.getLocalizedMessage());
        } finally {
            // table stays null when the factory itself fails, and then there is nothing to close.
            if (table != null) {
                table.close();
            }
        }
    }
}
