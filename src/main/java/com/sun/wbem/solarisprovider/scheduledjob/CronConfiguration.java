/*
 * Reads the cron defaults file into three string settings (the logging flag, the user path and the
 * root path) and writes back only the ones that changed. loadCronConfiguration must run first. It
 * builds the table handle and definitions that saveCronConfiguration reuses, and it sets
 * dataLoaded, which the setters and the save check. Each setter raises its own changed flag. The
 * save deletes and re-adds the row for each flagged key, then clears the flags. A missing key, or
 * a file that cannot be read, leaves the DEFAULT_ values in place.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import javax.wbem.cim.CIMException;

public class CronConfiguration
{
	/**
	 * Keys matched against the key column of the file's rows.
	 */
	public static String PROPERTY_CRONLOG = "CRONLOG";
	public static String PROPERTY_PATH    = "PATH";
	public static String PROPERTY_SUPATH  = "SUPATH";
	
	/**
	 * Fallback values used when a key is absent or the file cannot be read; they are also what the
	 * getters return before any load.
	 */
	public static String DEFAULT_LOGGING_ON = "NO";
	public static String DEFAULT_USER_PATH  = "/usr/bin";
	public static String DEFAULT_ROOT_PATH  = "/usr/sbin:/usr/bin";
	
    /**
     * File location plus owner, group and access values, all handed to the table definitions in
     * loadCronConfiguration.
     */
    private static String CRON_PROPERTIES_FILE = "/etc/default/cron";
    private static int CRON_PROPERTIES_FILE_USER = 2;
    private static int CRON_PROPERTIES_FILE_GROUP = 2;
    private static int CRON_PROPERTIES_FILE_ACCESS = 273;

	/**
	 * Created by loadCronConfiguration and reused by saveCronConfiguration, so a save depends on
	 * an earlier load having built them.
	 */
	DirectoryTable cronProperties = null;
	TableDefinitions cronPropTableDefs = null;

    /**
     * Set at the end of every load, even when the read failed and defaults were kept.
     */
    boolean dataLoaded = false;
    
	String loggingOn = DEFAULT_LOGGING_ON;
	/**
	 * Each changed flag is raised only by its setter and cleared only by a save that completes, so
	 * it selects which rows a save rewrites.
	 */
	boolean loggingOnChanged = false;
	
	String userPath = DEFAULT_USER_PATH;
	boolean userPathChanged = false;

	String rootPath = DEFAULT_ROOT_PATH;
	boolean rootPathChanged = false;
    	
	ScheduledJobProvider provHandle = null;
        
    public CronConfiguration(ScheduledJobProvider handle)
    {
        provHandle = handle;
    }
    
    /**
     * Builds the table handle, reads all rows once, and looks up each key in that snapshot,
     * falling back to the default per key.
     */
    public void loadCronConfiguration() throws CIMException
    {
        try
        {
            // get the /etc/default/cron properties
            cronProperties = DirectoryTableFactory.getDirectoryTableInstance("File","","");
            cronPropTableDefs = cronProperties.getTableDefinitionsInstance();
            // The named definition supplies the key and value columns that are looked up by name
            // below.
            cronPropTableDefs.loadTableDefinitions("pkginfo");
            cronPropTableDefs.setMappedTableName(CRON_PROPERTIES_FILE);
            cronPropTableDefs.setUser(CRON_PROPERTIES_FILE_USER);
            cronPropTableDefs.setGroup(CRON_PROPERTIES_FILE_GROUP);
            cronPropTableDefs.setAccess(CRON_PROPERTIES_FILE_ACCESS);
        }
        catch (DirectoryTableException e)
        {
            // Setup failure is reported through the provider instead of falling back to defaults.
            cronProperties = null;
            provHandle.logErrorAndThrow("LM_7902", "LM_7903");
        }

        DirectoryRow rows = null;
        DirectoryRow where = null;

        int rowNum = 0;
        int valCol = 0;
        int keyCol = 0;

        try
        {
            cronProperties.open(cronPropTableDefs);
            // Every lookup below searches this one in-memory snapshot of the rows.
            rows = cronProperties.getAll();
            where = cronProperties.getRowInstance();
           
            valCol = cronPropTableDefs.getColumnNumber("value");     
            keyCol = cronPropTableDefs.getColumnNumber("key");  
           
            where.putColumn(keyCol,PROPERTY_CRONLOG);
            try
            {
                // The same where row is reused for all three lookups; putColumn replaces the key,
                // so only one key is matched at a time.
                rowNum = rows.getFirstRow(where, cronPropTableDefs);
                loggingOn = rows.getColumn(valCol, rowNum);
            }
            catch (DirectoryTableException e)
            {
                // A missing key affects only this setting; the other two are still read.
                loggingOn = DEFAULT_LOGGING_ON;
            }
            where.putColumn(keyCol,PROPERTY_PATH);
            try
            {
                rowNum = rows.getFirstRow(where, cronPropTableDefs);
                userPath = rows.getColumn(valCol, rowNum);
            }
            catch (DirectoryTableException e)
            {
                userPath = DEFAULT_USER_PATH;
            }

            where.putColumn(keyCol,PROPERTY_SUPATH);
            try
            {
                rowNum = rows.getFirstRow(where, cronPropTableDefs);
                rootPath = rows.getColumn(valCol, rowNum);
            }
            catch (DirectoryTableException e)
            {
                rootPath = DEFAULT_ROOT_PATH;
            }

            cronProperties.close();
        }
        catch (DirectoryTableException e)
        {                    
            // Any table failure in the outer block resets all three settings, even ones already
            // read, and only logs a warning.
            loggingOn = DEFAULT_LOGGING_ON;
            userPath = DEFAULT_USER_PATH;
            rootPath = DEFAULT_ROOT_PATH;
            provHandle.logWarning("LM_7666", "LM_7668");            
        }        
        
        dataLoaded = true;
    }

    /**
     * Writes only the flagged settings, reusing the definitions from the last load.
     */
    public void saveCronConfiguration() throws CIMException
    {
        if (!dataLoaded)
            provHandle.logErrorAndThrow("LM_7669", "LM_7670");
        // Nothing changed, so the file is not opened at all.
        if (!loggingOnChanged && !userPathChanged && !rootPathChanged)
            return;

        try
        {
            cronProperties.open(cronPropTableDefs);
        }
        catch (DirectoryTableException e)
        {
            try { 
                // When the file cannot be opened, it is created, so a save still works on a system
                // without the file.
                cronProperties.create(cronPropTableDefs);               
                provHandle.logWarning("LM_7904", "LM_7905");
            }
            catch (DirectoryTableException e2)
            {                 
                provHandle.logErrorAndThrow("LM_7669","LM_7671");
            }
        }

        DirectoryRow newrow = null;
        DirectoryRow where = null;

        int valCol = 0;
        int keyCol = 0;

        try
        {
            newrow = cronProperties.getRowInstance();
            where = cronProperties.getRowInstance();
            valCol = cronPropTableDefs.getColumnNumber("value");
            keyCol = cronPropTableDefs.getColumnNumber("key");

            // Replacement is delete then add, and the same steps repeat for SUPATH and PATH; a
            // missing old row only logs a warning, and the new row is still added.
            if (loggingOnChanged)
            {
                // delete the matching row
                where.putColumn(keyCol,PROPERTY_CRONLOG);
                try
                {
                    cronProperties.deleteRow(where);
                }
                catch (DirectoryTableRowNotFoundException e1)
                {
                    provHandle.logWarning("LM_7906","LM_7907", PROPERTY_CRONLOG);
                }

                // add the new values
                newrow.putColumn(keyCol,PROPERTY_CRONLOG);
                newrow.putColumn(valCol,loggingOn);
                cronProperties.addRow(newrow);
            }
            if (rootPathChanged)
            {
                // delete the matching row
                where.putColumn(keyCol,PROPERTY_SUPATH);
                try
                {
                    cronProperties.deleteRow(where);
                }
                catch (DirectoryTableRowNotFoundException e2)
                {
                    provHandle.logWarning("LM_7906","LM_7907", PROPERTY_SUPATH);
                }
                // add the new values
                newrow.putColumn(keyCol,PROPERTY_SUPATH);
                newrow.putColumn(valCol,rootPath);
                cronProperties.addRow(newrow);
            }
            if (userPathChanged)
            {
                // delete the matching row
                where.putColumn(keyCol,PROPERTY_PATH);
                try
                {
                    cronProperties.deleteRow(where);
                }
                catch (DirectoryTableRowNotFoundException e3)
                {
                    provHandle.logWarning("LM_7906","LM_7907", PROPERTY_PATH);
                }
                
                // add the new values
                newrow.putColumn(keyCol,PROPERTY_PATH);
                newrow.putColumn(valCol,userPath);
                cronProperties.addRow(newrow);
            }
        }       
        catch (DirectoryTableException e)
        {
            // Closed before the error is reported, so the handle is not left open on this path.
            cronProperties.close();
            provHandle.logErrorAndThrow("LM_7669", "LM_7674");
        }

        cronProperties.close();
        // Flags are cleared only after every write finished without a table exception.
        loggingOnChanged = false;
        userPathChanged = false;
        rootPathChanged = false;
    }

	
	/**
	 * Only the exact, case-sensitive string "NO" reads as false; "no", "YES" or any other text
	 * reads as true.
	 */
	public boolean getLoggingOn() throws CIMException 
	{
		if (loggingOn.compareTo("NO") == 0)
			return false;
		else // default
			return true;
	}
	
	/**
	 * Stores the words "YES" or "NO", which are what the save writes to the file.
	 */
	public void setLoggingOn(boolean loggingOn) throws CIMException 
	{
		if (!dataLoaded)
			provHandle.logErrorAndThrow("LM_7677", "LM_7678", PROPERTY_CRONLOG);
		if (loggingOn)
			this.loggingOn = "YES";
		else
			this.loggingOn = "NO";
		loggingOnChanged = true;
	}
	
	public String getUserPath() throws CIMException 
	{
		return userPath;
	}
	
	/**
	 * The value is stored without validation and is written as-is on the next save.
	 */
	public void setUserPath(String userPath) throws CIMException 
	{
		if (!dataLoaded)
			provHandle.logErrorAndThrow("LM_7677", "LM_7678", PROPERTY_PATH);
		this.userPath = userPath;
		userPathChanged = true;
	}

	public String getRootPath() throws CIMException 
	{
		return rootPath;
	}

	public void setRootPath(String rootPath) throws CIMException 
	{
		if (!dataLoaded)
			provHandle.logErrorAndThrow("LM_7677", "LM_7678", PROPERTY_SUPATH);
		this.rootPath = rootPath;
		rootPathChanged = true;
	}
}
