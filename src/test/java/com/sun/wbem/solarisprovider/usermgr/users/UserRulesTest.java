/*
 * Checks the user manager's account rules against the system files that populate writes before
 * each test: the choice of a free uid from passwd, the shadow ageing fields and the lock on an
 * account created without a password, role rows in user_attr and what user_attr keeps on a refused
 * create, the LM_2903 report, and the default project and login name syntax. Some tests call the
 * tables and UMgrNative directly. Others create accounts through the Cimom that cimom() gives for
 * admin or hr. Populate gives ops a user_attr row but no passwd row, so tests that need ops in
 * passwd append that row themselves.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Arrays;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMValue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the user account jobs rest on: the next free uid, the shadow ageing fields,
 * role membership in user_attr and the rights it needs, the default project, and the tables
 * a first user creates.
 */
public class UserRulesTest extends ScratchRoot {

    private static final String SCOPE = "file";

    @Before
    public void populate() throws Exception {
        // The uids are 0, 1000, 100, 60001 and 101, out of numeric order, so the lowest free uid
        // cannot be found by reading the rows in file order.
        write("/etc/passwd", "root:x:0:0::/:\nal:x:1000:10::/:\nx:x:100:10::/:\n"
              + "nobody:x:60001:60001::/:\ny:x:101:10::/:\n");
        write("/etc/shadow", "");
        write("/etc/group", "staff::10:\n");
        // Project 10 is group.staff, matching the gid of staff. This is how al, who has no project
        // key and no user.al project, resolves to group.staff later.
        write("/etc/project", "default:3::::\ngroup.staff:10::::\nuser.x:200::::\n");
        // Admin's row grants every solaris authorization, while hr only gets the usermgr and
        // role.write ones. Y has an explicit default project, and ops is the only row of type
        // role.
        write("/etc/user_attr", "admin::::auths=solaris.*\n"
              + "hr::::auths=solaris.admin.usermgr.*,solaris.role.write\n"
              + "y::::type=normal;project=default\nops::::type=role\n");
        write("/etc/mail/aliases", "");
    }

    /**
     * Builds a minimal account with its home under /export/home. A null attrs leaves
     * SolarisAttrKeyValue without a value instead of an empty string.
     */
    private static CIMInstance account(String name, String uid, String type, String attrs) {
        CIMInstance ci = new CIMInstance("Solaris_UserAccount");
        ci.setProperty("Name", new CIMValue(name));
        ci.setProperty("userUID", new CIMValue(uid));
        ci.setProperty("userType", new CIMValue(type));
        ci.setProperty("homeDirPathName", new CIMValue("/export/home/" + name));
        ci.setProperty("SolarisAttrKeyValue", attrs == null ? null : new CIMValue(attrs));
        return ci;
    }

    /**
     * The search starts at 100. With 100 and 101 taken it gives 102, and with no uid in the 100s
     * it gives 100 itself.
     */
    @Test
    public void nextUidIsTheLowestFreeOneFromHundred() throws Exception {
        // numerically sorted: 100 and 101 are taken, 1000 is not next to them
        assertEquals("102", new SolarisPasswdTable(SCOPE).getNextAvailableUID());
        write("/etc/passwd", "root:x:0:0::/:\nnobody:x:60001:60001::/:\n");
        assertEquals("100", new SolarisPasswdTable(SCOPE).getNextAvailableUID());
    }

    @Test
    public void shadowAgeingFieldsAndLockWithoutPassword() throws Exception {
        Cimom cimom = cimom("admin");
        // a missing auto_home is created on the first automounted home
        CIMInstance ci = account("bea", "1003", "normal", null);
        ci.setProperty("autoMountHomeDir", new CIMValue(Boolean.TRUE));
        ci.setProperty("homeDirServer", new CIMValue("server2"));
        cimom.createInstance(UserAccountTest.CLASS, ci);
        assertEquals("bea\tserver2:/export/home/bea\n", read("/etc/auto_home"));
        // Empties shadow again so the expected text below holds only ann's row.
        write("/etc/shadow", "");
        ci = account("ann", "1002", "normal", null);
        ci.setProperty("mustChangePasswdInDays", new CIMValue("7"));
        ci.setProperty("doNotReusePwdForDays", new CIMValue("90"));
        ci.setProperty("warnBeforePwdExpiresDays", new CIMValue("14"));
        ci.setProperty("pwdInactiveDays", new CIMValue("30"));
        cimom.createInstance(UserAccountTest.CLASS, ci);
        // No password was given, so the field is the lock marker *LK*. Lastchg is today as whole
        // days since the epoch, followed by 7, 90, 14 and 30 in the order the properties were set,
        // and empty expire and flag fields.
        assertEquals("ann:*LK*:" + (System.currentTimeMillis() / 86400000L) + ":7:90:14:30::\n",
                     read("/etc/shadow"));
        CIMInstance back = cimom.getInstance(UserAccountTest.user("ann"), false, false, false,
                                             null);
        assertEquals("7", back.getProperty("mustChangePasswdInDays").getValue().getValue());
        assertEquals("90", back.getProperty("doNotReusePwdForDays").getValue().getValue());
        assertEquals("14", back.getProperty("warnBeforePwdExpiresDays").getValue().getValue());
        assertEquals("30", back.getProperty("pwdInactiveDays").getValue().getValue());
        // The lock comes from the *LK* password field, since no lock property was set on create.
        assertEquals(Boolean.TRUE, back.getProperty("isAccountLocked").getValue().getValue());
    }

    @Test
    public void roleMembershipInUserAttr() throws Exception {
        SolarisUserAttrTable uat = new SolarisUserAttrTable(SCOPE);
        assertNull(uat.readUserAttr("al"));
        // Only ops has type=role in user_attr.
        assertArrayEquals(new String[] {"ops"}, uat.getRolesList());
        // Y's existing row gets roles=ops appended after its other keys. Al, who has no row, gets
        // a new type=normal row added at the end of the file.
        uat.addRoleToUsers("ops", new Vector(Arrays.asList("y", "al")));
        // The members come back in file order: y's row comes before ops, and al's new row comes
        // after it.
        assertEquals(Arrays.asList("y", "al"), uat.getUsersInRole("ops"));
        assertTrue(read("/etc/user_attr").endsWith(
            "y::::type=normal;project=default;roles=ops\nops::::type=role\n"
            + "al::::type=normal;roles=ops\n"));
        // Nobody has no roles at all, so removing the role from it changes nothing and raises
        // nothing.
        uat.removeRoleFromUsers("ops", new Vector(Arrays.asList("y", "nobody")));
        assertEquals(Arrays.asList("al"), uat.getUsersInRole("ops"));
        assertTrue(read("/etc/user_attr").contains("\ny::::type=normal;project=default\n"));
        UserAttrObj al = uat.readUserAttr("al");
        assertFalse(uat.isEmpty(al));
        al.clearAttribute("roles");
        // A row that holds only type=normal counts as empty.
        assertTrue(uat.isEmpty(al));
        uat.removeUserAttr(al);
        // A second removal of a row that is already gone does not throw.
        uat.removeUserAttr(al);
        assertNull(uat.readUserAttr("al"));
        UserAttrObj a = new UserAttrObj("al");
        a.putAttributeString("roles=ops;type=normal");
        UserAttrObj b = new UserAttrObj("al");
        b.putAttributeString("type=normal;roles=ops;profiles=");
        // Key order does not matter to equals, and an empty profiles= value counts as absent.
        assertTrue(a.equals(b));
        // The result is -1 for a name missing from passwd and 0 for a normal user. The result is 1
        // only once ops, a role in user_attr, also has a passwd row.
        assertEquals(-1, UMgrNative.checkUserName("nosuch"));
        assertEquals(0, UMgrNative.checkUserName("y"));
        write("/etc/passwd", read("/etc/passwd") + "ops:x:102:10::/:\n");
        assertEquals(1, UMgrNative.checkUserName("ops"));
    }

    @Test
    public void assigningRolesNeedsTheRightAndKnownKeys() throws Exception {
        write("/etc/passwd", read("/etc/passwd") + "ops:x:102:10::/:\n");
        try {
            // The create as hr with members=x is reported as LM_2903. Even so, the role's own row
            // is written without a members key, as the next assertion shows.
            cimom("hr").createInstance(UserAccountTest.CLASS,
                                       account("web", "1005", "role", "members=x"));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().startsWith("LM_2903"));
        }
        assertTrue(read("/etc/user_attr").endsWith("\nops::::type=role\nweb::::type=role\n"));
        try {
            cimom("admin").createInstance(UserAccountTest.CLASS,
                                          account("zed", "1006", "normal", "colour=red"));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().startsWith("LM_2903"));
        }
        // An unknown key such as colour stops the whole create, so no row for zed is written.
        assertFalse(read("/etc/user_attr").contains("zed"));
        try {
            // y is no role: it is left out, the rest is written, and the create reports it
            cimom("admin").createInstance(UserAccountTest.CLASS,
                                          account("zoe", "1007", "normal", "roles=ops,y"));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().startsWith("LM_2903"));
        }
        // Keys set at create are written with roles before type, unlike the type-then-roles order
        // that addRoleToUsers produced for al.
        assertTrue(read("/etc/user_attr").endsWith("\nzoe::::roles=ops;type=normal\n"));
    }

    @Test
    public void defaultProjectAndLoginNames() throws Exception {
        // The results trace as follows: y's user_attr row names default, x has a user.x project,
        // al falls back to the group.staff project of gid 10, and an unknown user gets default.
        assertEquals("default", UMgrNative.getPrimaryProject("y"));
        assertEquals("user.x", UMgrNative.getPrimaryProject("x"));
        assertEquals("group.staff", UMgrNative.getPrimaryProject("al"));
        assertEquals("default", UMgrNative.getPrimaryProject("nosuch"));
        // Dots, hyphens, underscores and digits are allowed inside a name. A leading digit, a
        // colon or a space is refused.
        assertTrue(CheckSyntax.isNameOK("al.b-c_1"));
        assertFalse(CheckSyntax.isNameOK("1al"));
        assertFalse(CheckSyntax.isNameOK("a:l"));
        assertFalse(CheckSyntax.isNameOK("a l"));
    }
}
