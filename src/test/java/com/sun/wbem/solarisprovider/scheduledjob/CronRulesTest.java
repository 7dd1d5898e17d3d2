/*
 * Tests two parts of the scheduled job provider directly. NameFilter matches crontab rows against
 * a job name, and CronLog reads the cron log to report a job's latest run. The default locale is
 * forced to US for each test and restored afterwards, because the status text holds dates whose
 * format follows the locale. The provider is initialized with an admin object manager before any
 * CronLog is built from it.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.wbem.solarisprovider.ScratchRoot;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NameFilter's names of crontab rows and CronLog's job status rules.
 */
public class CronRulesTest extends ScratchRoot {

    /**
     * Captured when the test object is made, before start changes it, so restore can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private ScheduledJobProvider provider = new ScheduledJobProvider();

    @Before
    public void start() throws Exception {
        Locale.setDefault(Locale.US);
        provider.initialize(cimom("admin"));
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    /** A crontab row as the table reads it. */
    private static DirectoryRow row(TableDefinitions defs, String... cols) throws Exception {
        // The row is sized from the crontab definitions, columns are numbered from 1, and columns
        // not given stay unset.
        DirectoryRow row = new DirectoryRow(defs.getNumberOfColumns());
        for (int i = 0; i < cols.length; i++) {
            row.putColumn(i + 1, cols[i]);
        }
        return row;
    }

    @Test
    public void namesOfRows() throws Exception {
        // Definitions of the crontab table from a File directory table; matchRow needs them to
        // find each column.
        TableDefinitions defs =
            DirectoryTableFactory.getDirectoryTableInstance("File", "", "")
                .getTableDefinitionsInstance();
        defs.loadTableDefinitions("crontab");
        CrontabEntries entry = new CrontabEntries(1);
        // An entry for alice running /usr/bin/backup with no given name, so getName has to make
        // one.
        entry.setEntry(1, "alice", "", "/usr/bin/backup", "2", "30", "1", "*", "*", "");
        String generated = entry.getName(1);
        assertTrue(generated, NameFilter.isGeneratedName(generated));
        // the name made from an entry finds the row written from it, and no other
        NameFilter filter = new NameFilter(generated);
        // The matching row has 30 before 2, the reverse of their order in setEntry, and 1 in the
        // fifth column; a 2 there, or 30 and 2 swapped, makes it miss.
        assertTrue(filter.matchRow(row(defs, "30", "2", "*", "*", "1", "/usr/bin/backup", ""),
                                   defs));
        assertFalse(filter.matchRow(row(defs, "30", "2", "*", "*", "2", "/usr/bin/backup", ""),
                                    defs));
        assertFalse(filter.matchRow(row(defs, "2", "30", "*", "*", "1", "/usr/bin/backup", ""),
                                    defs));
        // a given name is the row's comment
        NameFilter named = new NameFilter("nightly");
        // Between these two rows, which differ only in the seventh column, that comment column
        // decides the match.
        assertTrue(named.matchRow(row(defs, "0", "1", "*", "*", "*", "/x", "nightly"), defs));
        assertFalse(named.matchRow(row(defs, "0", "1", "*", "*", "*", "/x", "weekly"), defs));
    }

    private String status(String log, String owner, String command) throws Exception {
        // A null log leaves the log file as it is. Each call builds a fresh CronLog and
        // initializes and loads it, in that order, before asking, so it always reads the current
        // file.
        if (log != null) {
            write("/var/cron/log", log);
        }
        CronLog cronLog = new CronLog(provider);
        cronLog.initialize();
        cronLog.loadCronLog();
        return cronLog.getCronLogJobStatus(owner, command);
    }

    @Test
    public void statusOfJobs() throws Exception {
        // Two runs of alice's backup: 1234 started and ended with rc=1, and 1300 started with no
        // end line. root's rdate has only a start.
        String log = "! *** cron started ***   pid = 100 Thu Mar 14 09:00:00 2002\n"
            + ">  CMD: /usr/bin/backup  # full\n>  alice 1234 c Mon Mar 18 02:30:00 2002\n"
            + ">  CMD: /usr/bin/rdate\n>  root 1240 c Mon Mar 18 03:00:00 2002\n"
            + "<  alice 1234 c Mon Mar 18 02:30:05 2002 rc=1\n"
            + ">  CMD: /usr/bin/backup\n>  alice 1300 c Tue Mar 19 02:30:00 2002\n";
        // the newest run counts; one still running shows its process
        String running = status(log, "alice", "/usr/bin/backup");
        assertTrue(running, running.startsWith("Started 3/19/02")
                   && running.endsWith(" as process 1300"));
        // a run that ended shows its end and exit code, matched by owner and process
        String finished = status(log.substring(0, log.lastIndexOf(">  CMD:")), "alice",
                                 "/usr/bin/backup");
        assertTrue(finished, finished.startsWith("Finished 3/18/02")
                   && finished.endsWith(" with exit code 1"));
        assertTrue(status(log, "root", "/usr/bin/rdate").startsWith("Started 3/18/02"));
        // Owner and command must match together, and root never ran backup.
        assertNull(status(log, "root", "/usr/bin/backup"));
        // With no log file at all, the status is null rather than an error.
        new java.io.File(root, "/var/cron/log").delete();
        assertNull(status(null, "alice", "/usr/bin/backup"));
    }
}
