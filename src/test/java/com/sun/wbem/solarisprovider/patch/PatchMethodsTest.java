/*
 * Calls Solaris_Patch's extrinsic methods as admin on the spool folder that PatchTree builds,
 * where 100002-01 is a directory and 100003-01 is a jar. The private invoke helper wraps each
 * argument in a CIMValue, asserts a zero return and hands back the value of the first
 * out-parameter. The tests check what the methods report and the order they give. They also check
 * that reading the jar leaves no file open below the spool and no scratch file in /var/tmp.
 */
package com.sun.wbem.solarisprovider.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMValue;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_Patch's methods on spooled patches through the object manager.
 */
public class PatchMethodsTest extends PatchTree {

    private Cimom cimom;

    @Before
    public void connect() throws Exception {
        cimom = cimom("admin");
    }

    /**
     * Only the first out-parameter is read, so this suits methods with a single result; a nonzero
     * return fails the test, while a failing method throws CIMException.
     */
    private Object invoke(String method, Object[] in) throws CIMException {
        Vector inParams = new Vector();
        for (int i = 0; i < in.length; i++) {
            inParams.addElement(new CIMValue(in[i]));
        }
        Vector out = new Vector();
        // patchPath(null) has no key, so the method is invoked on the class rather than on an
        // instance.
        assertEquals(0, cimom.invokeMethod(patchPath(null), method, inParams, out).getValue());
        return ((CIMValue) out.elementAt(0)).getValue();
    }

    @Test
    public void spooledPatchInfoAndReadme() throws Exception {
        Vector info = (Vector) invoke("GetSpooledPatchInfo", new Object[] {spool.getPath()});
        assertEquals(2, info.size());
        // Each entry joins one patch's fields with tildes, taken from the README PatchTree writes:
        // release 5.10, i386, the required patch, the package and conflicting 100009-01; the first
        // boolean is true only for 100002-01, the patch written with singleuser_recommended.
        assertTrue(info.contains("100002-01~5.10~i386~100001-01~TSTutil~~100009-01~true~false"
                                 + "~false~false~false~false~VERSION2~false~"));
        assertTrue(info.contains("100003-01~5.10~i386~100002-01~TSTdoc~~100009-01~false~false"
                                 + "~false~false~false~false~VERSION2~false~"));
        // The jar of 100003-01 must be closed again once its info is read, as seen through
        // /proc/self/fd.
        assertFalse(opened(spool));
        String readme = (String) invoke("GetSpooledPatchReadme",
                                        new Object[] {spool.getPath(), "100003-01"});
        assertTrue(readme, readme.startsWith("Synopsis: TSTdoc fixes\n"));
        assertFalse(opened(spool));
        // The readme comes back as a string, with no extracted copy left in /var/tmp.
        assertFalse(new File("/var/tmp/README.100003-01").exists());
    }

    @Test
    public void jarWithoutMarkerLeavesNoScratchDirectory() throws Exception {
        File patch = patch(new File(root, "bare"), "100005-01", "TSTdoc", "", "");
        new File(patch, ".diPatch").delete();
        jar(spool, patch);
        // The spool now holds 100002-01, 100003-01.jar and the unmarked 100005-01.jar; the count
        // stays at two, so the jar without .diPatch is not listed.
        assertEquals(2, ((Vector) invoke("GetSpooledPatchInfo",
                                         new Object[] {spool.getPath()})).size());
        assertFalse(new File("/var/tmp/100005-01.jar.Solaris_Patch.tmp").exists());
    }

    @Test
    public void orderPatches() throws Exception {
        // Input given in reverse comes back with 100002-01 first, because 100003-01's README
        // requires 100002-01.
        assertEquals(Arrays.asList("100002-01", "100003-01"), invoke("OrderPatches",
            new Object[] {new Vector(Arrays.asList("100003-01", "100002-01")), spool.getPath()}));
        // 100004-01 lives in "other", not in the spool; the failure surfaces as a CIMException
        // whose message quotes exit status 1.
        try {
            invoke("OrderPatches", new Object[] {new Vector(Arrays.asList("100004-01")),
                                                 spool.getPath()});
            fail();
        } catch (CIMException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exited with status 1"));
        }
    }
}
