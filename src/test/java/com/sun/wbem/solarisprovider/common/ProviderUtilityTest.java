/*
 * Writes user_attr, prof_attr and policy.conf below the scratch root, makes alice and then bob the
 * caller, and checks which rights one ProviderUtility grants each of them.
 */
package com.sun.wbem.solarisprovider.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.solarisprovider.ScratchRoot;

import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMSecurityException;

import org.junit.Test;

/**
 * checkRights grants what the caller's user_attr row, its profiles and policy.conf give.
 */
public class ProviderUtilityTest extends ScratchRoot {

    /** Serves a request for a user, which makes that user the caller. */
    private void callAs(String user) throws Exception {
        // Any request through the object manager makes the user the caller; enumerating process
        // names is only the vehicle.
        cimom(user).enumerateInstanceNames(new CIMObjectPath("Solaris_Process"));
    }

    @Test
    public void grantsFromAuthsProfilesAndPolicy() throws Exception {
        // alice gets solaris.project.* directly and the Printer Management profile, which nests
        // Basic; bob's row carries no auths.
        write("/etc/user_attr", "alice::::auths=solaris.project.*;profiles=Printer Management\n"
              + "bob::::type=normal\n");
        write("/etc/security/prof_attr",
              "Printer Management:::manage printers:auths=solaris.admin.printer.read;"
              + "profiles=Basic\nBasic:::basic:auths=solaris.compsys.write\n");
        // AUTHS_GRANTED applies to every caller, and the leading comment line must be skipped.
        write("/etc/security/policy.conf", "# defaults\nAUTHS_GRANTED=solaris.admin.patchmgr.read\n");

        callAs("alice");
        // The same instance is reused after bob becomes the caller, so the test expects rights to
        // follow the current caller rather than the caller at construction.
        ProviderUtility pu = new ProviderUtility(null, "test");
        pu.checkRights("solaris.project.write", null);
        pu.checkRights("solaris.admin.printer.read", null);
        pu.checkRights("solaris.compsys.write", null);
        pu.checkRights("solaris.admin.patchmgr.read", null);
        // solaris.projectx must not match solaris.project.*, and the profile grants printer read
        // only, not delete.
        assertFalse(pu.testRights("solaris.projectx", null));
        assertFalse(pu.testRights("solaris.admin.printer.delete", null));

        callAs("bob");
        assertTrue(pu.testRights("solaris.admin.patchmgr.read", null));
        try {
            pu.checkRights("solaris.project.read", null);
            fail();
        } catch (CIMSecurityException e) {
            // A refusal surfaces as CIM_ERR_ACCESS_DENIED.
            assertEquals(CIMSecurityException.CIM_ERR_ACCESS_DENIED, e.getID());
        }
    }
}
