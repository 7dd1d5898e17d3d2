/*
 * Tests the print-job and association providers through the object manager, queuing and cancelling
 * jobs with the lp and cancel commands. Before each test queueJobs connects as admin and queues
 * two 3000-byte jobs on office, keeping their request ids in first and second; cancelJobs cancels
 * both afterwards. Small helpers build class paths, add keys, unwrap property values and find an
 * instance by a property value. The tests compare enumeration with getInstance, read queue
 * positions and acceptance from object paths, and check which rights association writes need.
 */
package com.sun.wbem.solarisprovider.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMSecurityException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The printer providers through the object manager, on the print system that stubs/cups.sh
 * sets up: the queue "office" accepts jobs, "archive" rejects them, both hold their jobs. Each
 * test queues two jobs of its own on office and cancels them afterwards.
 */
public class PrinterTest extends ScratchRoot {

    private Cimom cimom;
    /**
     * Request ids as lp prints them, such as office-12; set by queueJobs and handed to cancel.
     */
    private String first;
    private String second;

    /**
     * Returns only the first output line, with stderr merged in; the rest is read to the end so
     * the process cannot stall on a full pipe, and a zero exit status is asserted.
     */
    private static String run(String[] cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String out = in.readLine();
        while (in.readLine() != null) {
        }
        assertEquals(0, p.waitFor());
        return out;
    }

    /** Queues a file of 3000 bytes on office; returns the request id. */
    private String queue() throws Exception {
        // new char[3000] holds 3000 NUL characters, each replaced by x.
        File f = write("/job.txt", new String(new char[3000]).replace('\0', 'x'));
        // "request id is office-12 (1 file(s))"
        return run(new String[] {"lp", "-d", "office", f.getPath()}).split(" ")[3];
    }

    @Before
    public void queueJobs() throws Exception {
        cimom = cimom("admin");
        first = queue();
        second = queue();
    }

    @After
    public void cancelJobs() throws Exception {
        run(new String[] {"cancel", first, second});
    }

    private static CIMObjectPath path(String cls) {
        return new CIMObjectPath(cls, "root/cimv2");
    }

    /** The path with one more key. */
    private static CIMObjectPath key(CIMObjectPath op, String key, Object value) {
        // Changes op itself and returns it, so nested calls build one path with several keys and a
        // path must not be reused across calls.
        op.addKey(key, new CIMValue(value));
        return op;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    private List instances(String cls) throws Exception {
        return Collections.list(cimom.enumerateInstances(path(cls), true, false, false, false,
                                                         null));
    }

    /** The instance whose property holds the value. */
    private static CIMInstance find(List instances, String name, Object v) {
        // Uses v.equals, so v must be non-null and of the property value's type; a miss fails with
        // the whole list in the message.
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance ci = (CIMInstance) instances.get(i);
            if (v.equals(value(ci, name))) {
                return ci;
            }
        }
        throw new AssertionError(name + " " + v + " not in " + instances);
    }

    @Test
    public void printJobsTellSizeOwnerOriginationQueueAndStatus() throws Exception {
        // Stays null if first is not among the names, and the assertion below then throws
        // NullPointerException.
        CIMObjectPath name = null;
        List names = Collections.list(cimom.enumerateInstanceNames(path("Solaris_PrintJob")));
        for (int i = 0; i < names.size(); i++) {
            CIMObjectPath op = (CIMObjectPath) names.get(i);
            if (op.toString().indexOf("JobID=\"" + first + "\"") >= 0) {
                name = op;
            }
        }
        assertTrue(name.toString().indexOf("QueueName=\"office\"") >= 0);

        CIMInstance job = find(instances("Solaris_PrintJob"), "JobID", first);
        CIMInstance got = cimom.getInstance(name, false, false, false, null);
        for (int i = 0; i < 2; i++) {
            CIMInstance ci = i == 0 ? job : got;
            // The 3000-byte job is reported as 3072, that is 3 × 1024.
            assertEquals(new UnsignedInt32(3072), value(ci, "JobSize"));
            assertEquals(System.getProperty("user.name"), value(ci, "Owner"));
            // JobOrigination is expected to equal the job's own SystemName.
            assertEquals(value(ci, "SystemName"), value(ci, "JobOrigination"));
            assertEquals("office", value(ci, "QueueName"));
            assertEquals("Stopped", value(ci, "Status"));
            assertEquals("Solaris_PrintQueue", value(ci, "QueueCreationClassName"));
        }
        // a path without JobID, which takes no JobID of the request before, and a job not queued
        for (int i = 0; i < 2; i++) {
            try {
                // The paths are rebuilt on each pass, because key changes its argument.
                cimom.getInstance(key(i == 1 ? key(path("Solaris_PrintJob"), "JobID", "office-0")
                                      : path("Solaris_PrintJob"), "QueueName", "office"),
                                  false, false, false, null);
                fail();
            } catch (CIMException e) {
                assertEquals(CIMException.CIM_ERR_FAILED, e.getID());
            }
        }
    }

    @Test
    public void printerInfoIsUnknownWhenTheLibraryDoesNotLoad() throws Exception {
        // Called directly, getInfo uses the library as loaded; the same method is then invoked by
        // reflection on the class copy from reloaded, which answers unknown.
        assertEquals("Stopped", Solaris_PrtNative.getInfo("office", "Status"));
        assertEquals("unknown", reloaded(Solaris_PrtNative.class).getMethod(
            "getInfo", String.class, String.class).invoke(null, "office", "Status"));
    }

    @Test
    public void owningPrintQueueGivesEachJobItsQueueAndPosition() throws Exception {
        CIMObjectPath cls = path("Solaris_OwningPrintQueue");
        List names = Collections.list(cimom.enumerateInstanceNames(cls));
        List instances = instances("Solaris_OwningPrintQueue");
        assertEquals(names.size(), instances.size());
        CIMInstance one = null;
        CIMInstance two = null;
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance ci = (CIMInstance) instances.get(i);
            String job = value(ci, "Dependent").toString();
            // The Dependent reference quotes the JobID, so searching with the quotes keeps
            // office-1 from matching office-12.
            one = job.indexOf("\"" + first + "\"") >= 0 ? ci : one;
            two = job.indexOf("\"" + second + "\"") >= 0 ? ci : two;
        }
        assertEquals("Solaris_PrintQueue.QueueName=\"office\":",
                     value(one, "Antecedent").toString());
        long position = ((UnsignedInt32) value(one, "QueuePosition")).longValue();
        // The second job must sit exactly one position after the first.
        assertEquals(new UnsignedInt32(position + 1), value(two, "QueuePosition"));

        // the position is read from the job's path, wherever it stands among the keys
        CIMObjectPath job = key(key(path("Solaris_PrintJob"), "JobID", second),
                                "QueuePosition", new UnsignedInt32(position + 1));
        // Antecedent is itself a path, passed as a reference-valued key.
        CIMObjectPath op = key(key(path("Solaris_OwningPrintQueue"), "Antecedent",
            key(path("Solaris_PrintQueue"), "QueueName", "office")), "Dependent", job);
        assertEquals(new UnsignedInt32(position + 1),
                     value(cimom.getInstance(op, false, false, false, null), "QueuePosition"));
    }

    @Test
    public void owningPrintQueueWritesNeedPrinterRights() throws Exception {
        CIMObjectPath op = path("Solaris_OwningPrintQueue");
        CIMInstance ci = new CIMInstance("Solaris_OwningPrintQueue");
        Cimom reader = cimom("reader");
        // Create, set and delete are each tried by reader and then by admin; reader must fail on
        // rights naming solaris.admin.printer.delete for deletion and solaris.admin.printer.modify
        // otherwise, while admin passes the check and gets CIM_ERR_NOT_SUPPORTED.
        for (int i = 0; i < 3; i++) {
            for (int as = 0; as < 2; as++) {
                Cimom c = as == 0 ? reader : cimom;
                try {
                    if (i == 0) {
                        c.createInstance(op, ci);
                    } else if (i == 1) {
                        c.setInstance(op, ci);
                    } else {
                        c.deleteInstance(op);
                    }
                    fail();
                } catch (CIMSecurityException e) {
                    assertEquals(0, as);
                    assertEquals(i == 2 ? "solaris.admin.printer.delete"
                                 : "solaris.admin.printer.modify", e.getParams()[0]);
                } catch (CIMException e) {
                    assertEquals(1, as);
                    assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
                }
            }
        }
    }

    @Test
    public void printerServicingQueuePairsEachPrinterWithItsQueue() throws Exception {
        List instances = instances("Solaris_PrinterServicingQueue");
        // Enumerated instances and names must agree in count.
        assertEquals(instances.size(), Collections.list(cimom.enumerateInstanceNames(
            path("Solaris_PrinterServicingQueue"))).size());
        for (int i = 0; i < 2; i++) {
            String q = i == 0 ? "office" : "archive";
            // Each queue is found through its Dependent reference, and the Antecedent must be the
            // Solaris_Printer whose DeviceID is the queue name.
            CIMInstance ci = find(instances, "Dependent",
                                  key(path("Solaris_PrintQueue"), "Name", q));
            assertTrue(value(ci, "Antecedent").toString().startsWith("Solaris_Printer."));
            assertTrue(value(ci, "Antecedent").toString().indexOf("DeviceID=\"" + q + "\"") > 0);
        }
    }

    @Test
    public void queueForPrintServiceTellsWhetherTheQueueAccepts() throws Exception {
        List names = Collections.list(cimom.enumerateInstanceNames(
            path("Solaris_QueueForPrintService")));
        assertEquals(names.size(), instances("Solaris_QueueForPrintService").size());
        // Counts only office and archive, which makes the check hold even if other services are
        // listed; office accepts jobs and archive does not.
        int seen = 0;
        for (int i = 0; i < names.size(); i++) {
            CIMInstance ci = cimom.getInstance((CIMObjectPath) names.get(i), false, false, false,
                                               null);
            String service = value(ci, "Dependent").toString();
            // The reference string begins with its class name, so a DeviceID match is never at
            // index 0 and > 0 suffices.
            boolean office = service.indexOf("DeviceID=\"office\"") > 0;
            if (office || service.indexOf("DeviceID=\"archive\"") > 0) {
                assertEquals(Boolean.valueOf(office), value(ci, "QueueAcceptingFromService"));
                seen++;
            }
        }
        assertEquals(2, seen);
        // the queue is read from the service's path, wherever its DeviceID stands
        CIMObjectPath service = key(key(path("Solaris_PrintService"), "SystemName", "host"),
                                    "DeviceID", "office");
        // Here the answer rests on DeviceID office; SystemName is just "host".
        CIMInstance ci = cimom.getInstance(key(key(path("Solaris_QueueForPrintService"),
            "Antecedent", key(path("Solaris_PrintQueue"), "Name", "office")), "Dependent",
            service), false, false, false, null);
        assertEquals(Boolean.TRUE, value(ci, "QueueAcceptingFromService"));
    }
}
