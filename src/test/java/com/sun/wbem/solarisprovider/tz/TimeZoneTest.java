/*
 * Tests the read-only time zone class, one instance per Java time zone ID. Each is keyed by
 * StandardName and CreationClassName and exposes the offset in minutes and, where the zone has
 * them, daylight saving rules in Java calendar numbering. Enumerations, WQL filtering with
 * property projection, and the errors for a missing key, a malformed query and every kind of write
 * are checked.
 */
package com.sun.wbem.solarisprovider.tz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.Test;

public class TimeZoneTest extends ScratchRoot {

    private static CIMObjectPath zone(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_TimeZone", "root/cimv2");
        op.addKey("StandardName", new CIMValue(name));
        op.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
        return op;
    }

    /**
     * Returns null when the instance lacks the property. This lets the Tokyo case show that
     * daylight fields are left out entirely.
     */
    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name) == null ? null : ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void getInstanceGivesOffsetAndDaylightRules() throws Exception {
        CIMInstance ci = cimom("admin").getInstance(zone("Europe/Berlin"), false, false, false,
                                                    null);
        // Offset is in minutes east of UTC, so Berlin's one hour gives 60.
        assertEquals(Integer.valueOf(60), value(ci, "Offset"));
        assertEquals("Europe/Berlin", value(ci, "Description"));
        // last Sunday of March (month 2, day -1, Sunday = 1) to the last Sunday of October
        assertEquals("2", value(ci, "DaylightMonth").toString());
        assertEquals(Byte.valueOf((byte) -1), value(ci, "DaylightDay"));
        // Month numbers start at 0, so 9 is October, where daylight time ends.
        assertEquals("9", value(ci, "StandardMonth").toString());
        // A CIM interval of days, hours, minutes and seconds. Here it is 01:00:00 with zero days.
        assertEquals("00000000010000.000000:000", value(ci, "DaylightStartInterval").toString());

        CIMInstance tokyo = cimom("admin").getInstance(zone("Asia/Tokyo"), false, false, false,
                                                       null);
        // Nine hours times 60 gives 540.
        assertEquals(Integer.valueOf(540), value(tokyo, "Offset"));
        assertEquals("0", value(tokyo, "DaylightStartYear").toString());
        // Tokyo has no daylight saving, so DaylightStartYear is 0 and the daylight month property
        // is absent.
        assertNull(tokyo.getProperty("DaylightMonth"));
    }

    @Test
    public void getInstanceWithoutStandardNameFails() throws Exception {
        // Only CreationClassName is set. Without StandardName the lookup fails as CIM_ERR_FAILED,
        // while the association test gives an invalid parameter for the same omission.
        CIMObjectPath op = new CIMObjectPath("Solaris_TimeZone", "root/cimv2");
        op.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
        try {
            cimom("admin").getInstance(op, false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_FAILED, e.getID());
        }
    }

    @Test
    public void enumerationsListEveryZone() throws Exception {
        Cimom cimom = cimom("admin");
        CIMObjectPath cls = new CIMObjectPath("Solaris_TimeZone", "root/cimv2");
        List names = Collections.list(cimom.enumerateInstanceNames(cls));
        List instances = Collections.list(cimom.enumerateInstances(cls, true, false, false,
                                                                   false, null));
        // Every ID Java knows must give exactly one name and one instance.
        int zones = TimeZone.getAvailableIDs().length;
        assertEquals(zones, names.size());
        assertEquals(zones, instances.size());
        assertTrue(names.contains(zone("Europe/Berlin")));
    }

    @Test
    public void execQueryFiltersAndProjects() throws Exception {
        List found = Collections.list(cimom("admin").execQuery(
            new CIMObjectPath("Solaris_TimeZone", "root/cimv2"),
            "SELECT StandardName, Offset FROM Solaris_TimeZone WHERE Offset = 60", "WQL"));
        boolean berlin = false;
        for (int i = 0; i < found.size(); i++) {
            CIMInstance ci = (CIMInstance) found.get(i);
            assertEquals(Integer.valueOf(60), value(ci, "Offset"));
            // The select list names two properties, so each result carries only StandardName and
            // Offset.
            assertEquals(2, ci.getProperties().size());
            // Other zones may share the 60-minute offset. The loop only requires that Berlin is
            // among them.
            berlin |= "Europe/Berlin".equals(value(ci, "StandardName"));
        }
        assertTrue(berlin);
    }

    @Test
    public void badQueryFails() throws Exception {
        try {
            // A WHERE with no condition cannot be parsed. The error surfaces as CIM_ERR_FAILED.
            cimom("admin").execQuery(new CIMObjectPath("Solaris_TimeZone", "root/cimv2"),
                                     "SELECT * FROM Solaris_TimeZone WHERE", "WQL");
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_FAILED, e.getID());
        }
    }

    @Test
    public void writesAreNotSupported() throws Exception {
        Cimom cimom = cimom("admin");
        CIMInstance ci = new CIMInstance("Solaris_TimeZone");
        try {
            // Creation is refused even for a name that is not an existing zone. Set and delete
            // below are refused as well.
            cimom.createInstance(zone("Mars/Base"), ci);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
        }
        try {
            cimom.setInstance(zone("Europe/Berlin"), ci);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
        }
        try {
            cimom.deleteInstance(zone("Europe/Berlin"));
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
        }
    }
}
