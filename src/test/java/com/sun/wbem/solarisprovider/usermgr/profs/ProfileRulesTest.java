package com.sun.wbem.solarisprovider.usermgr.profs;

import static org.junit.Assert.assertEquals;

import com.sun.wbem.solarisprovider.ScratchRoot;
import com.sun.wbem.solarisprovider.usermgr.execs.SolarisExecAttrTable;

import org.junit.Test;

/**
 * The rules profile changes rest on: the merge of a profile's attributes and the removal of
 * its exec_attr rows.
 */
public class ProfileRulesTest extends ScratchRoot {

    @Test
    public void attributesMergeAndAKeyWithoutValuesLeaves() throws Exception {
        write("/etc/security/auth_attr", "solaris.admin.printer.read:::View Printers::\n");
        write("/etc/security/prof_attr", "Gone:::Old:\n"
              + "Solo:::Nested:profiles=Gone;help=Solo.html\n"
              + "Keep:::Kept:auths=solaris.admin.printer.read;help=Keep.html\n");
        write("/etc/security/exec_attr", "");
        // bob holds Gone and is expected to lose it.
        write("/etc/user_attr", "admin::::auths=solaris.*\nbob::::profiles=Gone;auths=solaris.x\n");
        // a set without a key keeps its values; one with the key replaces them
        cimom("admin").setInstance(ProfileAttributeTest.profile("Keep"),
            ProfileAttributeTest.instance("Keep", "Kept", "help=New.html"));
        // the profile that held only Gone loses the profiles key, its other keys stay
        cimom("admin").deleteInstance(ProfileAttributeTest.profile("Gone"));
        // Solo held only Gone, so its profiles key goes and help stays; Keep's auths survived the
        // set.
        assertEquals("Solo:::Nested:help=Solo.html\n"
                     + "Keep:::Kept:auths=solaris.admin.printer.read;help=New.html\n",
                     read("/etc/security/prof_attr"));
        // bob's profiles key goes with its only value; his auths stay.
        assertEquals("admin::::auths=solaris.*\nbob::::auths=solaris.x\n", read("/etc/user_attr"));
    }

    @Test
    public void execAttrRowsAreRemovedByProfileName() throws Exception {
        write("/etc/security/exec_attr", "Gone:suser:cmd:::/usr/bin/a:euid=0\n"
              + "Gone Too:suser:cmd:::/usr/bin/b:\n"
              + "Gone:solaris:cmd:::/usr/bin/c:privs=all\n"
              + "All:suser:cmd:::*:\n");
        // Rows match on the exact profile name, whatever the policy, so both Gone rows go and
        // "Gone Too" stays.
        new SolarisExecAttrTable("file:").removeExecAttr("Gone");
        assertEquals("Gone Too:suser:cmd:::/usr/bin/b:\nAll:suser:cmd:::*:\n",
                     read("/etc/security/exec_attr"));
        // A name with no rows leaves the file unchanged and throws nothing.
        new SolarisExecAttrTable("file:").removeExecAttr("None");
        assertEquals("Gone Too:suser:cmd:::/usr/bin/b:\nAll:suser:cmd:::*:\n",
                     read("/etc/security/exec_attr"));
    }
}
