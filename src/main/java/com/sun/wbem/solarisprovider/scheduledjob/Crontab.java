/*
 * Reads and writes per-user crontab files through a file-backed DirectoryTable, one file per owner
 * under the crontab spool directory. initialize must run first to load the "crontab" table
 * definitions and column numbers. The add, delete, modify and get methods each open the owner's
 * file (creating it if open fails), work on its rows and close it, and the three writers then call
 * CronUtility.notifyCron with the owner as both login and file name. Rows are found by the comment
 * column via NameFilter. Reads add a job status looked up in CronLog by owner and command.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotUniqueException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.io.File;

import javax.wbem.cim.CIMException;

/*
 * This class encapsulates the crontab data handling, i.e. reading
 * and writing the crontab data
 *
 * 
 */
public class Crontab {
    
    private static String CRONTAB_DIRECTORY = "/var/spool/cron/crontabs";
    /**
     * Holds a loaded log between getEntriesByOwner calls made with saveLog true; getAllEntries
     * unloads and clears it when done.
     */
    CronLog cronLog = null;
    DirectoryTable crontab = null;
    /**
     * Guards closeCrontab so close runs only after openCrontab has reached its end.
     */
    boolean crontabOpen = false;
    TableDefinitions crontabTableDefs = null;
    /**
     * Column indexes are filled by initialize and stay zero until it succeeds.
     */
    int minuteCol = 0;
    int hourCol = 0;
    int dayOfMonthCol = 0;
    int dayOfWeekCol = 0;
    int monthCol = 0;
    int commandCol = 0;
    /**
     * Maps to the table's "comment" column, which holds the job name that NameFilter matches.
     */
    int nameCol = 0;
    ScheduledJobProvider provHandle = null;
    
    public Crontab(ScheduledJobProvider handle) {
        provHandle = handle;
    }

    /**
     * Must be called before the other methods; on a table error crontab is reset to null, which
     * makes openCrontab return without opening anything.
     */
    public void initialize() throws CIMException {
        try {
            crontab = DirectoryTableFactory.getDirectoryTableInstance(
                "File", "", "");
            crontabTableDefs = crontab.getTableDefinitionsInstance();
            crontabTableDefs.loadTableDefinitions("crontab");

            minuteCol = crontabTableDefs.getColumnNumber("minute");
            hourCol = crontabTableDefs.getColumnNumber("hour");
            dayOfMonthCol = crontabTableDefs.getColumnNumber("dayofmonth");
            dayOfWeekCol = crontabTableDefs.getColumnNumber("dayofweek");
            monthCol = crontabTableDefs.getColumnNumber("month");
            commandCol = crontabTableDefs.getColumnNumber("command");
            nameCol = crontabTableDefs.getColumnNumber("comment");
        } catch (DirectoryTableException e) {
            crontab = null;
            provHandle.logErrorAndThrow("LM_7688", "LM_7689");
        }
    }

    private void openCrontab(String crontabFile, String owner)
        throws CIMException {
        // With no table, crontabOpen stays false, so the matching closeCrontab does nothing.
        if (crontab == null) {
            return;
        }

        // The owner must be a known user; the group id from getGid is set on the definitions
        // before the file is opened or created.
        if (!CronUtility.isUser(owner)) {
	    provHandle.logErrorAndThrow("LM_7698", "LM_7699", owner);
        }
        
        int gid = CronUtility.getGid(owner);
        
	try {
	    crontabTableDefs.setMappedTableName(crontabFile);
	    crontabTableDefs.setGroup(gid);
	    // A failed open falls back to creating the file with a warning; only a failed create is
	    // reported as an error, and crontabOpen is set after either path.
	    crontab.open(crontabTableDefs);
	} catch (DirectoryTableException e) {
	    try {
		crontab.create(crontabTableDefs);
                provHandle.logWarning("LM_7900", "LM_7901", crontabFile);
	    } catch (DirectoryTableException e2) {
		provHandle.logErrorAndThrow("LM_7690", "LM_7691", crontabFile);
	    }
	}
	crontabOpen = true;
    }

    private void closeCrontab() {
        if (crontabOpen) {
	    crontab.close();
	    crontabOpen = false;
	}
    }

    public void addEntry(CrontabEntries addEntry) throws CIMException {
        String owner = addEntry.getOwner(1);
	// For an owner "op" the file is CRONTAB_DIRECTORY/op; the owner is read from entry 1 of the
	// argument.
	String crontabFile = CRONTAB_DIRECTORY + File.separator + owner;
	openCrontab(crontabFile, owner);

	// Convert crontab entry to DirectoryRow
	DirectoryRow rowToAdd = crontabEntryToDirectoryRow(addEntry);

	// A duplicate row and any other table error are reported under the same first message key with
	// different detail keys.
	try {
	    // Add the row
	    crontab.addRow(rowToAdd);
	} catch (DirectoryTableRowNotUniqueException e1) {
	    provHandle.logErrorAndThrow(
		"LM_7650", "LM_7692", crontabFile);
	} catch (DirectoryTableException e2) {
	    provHandle.logErrorAndThrow(
		"LM_7650", "LM_7693", crontabFile);
	}

	// The file is closed before the daemon is told to refresh this owner's jobs.
	closeCrontab();

        // Notify cron to update its job list
        CronUtility.notifyCron(
	    provHandle, CronUtility.TYPE_CRON, CronUtility.ACTION_ADD, 
	    owner, owner);
    }

    public void deleteEntry(String owner, String name)
        throws CIMException {
        
        NameFilter nameFilter = null;
	String crontabFile = CRONTAB_DIRECTORY + File.separator + owner;
	openCrontab(crontabFile, owner);
            
        nameFilter = new NameFilter(name);
        
        try {
	    // Only the first row whose name matches is deleted.
	    DirectoryRow rowToDelete = crontab.getFirstRow(nameFilter);
	    crontab.deleteRow(rowToDelete);
	} catch (DirectoryTableRowNotFoundException e1) {
	    provHandle.logErrorAndThrow(
	        "LM_7656", "LM_7694", name, owner);
	} catch (DirectoryTableException e2) {
	    provHandle.logErrorAndThrow(
		"LM_7656", "LM_7695", name, owner, crontabFile);
	}

	closeCrontab();
        
        // Notify cron to update its job list
        CronUtility.notifyCron(
	    provHandle, CronUtility.TYPE_CRON, CronUtility.ACTION_DELETE, 
	    owner, owner);
    }
    
    public void modifyEntry(String owner, String name, CrontabEntries modEntry)
        throws CIMException {
        
        NameFilter nameFilter = null;
	String crontabFile = CRONTAB_DIRECTORY + File.separator + owner;
	openCrontab(crontabFile, owner);
        
        nameFilter = new NameFilter(name);
        
        try {
	    // Get the row to modify
	    DirectoryRow rowToModify = crontab.getFirstRow(nameFilter);
	    // The replacement row is built from entry 1 of modEntry, using the same name and command
	    // rules as addEntry.
	    DirectoryRow modRow = crontabEntryToDirectoryRow(modEntry);
	    crontab.modifyRow(rowToModify, modRow);
        } catch (DirectoryTableRowNotFoundException e1) {
	    provHandle.logErrorAndThrow(
	        "LM_7652", "LM_7696", name, owner);
        } catch (DirectoryTableException e2) {
	    provHandle.logErrorAndThrow(
		"LM_7652", "LM_7697", name, owner, crontabFile);
	}

	closeCrontab();

        // Notify cron to update its job list
        CronUtility.notifyCron(
	    provHandle, CronUtility.TYPE_CRON, CronUtility.ACTION_ADD, 
	    owner, owner);
    }
    
    /**
     * Returns null when no row matches or a table error occurs, since DirectoryTableException is
     * caught and ignored.
     */
    public CrontabEntries getEntryByName(String owner, String name)
        throws CIMException {
        
        String crontabFile = CRONTAB_DIRECTORY + File.separator + owner;
	DirectoryRow row = null;
        CrontabEntries entry = null;
        NameFilter nameFilter = null;
        
        openCrontab(crontabFile, owner);
        
        try {
            nameFilter = new NameFilter(name);
            row = crontab.getFirstRow(nameFilter);
            if (row != null) {
                String jobStatus = "";
                // Uses its own CronLog, loaded and unloaded within this call, not the shared
                // cronLog field.
                CronLog log = new CronLog(provHandle);
                log.initialize();
                log.loadCronLog();
                jobStatus = 
		    log.getCronLogJobStatus(owner, row.getColumn(commandCol, 1));
                // A job missing from the log gets an empty status rather than null.
                if (jobStatus == null) {
                    jobStatus = "";
                }
                log.unloadCronLog();

                entry = new CrontabEntries(1);
		entry.setEntry(1, owner, row.getColumn(nameCol, 1), 
		    row.getColumn(commandCol, 1), 
		    row.getColumn(hourCol, 1), 
		    row.getColumn(minuteCol, 1),
		    row.getColumn(dayOfWeekCol, 1),  
		    row.getColumn(dayOfMonthCol, 1),  
		    row.getColumn(monthCol, 1),
		    jobStatus);
            }
        }
        catch (DirectoryTableException e) {}

        closeCrontab();
        
        return entry;
    }
 
    /**
     * noLog skips all log work and leaves statuses empty; saveLog keeps the loaded log in cronLog
     * and reuses it on later calls instead of loading it again.
     */
    public CrontabEntries getEntriesByOwner(String owner, boolean noLog,
	boolean saveLog)
        throws CIMException {
        
        String crontabFile = CRONTAB_DIRECTORY + File.separator + owner;
	DirectoryRow crontabRows = null;
        CrontabEntries ownerEntries = null;
        openCrontab(crontabFile, owner);
        
	try {
	    crontabRows = crontab.getAll();

	    if (crontabRows != null) {
		// For example, getAllEntries passes saveLog true, so the first owner loads the log and
		// each later owner finds cronLog set and skips the load.
		if (!noLog && (!saveLog || cronLog == null)) {
		    cronLog = new CronLog(provHandle);
		    cronLog.initialize();
		    cronLog.loadCronLog();
		}

		int numRows = 
		    crontabRows.getNumberOfRows();
		ownerEntries = new CrontabEntries(numRows);

		// Rows are numbered from 1, matching the entry indexes of CrontabEntries.
		for (int i=1; i<=numRows; i++) {
		    String jobStatus = "";
		    if (!noLog) {
			jobStatus = cronLog.getCronLogJobStatus(owner, 
			    crontabRows.getColumn(commandCol, i));

			if (jobStatus == null) {
			    jobStatus = "";
			}
		    }

		    ownerEntries.setEntry(i, owner, 
			crontabRows.getColumn(nameCol, i), 
			crontabRows.getColumn(commandCol, i), 
			crontabRows.getColumn(hourCol, i), 
			crontabRows.getColumn(minuteCol, i),
			crontabRows.getColumn(dayOfWeekCol, i),  
			crontabRows.getColumn(dayOfMonthCol, i),  
			crontabRows.getColumn(monthCol, i),
			jobStatus);
		}

		// Without saveLog the log is released here, so every call that loads it also unloads it.
		if (!noLog && !saveLog) {
		    cronLog.unloadCronLog();
		    cronLog = null;
		}
	    }
	}
	catch (DirectoryTableException e) {}

        closeCrontab();
        
        return ownerEntries;
    }
    
    /**
     * Returns null when the directory cannot be listed or no owner yields entries.
     */
    public CrontabEntries getAllEntries(boolean noLog)
	throws CIMException {
        
        CrontabEntries allEntries = null;
        CrontabEntries ownerEntries = null;

        // Get all crontab files
        File crontabDirectory = new File(CRONTAB_DIRECTORY);
        String[] crontabFiles = crontabDirectory.list();
        if (crontabFiles == null) {
            return null;
        }
        
        // Names in the directory that are not users are skipped.
        for (int i=0; i<crontabFiles.length; i++) {

            // Check to make sure this is a user and not just a file
            if (CronUtility.isUser(crontabFiles[i])) {
    
	        // Get the entries for this owner
		ownerEntries = 
		    getEntriesByOwner(crontabFiles[i], noLog, true);
    
		// Add the entries to the total
		if (ownerEntries != null) {
		    if (allEntries == null) {
			// The first owner's result object becomes the accumulator, and later owners' entries
			// are appended to it.
			allEntries = ownerEntries;
			}
		    else {
			allEntries.addEntries(ownerEntries);
                    }
                }
            }
        }

	// Releases the log that the saveLog calls left loaded.
	if (!noLog && cronLog != null) {
	    cronLog.unloadCronLog();
	    cronLog = null;
	}

        return allEntries;
    }
 
    /**
     * Builds a row from entry 1 only; table errors are caught, so the row may be partly filled or
     * null.
     */
    public DirectoryRow crontabEntryToDirectoryRow(CrontabEntries entry) 
		throws CIMException {

	DirectoryRow row = null;
	String name = null;

	try {
	    row = crontab.getRowInstance();

	    row.putColumn(minuteCol, entry.getMinutes(1));
	    row.putColumn(hourCol, entry.getHours(1));
	    row.putColumn(dayOfMonthCol, entry.getDaysOfTheMonth(1));
	    row.putColumn(dayOfWeekCol, entry.getDaysOfTheWeek(1));
	    row.putColumn(monthCol, entry.getMonths(1));

	    name = entry.getName(1);
	    // A generated name is stored as an empty comment with the command unchanged; a real name
	    // is kept and the command gets a trailing space.
	    if (NameFilter.isGeneratedName(name)) {
		name = "";
		row.putColumn(commandCol, entry.getCommand(1));
	    } else {
		row.putColumn(commandCol, entry.getCommand(1) + " ");
	    }

	    row.putColumn(nameCol, name);
	} catch (DirectoryTableException e) {
	}

	return row;
    }

}
