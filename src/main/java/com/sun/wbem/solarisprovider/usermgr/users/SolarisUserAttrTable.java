package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Reads and writes the user_attr table of a scope: rows "name:qualifier:res1:res2:attr", the
 * attr column holding key=value pairs such as "type=role;auths=...;roles=...;project=...".
 * Every method opens the table and closes it again.
 */
public class SolarisUserAttrTable {

    private static final String table = "user_attr";
    private static final String nameCol = "name";
    private static final String attrCol = "attr";
    private static final String ROLE_LIST = "roles";
    private static final String ROLE_TYPE = "role";

    private String scope;
    /**
     * Both numbers stay 0 until openUserAttrTable looks them up. Every public method opens the
     * table before calling nameRow or toUserAttr, so these always hold the numbers of the table
     * just opened.
     */
    private int nameColNum = 0;
    private int attrColNum = 0;

    public SolarisUserAttrTable(String scopeUrl) {
        scope = scopeUrl;
    }

    /**
     * @param userName the user or role name
     * @return its entry, or null when the table has no row of that name
     */
    public UserAttrObj readUserAttr(String userName) throws DirectoryTableException {
        DirectoryTable etcTable = openUserAttrTable();
        try {
            // The name-only row is a search template; only the first row of that name is read, and
            // any later row of the same name is ignored.
            DirectoryRow row = etcTable.getFirstRow(nameRow(etcTable, userName));
            if (row == null) {
                return null;
            }
            // Row indices count from 1, so 1 is the one row getFirstRow returned.
            return toUserAttr(row, 1);
        } finally {
            etcTable.close();
        }
    }

    /**
     * @param userName the user name
     * @return a new entry of a normal user, not yet written
     */
    public UserAttrObj newUserAttr(String userName) {
        return new UserAttrObj(userName);
    }

    /**
     * Writes an entry: its row is replaced, or added when the table has none of that name. The
     * attr column is written whole from the entry's attributes.
     * @param userAttr the entry
     */
    public void writeUserAttr(UserAttrObj userAttr) throws DirectoryTableException {
        DirectoryTable etcTable = openUserAttrTable();
        try {
            // The stored row is found before the new one is built, because modifyRow needs the row
            // being replaced. The new row holds only the name and attr columns; the other columns
            // are left unset.
            DirectoryRow oldRow = etcTable.getFirstRow(nameRow(etcTable, userAttr.getUserName()));
            DirectoryRow newRow = nameRow(etcTable, userAttr.getUserName());
            // The attr column is rebuilt from every attribute, so a key removed from the entry
            // disappears from the row.
            newRow.putColumn(attrColNum, userAttr.getAttributeString());
            if (oldRow == null) {
                etcTable.addRow(newRow);
            } else {
                etcTable.modifyRow(oldRow, newRow);
            }
        } finally {
            etcTable.close();
        }
    }

    /**
     * Removes the row of a name; a name without a row leaves the table as it is.
     * @param userName the user or role name
     */
    public void removeUserAttr(String userName) throws DirectoryTableException {
        DirectoryTable etcTable = openUserAttrTable();
        try {
            DirectoryRow row = etcTable.getFirstRow(nameRow(etcTable, userName));
            if (row != null) {
                etcTable.deleteRow(row);
            }
        } finally {
            etcTable.close();
        }
    }

    /**
     * Removes the row of an entry's name.
     * @param userAttr the entry
     */
    public void removeUserAttr(UserAttrObj userAttr) throws DirectoryTableException {
        removeUserAttr(userAttr.getUserName());
    }

    /**
     * @param userAttr an entry
     * @return true when it holds no attribute with values besides its type
     */
    public boolean isEmpty(UserAttrObj userAttr) {
        // The type key is skipped, so an entry holding only "type=role" counts as empty. A key
        // whose values are null or empty, as clearAttribute leaves it, also counts as nothing.
        for (Iterator i = userAttr.attrSet.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Vector v = (Vector) e.getValue();
            if (!UserAttrObj.SOLARIS_TYPE.equals(e.getKey()) && v != null && !v.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the names of the entries of type role; empty, never null, when there are none
     */
    public String[] getRolesList() throws DirectoryTableException {
        UserAttrObj[] all = listUserAttrs();
        Vector roles = new Vector();
        for (int i = 0; i < all.length; i++) {
            // getUserType gives "normal" when there is no type, so this call never meets null.
            if (all[i].getUserType().equals(ROLE_TYPE)) {
                roles.addElement(all[i].getUserName());
            }
        }
        return (String[]) roles.toArray(new String[roles.size()]);
    }

    /**
     * @param roleName a role name
     * @return the names whose roles attribute holds the role
     */
    public Vector getUsersInRole(String roleName) throws DirectoryTableException {
        UserAttrObj[] all = listUserAttrs();
        Vector users = new Vector();
        for (int i = 0; i < all.length; i++) {
            // A row without a roles key gives null and is skipped.
            Vector roles = all[i].getAttribute(ROLE_LIST);
            if (roles != null && roles.contains(roleName)) {
                users.addElement(all[i].getUserName());
            }
        }
        return users;
    }

    /**
     * Adds a role to the roles attribute of each user, writing a row for a user that has none.
     * @param roleName the role name
     * @param users the user names (String)
     */
    public void addRoleToUsers(String roleName, Vector users) throws DirectoryTableException {
        // Each user is read and written separately, opening the table twice per user; a failure
        // partway leaves the earlier users already written.
        for (int i = 0; i < users.size(); i++) {
            String name = (String) users.elementAt(i);
            UserAttrObj uao = readUserAttr(name);
            if (uao == null) {
                // A user without a row gets a new normal entry holding only this role.
                uao = newUserAttr(name);
            }
            uao.addAttribute(ROLE_LIST, roleName);
            writeUserAttr(uao);
        }
    }

    /**
     * Removes a role from the roles attribute of each user that has a row.
     * @param roleName the role name
     * @param users the user names (String)
     */
    public void removeRoleFromUsers(String roleName, Vector users)
        throws DirectoryTableException {
        for (int i = 0; i < users.size(); i++) {
            // A user without a row is skipped and gets none. A row whose roles become empty is
            // still written back, not removed.
            UserAttrObj uao = readUserAttr((String) users.elementAt(i));
            if (uao != null) {
                uao.delAttribute(ROLE_LIST, roleName);
                writeUserAttr(uao);
            }
        }
    }

    /**
     * @return every entry of the table, in table order
     */
    public UserAttrObj[] listUserAttrs() throws DirectoryTableException {
        DirectoryTable etcTable = openUserAttrTable();
        try {
            DirectoryRow rows = etcTable.getAll();
            // A null result from getAll gives a zero-length array, so callers never get null.
            int n = (rows == null) ? 0 : rows.getNumberOfRows();
            UserAttrObj[] all = new UserAttrObj[n];
            // Rows count from 1 and the array from 0, so row 3 goes to all[2].
            for (int i = 1; i <= n; i++) {
                all[i - 1] = toUserAttr(rows, i);
            }
            return all;
        } finally {
            etcTable.close();
        }
    }

    /** Opens the table and looks up its column numbers. */
    private DirectoryTable openUserAttrTable() throws DirectoryTableException {
        DirectoryTable etcTable = DirectoryTableFactory.getDirectoryTableInstance(scope);
        etcTable.open(table);
        TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();
        // Looked up again on every open rather than fixed, so the numbers always follow the
        // definitions of the table just opened.
        nameColNum = tabledefs.getColumnNumber(nameCol);
        attrColNum = tabledefs.getColumnNumber(attrCol);
        return etcTable;
    }

    /** A row holding only a name, as a search template or the start of a new row. */
    private DirectoryRow nameRow(DirectoryTable etcTable, String userName)
        throws DirectoryTableException {
        DirectoryRow row = etcTable.getRowInstance();
        row.putColumn(nameColNum, userName);
        return row;
    }

    /** The entry of row i (from 1) of rows. */
    private UserAttrObj toUserAttr(DirectoryRow rows, int i) throws DirectoryTableException {
        UserAttrObj uao = new UserAttrObj(rows.getColumn(nameColNum, i));
        uao.putAttributeString(rows.getColumn(attrColNum, i));
        return uao;
    }
}
