/*
 * Matches directory-table rows against a crontab job name, and builds names for jobs that have
 * none. A name that starts with "job_" and whose remainder parses as hexadecimal is treated as an
 * Adler-32 checksum: a row matches when the checksum over all its columns except "comment" equals
 * it. Any other name is compared exactly with the row's "comment" column. generateUniqueName
 * builds such checksum names from one CrontabEntries entry.
 */
package com.sun.wbem.solarisprovider.scheduledjob;

import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.SearchTemplate;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.zip.Adler32;

public class NameFilter implements SearchTemplate{

    private static String GENERATED_NAME_PREFIX = "job_";
    private static int CONVERT_RADIX = 16;

    long checksumToMatch = 0L;
    String name = null;
    boolean useChecksum = false;

    public NameFilter(String name) {
	if (isGeneratedName(name)) {
	    try {
		// Radix 16 mirrors the Long.toString call in generateUniqueName, so "job_1a2b" yields the
		// checksum 0x1a2b.
		checksumToMatch = Long.parseLong(stripPrefix(name), CONVERT_RADIX);
		useChecksum = true;
	    } catch (NumberFormatException e) {
		// Not hexadecimal after "job_" (e.g. "job_backup"): compared with the comment.
		this.name = name;
	    }
	} else {
	    this.name = name;
	    useChecksum = false;
	}
    }

    public boolean matchRow(DirectoryRow row, TableDefinitions tableDefs)
    throws DirectoryTableException {
        // Delegates with row number 1.
        return matchRow(row, 1, tableDefs);
    }
    	
    public boolean matchRow(DirectoryRow row, int rowNum, TableDefinitions tableDefs)
    throws DirectoryTableException {

	int nameCol = tableDefs.getColumnNumber("comment");
	if (useChecksum) {
	    int numberOfCols = row.getNumberOfColumns();
	    Adler32 checksum = new Adler32();
	    byte[] colAsBytes = null;
	    // Columns are numbered from 1 and fed to the checksum in column order; a different order
	    // gives a different Adler-32 value.
	    for (int i = 1; i <= numberOfCols; i++) {
		if (i != nameCol) {
		    colAsBytes = row.getColumn(i, rowNum).getBytes();
		    checksum.update(colAsBytes);
		}
	    }
	    if (checksum.getValue() == checksumToMatch) {
		return true;
	    } else {
		return false;
	    }
	} else {
	    if (row.getColumn(nameCol, rowNum).equals(name)) {
	        return true;
	    } else {
	        return false;
	    }
	}
    }

    public DirectoryRow getTemplateAsRow(TableDefinitions tableDefs)
    throws DirectoryTableException {
	return null;
    }

    public static String generateUniqueName(CrontabEntries entries, int entryNum) {
	// Cross-column checksum of the data gives a reproducible name for an entry which has
	// no name.  Two rows with otherwise identical fields will generate the same name.
	Adler32 checksum = new Adler32();
	byte[] dataAsBytes = null;
    
	// Fields are fed in the fixed order minutes, hours, days of the month, months, days of the
	// week, command, so reordering them changes every generated name; owner, name and job status
	// are not included.
	dataAsBytes = entries.getMinutes(entryNum).getBytes();
	checksum.update(dataAsBytes);
	dataAsBytes = entries.getHours(entryNum).getBytes();
	checksum.update(dataAsBytes);
	dataAsBytes = entries.getDaysOfTheMonth(entryNum).getBytes();
	checksum.update(dataAsBytes);
	dataAsBytes = entries.getMonths(entryNum).getBytes();
	checksum.update(dataAsBytes);
	dataAsBytes = entries.getDaysOfTheWeek(entryNum).getBytes();
	checksum.update(dataAsBytes);
	dataAsBytes = entries.getCommand(entryNum).getBytes();
	checksum.update(dataAsBytes);

	return GENERATED_NAME_PREFIX + Long.toString(checksum.getValue(), CONVERT_RADIX);
    }

    protected static boolean isGeneratedName(String name) {
	// A case-sensitive prefix test, so "JOB_1a2b" is matched by name, not by checksum.
	if (name.startsWith(GENERATED_NAME_PREFIX)) {
	    return true;
	} else {
	    return false;
	}
    }

    protected static String stripPrefix(String name) {
	return name.substring(GENERATED_NAME_PREFIX.length());
    }

} // end of class NameFilter
