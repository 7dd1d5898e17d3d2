/*
 * Drives the group provider through the object manager on a scratch /etc/group and /etc/passwd,
 * which @Before rewrites and then opens an admin session. The first test creates, reads,
 * enumerates, sets, queries and deletes a group. It also calls bulkData and getNextAvailableGID,
 * then checks the file text, the reassigned passwd entry and three audit lines. The second test
 * checks four refusals and that /etc/group still equals the seed afterwards.
 */
package com.sun.wbem.solarisprovider.usermgr.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMSecurityException;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_UserGroup through the object manager, on a scratch /etc/group and /etc/passwd.
 */
public class UserGroupTest extends ScratchRoot {

    /**
     * Four seed groups; refusals compares the file against this text.
     */
    static final String GROUPS = "root::0:\nstaff::10:\nsysadmin::14:\ndev::100:alice,bob\n";
    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_UserGroup", "root/cimv2");

    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        write("/etc/group", GROUPS);
        // carol's primary GID is 100, the dev group the first test deletes.
        write("/etc/passwd", "root:x:0:0:Super-User:/root:/bin/sh\n"
              + "alice:x:101:10:Alice:/home/alice:/bin/sh\ncarol:x:103:100:Carol:/home/carol:/bin/sh\n");
        cimom = cimom("admin");
    }

    static CIMObjectPath group(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_UserGroup", "root/cimv2");
        op.addKey("GroupName", new CIMValue(name));
        return op;
    }

    /**
     * Members are split on commas into a Vector, the array form GroupMembers takes.
     */
    static CIMInstance instance(String name, String gid, String members) {
        CIMInstance ci = new CIMInstance("Solaris_UserGroup");
        ci.setProperty("GroupName", new CIMValue(name));
        ci.setProperty("GroupID", new CIMValue(gid));
        ci.setProperty("OSType", new CIMValue("Solaris"));
        ci.setProperty("GroupMembers", new CIMValue(new Vector(Arrays.asList(members.split(",")))));
        return ci;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    /**
     * Runs a WQL query and replaces each instance in the list with its GroupName, in place.
     */
    private List names(String query) throws CIMException {
        List found = Collections.list(cimom.execQuery(CLASS, query, "WQL"));
        for (int i = 0; i < found.size(); i++) {
            found.set(i, value((CIMInstance) found.get(i), "GroupName"));
        }
        return found;
    }

    @Test
    public void groupJobs() throws Exception {
        // The returned path can be passed straight to getInstance.
        CIMObjectPath web = cimom.createInstance(CLASS, instance("web", "101", "alice,carol"));
        assertEquals("101", value(cimom.getInstance(web, false, false, false, null), "GroupID"));
        assertEquals(GROUPS + "web::101:alice,carol\n", read("/etc/group"));
        // The four seed groups plus web.
        assertEquals(5, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        assertEquals(5, Collections.list(cimom.enumerateInstances(CLASS, true, false, false,
                                                                  false, null)).size());

        // An empty GroupID keeps web at 101 in the file, while the members are replaced.
        cimom.setInstance(group("web"), instance("web", "", "dave"));
        assertEquals(Collections.singletonList("dave"),
                     value(cimom.getInstance(group("web"), false, false, false, null),
                           "GroupMembers"));
        assertTrue(read("/etc/group").endsWith("\nweb::101:dave\n"));

        assertEquals(Collections.singletonList("dev"),
                     names("SELECT * FROM Solaris_UserGroup WHERE GroupID = '100'"));
        // SystemName has no field in /etc/group, yet the combined condition still selects staff.
        assertEquals(Collections.singletonList("staff"),
            names("SELECT * FROM Solaris_UserGroup WHERE SystemName <> '' AND GroupName = 'staff'"));

        Vector out = new Vector();
        // With no inputs, bulkData returns a flat list of name and GID pairs in file order.
        cimom.invokeMethod(CLASS, "bulkData", new Vector(), out);
        assertEquals(Arrays.asList("root", "0", "staff", "10", "sysadmin", "14", "dev", "100",
                                   "web", "101"), ((CIMValue) out.elementAt(0)).getValue());
        out.clear();
        cimom.invokeMethod(CLASS, "getNextAvailableGID", new Vector(), out);
        // 100 and 101 are taken, so the answer is 102.
        assertEquals("102", ((CIMValue) out.elementAt(0)).getValue());

        CIMObjectPath dev = group("dev");
        // The delete key carries the GID as well as the name.
        dev.addKey("GroupID", new CIMValue("100"));
        cimom.deleteInstance(dev);
        assertEquals("root::0:\nstaff::10:\nsysadmin::14:\nweb::101:dave\n", read("/etc/group"));
        // carol, whose primary group was dev (100), now has staff's GID 10.
        assertTrue(read("/etc/passwd").endsWith("\ncarol:x:103:10:Carol:/home/carol:/bin/sh\n"));

        String[] audit = read("/audit.log").split("\n");
        // Three lines, for create, set and delete; queries and method calls add none.
        assertEquals(3, audit.length);
        assertTrue(audit[0], audit[0].contains(" admin usermgr_add object=Solaris_UserGroup"));
        assertTrue(audit[1], audit[1].contains(" usermgr_modify ") && audit[1].contains("dave"));
        assertTrue(audit[2], audit[2].contains(" usermgr_delete ") && audit[2].endsWith(
            " values=dev status=0 return=0"));
    }

    @Test
    public void refusals() throws Exception {
        try {
            // dev already exists, which fails as a general error mentioning "already exists".
            cimom.createInstance(CLASS, instance("dev", "105", "x"));
            fail();
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
            assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
        try {
            // An empty GID is refused with LM_2198 followed by the empty value.
            cimom.createInstance(CLASS, instance("qa", "", "x"));
            fail();
        } catch (CIMException e) {
            assertEquals("LM_2198 ", e.getParams()[0]);
        }
        try {
            // Deleting sysadmin is refused, and the message carries its GID of 14.
            cimom.deleteInstance(group("sysadmin"));
            fail();
        } catch (CIMException e) {
            assertEquals("LM_2197 14", e.getParams()[0]);
        }
        try {
            // reader lacks solaris.admin.usermgr.write, which the security exception names.
            cimom("reader").createInstance(CLASS, instance("qa", "110", "x"));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.admin.usermgr.write", e.getParams()[0]);
        }
        assertEquals(GROUPS, read("/etc/group"));
    }
}
