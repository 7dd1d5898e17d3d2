/*
 * Tests the rules TzTable keeps on /etc/TIMEZONE. Opening creates the file when it is missing.
 * addTimezoneEntry does nothing for an identical entry and refuses a key already holding another
 * value or a blank value. setTimezoneValue replaces a value in place, and list counts only key
 * entries.
 */
package com.sun.wbem.solarisprovider.tz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.wbem.solarisprovider.ScratchRoot;
import com.sun.wbem.solarisprovider.osserver.DBTableException;

import org.junit.Test;

/**
 * TzTable's rules on /etc/TIMEZONE.
 */
public class TzTableTest extends ScratchRoot {

    @Test
    public void missingFileIsCreatedOnOpen() throws Exception {
        // The scratch root has no /etc/TIMEZONE, so the lookup finds nothing and the constructor
        // creates an empty file.
        assertNull(new TzTable().getTimezoneValue("TZ"));
        assertEquals("", read("/etc/TIMEZONE"));
    }

    @Test
    public void sameEntryAgainIsNoOpAndConflictIsRefused() throws Exception {
        write("/etc/TIMEZONE", "# zone\nTZ=Europe/Berlin\nCMASK=022\n");
        TzTable table = new TzTable();
        // An identical key and value leave the file byte for byte unchanged, comment included.
        table.addTimezoneEntry(new TzObject("TZ", "Europe/Berlin"));
        assertEquals("# zone\nTZ=Europe/Berlin\nCMASK=022\n", read("/etc/TIMEZONE"));
        try {
            table.addTimezoneEntry(new TzObject("TZ", "Asia/Tokyo"));
            fail();
        } catch (DBTableException e) {
            assertEquals("/etc/TIMEZONE holds this key already, with another value.",
                         e.getMessage());
        }
        try {
            // A value of a single space counts as empty.
            table.addTimezoneEntry(new TzObject("TZ", " "));
            fail();
        } catch (DBTableException e) {
            assertEquals("An entry with an empty key or value cannot be added to /etc/TIMEZONE.",
                         e.getMessage());
        }
        // Unlike addTimezoneEntry, setTimezoneValue overwrites the existing TZ value.
        table.setTimezoneValue("TZ", "Asia/Tokyo");
        assertEquals("Asia/Tokyo", table.getTimezoneValue("TZ"));
        assertEquals("022", table.getTimezoneValue("CMASK"));
        // Two keys, TZ and CMASK. The comment line is not an entry.
        assertEquals(2, table.list().size());
    }
}
