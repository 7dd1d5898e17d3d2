/*
 * Drives the home directory provider through the object manager on real paths in a temp folder.
 * @Before creates a skel folder with a .profile in it, and @After removes the whole tree with rm
 * -r. One test creates a home from the skel, then checks the copied file, the mode built from the
 * permission digits, and the owner uid and gid. It then moves the home, checks that a move from a
 * missing path fails, deletes the home, and checks that deleting /etc is refused.
 */
package com.sun.wbem.solarisprovider.usermgr.homedir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_UserHomeDirectory through the object manager. The provider runs the real commands on
 * real paths, so the home directories go to a scratch folder (with no '.' in its path, which
 * deletion refuses).
 */
public class UserHomeDirectoryTest extends ScratchRoot {

    /**
     * A new temp folder per test, holding both the skel and the homes.
     */
    private File homes;

    @Before
    public void makeHomes() throws Exception {
        homes = Files.createTempDirectory("homes").toFile();
        new File(homes, "skel").mkdir();
        FileWriter out = new FileWriter(new File(homes, "skel/.profile"));
        out.write("PATH=/usr/bin\n");
        out.close();
    }

    @After
    public void removeHomes() throws Exception {
        // rm -r because the folder is never empty by the end of a test.
        new ProcessBuilder("rm", "-r", homes.getPath()).start().waitFor();
    }

    private static CIMObjectPath home(String path) {
        CIMObjectPath op = new CIMObjectPath("Solaris_UserHomeDirectory", "root/cimv2");
        op.addKey("Name", new CIMValue(path));
        return op;
    }

    /**
     * Name and newPathName get the same path, and owner permissions are fixed at 7, so only the
     * group and world digits vary.
     */
    private static CIMInstance instance(String path, String group, String world) {
        CIMInstance ci = new CIMInstance("Solaris_UserHomeDirectory");
        ci.setProperty("Name", new CIMValue(path));
        ci.setProperty("newPathName", new CIMValue(path));
        ci.setProperty("uid", new CIMValue("1001"));
        ci.setProperty("primaryGroup", new CIMValue("staff"));
        ci.setProperty("ownerPerms", new CIMValue("7"));
        ci.setProperty("groupPerms", new CIMValue(group));
        ci.setProperty("worldPerms", new CIMValue(world));
        return ci;
    }

    private static String mode(String path) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(path).toPath()));
    }

    @Test
    public void createGetMoveAndDelete() throws Exception {
        Cimom cimom = cimom("admin");
        String carol = homes + "/carol";
        CIMInstance ci = instance(carol, "5", "0");
        ci.setProperty("initFilePath", new CIMValue(homes + "/skel"));
        cimom.createInstance(home(carol), ci);
        assertTrue(new File(carol, ".profile").exists());
        // Digits 7, 5 and 0 give rwxr-x---.
        assertEquals("rwxr-x---", mode(carol));
        assertEquals(1001, Files.getAttribute(new File(carol).toPath(), "unix:uid"));
        // The test expects the group name staff to resolve to GID 50 on the host.
        assertEquals(50, Files.getAttribute(new File(carol).toPath(), "unix:gid"));
        CIMInstance got = cimom.getInstance(home(carol), false, false, false, null);
        assertEquals("5", got.getProperty("groupPerms").getValue().getValue());

        String moved = homes + "/staff/carol";
        // The object path names the old home and the instance the new one; the staff parent did
        // not exist beforehand, and the new digits 7, 0 and 0 give rwx------.
        cimom.setInstance(home(carol), instance(moved, "0", "0"));
        assertFalse(new File(carol).exists());
        assertEquals("rwx------", mode(moved));
        got = cimom.getInstance(home(moved), false, false, false, null);
        assertEquals("0", got.getProperty("groupPerms").getValue().getValue());

        // a move that fails is reported
        try {
            // carol's old path is gone after the move, so this move fails with LM_2221.
            cimom.setInstance(home(carol), instance(homes + "/staff/carl", "0", "0"));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("LM_2221"));
        }

        cimom.deleteInstance(home(moved));
        assertFalse(new File(moved).exists());
        try {
            // /etc is refused as a general error, with LM_2232 and the path in the message.
            cimom.deleteInstance(home("/etc"));
            fail();
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
            assertTrue(e.getMessage(), e.getMessage().contains("LM_2232 /etc"));
        }
        // The refused delete removed nothing under /etc.
        assertTrue(new File("/etc/passwd").exists());
    }
}
