/*
 * Tests scheduled cron jobs through the object manager, working on scratch copies of passwd,
 * group, cron.deny and the cron log, and on the machine's real crontab spool. Each test gets a
 * fresh object manager as the user admin from populate. restore puts back the default locale and
 * time zone and deletes the two test crontabs. Jobs are built with job and uint16s, addressed by
 * path with the Owner and Name keys, and checked both through the returned instances and through
 * the crontab text that crontab reads back.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.client.CIMSecurityException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_ScheduledJob_Cron through the object manager, on a scratch passwd and cron log. The
 * crontabs are the machine's own, /var/spool/cron/crontabs/cimtest1 and cimtest2 (users no real
 * account is): each test removes them.
 */
public class ScheduledJobTest extends ScratchRoot {

    /**
     * Path with no keys, used wherever the whole class is meant: createInstance, enumerations and
     * queries.
     */
    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_ScheduledJob_Cron", "root/cimv2");
    static final String CRONTABS = "/var/spool/cron/crontabs/";
    /**
     * One finished run in cron's log format: a CMD line, a start line for cimtest1 with pid 1234,
     * and a finish line with rc=0. createInstanceAndReadItBack expects JobStatus to be built from
     * the finish line, giving "Finished 3/18/02 ... with exit code 0" once populate has set the US
     * locale.
     */
    static final String LOG = ">  CMD: /usr/bin/backup\n"
        + ">  cimtest1 1234 c Mon Mar 18 02:30:00 2002\n"
        + "<  cimtest1 1234 c Mon Mar 18 02:30:05 2002 rc=0\n";

    /**
     * JUnit makes a new instance for each test, so these fields capture the defaults just before
     * that test runs. The anRdateJobKeepsTheTimeZone test changes the default zone through the
     * provider, and populate changes the locale.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        // The expected JobStatus text depends on locale date formatting, so the locale is fixed to
        // US.
        Locale.setDefault(Locale.US);
        // Only cimtest1 and cimtest2 exist as accounts, so cimtest3 in refusedOwners is an unknown
        // user.
        write("/etc/passwd", "cimtest1:x:1001:100::/nonexistent:/bin/sh\n"
              + "cimtest2:x:1002:100::/nonexistent:/bin/sh\n");
        write("/etc/group", "users::100:\n");
        write("/etc/default/cron", "");
        // cimtest2 is denied cron, so creating a job for it fails until refusedOwners also writes
        // a cron.allow.
        write("/etc/cron.d/cron.deny", "cimtest2\n");
        write("/var/cron/log", LOG);
        cimom = cimom("admin");
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
        // The crontabs are outside the scratch root and would outlive the test. File.delete simply
        // returns false when a test never made one.
        new File(CRONTABS + "cimtest1").delete();
        new File(CRONTABS + "cimtest2").delete();
    }

    /** The machine's crontab of an owner. */
    private static String crontab(String owner) throws Exception {
        // Reads the whole crontab with the platform default charset and returns it exactly,
        // trailing newline included.
        return new String(Files.readAllBytes(new File(CRONTABS + owner).toPath()));
    }

    /**
     * Builds the Vector of UnsignedInt16 that the array properties take. For example, uint16s(0,
     * 15) holds two values and comes out as the crontab field "0,15".
     */
    static Vector uint16s(int... values) {
        Vector v = new Vector();
        for (int i = 0; i < values.length; i++) {
            v.addElement(new UnsignedInt16(values[i]));
        }
        return v;
    }

    /**
     * A null name, minutes or hours leaves that property null. The tests show a null Minutes or
     * Hours written as "*", and a null Name written with no "#name" suffix. DaysOfTheWeek is
     * always {1}, which is why every expected entry has 1 as its fifth field.
     */
    static CIMInstance job(String owner, String name, String command, Vector minutes,
                           Vector hours) {
        CIMInstance ci = new CIMInstance("Solaris_ScheduledJob_Cron");
        ci.setProperty("Owner", new CIMValue(owner));
        ci.setProperty("Name", name == null ? null : new CIMValue(name));
        ci.setProperty("Command", new CIMValue(command));
        ci.setProperty("Minutes", minutes == null ? null : new CIMValue(minutes));
        ci.setProperty("Hours", hours == null ? null : new CIMValue(hours));
        ci.setProperty("DaysOfTheWeek", new CIMValue(uint16s(1)));
        return ci;
    }

    /**
     * Full key of one job: the owner whose crontab holds it, and the job's name.
     */
    private static CIMObjectPath path(String owner, String name) {
        CIMObjectPath op = new CIMObjectPath("Solaris_ScheduledJob_Cron", "root/cimv2");
        op.addKey("Owner", new CIMValue(owner));
        op.addKey("Name", new CIMValue(name));
        return op;
    }

    /**
     * Unwraps property, CIMValue and Java object in turn. It throws NullPointerException if the
     * instance lacks the property.
     */
    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void createInstanceAndReadItBack() throws Exception {
        // No Name is given, so the returned path carries whatever name the provider assigned. The
        // enumeration below must hold exactly that one path.
        CIMObjectPath name = cimom.createInstance(CLASS, job("cimtest1", null, "/usr/bin/backup",
                                                             uint16s(30), uint16s(2)));
        assertEquals("30 2 * * 1 /usr/bin/backup\n", crontab("cimtest1"));
        assertEquals(Collections.singletonList(name),
                     Collections.list(cimom.enumerateInstanceNames(CLASS)));
        CIMInstance ci = cimom.getInstance(name, false, false, false, null);
        assertEquals("/usr/bin/backup", value(ci, "Command"));
        assertEquals(uint16s(30), value(ci, "Minutes"));
        assertEquals(uint16s(2), value(ci, "Hours"));
        // DaysOfTheMonth was never set and is "*" in the crontab, so it reads back as all 31 days.
        assertEquals(31, ((Vector) value(ci, "DaysOfTheMonth")).size());
        String status = (String) value(ci, "JobStatus");
        assertTrue(status, status.startsWith("Finished 3/18/02")
                   && status.endsWith(" with exit code 0"));
        List all = Collections.list(cimom.enumerateInstances(CLASS, true, false, false, false,
                                                             null));
        assertEquals(1, all.size());
        // A deep enumeration must compute the same status from the log as getInstance.
        assertEquals(value(ci, "JobStatus"), value((CIMInstance) all.get(0), "JobStatus"));
        // The WQL filter on Command must match the one job and exclude a different command.
        assertEquals(1, Collections.list(cimom.execQuery(CLASS,
            "SELECT * FROM Solaris_ScheduledJob_Cron WHERE Command = '/usr/bin/backup'", "WQL"))
            .size());
        assertEquals(0, Collections.list(cimom.execQuery(CLASS,
            "SELECT * FROM Solaris_ScheduledJob_Cron WHERE Command = '/usr/bin/other'", "WQL"))
            .size());
    }

    @Test
    public void setAndDeleteInstance() throws Exception {
        // The entry's trailing "#nightly" comment is what gives the job its name. The leading
        // comment line checks that unrelated lines survive rewrites.
        Files.write(new File(CRONTABS + "cimtest1").toPath(),
                    "# cimtest1\n30 2 * * 1 /usr/bin/backup #nightly\n".getBytes());
        CIMInstance change = new CIMInstance("Solaris_ScheduledJob_Cron");
        change.setProperty("Minutes", new CIMValue(uint16s(0, 15)));
        change.setProperty("Hours", new CIMValue(uint16s(4)));
        // The change holds only Minutes and Hours. The expected text shows that the command, the
        // day of week and the name comment are kept, and only the first two fields are rewritten.
        cimom.setInstance(path("cimtest1", "nightly"), change);
        assertEquals("# cimtest1\n0,15 4 * * 1 /usr/bin/backup #nightly\n", crontab("cimtest1"));
        // Removes just the job's line and leaves the comment line in place.
        cimom.deleteInstance(path("cimtest1", "nightly"));
        assertEquals("# cimtest1\n", crontab("cimtest1"));
        try {
            cimom.getInstance(path("cimtest1", "nightly"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }
    }

    @Test
    public void refusedOwners() throws Exception {
        try {
            // Refused because cron.deny lists cimtest2. The exception carries the owner as its
            // first parameter.
            cimom.createInstance(CLASS, job("cimtest2", null, "/usr/bin/backup", null, null));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("cimtest2", e.getParams()[0]);
        }
        try {
            // cimtest3 has no passwd entry. This is reported as a plain CIMException whose
            // parameter is "LM_7699 cimtest3".
            cimom.createInstance(CLASS, job("cimtest3", null, "/usr/bin/backup", null, null));
            fail();
        } catch (CIMException e) {
            assertEquals("LM_7699 cimtest3", e.getParams()[0]);
        }
        // where cron.allow exists, only the users it lists may have jobs
        write("/etc/cron.d/cron.allow", "cimtest2\n");
        // Succeeds although cron.deny still lists cimtest2, so an existing cron.allow decides
        // ahead of cron.deny.
        cimom.createInstance(CLASS, job("cimtest2", null, "/usr/bin/backup", null, null));
        try {
            cimom.createInstance(CLASS, job("cimtest1", null, "/usr/bin/backup", null, null));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("cimtest1", e.getParams()[0]);
        }
        // Only the cimtest2 job was written. Its null minutes and hours became "*".
        assertEquals("* * * * 1 /usr/bin/backup\n", crontab("cimtest2"));
    }

    @Test
    public void createRefusesWhatNoNameCouldReadBack() throws Exception {
        // a job_ name that is no checksum: the entry is named by its fields, the name is unknown
        CIMObjectPath made = cimom.createInstance(CLASS, job("cimtest1", "job_backup",
                                                             "/usr/bin/backup", null, null));
        // The returned key must not carry the unusable name. Deleting by that name below fails and
        // deleting by the returned key works.
        assertTrue(made.toString(), !made.toString().contains("job_backup"));
        try {
            cimom.deleteInstance(path("cimtest1", "job_backup"));
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }
        cimom.deleteInstance(made);
        try {
            // An empty command cannot form a crontab entry, so it is refused as an invalid
            // parameter.
            cimom.createInstance(CLASS, job("cimtest1", null, "", null, null));
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_INVALID_PARAMETER, e.getID());
        }
        cimom.createInstance(CLASS, job("cimtest1", "n", "/bin/a", null, null));
        try {
            // A second job with the same owner and name is refused. The crontab keeps only the
            // first, tagged "#n".
            cimom.createInstance(CLASS, job("cimtest1", "n", "/bin/b", null, null));
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_ALREADY_EXISTS, e.getID());
        }
        assertEquals("* * * * 1 /bin/a #n\n", crontab("cimtest1"));
    }

    @Test
    public void anRdateJobKeepsTheTimeZone() throws Exception {
        // Solaris_SystemTimeZone is keyed by a reference to a Solaris_TimeZone path, which names
        // the zone to set.
        CIMObjectPath tz = new CIMObjectPath("Solaris_TimeZone", "root/cimv2");
        tz.addKey("StandardName", new CIMValue("Asia/Tokyo"));
        tz.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
        CIMObjectPath setting = new CIMObjectPath("Solaris_SystemTimeZone", "root/cimv2");
        setting.addKey("Setting", new CIMValue(tz));
        // A job running /usr/bin/rdate exists while the zone change below is attempted.
        CIMObjectPath rdate = cimom.createInstance(CLASS, job("cimtest1", "sync", "/usr/bin/rdate",
                                                              uint16s(0), uint16s(3)));
        try {
            // A null instance is passed because the new zone travels in the key. The change is
            // refused as not supported while the rdate job exists.
            cimom.setInstance(setting, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
        }
        cimom.deleteInstance(rdate);
        // Once the rdate job is deleted, the same request succeeds and writes /etc/TIMEZONE. It
        // also moves the JVM default zone, which restore puts back.
        cimom.setInstance(setting, null);
        assertEquals("TZ=Asia/Tokyo\n", read("/etc/TIMEZONE"));
    }
}
