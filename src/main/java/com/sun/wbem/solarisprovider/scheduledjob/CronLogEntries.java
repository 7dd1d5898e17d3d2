/*
 * Holds a growable table of cron job records addressed by 1-based entry number. Each record is a
 * five-string row: command, process ID, start time, end time and return code. The constructor and
 * addEntries pre-fill new rows with empty strings, so a field that was never set reads as ""
 * rather than null. Setters ignore numbers whose lookup throws IndexOutOfBoundsException, and
 * getters return null for them.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.utility.common.QuickVector;

public class CronLogEntries
{
        /**
         * Index of each field inside a row array.
         */
        private static int COMMAND_COLUMN = 0;
        private static int PROCESS_ID_COLUMN = 1;
        private static int START_TIME_COLUMN = 2;
        private static int END_TIME_COLUMN = 3;
	private static int RETURN_CODE_COLUMN = 4;
	private static int NUMBER_OF_COLUMNS = 5;

	/**
	 * Each element is a String[] of length NUMBER_OF_COLUMNS.
	 */
	private QuickVector entries = null; // String[][]
	/**
	 * Kept separately from the vector and must track its size; addEntries and deleteEntry update
	 * both.
	 */
	private int numberOfEntries = 0;
        
	/**
	 * Starts with a single empty entry.
	 */
	public CronLogEntries()
	{
		this(1);
	}
        
	public CronLogEntries(int numberOfEntries)
	{
		String[] entry = null;
                
		entries = new QuickVector(numberOfEntries);
		// Sizing the vector first makes the slots exist before quickSetElementAt fills them.
		entries.setSize(numberOfEntries);
		for (int i = 0; i < numberOfEntries; i++)
		{
			entry = new String[NUMBER_OF_COLUMNS];
			for (int j = 0; j < NUMBER_OF_COLUMNS; j++)
				entry[j] = "";
			entries.quickSetElementAt(entry, i);
		}
		this.numberOfEntries = numberOfEntries;
	}

	/**
	 * Entry numbers start at 1; entryNumber 3 writes the row at index 2.
	 */
	public void setEntry(int entryNumber, String command, String processId, String startTime, String endTime, String returnCode)
	{
		String[] entry = null;
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			entry[COMMAND_COLUMN] = command;
			entry[PROCESS_ID_COLUMN] = processId;
			entry[START_TIME_COLUMN] = startTime;
			entry[END_TIME_COLUMN] = endTime;
			entry[RETURN_CODE_COLUMN] = returnCode;
		}
		catch (IndexOutOfBoundsException ex){}
	}

	/**
	 * Grows by the given count. For example, with 2 entries, adding 3 sets the size to 5, fills
	 * indices 2 to 4 with empty rows, and makes the count 5.
	 */
	public void addEntries(int numberOfEntriesToAdd)
	{
		String[] entry = null;
                
		entries.setSize(numberOfEntries + numberOfEntriesToAdd);
		for (int i = numberOfEntries; i < numberOfEntries + numberOfEntriesToAdd; i++)
		{
			entry = new String[NUMBER_OF_COLUMNS];
			for (int j = 0; j < NUMBER_OF_COLUMNS; j++)
				entry[j] = "";
			entries.quickSetElementAt(entry, i);
		}
		numberOfEntries = numberOfEntries + numberOfEntriesToAdd;
	}

	/**
	 * Unlike the getters and setters, no exception is caught here; the count is decremented only
	 * if the removal returns normally.
	 */
	public void deleteEntry(int entryToDelete)
	{
		entries.removeElementAt(entryToDelete - 1);
		numberOfEntries--;
	}

	public int getNumberOfEntries()
	{
		return numberOfEntries;
	}

	/**
	 * null means the number was out of range, while "" means the entry exists but its command was
	 * never set.
	 */
	public String getCommand(int entryNumber)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			return entry[COMMAND_COLUMN];
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Index does not exist
			return null;
		}
	}

	public void setCommand(int entryNumber, String command)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			entry[COMMAND_COLUMN] = command;
		}
		catch (IndexOutOfBoundsException ex){}
	}

	public String getProcessId(int entryNumber)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			return entry[PROCESS_ID_COLUMN];
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Index does not exist
			return null;
		}
	}

	/**
	 * The per-field setters change a single column of the stored row array in place, leaving the
	 * other columns of that entry unchanged.
	 */
	public void setProcessId(int entryNumber, String processId)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			entry[PROCESS_ID_COLUMN] = processId;
		}
		catch (IndexOutOfBoundsException ex){}
	}

	public String getStartTime(int entryNumber)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			return entry[START_TIME_COLUMN];
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Index does not exist
			return null;
		}
	}

	public void setStartTime(int entryNumber, String startTime)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			entry[START_TIME_COLUMN] = startTime;
		}
		catch (IndexOutOfBoundsException ex){}
	}

	public String getEndTime(int entryNumber)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			return entry[END_TIME_COLUMN];
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Index does not exist
			return null;
		}
	}

	public void setEndTime(int entryNumber, String endTime)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			entry[END_TIME_COLUMN] = endTime;
		}
		catch (IndexOutOfBoundsException ex){}
	}

	/**
	 * A fresh entry reads "" here until setEntry or setReturnCode writes this column.
	 */
	public String getReturnCode(int entryNumber)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			return entry[RETURN_CODE_COLUMN];
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Index does not exist
			return null;
		}
	}

	public void setReturnCode(int entryNumber, String returnCode)
	{
		String[] entry = null;
                
		try
		{
			entry = (String[])entries.quickElementAt(entryNumber - 1);
			entry[RETURN_CODE_COLUMN] = returnCode;
		}
		catch (IndexOutOfBoundsException ex){}
	}
}
