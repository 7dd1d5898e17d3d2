/*
 * Tests the association between the host and its time zone. It is keyed by a Setting reference to
 * a Solaris_TimeZone path and points from a Solaris_ComputerSystem named by the local host name.
 * Enumerations must give exactly one instance showing the JVM's default zone. A setInstance whose
 * key names a new zone writes TZ= to /etc/TIMEZONE and changes the JVM default, which restoreZone
 * puts back after each test. Unauthorized, keyless, unknown, unwritable and clock-managed cases
 * must each fail with their own error.
 */
package com.sun.wbem.solarisprovider.tz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.After;
import org.junit.Test;

public class SystemTimeZoneTest extends ScratchRoot {

    private static final CIMObjectPath CLASS =
        new CIMObjectPath("Solaris_SystemTimeZone", "root/cimv2");
    /**
     * Captured per test instance before anything runs, because a successful setInstance changes
     * the process-wide default zone.
     */
    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    /**
     * A null name leaves out the StandardName key, building a reference that names no zone.
     * setInstanceRefusals uses this case.
     */
    private static CIMObjectPath zone(String name) {
        CIMObjectPath tz = new CIMObjectPath("Solaris_TimeZone", "root/cimv2");
        if (name != null) {
            tz.addKey("StandardName", new CIMValue(name));
        }
        tz.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
        return tz;
    }

    private static CIMObjectPath setting(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_SystemTimeZone", "root/cimv2");
        op.addKey("Setting", new CIMValue(zone(name)));
        return op;
    }

    private static CIMObjectPath ref(CIMInstance ci, String name) {
        return (CIMObjectPath) ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void enumerationsGiveTheHostAndItsZone() throws Exception {
        Cimom cimom = cimom("admin");
        List names = Collections.list(cimom.enumerateInstanceNames(CLASS));
        List instances = Collections.list(cimom.enumerateInstances(CLASS, true, false, false,
                                                                   false, null));
        assertEquals(1, names.size());
        assertEquals(1, instances.size());
        CIMInstance ci = cimom.getInstance((CIMObjectPath) names.get(0), false, false, false,
                                           null);
        // The Element reference has no namespace and is keyed by the name InetAddress reports for
        // the local host.
        CIMObjectPath element = new CIMObjectPath("Solaris_ComputerSystem");
        element.addKey("CreationClassName", new CIMValue("Solaris_ComputerSystem"));
        element.addKey("Name", new CIMValue(InetAddress.getLocalHost().getHostName()));
        assertEquals(element, ref(ci, "Element"));
        // The association must report the JVM default zone that was in force when the test
        // started.
        assertEquals(zone(original.getID()), ref(ci, "Setting"));
        assertEquals(ref(ci, "Setting"), ref((CIMInstance) instances.get(0), "Setting"));
    }

    @Test
    public void setInstanceWritesTheZone() throws Exception {
        Cimom cimom = cimom("admin");
        // A null instance is passed because the zone to set is carried in the Setting key.
        cimom.setInstance(setting("Asia/Tokyo"), null);
        assertEquals("TZ=Asia/Tokyo\n", read("/etc/TIMEZONE"));
        CIMInstance ci = (CIMInstance) cimom.enumerateInstances(CLASS, true, false, false, false,
                                                                null).nextElement();
        assertEquals(zone("Asia/Tokyo"), ref(ci, "Setting"));
        // The JVM default zone follows the new setting, not only the file.
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void setInstanceRefusals() throws Exception {
        try {
            cimom("reader").setInstance(setting("Asia/Tokyo"), null);
            fail();
        } catch (CIMException e) {
            // This refusal's ID is the literal text "authorization failed" rather than one of the
            // CIM_ERR constants.
            assertEquals("authorization failed", e.getID());
        }
        try {
            cimom("admin").setInstance(setting(null), null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_INVALID_PARAMETER, e.getID());
        }
        try {
            // A name that is not one of the known zone IDs is refused as an invalid parameter, the
            // same as a missing name.
            cimom("admin").setInstance(setting("Asia/Tokio"), null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_INVALID_PARAMETER, e.getID());
        }
        // /etc/TIMEZONE cannot be written
        new File(root, "etc/TIMEZONE").mkdirs();
        try {
            cimom("admin").setInstance(setting("Asia/Tokyo"), null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_FAILED, e.getID());
        }
        // a running xntpd keeps the clock: the zone is left alone
        Cimom cimom = cimom("admin");
        CIMObjectPath xntpd = new CIMObjectPath("Solaris_Process", "root/cimv2");
        xntpd.addKey("Handle", new CIMValue("7"));
        CIMInstance process = new CIMInstance("Solaris_Process");
        process.setProperty("ExecutingCommand", new CIMValue("/usr/lib/inet/xntpd"));
        // Makes a process whose ExecutingCommand is xntpd known to the object manager under handle
        // 7.
        cimom.createInstance(xntpd, process);
        try {
            // /etc/TIMEZONE is still a directory here. NOT_SUPPORTED rather than FAILED shows the
            // xntpd check happens before any write is tried.
            cimom.setInstance(setting("Asia/Tokyo"), null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
        }
        // None of the refused requests may have moved the JVM default zone.
        assertEquals(original, TimeZone.getDefault());
    }
}
