/*
 * Tests SolarisGroupTable directly on a scratch /etc/group. It covers choosing the next free GID,
 * formatting and parsing member lists, and row lookup by name and GID. It also covers which WHERE
 * clauses GroupProviderDirectoryFilter maps onto a table lookup and which it refuses with
 * ProviderException.
 */
package com.sun.wbem.solarisprovider.usermgr.groups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sun.wbem.solarisprovider.ScratchRoot;
import com.sun.wbem.solarisprovider.common.ProviderException;
import com.sun.wbem.solarisprovider.common.ProviderFilter;

import java.util.ArrayList;

import javax.wbem.cim.CIMClass;

import org.junit.Test;

/**
 * The rules of the group table and of the mapping of a query onto it.
 */
public class GroupRulesTest extends ScratchRoot {

    /**
     * Scope handed to each new table, pointing it at the local files under the scratch root.
     */
    private static final String SCOPE = "file:localhost";

    @Test
    public void nextGidIsTheFirstFreeFromHundred() throws Exception {
        write("/etc/group", "root::0:\nstaff::10:\na::100:\nb::101:\nc::103:\nd::60001:\n");
        // GIDs 100, 101 and 103 are taken, so the first free one from 100 is 102; GIDs 0, 10 and
        // 60001 do not affect the result.
        assertEquals("102", new SolarisGroupTable(SCOPE).getNextAvailableGID());
        write("/etc/group", "root::0:\n");
        // With nothing at 100 or above, the answer is 100 itself.
        assertEquals("100", new SolarisGroupTable(SCOPE).getNextAvailableGID());
    }

    @Test
    public void memberLists() throws Exception {
        // assertSame requires the very literal "" back for an empty or null list.
        assertSame("", SolarisGroupTable.formatMembersIntoString(new String[] {""}));
        assertSame("", SolarisGroupTable.formatMembersIntoString(null));
        // Empty names are dropped, not written as ",,".
        assertEquals("a,b", SolarisGroupTable.formatMembersIntoString(new String[] {"a", "", "b"}));
        assertArrayEquals(new String[] {"a", "b"}, SolarisGroupTable.parseMembersIntoArray("a,,b"));
        // Null parses to an empty array, not null.
        assertArrayEquals(new String[0], SolarisGroupTable.parseMembersIntoArray(null));

        write("/etc/group", "staff::10:\ndev::100:alice,bob\n");
        SolarisGroupTable table = new SolarisGroupTable(SCOPE);
        assertArrayEquals(new String[0], table.getGroupRow(new GroupObj("staff")).getGroupUsers());
        assertNull(table.getGroupRow(new GroupObj("nope")));
        GroupObj wrongGid = new GroupObj("dev");
        // With a GID set, the row must match both name and GID; dev has 100, so 10 finds nothing.
        wrongGid.setGroupID("10");
        assertNull(table.getGroupRow(wrongGid));
    }

    /**
     * Builds the filter from the WHERE text and returns the group names of the matching rows in
     * table order; a clause the filter cannot map throws ProviderException.
     */
    private static ArrayList query(String where) throws Exception {
        ProviderFilter pf = new ProviderFilter(new CIMClass("Solaris_UserGroup"),
                                               "SELECT * FROM Solaris_UserGroup WHERE " + where);
        ArrayList names = new ArrayList();
        ArrayList rows = new SolarisGroupTable(SCOPE).getAllGroupRows(
            new GroupProviderDirectoryFilter(pf));
        for (int i = 0; i < rows.size(); i++) {
            names.add(((GroupObj) rows.get(i)).getGroupName());
        }
        return names;
    }

    @Test
    public void directoryFilterMapsOrRefusesTheWhereClause() throws Exception {
        write("/etc/group", "staff::10:\ndev::100:alice\nweb::101:\n");
        // An OR of equalities on name and GID maps, and results come back in file order.
        assertEquals("[staff, web]", query("GroupID = '10' OR GroupName = 'web'").toString());
        // A range on GroupID combined with <> on the name also maps, leaving only dev.
        assertEquals("[dev]", query("GroupID >= 100 AND GroupName <> 'web'").toString());
        // These are refused: a members test, NOT, IS NULL, a literal on the left, and OR mixed
        // with AND.
        String[] refused = {"GroupMembers = 'alice'", "NOT GroupName = 'dev'",
                            "GroupName IS NULL", "'dev' = GroupName",
                            "GroupName = 'dev' OR GroupName = 'web' AND GroupID = '101'"};
        for (int i = 0; i < refused.length; i++) {
            try {
                query(refused[i]);
                fail(refused[i]);
            } catch (ProviderException e) {
                // the caller filters in memory
            }
        }
    }
}
