/*
 * Tests the sound device provider against scratch files under /proc/asound, the cards listing and
 * the driver version line, which card writes. At most one instance exists, keyed by DeviceID
 * /dev/audio. Its name, configuration and version come from those files, and its manufacturer
 * depends on the driver field. With no cards file there are no instances, and getInstance returns
 * null rather than throwing.
 */
package com.sun.wbem.solarisprovider.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Collections;
import java.util.List;

import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;

import org.junit.Test;

/**
 * Solaris_SoundDevice through the object manager, on a scratch proc/asound.
 */
public class SoundDeviceTest extends ScratchRoot {

    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_SoundDevice", "root/cimv2");

    private static CIMObjectPath device(String id) {
        CIMObjectPath op = new CIMObjectPath("Solaris_SoundDevice", "root/cimv2");
        op.addKey("DeviceID", new CIMValue(id));
        return op;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    /**
     * Writes a cards file with one card, index 0, whose bracketed id is padded with spaces and
     * whose driver field is the argument, followed by an indented description line. It also writes
     * a one-line version file. DeviceName is expected to be the driver and the trimmed id joined
     * by a comma, for example "HDA-Intel,PCH". Configuration is the second line with its
     * indentation removed.
     */
    private void card(String driver) throws Exception {
        write("/proc/asound/cards", " 0 [PCH            ]: " + driver + " - HDA Intel PCH\n"
              + "                      HDA Intel PCH at 0xf7f10000 irq 30\n");
        write("/proc/asound/version", "Advanced Linux Sound Architecture Driver Version k6.1.\n");
    }

    @Test
    public void enumerateAndGetTheCard() throws Exception {
        card("HDA-Intel");
        Cimom cimom = cimom("admin");
        List all = Collections.list(cimom.enumerateInstances(CLASS, true, false, false, false,
                                                             null));
        assertEquals(1, all.size());
        CIMInstance ci = (CIMInstance) all.get(0);
        assertEquals("/dev/audio", value(ci, "DeviceID"));
        assertEquals("HDA-Intel,PCH", value(ci, "DeviceName"));
        // The HDA-Intel driver gives no known vendor, so Manufacturer falls back to "unknown".
        assertEquals("unknown", value(ci, "Manufacturer"));
        assertEquals("HDA Intel PCH at 0xf7f10000 irq 30", value(ci, "Configuration"));
        assertEquals("Advanced Linux Sound Architecture Driver Version k6.1.",
                     value(ci, "Version"));
        // a DeviceID other than the device's names no instance, and does not stay with the
        // provider
        assertNull(cimom.getInstance(device("/dev/other"), false, false, false, null));
        // The DeviceID key of the enumerated name is /dev/audio, and that name leads back to the
        // same instance.
        CIMObjectPath name = (CIMObjectPath) cimom.enumerateInstanceNames(CLASS).nextElement();
        assertEquals("/dev/audio",
                     ((CIMProperty) name.getKeys().elementAt(0)).getValue().getValue());
        assertEquals("/dev/audio", value(cimom.getInstance(name, false, false, false, null),
                                         "DeviceID"));
    }

    @Test
    public void vendorAndMissingCard() throws Exception {
        // The object manager is made before any cards file exists.
        Cimom cimom = cimom("admin");
        // With no cards file, both enumerations are empty and getInstance gives null.
        assertFalse(cimom.enumerateInstanceNames(CLASS).hasMoreElements());
        assertFalse(cimom.enumerateInstances(CLASS, true, false, false, false, null)
                    .hasMoreElements());
        assertNull(cimom.getInstance(device("/dev/audio"), false, false, false, null));
        // Written after the object manager already exists. The lookup below still sees the card,
        // so the files are read at call time rather than at startup. The SUNW driver maps to a
        // named manufacturer.
        card("SUNW");
        assertEquals("Sun Microsystems, Inc.", value(cimom.getInstance(
            device("/dev/audio"), false, false, false, null), "Manufacturer"));
    }
}
