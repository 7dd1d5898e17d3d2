package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.utility.directorytable.DirectoryFilter;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.wbem.cim.CIMException;

/**
 * Reads the cron log and records one status string per owner and command, taken from the most
 * recent run within the scanned lines.
 */
public class CronLog
{
    // Cron (or at) command details
    // "<" and ">" is the indication if the command started or ended
    // >  CMD: /usr/bin/ls -l  >> /var/cron/log 2>&1
    // <  root 22050 c rc=0
    private static String CRON_LOG_FILE = "/var/cron/log";
    private static String CRON_LOG_COMMAND_PREFIX = ">  CMD: ";
    private static String CRON_LOG_ENDJOB_PREFIX = "<  ";
    private static String CRON_LOG_RETURNCODE_PREFIX = "rc=";
    private static int MAX_LOG_LINES = 250;  // screen the top of this many entries in DirectoryRow
    private static String JOB_EVENTS_REGEXP = "^[><].*";

    // where job status information is stored
    private String inDateFormatString = null;
    /**
     * Dates are re-shown in the default locale's short date and time style.
     */
    private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private String jobStateUnknown = null;
    private String jobStateFinished1 = null;
    private String jobStateFinished2 = null;
    private String jobStateStarted1 = null;
    private String jobStateStarted2 = null;

    private ScheduledJobProvider provHandle = null;

    private DirectoryTable cronLog = null;
    private DirectoryRow logRows = null; // linear list of rows of strings for jobs (and other cron processes)
    private TableDefinitions cronLogTableDefs = null;

    private int lineCol = 0;
    private Hashtable jobEvents = null;

    private boolean dataLoaded = false;

    private SimpleDateFormat inDateFormat = null;

    public CronLog(ScheduledJobProvider handle)
    {
        provHandle = handle;
        inDateFormatString = provHandle.getMessage("LM_LABEL_SCHEDULEDJOB_IN_DATE_FORMAT");
        jobStateUnknown = provHandle.getMessage("LM_LABEL_SCHEDULEDJOB_STATE_UNKNOWN");
        jobStateFinished1 = provHandle.getMessage("LM_LABEL_SCHEDULEDJOB_STATE_FINISHED1");
        jobStateFinished2 = provHandle.getMessage("LM_LABEL_SCHEDULEDJOB_STATE_FINISHED2");
        jobStateStarted1 = provHandle.getMessage("LM_LABEL_SCHEDULEDJOB_STATE_STARTED1");
        jobStateStarted2 = provHandle.getMessage("LM_LABEL_SCHEDULEDJOB_STATE_STARTED2");
        // The input pattern comes from the message catalog and must match the time text that cron
        // writes to the log.
        inDateFormat = new SimpleDateFormat(inDateFormatString);
    }

    public void initialize() throws CIMException
    {
        try
        {
            cronLog = DirectoryTableFactory.getDirectoryTableInstance("File","","");
            cronLogTableDefs = cronLog.getTableDefinitionsInstance();
            cronLogTableDefs.loadTableDefinitions("text");
            cronLogTableDefs.setMappedTableName(CRON_LOG_FILE);
            lineCol = cronLogTableDefs.getColumnNumber("line");
        }
        catch (DirectoryTableException e)
        {
            cronLog = null;
            // just log the warning message and continue on
            provHandle.logWarning("LM_7908", "LM_7909");
        }
    }

    /**
     * If initialize could not build the table, this returns with dataLoaded still false.
     * getCronLogJobStatus then reports an error instead of returning null.
     */
    public void loadCronLog() throws CIMException
    {
        if (cronLog == null)
            return;
        try
        {
            cronLog.open(cronLogTableDefs);

            DirectoryFilter filt = new DirectoryFilter(1);
            // Only job start (">") and job end ("<") lines are kept. Other cron output is filtered
            // out before parsing.
            filt.add(lineCol,1,9,JOB_EVENTS_REGEXP); // begins with > or <
            logRows = cronLog.getAll(filt);
            if (logRows == null)
            {
                // just in case an error wasn't thrown but nothing got back
                dataLoaded = true;
                jobEvents = null;
                return;
            }
            // Keys are "owner:command" and values are the derived status strings.
            jobEvents = new Hashtable(101);
            parseLogEntries();
            cronLog.close();
            logRows = null;
        }
        catch (DirectoryTableException e)
        {
            // A read failure leaves no job data, so status lookups return null, yet the load still
            // counts as done.
            logRows = null;
            jobEvents = null;
        }
        dataLoaded = true;
    }

    public void unloadCronLog()
    {
        if (dataLoaded)
        {
            logRows = null;
            jobEvents = null;
            dataLoaded = false;
        }
    }

    /**
     * The key is built the same way parseLogEntries stores it: trimmed owner, a colon, then
     * trimmed command. The result is null when there is no log data or no entry for that job.
     */
    public String getCronLogJobStatus(String owner, String command) throws CIMException
    {
        String jobStatus = null;
        if (!dataLoaded)
            provHandle.logErrorAndThrow("LM_7681", "LM_7682");
        if (jobEvents == null)
            return null;

        jobStatus = (String)jobEvents.get(owner.trim()+":"+command.trim());
        return jobStatus;
    }

    /**
     * Walks backwards so the newest run of each owner:command is stored first. Older runs are
     * skipped by the containsKey check.
     */
    private void parseLogEntries()
    {
        // walk the rows backwards looking for job entries
        int numRows = logRows.getNumberOfRows();
        int i = 0;
        int j = 0;
        int startToken = 0;
        int endToken = 0;
        int k = 0;
    
        String line = null;
    
        // items for storage
        String command = null;
        String owner = null;
        String pid = null;
        String startTime = null;
        String endTime = null;
        String returnCode = null;
    
        String jobStatus = "";
    
        // Only the first MAX_LOG_LINES filtered rows are scanned.
        if (numRows > MAX_LOG_LINES)
            numRows = MAX_LOG_LINES;
        
        for (i = numRows - 1;i >= 0; i--)
        {
            try
            {
                line = logRows.getColumn(lineCol,i);
                if (line.startsWith(CRON_LOG_COMMAND_PREFIX)) // found a job line starting with ">  CMD: "
                {
                    // Anything from '#' onward is dropped from the command text.
                    endToken = line.indexOf('#');
                    if (endToken != -1)
                        command = line.substring(CRON_LOG_COMMAND_PREFIX.length(),endToken).trim();
                    else
                        command = line.substring(CRON_LOG_COMMAND_PREFIX.length()).trim();
    
                    startTime = null;
                    endTime = null;
                    returnCode = null;
                    pid = null;
    
                    line = logRows.getColumn(lineCol,i+1); // get the process information
                    // owner = 0
                    // process ID = 1
                    // one-letter tag = 2
                    // start time = 3, taken up to the end of the line

                    // parse the owner and pid, etc.
                    j = 0;
                    // Tokens start after the three-character marker. For ">  root 22050 c <time>",
                    // token 0 is "root", token 1 is "22050", and token 2, the tag, is skipped.
                    startToken = 3;
                    endToken = line.indexOf(' ',3);
                    while ((endToken != -1) && (j < 4))
                    {
                        switch (j)
                        {
                            case 0:
                                owner = line.substring(startToken,endToken).trim();
                                break;
                            case 1:
                                pid = line.substring(startToken,endToken).trim();
                                break;
                            case 3:
                                // The start time is taken to the end of the line, so a time that
                                // contains spaces stays whole.
                                startTime = line.substring(startToken).trim(); //correct, since using indexOf(' ',3) and not nextToken
                                break;
                        }
                        startToken = endToken + 1;
                        endToken = line.indexOf(' ',startToken);
                        j++;
                    }
    
                    // is this a hash lookup unique command?
                    if (!jobEvents.containsKey(owner+":"+command))
                    {
                        // get the end time, return code (if any) if available
                        for (k = i + 2; k <= numRows; k++)
                        {
                            line = logRows.getColumn(lineCol,k);
                            if (line.startsWith(CRON_LOG_ENDJOB_PREFIX+owner+" "+pid))
                                break;
                        }
                        // if k <= numRows; we have an end date/time string
                        if (k <= numRows)
                        {
                            endToken = line.indexOf(CRON_LOG_RETURNCODE_PREFIX);
                            // This offset skips the marker, owner, pid and tag. For "<  root 22050
                            // c ...", it is 3 + 4 + 5 + 4 = 16, where the 4 covers three spaces
                            // and the one-letter tag.
                            startToken = CRON_LOG_ENDJOB_PREFIX.length() + owner.length() + pid.length() + 4; // (+4 = spaces)
                            if (endToken == -1) // if the return code dne, then there is only a state string and end time
                                endTime = line.substring(startToken);
                            else // no state string, just rc=
                            {
                                returnCode = line.substring(endToken + CRON_LOG_RETURNCODE_PREFIX.length());
                                // this may have a trailing space -1
                                endTime = line.substring(startToken,endToken - 1);
                            }
                        }
                        // store the result in the hash table
                        jobStatus = deriveJobStatus(pid,startTime,endTime,returnCode);
                        jobEvents.put(owner+":"+command,jobStatus);
                    }                    
                }
            }
            catch (DirectoryTableException e)
            {
            }
        }
    }

    /**
     * The result is "unknown" without a start time or pid. It is "started" with the start time and
     * pid while no end time exists. Otherwise it is "finished" with the end time, plus the return
     * code when one exists. An unparsable time is left out of the text.
     */
    private String deriveJobStatus(String pid, String startTime, String endTime, String returnCode)
    {
        /*--- cronLog job status (from cron command details) - internal routine ---*/
        String status = jobStateUnknown;
        Date dt = null;

        if ((startTime == null) || (pid == null))
            return status;

        if (endTime == null)// job has started, but not ended
        {
            try
            {
                dt = inDateFormat.parse(startTime);
                status = jobStateStarted1+" "+df.format(dt)+" "+jobStateStarted2+" "+pid;
            }
            catch (Exception e) // ParseException
            {
                status = jobStateStarted1+" "+jobStateStarted2+" "+pid; // give it up
            }
        }
        else // has a start and end
        {
            try
            {
                dt = inDateFormat.parse(endTime);
                status = jobStateFinished1+" "+df.format(dt);
            }
            catch (Exception e) // ParseException
            {
                status = jobStateFinished1;
            }

            if (returnCode != null)
                status += " "+jobStateFinished2+" "+returnCode;
        }
        return status;
    }
}
