/*
 * Drives the email alias provider through the object manager on a scratch root, checking the
 * aliases file text and the audit log after each write. Before each test an admin session is
 * opened. The first test creates the file from nothing, then enumerates, sets, queries, calls
 * bulkData and deletes. The second test checks that a protected alias and a caller without the
 * write right are both refused, and that the file is left untouched.
 */
package com.sun.wbem.solarisprovider.usermgr.aliases;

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
 * Solaris_EmailAlias through the object manager, on a scratch /etc/mail/aliases.
 */
public class EmailAliasTest extends ScratchRoot {

    /**
     * Class path with no keys, the target for create, enumerate, query and invoke.
     */
    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_EmailAlias", "root/cimv2");

    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        // Admin may write, while "reader" in refusals lacks solaris.admin.usermgr.write.
        cimom = cimom("admin");
    }

    /**
     * Keyed only by aliasName, which is enough for get, set and delete.
     */
    static CIMObjectPath alias(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_EmailAlias", "root/cimv2");
        op.addKey("aliasName", new CIMValue(name));
        return op;
    }

    static CIMInstance instance(String name, String members) {
        CIMInstance ci = new CIMInstance("Solaris_EmailAlias");
        ci.setProperty("aliasName", new CIMValue(name));
        // A null members leaves the property value null, and the provider writes it as /dev/null
        // (see the first assertion of aliasJobs).
        ci.setProperty("aliasMembers", members == null ? null : new CIMValue(members));
        return ci;
    }

    /**
     * Unwraps aliasMembers to its Java value, here a String.
     */
    private Object members(String name) throws CIMException {
        return cimom.getInstance(alias(name), false, false, false, null)
            .getProperty("aliasMembers").getValue().getValue();
    }

    @Test
    public void aliasJobs() throws Exception {
        // no aliases file yet: the first create makes it
        cimom.createInstance(CLASS, instance("webmaster", "alice,bob"));
        // Stored as "empty: /dev/null", per the file text asserted below.
        cimom.createInstance(CLASS, instance("empty", null));
        cimom.createInstance(CLASS, instance("team", "webmaster,carol"));
        // Rows are appended in creation order, each as "name: members".
        assertEquals("webmaster: alice,bob\nempty: /dev/null\nteam: webmaster,carol\n",
                     read("/etc/mail/aliases"));
        assertEquals("webmaster,carol", members("team"));
        assertEquals(3, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        assertEquals(3, Collections.list(cimom.enumerateInstances(CLASS, true, false, false,
                                                                  false, null)).size());

        cimom.setInstance(alias("empty"), instance("empty", "dave"));
        assertEquals("dave", members("empty"));

        // "empty" matches on members and "team" on name, and "empty" comes first, so results
        // follow file order.
        List found = Collections.list(cimom.execQuery(CLASS,
            "SELECT * FROM Solaris_EmailAlias WHERE aliasMembers = 'dave' OR aliasName = 'team'",
            "WQL"));
        assertEquals(2, found.size());
        assertEquals("empty", ((CIMInstance) found.get(0)).getProperty("aliasName").getValue()
                     .getValue());

        Vector in = new Vector();
        in.addElement(new CIMValue("SELECT * FROM Solaris_EmailAlias WHERE aliasName = 'team'"));
        Vector out = new Vector();
        // bulkData takes a WQL string and returns one flat list of name and members pairs in
        // out[0].
        cimom.invokeMethod(CLASS, "bulkData", in, out);
        assertEquals(Arrays.asList("team", "webmaster,carol"),
                     ((CIMValue) out.elementAt(0)).getValue());

        cimom.deleteInstance(alias("webmaster"));
        // Deleting webmaster also strips it from team's member list, leaving "team: carol".
        assertEquals("empty: dave\nteam: carol\n", read("/etc/mail/aliases"));
        String[] audit = read("/audit.log").split("\n");
        // Five lines, one per write in this test: three creates, the set and the delete.
        assertEquals(5, audit.length);
        assertTrue(audit[4], audit[4].contains(" admin usermgr_delete object=Solaris_EmailAlias")
                   && audit[4].contains(" values=webmaster "));
    }

    @Test
    public void refusals() throws Exception {
        write("/etc/mail/aliases", "Postmaster: root\n");
        try {
            // The file holds "Postmaster" while the key is lowercase, yet the delete is still
            // refused, and the message names the alias as the file spells it.
            cimom.deleteInstance(alias("postmaster"));
            fail();
        } catch (CIMException e) {
            assertEquals("LM_2134 Postmaster", e.getParams()[0]);
        }
        try {
            cimom("reader").createInstance(CLASS, instance("x", "y"));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.admin.usermgr.write", e.getParams()[0]);
        }
        // Neither refusal changed the file.
        assertEquals("Postmaster: root\n", read("/etc/mail/aliases"));
    }
}
