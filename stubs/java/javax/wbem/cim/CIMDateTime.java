/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A CIM date and time, "yyyymmddhhmmss.mmmmmm+ooo" (ooo the offset from UTC in minutes),
 * or an interval, "ddddddddhhmmss.mmmmmm:000".
 */
public class CIMDateTime implements Serializable {

    private static final String ZERO_INTERVAL = "00000000000000.000000:000";
    private String text;

    /** The interval of length zero. */
    public CIMDateTime() {
        this.text = ZERO_INTERVAL;
    }

    /**
     * A date or interval from its CIM text.
     * @param text 25 characters in one of the forms of this class
     */
    public CIMDateTime(String text) {
        if (text == null || text.length() != 25 || text.charAt(14) != '.'
            || "+-:".indexOf(text.charAt(21)) < 0) {
            throw new IllegalArgumentException("not a CIM datetime: " + text);
        }
        this.text = text;
    }

    /**
     * The date and time of a calendar, in its time zone.
     * @param cal the calendar
     */
    public CIMDateTime(Calendar cal) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss.SSS'000'");
        f.setTimeZone(cal.getTimeZone());
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        int minutes = Math.abs(offset) / 60000;
        text = f.format(cal.getTime()) + (offset < 0 ? "-" : "+")
            + (minutes < 100 ? (minutes < 10 ? "00" : "0") : "") + minutes;
    }

    /**
     * A date and time in this machine's time zone.
     * @param date the date
     */
    public CIMDateTime(Date date) {
        this(calendarOf(date));
    }

    private static Calendar calendarOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns the date and time as a calendar in its own offset from UTC.
     * @return the calendar, or null for an interval
     */
    public Calendar getCalendar() {
        if (isInterval()) {
            return null;
        }
        int minutes = Integer.parseInt(text.substring(22));
        if (text.charAt(21) == '-') {
            minutes = -minutes;
        }
        TimeZone zone = TimeZone.getTimeZone("GMT");
        zone.setRawOffset(minutes * 60000);
        Calendar cal = Calendar.getInstance(zone);
        cal.clear();
        cal.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)) - 1,
                Integer.parseInt(text.substring(6, 8)), Integer.parseInt(text.substring(8, 10)),
                Integer.parseInt(text.substring(10, 12)), Integer.parseInt(text.substring(12, 14)));
        cal.set(Calendar.MILLISECOND, Integer.parseInt(text.substring(15, 18)));
        return cal;
    }

    /** @return true for an interval, false for a date and time */
    public boolean isInterval() {
        return text.charAt(21) == ':';
    }

    /**
     * @param o another date
     * @return true when both have the same text
     */
    public boolean equals(Object o) {
        return o instanceof CIMDateTime && ((CIMDateTime) o).text.equals(text);
    }

    /** @return a hash of the text */
    public int hashCode() {
        return text.hashCode();
    }

    /** @return the CIM text */
    public String toString() {
        return text;
    }
}
