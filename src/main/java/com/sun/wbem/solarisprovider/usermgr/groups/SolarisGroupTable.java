package com.sun.wbem.solarisprovider.usermgr.groups;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.usermgr.common.GroupNotFoundException;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.solarisprovider.usermgr.users.FlatUserObj;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The group table of a management scope: one row a group, name:passwd:gid:members, the
 * members separated by ','.
 */
public class SolarisGroupTable {

    private static final String TABLE = "group";

    private String scope;
    /**
     * The column numbers stay 0 until openGroupTable sets them. They are reset on every open and
     * are only read between an open and its close.
     */
    private int nameColNum = 0;
    private int passwdColNum = 0;
    private int gidColNum = 0;
    private int usersColNum = 0;

    /**
     * @param scope the management scope whose group table is used
     */
    public SolarisGroupTable(String scope) {
        this.scope = scope;
    }

    /** Opens the table; the column numbers are valid until it is closed. */
    private DirectoryTable openGroupTable() throws DirectoryTableException {
        DirectoryTable table = DirectoryTableFactory.getDirectoryTableInstance(scope);
        table.open(TABLE);
        TableDefinitions defs = table.getCurrentTableDefinitions();
        nameColNum = defs.getColumnNumber("name");
        passwdColNum = defs.getColumnNumber("passwd");
        gidColNum = defs.getColumnNumber("gid");
        usersColNum = defs.getColumnNumber("users");
        return table;
    }

    /** A row holding the group's name, and its gid when it has one. */
    private DirectoryRow template(DirectoryTable table, GroupObj grp)
        throws DirectoryTableException {
        DirectoryRow row = table.getRowInstance();
        row.putColumn(nameColNum, grp.getGroupName());
        // A null or empty gid is left out of the template, so such an object matches by name
        // alone.
        if (grp.getGroupID() != null && grp.getGroupID().length() > 0) {
            row.putColumn(gidColNum, grp.getGroupID());
        }
        return row;
    }

    /** The row of a group as it is written. */
    private DirectoryRow toRow(DirectoryTable table, GroupObj grp)
        throws DirectoryTableException {
        DirectoryRow row = table.getRowInstance();
        row.putColumn(nameColNum, grp.getGroupName());
        // A null password is written as the empty string, giving an empty second field.
        row.putColumn(passwdColNum, grp.getGroupPassword() == null ? ""
                      : grp.getGroupPassword());
        // The gid is written as the object holds it. modifyGroupRow relies on this to change a
        // group's gid.
        row.putColumn(gidColNum, grp.getGroupID());
        // The members are joined with commas, and null or empty names are dropped.
        row.putColumn(usersColNum, formatMembersIntoString(grp.getGroupUsers()));
        return row;
    }

    /** The group of row i (from 1) of a result. */
    private GroupObj toGroup(DirectoryRow rows, int i) throws DirectoryTableException {
        // Result rows count from 1, so the first row of a result is index 1.
        GroupObj grp = new GroupObj(rows.getColumn(nameColNum, i));
        grp.setGroupPassword(rows.getColumn(passwdColNum, i));
        grp.setGroupID(rows.getColumn(gidColNum, i));
        // The member list is parsed to an array, never null, so callers may iterate it without a
        // check.
        grp.setGroupUsers(parseMembersIntoArray(rows.getColumn(usersColNum, i)));
        return grp;
    }

    /**
     * Reads a group by its name, and by its gid when the object has one.
     * @param grp the group sought
     * @return the group as the table holds it (its member list never null), or null when no
     * row matches
     * @exception DirectoryTableException when the table cannot be read
     * @exception SolServerException not thrown by the local files scope
     */
    public GroupObj getGroupRow(GroupObj grp) throws DirectoryTableException,
                                                     SolServerException {
        return findGroup(grp);
    }

    /** The first group that matches the object's name and gid (where set), or null. */
    private GroupObj findGroup(GroupObj grp) throws DirectoryTableException {
        DirectoryTable table = openGroupTable();
        try {
            // Only the columns set in the template take part in the match.
            DirectoryRow row = table.getFirstRow(template(table, grp));
            return row == null ? null : toGroup(row, 1);
        } finally {
            table.close();
        }
    }

    /**
     * Tells whether a group of that name exists.
     * @param grp the group, by name
     * @return true when it does
     * @exception DirectoryTableException when the table cannot be read
     */
    public boolean doesGroupExist(GroupObj grp) throws DirectoryTableException {
        DirectoryTable table = openGroupTable();
        try {
            DirectoryRow row = table.getRowInstance();
            row.putColumn(nameColNum, grp.getGroupName());
            // Matches on the name alone, even when the object carries a gid, unlike findGroup.
            return table.getFirstRow(row) != null;
        } finally {
            table.close();
        }
    }

    /**
     * Adds a group.
     * @param grp the group: name, gid, password (may be empty) and members
     * @exception DirectoryTableException RowNotUnique when the name is taken
     * @exception SolServerException not thrown by the local files scope
     */
    public void addGroupRow(GroupObj grp) throws DirectoryTableException, SolServerException {
        DirectoryTable table = openGroupTable();
        try {
            table.addRow(toRow(table, grp));
        } finally {
            table.close();
        }
    }

    /**
     * Rewrites the row of the group of that name: password, gid and members.
     * @param grp the group as it is to be
     * @exception DirectoryTableException when the table cannot be written
     * @exception SolServerException EXM_SUS2 when no group has that name
     */
    public void modifyGroupRow(GroupObj grp) throws DirectoryTableException,
                                                    SolServerException {
        DirectoryTable table = openGroupTable();
        try {
            DirectoryRow old = table.getRowInstance();
            old.putColumn(nameColNum, grp.getGroupName());
            // The stored row is found by name only. The object's gid is the new value, not a key.
            old = table.getFirstRow(old);
            if (old == null) {
                throw new SolServerException("EXM_SUS2", grp.getGroupName());
            }
            // The whole row is replaced: password, gid and members all come from the object.
            table.modifyRow(old, toRow(table, grp));
        } finally {
            table.close();
        }
    }

    /**
     * Deletes a group, found by its name and by its gid when the object has one.
     * @param grp the group
     * @exception DirectoryTableException RowNotFound when no row matches
     */
    public void deleteGroupRow(GroupObj grp) throws DirectoryTableException {
        DirectoryTable table = openGroupTable();
        try {
            // With a gid in the object, a row of that name but another gid does not match, and
            // RowNotFound follows.
            table.deleteRow(template(table, grp));
        } finally {
            table.close();
        }
    }

    /**
     * @return every group, a Vector of GroupObj (empty when the table has no rows)
     * @exception DirectoryTableException when the table cannot be read
     */
    public Vector getAllGroupRows() throws DirectoryTableException {
        // The ArrayList is copied into a Vector for callers that use Vector.
        return new Vector(getAllGroupRows(null));
    }

    /**
     * Returns the groups that a query's WHERE clause picks.
     * @param pdf the clause mapped onto the table, or null for every group
     * @return an ArrayList of GroupObj
     * @exception DirectoryTableException when the table cannot be read
     */
    public ArrayList getAllGroupRows(ProviderDirectoryFilter pdf)
        throws DirectoryTableException {
        ArrayList list = new ArrayList();
        DirectoryTable table = openGroupTable();
        try {
            DirectoryRow rows = pdf == null ? table.getAll()
                : table.getAll(pdf.getDirectoryFilter(table));
            // A null result means no row matched, and the list comes back empty.
            for (int i = 1; rows != null && i <= rows.getNumberOfRows(); i++) {
                list.add(toGroup(rows, i));
            }
        } finally {
            table.close();
        }
        return list;
    }

    /**
     * Returns the lowest gid of 100 or more that no group uses and that is none of the
     * reserved gids 60001, 60002 and 65534.
     * @return the gid
     * @exception DirectoryTableException when the table cannot be read
     */
    public String getNextAvailableGID() throws DirectoryTableException {
        Vector used = new Vector();
        Vector all = getAllGroupRows();
        for (int i = 0; i < all.size(); i++) {
            // The gid is trimmed so that padding in the table does not hide a used value.
            used.addElement(((GroupObj) all.elementAt(i)).getGroupID().trim());
        }
        // The search starts at 100 and steps by one. For example, with 100, 101 and 103 in use,
        // the result is 102. 60001, 60002 and 65534 are passed over even when free.
        long gid = 100;
        while (used.contains(String.valueOf(gid)) || gid == 60001 || gid == 60002
               || gid == 65534) {
            gid++;
        }
        return String.valueOf(gid);
    }

    /**
     * Returns the groups whose member list holds a user.
     * @param fUserObj the user, by name
     * @return a Vector of group names
     * @exception DirectoryTableException when the table cannot be read
     */
    public Vector getAllSecondaryGroups(FlatUserObj fUserObj) throws DirectoryTableException {
        Vector names = new Vector();
        Vector all = getAllGroupRows();
        for (int i = 0; i < all.size(); i++) {
            GroupObj grp = (GroupObj) all.elementAt(i);
            String[] users = grp.getGroupUsers();
            // The match is exact and case-sensitive. The break keeps a group from being listed
            // twice when the user appears in it twice.
            for (int j = 0; j < users.length; j++) {
                if (users[j].equals(fUserObj.getUserName())) {
                    names.addElement(grp.getGroupName());
                    break;
                }
            }
        }
        return names;
    }

    /**
     * Returns the gid of a group name. A number that names no group is taken as a gid.
     * @param name the group name
     * @return the gid
     * @exception DirectoryTableException when the table cannot be read
     * @exception GroupNotFoundException when no group has that name and it is not a number
     */
    public String translateNametoGID(String name) throws DirectoryTableException,
                                                         GroupNotFoundException {
        // The name is looked up first, so a group whose name is all digits wins over reading the
        // name as a gid.
        GroupObj grp = findGroup(new GroupObj(name));
        if (grp != null) {
            return grp.getGroupID();
        }
        // Only a string of ASCII digits passes, so "-1" or "" with no matching group throws.
        if (name != null && name.matches("[0-9]+")) {
            return name;
        }
        throw new GroupNotFoundException(name);
    }

    /**
     * Returns the name of a gid.
     * @param gid the gid
     * @return the group's name, or the gid itself when no group has it
     * @exception DirectoryTableException when the table cannot be read
     */
    public String translateGIDtoName(String gid) throws DirectoryTableException {
        // The object carries only the gid, so the gid alone selects the row.
        GroupObj byGid = new GroupObj(null);
        byGid.setGroupID(gid);
        GroupObj grp = findGroup(byGid);
        return grp == null ? gid : grp.getGroupName();
    }

    /**
     * Splits a member list at its commas, leaving out empty members.
     * @param members the list, e.g. "alice,bob"; may be null
     * @return the members
     */
    public static String[] parseMembersIntoArray(String members) {
        // StringTokenizer skips empty tokens, so "a,,b" gives {"a", "b"}, and null or "" gives an
        // empty array.
        StringTokenizer tk = new StringTokenizer(members == null ? "" : members, ",");
        String[] names = new String[tk.countTokens()];
        for (int i = 0; i < names.length; i++) {
            names[i] = tk.nextToken();
        }
        return names;
    }

    /**
     * Joins members with commas, leaving out empty ones.
     * @param members the members, may be null
     * @return the list, the literal "" when there is no member
     */
    public static String formatMembersIntoString(String[] members) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; members != null && i < members.length; i++) {
            // Null and empty names are skipped, so {"a", "", "b"} gives "a,b", with no stray
            // commas.
            if (members[i] != null && members[i].length() > 0) {
                buf.append(buf.length() > 0 ? "," : "").append(members[i]);
            }
        }
        return buf.length() == 0 ? "" : buf.toString();
    }
}
