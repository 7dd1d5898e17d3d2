/*
 * Reads the authorization table through the object manager as an ordinary user, alice, on a
 * scratch auth_attr with two rows. The test checks enumeration, property lists, single lookups
 * with a not-found case, and WQL queries, including one on a property the table has no column for.
 * The prof_attr, policy.conf and user_attr files feed getUserAuths, which merges alice's rights
 * from three sources. Delete is expected to fail as not supported.
 */
package com.sun.wbem.solarisprovider.usermgr.auths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import org.junit.Test;

/**
 * Solaris_AuthorizationAttribute through the object manager, on a scratch auth_attr.
 */
public class AuthorizationAttributeTest extends ScratchRoot {

    /**
     * Class path with no keys, used for enumeration, queries and invokeMethod.
     */
    static final CIMObjectPath CLASS =
        new CIMObjectPath("Solaris_AuthorizationAttribute", "root/cimv2");

    /**
     * Key path on authName alone.
     */
    private static CIMObjectPath auth(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_AuthorizationAttribute", "root/cimv2");
        op.addKey("authName", new CIMValue(name));
        return op;
    }

    /**
     * Returns null when the property is absent, so assertNull can check properties a property list
     * left out.
     */
    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name) == null ? null : ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void readsTheAuthorizations() throws Exception {
        // The first row, "solaris.", has no long description, and the second carries every column.
        write("/etc/security/auth_attr", "solaris.:::All Solaris Authorizations::\n"
              + "solaris.admin.printer.read:::View Printers:Long text:help=PrinterRead.html\n");
        write("/etc/security/prof_attr", "Printer Management:::Printers:auths=solaris.admin.printer.read\n");
        write("/etc/security/policy.conf", "AUTHS_GRANTED=solaris.device.cdrw\n");
        write("/etc/user_attr", "alice::::profiles=Printer Management;auths=solaris.jobs.user\n");
        Cimom cimom = cimom("alice");
        // One name per auth_attr row.
        assertEquals(2, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());

        // Lists authName twice; the result still has authName and shortDesc, and index 1 is the
        // second file row.
        List all = Collections.list(cimom.enumerateInstances(CLASS, true, false, false, false,
            new String[] {"authName", "authName", "shortDesc"}));
        CIMInstance read = (CIMInstance) all.get(1);
        assertEquals("solaris.admin.printer.read", value(read, "authName"));
        assertEquals("View Printers", value(read, "shortDesc"));
        // longDesc was not in the list, so the instance lacks it.
        assertNull(value(read, "longDesc"));

        // A null property list returns all properties, so longDesc and the key=value column
        // appear.
        CIMInstance ci = cimom.getInstance(auth("solaris.admin.printer.read"), false, false, false,
                                           null);
        assertEquals("Long text", value(ci, "longDesc"));
        assertEquals("help=PrinterRead.html", value(ci, "SolarisAttrKeyValue"));
        try {
            cimom.getInstance(auth("solaris.nope"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }

        List found = Collections.list(cimom.execQuery(CLASS, "SELECT authName FROM "
            + "Solaris_AuthorizationAttribute WHERE shortDesc = 'View Printers'", "WQL"));
        assertEquals(1, found.size());
        assertEquals("solaris.admin.printer.read", value((CIMInstance) found.get(0), "authName"));
        // a property the table has no column for: every row is built and tested in memory
        found = Collections.list(cimom.execQuery(CLASS, "SELECT authName FROM "
            + "Solaris_AuthorizationAttribute WHERE SolarisAttrKeyValue = 'help=PrinterRead.html'",
            "WQL"));
        assertEquals(1, found.size());
        assertEquals("solaris.admin.printer.read", value((CIMInstance) found.get(0), "authName"));
        // The match used SolarisAttrKeyValue, but SELECT authName still drops it from the result.
        assertNull(value((CIMInstance) found.get(0), "SolarisAttrKeyValue"));

        Vector in = new Vector();
        in.addElement(new CIMValue("alice"));
        Vector out = new Vector();
        cimom.invokeMethod(CLASS, "getUserAuths", in, out);
        // Order is alice's own auths from user_attr, then policy.conf AUTHS_GRANTED, then the
        // auths of her profile Printer Management.
        assertEquals(Arrays.asList("solaris.jobs.user", "solaris.device.cdrw",
                                   "solaris.admin.printer.read"),
                     ((CIMValue) out.elementAt(0)).getValue());
        try {
            // Deletion is refused for this class with CIM_ERR_NOT_SUPPORTED.
            cimom.deleteInstance(auth("solaris."));
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
        }
    }
}
