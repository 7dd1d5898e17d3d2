/*
 * Drives the profile provider through the object manager on scratch rights tables, which @Before
 * rewrites before opening an admin session. Tests cover create, enumerate, query, set, get and
 * delete. The delete cascades into other profiles, exec_attr and user_attr. Other checks are
 * refusals for unknown or ungranted rights, a set by a user who holds only the write right, and
 * the getUserProfs and getExecutables methods. Each session acts with the rights user_attr gives
 * its name: admin holds solaris.*, pm holds write and assign, and writer holds write only.
 */
package com.sun.wbem.solarisprovider.usermgr.profs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_ProfileAttribute through the object manager, on scratch rights tables.
 */
public class ProfileAttributeTest extends ScratchRoot {

    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_ProfileAttribute", "root/cimv2");
    /**
     * Operator nests both Printer Management and All, so deleting Printer Management must edit its
     * row.
     */
    static final String PROFILES = "All:::Any command:help=RtAll.html\n"
        + "Printer Management:::Printers:auths=solaris.admin.printer.read\n"
        + "Operator:::Simple tasks:profiles=Printer Management,All;help=RtOperator.html\n";

    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        write("/etc/security/auth_attr", "solaris.admin.printer.read:::View Printers::\n"
              + "solaris.admin.printer.modify:::Update Printers::\n");
        write("/etc/security/prof_attr", PROFILES);
        write("/etc/security/exec_attr", "Printer Management:suser:cmd:::/usr/sbin/accept:euid=lp\n"
              + "All:suser:cmd:::*:\n");
        write("/etc/security/policy.conf", "PROFS_GRANTED=Basic Solaris User\n");
        // The auths listed here decide which writes each session may make.
        write("/etc/user_attr", "admin::::auths=solaris.*\n"
              + "alice::::profiles=Printer Management;auths=solaris.jobs.user\n"
              + "pm::::auths=solaris.profmgr.write,solaris.profmgr.assign\n"
              + "writer::::auths=solaris.profmgr.write\n");
        cimom = cimom("admin");
    }

    static CIMObjectPath profile(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_ProfileAttribute", "root/cimv2");
        op.addKey("ProfileName", new CIMValue(name));
        return op;
    }

    /**
     * Builds a profile with a name, a description and a raw attribute string.
     */
    static CIMInstance instance(String name, String desc, String attrs) {
        CIMInstance ci = new CIMInstance("Solaris_ProfileAttribute");
        ci.setProperty("ProfileName", new CIMValue(name));
        ci.setProperty("LongDescription", new CIMValue(desc));
        ci.setProperty("SolarisAttrKeyValue", new CIMValue(attrs));
        return ci;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    /**
     * Calls a method with one string argument and returns the value in out[0].
     */
    private Object invoke(String method, String param) throws Exception {
        Vector in = new Vector();
        in.addElement(new CIMValue(param));
        Vector out = new Vector();
        cimom.invokeMethod(CLASS, method, in, out);
        return ((CIMValue) out.elementAt(0)).getValue();
    }

    @Test
    public void createReadSetAndDelete() throws Exception {
        cimom.createInstance(profile("Viewer"), instance("Viewer", "Views printers",
            "auths=solaris.admin.printer.read;profiles=All"));
        // A create appends "name:::description:attributes" after the existing rows.
        assertEquals(PROFILES + "Viewer:::Views printers:auths=solaris.admin.printer.read;"
                     + "profiles=All\n", read("/etc/security/prof_attr"));
        // The three seed profiles plus Viewer.
        assertEquals(4, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        assertEquals(4, Collections.list(cimom.enumerateInstances(CLASS, true, false, false,
                                                                  false, null)).size());
        List found = Collections.list(cimom.execQuery(CLASS, "SELECT ProfileName FROM "
            + "Solaris_ProfileAttribute WHERE LongDescription = 'Views printers'", "WQL"));
        assertEquals(1, found.size());

        // No profiles key is sent, so profiles=All is kept while auths is replaced.
        cimom.setInstance(profile("Viewer"), instance("Viewer", "Changes printers",
            "auths=solaris.admin.printer.modify"));
        CIMInstance ci = cimom.getInstance(profile("Viewer"), false, false, false, null);
        assertEquals("Changes printers", value(ci, "LongDescription"));
        assertEquals("auths=solaris.admin.printer.modify;profiles=All",
                     value(ci, "SolarisAttrKeyValue"));

        // This removes the row, drops the name from Operator's profiles list, deletes its
        // exec_attr row and strips the profiles key from alice in user_attr.
        cimom.deleteInstance(profile("Printer Management"));
        assertEquals("All:::Any command:help=RtAll.html\n"
                     + "Operator:::Simple tasks:profiles=All;help=RtOperator.html\n"
                     + "Viewer:::Changes printers:auths=solaris.admin.printer.modify;"
                     + "profiles=All\n", read("/etc/security/prof_attr"));
        assertEquals("All:suser:cmd:::*:\n", read("/etc/security/exec_attr"));
        // A split limit of 3 keeps alice's line whole as the second element.
        assertEquals("alice::::auths=solaris.jobs.user\n",
                     read("/etc/user_attr").split("\n", 3)[1] + "\n");
        try {
            cimom.getInstance(profile("Printer Management"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }
    }

    @Test
    public void unknownOrUngrantedRightsAreRefused() throws Exception {
        // Each row holds the user, the attributes and the expected message key: an unknown auth,
        // an unknown profile, and an auth that pm does not itself hold.
        String[][] refused = {{"admin", "auths=solaris.no.such", "EXM_UAU_AUTH"},
                              {"admin", "profiles=No Such", "EXM_UAU_PROF"},
                              {"pm", "auths=solaris.admin.printer.read", "EXM_URU_AUTH"}};
        for (int i = 0; i < refused.length; i++) {
            try {
                cimom(refused[i][0]).createInstance(profile("Bad"),
                                                    instance("Bad", "x", refused[i][1]));
                fail();
            } catch (CIMException e) {
                assertTrue(e.getParams()[0].toString().contains(refused[i][2]));
            }
        }
        // None of the refused creates wrote to prof_attr.
        assertEquals(PROFILES, read("/etc/security/prof_attr"));
    }

    @Test
    public void aWriterChangesWhatNeedsNoAssignRight() throws Exception {
        // the keys left out are kept by the write, so they need no assign right
        cimom("writer").setInstance(profile("Operator"), instance("Operator", "By writer",
                                                                  "help=New.html"));
        // The profiles key was not sent, so its value is kept, and help is replaced.
        assertEquals("Operator:::By writer:profiles=Printer Management,All;help=New.html",
                     read("/etc/security/prof_attr").split("\n")[2]);
        try {
            // Sending profiles, even with no value, changes assignments, which writer is refused
            // with EXM_URU_PROF.
            cimom("writer").setInstance(profile("Operator"), instance("Operator", "x",
                                                                      "profiles="));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().contains("EXM_URU_PROF"));
        }
    }

    @Test
    public void invokeMethods() throws Exception {
        // alice's own profiles come first, then policy.conf PROFS_GRANTED.
        assertEquals(Arrays.asList("Printer Management", "Basic Solaris User"),
                     invoke("getUserProfs", "alice"));
        // write returns the File, so the script can be made executable in place.
        write("/opt/tools/backup", "#!/bin/sh\n").setExecutable(true);
        write("/opt/tools/restore", "#!/bin/sh\n").setExecutable(true);
        write("/opt/tools/README", "notes\n");
        // Only the two executable files are listed, by bare name; comparing sets ignores order.
        assertEquals(new HashSet(Arrays.asList("backup", "restore")),
                     new HashSet((Vector) invoke("getExecutables", "/opt/tools")));
    }
}
