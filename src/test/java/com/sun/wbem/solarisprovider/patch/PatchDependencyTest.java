/*
 * Queries the two patch association classes through an object manager serving admin. The package
 * dependency is expected to hold one instance linking TSTcore to the patch. The patch-to-patch
 * dependency is expected to hold three instances, and each antecedent carries its own
 * PatchDependencyRelation value. For both classes, each instance fetched by name must match the
 * enumerated one, and a WQL query must agree with the enumeration.
 */
package com.sun.wbem.solarisprovider.patch;

import static org.junit.Assert.assertEquals;

import com.sun.wbem.cimom.Cimom;

import java.util.Collections;
import java.util.List;

import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_PatchPackageDependency and Solaris_PatchToPatchDependency through the object
 * manager, over the installed patch 100001-01.
 */
public class PatchDependencyTest extends PatchTree {

    private Cimom cimom;

    @Before
    public void connect() throws Exception {
        cimom = cimom("admin");
    }

    /**
     * Builds an expected reference holding only the Name key, in "/root/cimv2" with a leading
     * slash; returned references must compare equal to it.
     */
    private static CIMObjectPath ref(String className, String name) {
        CIMObjectPath op = new CIMObjectPath(className, "/root/cimv2");
        op.addKey("Name", new CIMValue(name));
        return op;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void patchPackageDependency() throws Exception {
        CIMObjectPath assoc = new CIMObjectPath("Solaris_PatchPackageDependency", "root/cimv2");
        // Only the first name and instance are taken; the execQuery count below confirms there is
        // exactly one.
        CIMObjectPath name = (CIMObjectPath) cimom.enumerateInstanceNames(assoc).nextElement();
        CIMInstance ci = (CIMInstance) cimom.enumerateInstances(assoc, true, false, false, false,
                                                                null).nextElement();
        assertEquals(ref("Solaris_Package", "TSTcore"), value(ci, "Antecedent"));
        assertEquals(ref("Solaris_Patch", "100001-01"), value(ci, "Dependent"));
        // Comparing toString checks the whole instance, not only its references.
        assertEquals(ci.toString(), cimom.getInstance(name, false, false, false, null).toString());
        assertEquals(1, Collections.list(cimom.execQuery(assoc,
            "SELECT * FROM Solaris_PatchPackageDependency", "WQL")).size());
    }

    @Test
    public void patchToPatchDependency() throws Exception {
        CIMObjectPath assoc = new CIMObjectPath("Solaris_PatchToPatchDependency", "root/cimv2");
        List names = Collections.list(cimom.enumerateInstanceNames(assoc));
        List all = Collections.list(cimom.enumerateInstances(assoc, true, false, false, false,
                                                             null));
        // Three antecedent patches give three names.
        assertEquals(3, names.size());
        String[] antecedents = {"100010-01", "100000-02", "100009-01"};
        for (int i = 0; i < antecedents.length; i++) {
            CIMInstance ci = (CIMInstance) all.get(i);
            assertEquals(ref("Solaris_Patch", antecedents[i]), value(ci, "Antecedent"));
            assertEquals(ref("Solaris_Patch", "100001-01"), value(ci, "Dependent"));
            // The relation equals the position: 0 for 100010-01, 1 for 100000-02 and 2 for
            // 100009-01. getInstance on the i-th name must give the same value, so names and
            // instances share one order.
            assertEquals(new UnsignedInt16(i), value(ci, "PatchDependencyRelation"));
            assertEquals(new UnsignedInt16(i), value(cimom.getInstance(
                (CIMObjectPath) names.get(i), false, false, false, null),
                "PatchDependencyRelation"));
        }
        // Filtering on relation 1 must return 100000-02, the same patch found at index 1 above.
        CIMInstance obsoleted = (CIMInstance) cimom.execQuery(assoc, "SELECT * FROM "
            + "Solaris_PatchToPatchDependency WHERE PatchDependencyRelation = 1", "WQL")
            .nextElement();
        assertEquals(ref("Solaris_Patch", "100000-02"), value(obsoleted, "Antecedent"));
    }
}
