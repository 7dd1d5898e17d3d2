/*
 * Drives Solaris_Patch's intrinsic operations as admin: enumeration, get and WQL query over
 * 100001-01, the one patch PatchTree installs, then createInstance and deleteInstance to install
 * and back out spooled patches. The Cimom made in subscribe overrides deliverEvent to collect
 * indications in events, so installAndBackOut can count creations and deletions after activating
 * filters for them. The pkginfo files under /var/sadm show what each install changed. The last
 * assertions check that only the original patch remains.
 */
package com.sun.wbem.solarisprovider.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_Patch's instances through the object manager: the installed patches, and installing
 * and backing out spooled ones with their indications.
 */
public class PatchTest extends PatchTree {

    private Cimom cimom;
    /**
     * Filled in delivery order by the overridden deliverEvent; JUnit makes a new test object per
     * test, so each test starts with it empty.
     */
    private Vector events = new Vector();

    @Before
    public void subscribe() throws IOException {
        cimom = new Cimom("admin") {
            public void deliverEvent(String nameSpace, CIMInstance indication) {
                events.addElement(indication);
            }
        };
    }

    /**
     * The chain assumes the property and its CIMValue are both set.
     */
    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    private static String pkginfo(String pkg) throws IOException {
        return new String(Files.readAllBytes(new File(SADM, "pkg/" + pkg + "/pkginfo").toPath()));
    }

    /**
     * Builds what createInstance takes to install a patch: its id, the folder that holds it and a
     * backout folder; a null backout passes null to setProperty.
     */
    private static CIMInstance install(String id, String dir, String backout) {
        CIMInstance ci = new CIMInstance("Solaris_Patch");
        ci.setProperty("Name", new CIMValue(id));
        ci.setProperty("PatchDirectoryName", new CIMValue(dir));
        ci.setProperty("BackoutDirectory", backout == null ? null : new CIMValue(backout));
        return ci;
    }

    @Test
    public void installedPatches() throws Exception {
        // Only 100001-01 is installed, so exactly one name and one instance come back.
        List names = Collections.list(cimom.enumerateInstanceNames(patchPath(null)));
        assertEquals(Collections.singletonList(patchPath("100001-01")), names);
        CIMInstance ci = (CIMInstance) cimom.enumerateInstances(patchPath(null), true, false,
            false, false, null).nextElement();
        // These lists come from the PATCH_INFO line in TSTcore's pkginfo, and RebootAfter from its
        // rebootafter patch property.
        assertEquals(Arrays.asList("100000-02"), value(ci, "Obsoletes"));
        assertEquals(Arrays.asList("100010-01"), value(ci, "Requires"));
        assertEquals(Arrays.asList("100009-01"), value(ci, "Incompatibles"));
        assertEquals(Arrays.asList("TSTcore"), value(ci, "Packages"));
        assertEquals("TSTcore fixes", value(ci, "Description"));
        assertEquals("Default", value(ci, "BackoutDirectory"));
        assertEquals(Boolean.TRUE, value(ci, "RebootAfter"));
        // InstallDate matches the modification time of the patch's folder under /var/sadm/patch,
        // and ReleaseDate is read from the README's Date line.
        assertEquals(new CIMDateTime(new java.util.Date(
            new File(SADM, "patch/100001-01").lastModified())), value(ci, "InstallDate"));
        assertTrue(value(ci, "ReleaseDate").toString().startsWith("20240315"));
        assertEquals(value(ci, "Requires"), value(cimom.getInstance(patchPath("100001-01"),
            false, false, false, null), "Requires"));
        // The query names two properties, and the instance carries only those two.
        CIMInstance selected = (CIMInstance) cimom.execQuery(patchPath(null),
            "SELECT Name, Packages FROM Solaris_Patch WHERE Name = '100001-01'", "WQL")
            .nextElement();
        assertEquals(2, selected.getProperties().size());
        // 100002-01 is only spooled, not installed, so getInstance reports it not found.
        try {
            cimom.getInstance(patchPath("100002-01"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }
        // The reader account lacks the right to list patches.
        try {
            cimom("reader").enumerateInstanceNames(patchPath(null));
            fail();
        } catch (CIMException e) {
            assertEquals("CIM_ERR_ACCESS_DENIED", e.getID());
        }
    }

    @Test
    public void installAndBackOut() throws Exception {
        // Turns on creation and deletion indications for Solaris_Patch; the event counts below
        // rely on them.
        cimom.activateFilter(patchPath(null), "CIM_InstCreation");
        cimom.activateFilter(patchPath(null), "CIM_InstDeletion");
        File backout = new File(root, "backout");
        // 100002-01 installs from its spool directory with a named backout folder; 100003-01
        // installs from the jar second, since its README requires 100002-01.
        cimom.createInstance(patchPath(null), install("100002-01", spool.getPath(),
                                                      backout.getPath()));
        cimom.createInstance(patchPath(null), install("100003-01", spool.getPath(), null));
        // Each package's PATCHLIST now names the patch that was added to it.
        assertTrue(pkginfo("TSTutil").contains("PATCHLIST=100002-01\n"));
        assertTrue(pkginfo("TSTdoc").contains("PATCHLIST=100003-01\n"));
        assertFalse(new File("/var/tmp/100003-01.jar.Solaris_Patch.tmp").exists());
        assertEquals(backout.getPath(), value(cimom.getInstance(patchPath("100002-01"), false,
            false, false, null), "BackoutDirectory"));
        // Two creations so far; the first carries the new 100002-01 instance as its
        // SourceInstance.
        assertEquals(2, events.size());
        CIMInstance created = (CIMInstance) events.elementAt(0);
        assertTrue(created.toString().startsWith("instance of cim_instcreation {"));
        assertEquals("100002-01",
                     value((CIMInstance) value(created, "SourceInstance"), "Name"));
        // 100004-01 patches TSTnone, which PatchTree never installs, so the install is refused.
        try {
            cimom.createInstance(patchPath(null), install("100004-01",
                new File(root, "other").getPath(), null));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                "Package TSTnone patched by 100004-01 is not installed."));
        }
        // 100002-01 cannot be backed out while 100003-01, which requires it, is installed; backing
        // out in reverse order then succeeds.
        try {
            cimom.deleteInstance(patchPath("100002-01"));
            fail();
        } catch (CIMException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("required by the installed patch"));
        }
        cimom.deleteInstance(patchPath("100003-01"));
        cimom.deleteInstance(patchPath("100002-01"));
        // The two deletion indications bring the count to four.
        assertEquals(4, events.size());
        assertTrue(events.elementAt(3).toString().startsWith("instance of cim_instdeletion {"));
        assertEquals(Collections.singletonList(patchPath("100001-01")),
                     Collections.list(cimom.enumerateInstanceNames(patchPath(null))));
        // The backout folder is either gone or empty after backout.
        assertFalse(backout.exists() && backout.list().length > 0);
    }
}
