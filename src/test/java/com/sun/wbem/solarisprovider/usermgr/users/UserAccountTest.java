/*
 * Drives the Solaris_UserAccount provider end to end through an object manager over scratch copies
 * of the account files, then checks the exact text those files hold afterwards. Before each test,
 * populate writes fresh fixtures and opens the object manager as "admin". Tests that expect
 * refusal open a second one as "clerk". The helpers build keyed paths and full instances, unwrap a
 * property's Java value and find one row of a file. Whole files are compared where every row is
 * known, and single rows where only one entry matters.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMSecurityException;

import org.apache.commons.codec.digest.Crypt;
import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_UserAccount through the object manager, on scratch passwd, shadow, group, project,
 * user_attr, auto_home, auto_master and aliases files.
 */
public class UserAccountTest extends ScratchRoot {

    /**
     * alice has uid 1000 and gid 10, which is staff in GROUP. Tests append rows, so expected text
     * is often PASSWD plus one new line.
     */
    static final String PASSWD = "root:x:0:0:Super-User:/root:/bin/sh\ndaemon:x:1:1::/:\n"
        + "alice:x:1000:10:Alice:/home/alice:/bin/sh\n";
    /**
     * Both root and alice carry the *LK* locked marker and daemon carries NP. Any row added later
     * must be matched with line(), since its date field varies.
     */
    static final String SHADOW = "root:*LK*:::::::\ndaemon:NP:6445::::::\nalice:*LK*:20000::::::\n";
    /**
     * staff is gid 10, bob's primary group, so it gains no member row. dev already lists alice,
     * which is why adding bob yields "alice,bob", while web gains only "bob".
     */
    static final String GROUP = "root::0:\nother::1:root\nstaff::10:\ndev::200:alice\nweb::201:\n";
    /**
     * The fourth field holds the project's users: dev lists alice and web lists nobody. A
     * secondary project of web therefore shows up as "web:101:Web:bob::".
     */
    static final String PROJECT = "default:3::::\ngroup.staff:10::::\ndev:100:Developers:alice::\n"
        + "web:101:Web:::\n";
    /**
     * The admin row grants solaris.* and clerk holds only the read authorization, so clerk's
     * writes are refused with solaris.admin.usermgr.write.
     */
    static final String USER_ATTR = "admin::::auths=solaris.*\n"
        + "clerk::::auths=solaris.admin.usermgr.read\n";
    /**
     * auto_home is tab-separated, which is why line() also accepts a tab after the name.
     */
    static final String AUTO_HOME = "alice\tserver1:/export/home/alice\n";
    static final String ALIASES = "postmaster: root\n";
    /**
     * This keyless class path serves create, enumerate, query and invokeMethod calls. Per-user
     * calls use user(name) instead.
     */
    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_UserAccount", "root/cimv2");

    /**
     * This is the object manager opened as admin, rebuilt for every test by populate.
     */
    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        write("/etc/passwd", PASSWD);
        write("/etc/shadow", SHADOW);
        write("/etc/group", GROUP);
        write("/etc/project", PROJECT);
        write("/etc/user_attr", USER_ATTR);
        write("/etc/auto_home", AUTO_HOME);
        // auto_master maps /home to auto_home. An automounted user therefore gets /home/<name> in
        // passwd and server:path in auto_home.
        write("/etc/auto_master", "/home\tauto_home\t-nobrowse\n");
        write("/etc/mail/aliases", ALIASES);
        // The name must match the admin row of USER_ATTR to carry write rights.
        cimom = cimom("admin");
    }

    /**
     * The object path is keyed only by Name, as getInstance, setInstance and deleteInstance
     * expect.
     */
    static CIMObjectPath user(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_UserAccount", "root/cimv2");
        op.addKey("Name", new CIMValue(name));
        return op;
    }

    /**
     * Array-valued properties such as secondaryGroups and secondaryProjects are passed as a raw
     * Vector.
     */
    static Vector vector(String[] values) {
        return new Vector(Arrays.asList(values));
    }

    /** bob as a client sends him: every property of job 1. */
    static CIMInstance bob(String name) {
        // uid 1001 is the first above alice's 1000. userDescr, not fullName, becomes the passwd
        // comment field "Developer". The expiry value lies 21183 days after the Unix epoch, the
        // count asserted in the shadow row.
        CIMInstance ci = new CIMInstance("Solaris_UserAccount");
        ci.setProperty("Name", new CIMValue(name));
        ci.setProperty("userUID", new CIMValue("1001"));
        ci.setProperty("userType", new CIMValue("normal"));
        ci.setProperty("loginPassword", new CIMValue("s3cret"));
        ci.setProperty("fullName", new CIMValue("Bob Smith"));
        ci.setProperty("userDescr", new CIMValue("Developer"));
        ci.setProperty("primaryGroup", new CIMValue("staff"));
        ci.setProperty("secondaryGroups", new CIMValue(vector(new String[] {"dev", "web"})));
        ci.setProperty("initialShell", new CIMValue("/bin/bash"));
        ci.setProperty("homeDirPathName", new CIMValue("/export/home/bob"));
        ci.setProperty("homeDirServer", new CIMValue("server1"));
        ci.setProperty("autoMountHomeDir", new CIMValue(Boolean.TRUE));
        ci.setProperty("accountExpireDate",
                       new CIMValue(new CIMDateTime("20271231000000.000000+000")));
        ci.setProperty("mailServer", new CIMValue("mailhost"));
        ci.setProperty("primaryProject", new CIMValue("dev"));
        ci.setProperty("secondaryProjects", new CIMValue(vector(new String[] {"web"})));
        return ci;
    }

    /**
     * The value is unwrapped twice to give the plain Java object, such as a String, List, Boolean
     * or CIMDateTime. It returns null when the property has no value.
     */
    private static Object value(CIMInstance ci, String name) {
        CIMValue v = ci.getProperty(name).getValue();
        return v == null ? null : v.getValue();
    }

    /** The line of a scratch file that starts with "name" and a separator. */
    private String line(String path, String name) throws Exception {
        // Requiring ":" or a tab right after the name stops "bob" from matching a longer name such
        // as "bobby". The first match is returned, and null means the user has no row, which tests
        // use to prove removal.
        String[] lines = read(path).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(name + ":") || lines[i].startsWith(name + "\t")) {
                return lines[i];
            }
        }
        return null;
    }

    @Test
    public void createInstanceWritesEveryTable() throws Exception {
        cimom.createInstance(CLASS, bob("bob"));
        // The row is appended after the fixtures. Its gid 10 comes from staff and its home is
        // /home/bob because autoMountHomeDir is set.
        assertEquals(PASSWD + "bob:x:1001:10:Developer:/home/bob:/bin/bash\n", read("/etc/passwd"));
        // The limit of -1 keeps trailing empty fields, so index 7, the expiry field, exists even
        // though the row ends with colons.
        String[] shadow = line("/etc/shadow", "bob").split(":", -1);
        // Crypt.crypt reuses the stored hash as its salt. Equality therefore proves the hash was
        // made from "s3cret", and the $6$ prefix marks SHA-512 crypt.
        assertEquals(shadow[1], Crypt.crypt("s3cret", shadow[1]));
        assertTrue(shadow[1].startsWith("$6$"));
        // The last-change field counts whole days since the epoch: 86400000 ms make one day.
        assertEquals(String.valueOf(System.currentTimeMillis() / 86400000L), shadow[2]);
        assertEquals("21183", shadow[7]);
        assertEquals("root::0:\nother::1:root\nstaff::10:\ndev::200:alice,bob\nweb::201:bob\n",
                     read("/etc/group"));
        assertEquals(AUTO_HOME + "bob\tserver1:/export/home/bob\n", read("/etc/auto_home"));
        assertEquals(ALIASES + "bob: bob@mailhost\n", read("/etc/mail/aliases"));
        // user_attr gets the type and the primary project. The secondary project web is written to
        // /etc/project instead, as the next check shows.
        assertEquals(USER_ATTR + "bob::::type=normal;project=dev\n", read("/etc/user_attr"));
        assertEquals("web:101:Web:bob::", line("/etc/project", "web"));
        assertTrue(read("/audit.log").contains("usermgr_add object=Solaris_UserAccount"));
        // The add is audited, but the plain password never reaches the log.
        assertFalse(read("/audit.log").contains("s3cret"));
        // Only the uid differs, so the name clash alone is enough for CIM_ERR_ALREADY_EXISTS.
        CIMInstance again = bob("bob");
        again.setProperty("userUID", new CIMValue("1003"));
        try {
            cimom.createInstance(CLASS, again);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_ALREADY_EXISTS, e.getID());
        }
        try {
            // The name carol is used so the refusal can only come from clerk's missing
            // authorization. The exception's first parameter names that authorization.
            cimom("clerk").createInstance(CLASS, bob("carol"));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.admin.usermgr.write", e.getParams()[0]);
        }
    }

    @Test
    public void readOperationsShowTheUser() throws Exception {
        cimom.createInstance(CLASS, bob("bob"));
        CIMInstance carol = new CIMInstance("Solaris_UserAccount");
        carol.setProperty("Name", new CIMValue("carol"));
        carol.setProperty("userUID", new CIMValue("1002"));
        carol.setProperty("userType", new CIMValue("normal"));
        carol.setProperty("homeDirPathName", new CIMValue("/export/home/carol"));
        // carol gets no mailServer, so no alias row is written for her.
        cimom.createInstance(CLASS, carol);
        // no mail server: no alias
        assertEquals(ALIASES + "bob: bob@mailhost\n", read("/etc/mail/aliases"));

        CIMInstance ci = cimom.getInstance(user("bob"), false, false, false, null);
        assertEquals("1001", value(ci, "userUID"));
        assertEquals("Bob Smith", value(ci, "fullName"));
        assertEquals("staff", value(ci, "primaryGroup"));
        assertEquals(Arrays.asList("dev", "web"), value(ci, "secondaryGroups"));
        assertEquals("/export/home/bob", value(ci, "homeDirPathName"));
        assertEquals("server1", value(ci, "homeDirServer"));
        assertEquals(Boolean.TRUE, value(ci, "autoMountHomeDir"));
        assertEquals(new CIMDateTime("20271231000000.000000+000").toString(),
                     value(ci, "accountExpireDate").toString());
        // hasPasswd is true because the shadow row holds a hash, not a lock or NP marker.
        assertEquals(Boolean.TRUE, value(ci, "hasPasswd"));
        assertEquals("mailhost", value(ci, "mailServer"));
        assertEquals("dev", value(ci, "primaryProject"));
        assertEquals(Collections.singletonList("web"), value(ci, "secondaryProjects"));

        // Five names are counted: root, daemon and alice from the fixtures, plus bob and carol.
        assertEquals(5, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        List all = Collections.list(cimom.enumerateInstances(CLASS, true, false, false, false,
                                                             null));
        // Index 3 is bob, so the enumeration follows passwd row order.
        assertEquals("Bob Smith", value((CIMInstance) all.get(3), "fullName"));
        List one = Collections.list(cimom.execQuery(CLASS,
            "SELECT * FROM Solaris_UserAccount WHERE userUID = '1001'", "WQL"));
        assertEquals(1, one.size());
        assertEquals("bob", value((CIMInstance) one.get(0), "Name"));
        // SolarisAttrKeyValue carries the attribute field of the user's user_attr row.
        assertEquals("type=normal;project=dev", value((CIMInstance) one.get(0),
                                                      "SolarisAttrKeyValue"));
        // each user of a query is read afresh: carol shows none of bob's values
        List two = Collections.list(cimom.execQuery(CLASS,
            "SELECT * FROM Solaris_UserAccount WHERE userUID > 1000", "WQL"));
        assertEquals(2, two.size());
        assertNull(value((CIMInstance) two.get(1), "SolarisAttrKeyValue"));

        try {
            cimom.getInstance(user("nosuch"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            // The first parameter holds a message key followed by the missing name.
            assertEquals("LM_2506 nosuch", e.getParams()[0]);
        }
        // a user without a shadow row is read, and the missing row is logged as not found
        write("/etc/passwd", read("/etc/passwd") + "dave:x:1010:10::/home/dave:/bin/sh\n");
        assertEquals("1010", value(cimom.getInstance(user("dave"), false, false, false, null),
                                   "userUID"));
        // The missing shadow row is recorded under message key LM_2717 instead of failing the
        // read.
        assertTrue(read("/cimom.log").contains("LM_2717"));
    }

    @Test
    public void setInstanceRenamesRegroupsLocksAndChangesThePassword() throws Exception {
        cimom.createInstance(CLASS, bob("bob"));
        CIMInstance robert = bob("bob");
        // The path still names bob while newName carries robert. One setInstance call renames the
        // user across passwd, shadow, group, aliases, user_attr and project.
        robert.setProperty("newName", new CIMValue("robert"));
        // The list replaces bob's old groups: he leaves dev and web and joins other.
        robert.setProperty("secondaryGroups", new CIMValue(vector(new String[] {"other"})));
        robert.setProperty("changePasswd", new CIMValue(Boolean.TRUE));
        robert.setProperty("loginPassword", new CIMValue("n3wpass"));
        cimom.setInstance(user("bob"), robert);
        assertEquals("robert:x:1001:10:Developer:/home/robert:/bin/bash",
                     line("/etc/passwd", "robert"));
        assertEquals("root::0:\nother::1:root,robert\nstaff::10:\ndev::200:alice\nweb::201:\n",
                     read("/etc/group"));
        // The hash is taken here so the lock check below can prove it survives unchanged.
        String hash = line("/etc/shadow", "robert").split(":")[1];
        assertEquals(hash, Crypt.crypt("n3wpass", hash));
        assertEquals("robert: robert@mailhost", line("/etc/mail/aliases", "robert"));
        assertEquals("robert::::type=normal;project=dev", line("/etc/user_attr", "robert"));
        assertEquals("web:101:Web:robert::", line("/etc/project", "web"));
        assertEquals("Bob Smith", value(cimom.getInstance(user("robert"), false, false, false,
                                                          null), "fullName"));
        // The old auto_home row is gone after the rename.
        assertNull(line("/etc/auto_home", "bob"));

        // Clearing newName and changePasswd makes the next call a plain update. The hash then
        // keeps its value and only gains the lock prefix.
        robert.setProperty("newName", null);
        robert.setProperty("changePasswd", null);
        robert.setProperty("isAccountLocked", new CIMValue(Boolean.TRUE));
        robert.setProperty("mailServer", null);
        cimom.setInstance(user("robert"), robert);
        // Locking prefixes *LK* to the existing hash instead of replacing it.
        assertEquals("*LK*" + hash, line("/etc/shadow", "robert").split(":")[1]);
        // no mail server given: the alias stays as it is
        assertEquals("robert: robert@mailhost", line("/etc/mail/aliases", "robert"));
        assertEquals(Boolean.TRUE, value(cimom.getInstance(user("robert"), false, false, false,
                                                           null), "isAccountLocked"));
    }

    @Test
    public void setInstanceOfTheAttributesAlone() throws Exception {
        // prof_attr defines only the profile All, so profiles=Nope below is rejected.
        write("/etc/security/prof_attr", "All:::Any command:\n");
        // carol is written straight into the files, so she starts without a user_attr row.
        write("/etc/passwd", PASSWD + "carol:x:1002:10::/export/home/carol:/bin/sh\n");
        write("/etc/shadow", SHADOW + "carol:*LK*:20000::::::\n");
        // the instance as read back, with no secondary groups: only user_attr changes
        CIMInstance ci = cimom.getInstance(user("carol"), false, false, false, null);
        ci.setProperty("SolarisAttrKeyValue", new CIMValue("profiles=All"));
        cimom.setInstance(user("carol"), ci);
        // The given attributes come first and type=normal is appended after them.
        assertEquals("carol::::profiles=All;type=normal", line("/etc/user_attr", "carol"));
        ci.setProperty("SolarisAttrKeyValue", new CIMValue("profiles=Nope"));
        try {
            cimom.setInstance(user("carol"), ci);
            fail();
        } catch (CIMException e) {
            // The bad profile fails with GENERAL_EXCEPTION, and the following check shows carol's
            // row is left as it was.
            assertEquals("GENERAL_EXCEPTION", e.getID());
        }
        assertEquals("carol::::profiles=All;type=normal", line("/etc/user_attr", "carol"));
    }

    @Test
    public void deleteInstanceRemovesEveryRow() throws Exception {
        cimom.createInstance(CLASS, bob("bob"));
        try {
            cimom("clerk").deleteInstance(user("bob"));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.admin.usermgr.write", e.getParams()[0]);
        }
        try {
            // daemon, with uid 1, cannot be deleted. The parameter holds a message key and the
            // name.
            cimom.deleteInstance(user("daemon"));
            fail();
        } catch (CIMException e) {
            assertEquals("LM_2901 daemon", e.getParams()[0]);
        }
        cimom.deleteInstance(user("bob"));
        // After the delete every file equals its fixture again, so the delete undoes all rows the
        // create wrote.
        assertEquals(PASSWD, read("/etc/passwd"));
        assertEquals(SHADOW, read("/etc/shadow"));
        assertEquals(GROUP, read("/etc/group"));
        assertEquals(PROJECT, read("/etc/project"));
        assertEquals(USER_ATTR, read("/etc/user_attr"));
        assertEquals(AUTO_HOME, read("/etc/auto_home"));
        assertEquals(ALIASES, read("/etc/mail/aliases"));
        // a system account whose row has no uid is refused too
        write("/etc/passwd", PASSWD + "sys:x::3::/:\n");
        try {
            cimom.deleteInstance(user("sys"));
            fail();
        } catch (CIMException e) {
            assertEquals("LM_2901 sys", e.getParams()[0]);
        }
        // The refused delete leaves passwd unchanged.
        assertEquals(PASSWD + "sys:x::3::/:\n", read("/etc/passwd"));
    }

    /**
     * Each string becomes one CIMValue input, and null params give no inputs. A return code of 0
     * is asserted before the first output value is returned.
     */
    private Object invoke(String method, String[] params) throws Exception {
        Vector in = new Vector();
        for (int i = 0; params != null && i < params.length; i++) {
            in.addElement(new CIMValue(params[i]));
        }
        Vector out = new Vector();
        assertEquals(0, ((Integer) cimom.invokeMethod(CLASS, method, in, out).getValue())
                     .intValue());
        return ((CIMValue) out.elementAt(0)).getValue();
    }

    @Test
    public void invokeMethods() throws Exception {
        cimom.createInstance(CLASS, bob("bob"));
        // ops is a role with uid 100 whose attributes name bob as a member.
        CIMInstance ops = new CIMInstance("Solaris_UserAccount");
        ops.setProperty("Name", new CIMValue("ops"));
        ops.setProperty("userUID", new CIMValue("100"));
        ops.setProperty("userType", new CIMValue("role"));
        ops.setProperty("homeDirPathName", new CIMValue("/export/home/ops"));
        ops.setProperty("SolarisAttrKeyValue", new CIMValue("members=bob"));
        cimom.createInstance(CLASS, ops);
        // The members=bob entry is not kept on the role's row. Instead bob's row gains roles=ops.
        assertEquals("ops::::type=role", line("/etc/user_attr", "ops"));
        assertEquals("bob::::type=normal;project=dev;roles=ops", line("/etc/user_attr", "bob"));

        // The answer 101 is not one above the highest uid, 1001. It follows the uid 100 held by
        // ops.
        assertEquals("101", invoke("getNextUID", null));
        assertEquals(Collections.singletonList("ops"), invoke("getUserRoles",
                                                              new String[] {"bob"}));
        // bulkData returns one flat list with four entries per user: name, uid, null and the
        // comment field. Users are filtered by the type argument and, when given, by the query.
        assertEquals(Arrays.asList("alice", "1000", null, "Alice", "bob", "1001", null,
                                   "Developer"),
                     ((List) invoke("bulkData", new String[] {"normal",
                         "SELECT * FROM Solaris_UserAccount WHERE userUID > 999"})));
        // With no query, every role is listed, and ops has an empty comment.
        assertEquals(Arrays.asList("ops", "100", null, ""),
                     invoke("bulkData", new String[] {"role"}));

        // Deleting the role also strips roles=ops from its member's row.
        cimom.deleteInstance(user("ops"));
        assertEquals("bob::::type=normal;project=dev", line("/etc/user_attr", "bob"));
        try {
            // An empty user name fails as a general error, and its message contains an LM_ message
            // key.
            invoke("getUserRoles", new String[] {""});
            fail();
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
            assertTrue(e.getMessage(), e.getMessage().contains("LM_"));
        }
    }
}
