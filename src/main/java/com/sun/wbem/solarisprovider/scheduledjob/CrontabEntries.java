/*
 * Holds an in-memory table of crontab jobs, one String array of nine columns per entry, stored in
 * a QuickVector and addressed by 1-based entry numbers. Each getter or setter turns the entry
 * number into a vector index and reads or writes one column. If that lookup throws
 * IndexOutOfBoundsException, setters do nothing and getters return null. Schedule columns can be
 * read and written as raw strings or as Vectors, which CronUtility converts within each field's
 * bounds. numberOfEntries is kept equal to the vector size by every method that grows or shrinks
 * the table.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.utility.common.QuickVector;

import java.util.Vector;

public class CrontabEntries {

    // Columns in the entries represent:
    //		Owner				String
    //		Name				String
    //		Command				String
    //		Hours				String
    //		Minutes				String
    //		DaysOfTheWeek		String
    //		DaysOfTheMonth		String
    //		Months				String
    //		JobStatus			String

    private static int OWNER_COLUMN			= 0;
    /**
     * Column indices into each row array; they must stay distinct and below NUMBER_OF_COLUMNS,
     * because every row is allocated with exactly that length.
     */
    private static int NAME_COLUMN			= 1;
    private static int COMMAND_COLUMN		= 2;
    private static int HOURS_COLUMN			= 3;
    private static int MINUTES_COLUMN		= 4;
    private static int DAYS_OF_THE_WEEK_COLUMN	= 5;
    private static int DAYS_OF_THE_MONTH_COLUMN	= 6;
    private static int MONTHS_COLUMN		= 7;
    private static int JOB_STATUS_COLUMN		= 8;
    /**
     * Length of every row array created here, so adding a column means raising this and giving the
     * new column an index.
     */
    private static int NUMBER_OF_COLUMNS		= 9;

    /**
     * Vector index i holds entry number i + 1, and each element is a String[] of NUMBER_OF_COLUMNS
     * strings.
     */
    private QuickVector entries = null;
    /**
     * Logical entry count, which the append methods use as the first free index, so it must match
     * the vector size.
     */
    private int numberOfEntries = 0;

    public CrontabEntries(){
	// An instance built with no arguments therefore holds exactly one entry, with every column set
	// to the empty string.
	this(1); // create an empty entry
    }

    public CrontabEntries(int numberOfEntries){
	String[] entry = null;
	entries = new QuickVector(numberOfEntries);
	// setSize makes the slots exist before quickSetElementAt fills them by index; with 0 the table
	// starts empty.
	entries.setSize(numberOfEntries);
	for (int i = 0; i < numberOfEntries; i++) {
	    entry = new String[NUMBER_OF_COLUMNS];
	    for (int j = 0; j < NUMBER_OF_COLUMNS; j++) {
	        // Columns start as "" rather than null, so getName's equals check and the getBytes
	        // calls in NameFilter.generateUniqueName work on a fresh entry.
	        entry[j] = "";
	    }
	    entries.quickSetElementAt(entry, i);
	}
	this.numberOfEntries = numberOfEntries;
    }

    public void addEntries(CrontabEntries entriesToAdd){
	String[] entry = null;
        int numberOfEntriesToAdd = entriesToAdd.numberOfEntries;
	// Grows the vector first, then fills the new tail with the other object's rows, so with 3
	// existing and 2 added entries, slots 3 and 4 receive the source rows at indices 0 and 1.
	entries.setSize(numberOfEntries + numberOfEntriesToAdd);
        for (int i = numberOfEntries; i < (numberOfEntries + numberOfEntriesToAdd); i++) {
	    // i - numberOfEntries maps the destination index back to the source's 0-based index, and
	    // numberOfEntries is updated only after the loop, so it stays the fixed base offset
	    // throughout.
	    entries.quickSetElementAt(entriesToAdd.entries.quickElementAt(i - numberOfEntries), i);
        }
        numberOfEntries = numberOfEntries + numberOfEntriesToAdd;
    }

    public void setEntry(int entryNumber, String owner, String name, String command,
			 String hours, String minutes,
			 String daysOfTheWeek, String daysOfTheMonth,
			 String months, String jobStatus){
	String[] entry = null;
	try {
	    // Entry 1 is vector index 0, and a failed lookup leaves every column untouched through the
	    // empty catch.
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[OWNER_COLUMN] = owner;
	    entry[NAME_COLUMN] = name;
	    entry[COMMAND_COLUMN] = command;
	    entry[HOURS_COLUMN] = hours;
	    entry[MINUTES_COLUMN] = minutes;
	    entry[DAYS_OF_THE_WEEK_COLUMN] = daysOfTheWeek;
	    entry[DAYS_OF_THE_MONTH_COLUMN] = daysOfTheMonth;
	    entry[MONTHS_COLUMN] = months;
            entry[JOB_STATUS_COLUMN] = jobStatus;
	} catch (IndexOutOfBoundsException ae) {}
    }

    /**
     * Unlike the string overload, this one converts each schedule Vector with CronUtility within
     * its field's bounds and never writes the job status column, so that column keeps its previous
     * value.
     */
    public void setEntry(int entryNumber, String owner, String name, String command,
			 Vector hours, Vector minutes,
			 Vector daysOfTheWeek, Vector daysOfTheMonth,
			 Vector months){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[OWNER_COLUMN] = owner;
	    entry[NAME_COLUMN] = name;
	    entry[COMMAND_COLUMN] = command;
	    // The bounds are hours 0 to 23, minutes 0 to 59, weekdays 0 to 6, days of the month 1 to
	    // 31 and months 1 to 12, the same pairs the AsVector getters pass when parsing back.
	    entry[HOURS_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(hours, 0, 23);
	    entry[MINUTES_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(minutes, 0, 59);
	    entry[DAYS_OF_THE_WEEK_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(daysOfTheWeek, 0, 6);
	    entry[DAYS_OF_THE_MONTH_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(daysOfTheMonth, 1, 31);
	    entry[MONTHS_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(months, 1, 12);
	} catch (IndexOutOfBoundsException ae) {}
    }

    /**
     * Appends entries whose nine columns are all "", filled the same way as in the constructor.
     */
    public void addBlankEntries(int numberOfEntriesToAdd){
	String[] entry = null;
	entries.setSize(numberOfEntries + numberOfEntriesToAdd);
        for (int i = numberOfEntries; i < (numberOfEntries + numberOfEntriesToAdd); i++) {
	    entry = new String[NUMBER_OF_COLUMNS];
	    for (int j = 0; j < NUMBER_OF_COLUMNS; j++) {
	        entry[j] = "";
	    }
	    entries.quickSetElementAt(entry, i);
        }
        numberOfEntries = numberOfEntries + numberOfEntriesToAdd;
    }

    public void deleteEntry(int entryToDelete){
	// This method has no catch, so an invalid entry number lets the exception propagate, and the
	// count is decremented only after a removal that returned normally.
	entries.removeElementAt(entryToDelete - 1);
	--numberOfEntries;
    }

    public int getNumberOfEntries(){
        return numberOfEntries;
    }

    /**
     * Returns null for an out-of-range entry number instead of throwing, so callers must check for
     * null.
     */
    public String getOwner(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[OWNER_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setOwner(int entryNumber, String owner){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[OWNER_COLUMN] = owner;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getName(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    // The generated name is computed on every call and never stored, so changing the schedule
	    // or command of an unnamed entry changes the name it reports.
	    if (entry[NAME_COLUMN].equals("")) {
	        // an unnamed entry gets a name derived from its contents
	        return NameFilter.generateUniqueName(this, entryNumber);
	    } else {
		return entry[NAME_COLUMN];
	    }
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setName(int entryNumber, String name){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[NAME_COLUMN] = name;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getCommand(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[COMMAND_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setCommand(int entryNumber, String command){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[COMMAND_COLUMN] = command;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getHours(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[HOURS_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public Vector getHoursAsVector(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    // Parses the stored hour string back into a Vector using the same bounds, 0 and 23, that
	    // the Vector setter passes.
	    return CronUtility.getVectorOfUnsignedInt16FromString(entry[HOURS_COLUMN], 0, 23);
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setHours(int entryNumber, String hours){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[HOURS_COLUMN] = hours;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public void setHours(int entryNumber, Vector hours){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[HOURS_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(hours, 0, 23);
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getMinutes(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[MINUTES_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public Vector getMinutesAsVector(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return CronUtility.getVectorOfUnsignedInt16FromString(entry[MINUTES_COLUMN], 0, 59);
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setMinutes(int entryNumber, String minutes){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[MINUTES_COLUMN] = minutes;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public void setMinutes(int entryNumber, Vector minutes){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[MINUTES_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(minutes, 0, 59);
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getDaysOfTheWeek(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[DAYS_OF_THE_WEEK_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public Vector getDaysOfTheWeekAsVector(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return CronUtility.getVectorOfUnsignedInt16FromString(entry[DAYS_OF_THE_WEEK_COLUMN], 0, 6);
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setDaysOfTheWeek(int entryNumber, String daysOfTheWeek){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[DAYS_OF_THE_WEEK_COLUMN] = daysOfTheWeek;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public void setDaysOfTheWeek(int entryNumber, Vector daysOfTheWeek){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[DAYS_OF_THE_WEEK_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(daysOfTheWeek, 0, 6);
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getDaysOfTheMonth(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[DAYS_OF_THE_MONTH_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public Vector getDaysOfTheMonthAsVector(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    // Days of the month use bounds starting at 1, unlike hours, minutes and weekdays, which
	    // start at 0.
	    return CronUtility.getVectorOfUnsignedInt16FromString(entry[DAYS_OF_THE_MONTH_COLUMN], 1, 31);
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setDaysOfTheMonth(int entryNumber, String daysOfTheMonth){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[DAYS_OF_THE_MONTH_COLUMN] = daysOfTheMonth;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public void setDaysOfTheMonth(int entryNumber, Vector daysOfTheMonth){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[DAYS_OF_THE_MONTH_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(daysOfTheMonth, 1, 31);
	} catch (IndexOutOfBoundsException ae) {}
    }

    public String getMonths(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[MONTHS_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public Vector getMonthsAsVector(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    // Months are parsed with bounds 1 and 12, the same pair used by setMonths(int, Vector).
	    return CronUtility.getVectorOfUnsignedInt16FromString(entry[MONTHS_COLUMN], 1, 12);
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setMonths(int entryNumber, String months){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[MONTHS_COLUMN] = months;
	} catch (IndexOutOfBoundsException ae) {}
    }

    public void setMonths(int entryNumber, Vector months){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[MONTHS_COLUMN] = CronUtility.getStringFromVectorOfUnsignedInt16(months, 1, 12);
	} catch (IndexOutOfBoundsException ae) {}
    }
    /**
     * Job status exists only as a raw string; only the string setEntry overload and setJobStatus
     * write it.
     */
    public String getJobStatus(int entryNumber){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    return entry[JOB_STATUS_COLUMN];
	} catch (IndexOutOfBoundsException ae) {
	    return null;
	}
    }

    public void setJobStatus(int entryNumber, String jobStatus){
	String[] entry = null;
	try {
	    entry = (String[])entries.quickElementAt(entryNumber - 1);
	    entry[JOB_STATUS_COLUMN] = jobStatus;
	} catch (IndexOutOfBoundsException ae) {}
    }

} // end of class CrontabEntries
