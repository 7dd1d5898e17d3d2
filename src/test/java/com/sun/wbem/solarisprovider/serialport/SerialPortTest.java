/*
 * Tests serial ports through the object manager, driven by a scratch /etc/saf/pmtab holding two
 * ttymon port services and one listen service, and by a user_attr that grants admin every
 * authorization and reader only the serial read right. Port instances are keyed by DeviceID. The
 * tests check what enumeration, getInstance and WQL return, that DisablePortService rewrites
 * pmtab, and that both calls are refused without the matching authorization while leaving pmtab
 * untouched.
 */
package com.sun.wbem.solarisprovider.serialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMSecurityException;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_SerialPort through the object manager, on a scratch port service table that the
 * pmadm stand-in (stubs/bin/usr/sbin/pmadm, installed by stubs/install.sh) keeps.
 */
public class SerialPortTest extends ScratchRoot {

    /**
     * Besides the names and devices, this line differs from TTYB in its flags field, u against ux,
     * and in its trailing comment. The tests expect ttya to read ServiceEnabled TRUE and Comment
     * "Terminal on port a". The "\\:" puts a backslash-escaped colon into the prompt field.
     */
    static final String TTYA = "zsmon:ttymon:ttya:u:root:reserved:reserved:reserved:/dev/term/a:"
        + "I::/usr/bin/login::9600:ldterm,ttcompat:login\\: ::vt100:y:#Terminal on port a\n";
    /**
     * Empty comment after "#", read back as Comment "". Its flags field is "ux", and the port
     * reads ServiceEnabled FALSE.
     */
    static final String TTYB = "zsmon:ttymon:ttyb:ux:root:reserved:reserved:reserved:/dev/term/b:"
        + "I::/usr/bin/login::9600:ldterm,ttcompat:login\\: ::vt100:y:#\n";
    /**
     * A listen service rather than a ttymon one. It sits between the two ports in pmtab but is not
     * counted as a port, since enumeration yields two instances.
     */
    static final String LISTEN = "tcp:listen:lp:::root:reserved:reserved:reserved:p:"
        + "/var/spool/lp/fifos/listenS5#print service\n";
    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_SerialPort", "root/cimv2");

    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        // The order is ttya, listen, ttyb. The enumeration test relies on the ports coming back in
        // file order, with port b second.
        write("/etc/saf/pmtab", TTYA + LISTEN + TTYB);
        // admin holds every solaris.* right. reader can read ports but not delete a port service,
        // and nobody has no entry at all.
        write("/etc/user_attr", "admin::::auths=solaris.*\n"
              + "reader::::auths=solaris.admin.serialmgr.read\n");
        cimom = cimom("admin");
    }

    private static CIMObjectPath port(String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_SerialPort", "root/cimv2");
        op.addKey("DeviceID", new CIMValue(name));
        return op;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void enumerateGetAndQuery() throws Exception {
        // Three pmtab lines give two ports, because the listen line is left out.
        assertEquals(2, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        List all = Collections.list(cimom.enumerateInstances(CLASS, true, false, false, false,
                                                             null));
        assertEquals("b", value((CIMInstance) all.get(1), "DeviceID"));
        assertEquals(Boolean.FALSE, value((CIMInstance) all.get(1), "ServiceEnabled"));
        assertEquals("", value((CIMInstance) all.get(1), "Comment"));
        CIMInstance a = cimom.getInstance(port("a"), false, false, false, null);
        assertEquals("zsmon", value(a, "PortMonitor"));
        assertEquals("ttya", value(a, "ServiceTag"));
        assertEquals("Terminal on port a", value(a, "Comment"));
        assertEquals(Boolean.TRUE, value(a, "ServiceEnabled"));
        assertEquals("Solaris_SerialPort", value(a, "CreationClassName"));
        // The query projects ServiceTag and filters on DeviceID, so exactly port b's row comes
        // back.
        List found = Collections.list(cimom.execQuery(CLASS,
            "SELECT ServiceTag FROM Solaris_SerialPort WHERE DeviceID = 'b'", "WQL"));
        assertEquals(1, found.size());
        assertEquals("ttyb", value((CIMInstance) found.get(0), "ServiceTag"));
        try {
            cimom.getInstance(port("c"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            // An unknown port fails with the message "No serial port c." as the first exception
            // parameter.
            assertEquals("No serial port c.", e.getParams()[0]);
        }
    }

    @Test
    public void disablePortServiceRemovesTheService() throws Exception {
        // The method returns Boolean TRUE and deletes port a's pmtab line outright rather than
        // only flagging it disabled, as the file and count checks below show.
        assertEquals(Boolean.TRUE, cimom.invokeMethod(port("a"), "DisablePortService",
                                                      new Vector(), new Vector()).getValue());
        assertEquals(LISTEN + TTYB, read("/etc/saf/pmtab"));
        assertEquals(1, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        try {
            // The service is gone, so disabling it again fails the same way a lookup of an unknown
            // port does.
            cimom.invokeMethod(port("a"), "DisablePortService", new Vector(), new Vector());
            fail();
        } catch (CIMException e) {
            assertEquals("No serial port a.", e.getParams()[0]);
        }
    }

    @Test
    public void rightsAreChecked() throws Exception {
        try {
            // reader has the read right only. The refusal names the missing authorization as its
            // first parameter.
            cimom("reader").invokeMethod(port("a"), "DisablePortService", new Vector(),
                                         new Vector());
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.admin.serialmgr.delete", e.getParams()[0]);
        }
        try {
            // A user with no user_attr entry is refused even a read, naming the read
            // authorization.
            cimom("nobody").getInstance(port("a"), false, false, false, null);
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.admin.serialmgr.read", e.getParams()[0]);
        }
        // Neither refused call may change pmtab.
        assertEquals(TTYA + LISTEN + TTYB, read("/etc/saf/pmtab"));
    }
}
