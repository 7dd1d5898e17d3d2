package com.sun.wbem.solarisprovider.scheduledjob;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.UnsignedInt16;

/**
 * This class contains cron utility methods used for sending a refresh 
 * message to cron daemon
 *
 * 
 */
public class CronUtility {

    /**
     * variable for checking the status of the library loading.
     */

    private static boolean library_loaded = false;

    /*
     * Action passed to notify cron daemon
     */
    protected static char ACTION_DELETE = 'd';
    protected static char ACTION_ADD    = 'a';

    /*
     * Types of jobs passed to notify cron daemon
     */
    protected static char TYPE_CRON     = 'c';
    protected static char TYPE_AT       = 'a';

    /*
     * Filenames used to allow or deny users access to cron
     */
    protected static String ALLOW_FILENAME = "/etc/cron.d/cron.allow";
    protected static String DENY_FILENAME = "/etc/cron.d/cron.deny";

    /*
     * Return values of within()
     */
    protected static int USER_NOT_IN_FILE          = 0;
    protected static int USER_IN_FILE              = 1;
    protected static int FILE_DOES_NOT_EXIST       = -1;
    protected static int UNKNOWN_ERROR             = -2;
 
    // done once when the class is loaded
    static {
	// loads the native solprov library into the JVM; a failure
	// leaves library_loaded false
	try {
	     System.loadLibrary("solprov");
	     library_loaded = true;
	} catch (UnsatisfiedLinkError ex) {
	}
    }


    /*
     * This is a wrapper method for sending a message to the cron daemon
     * to tell it to do a refresh
     */
    protected static void notifyCron(ScheduledJobProvider handle, 
	char etype, char action, String login, String fname) 
	throws CIMException {
 
        int ret = 0;
 
	// If the native library failed to load, this becomes a logged error and a thrown exception. A
	// nonzero return from sendmsg is only logged as a warning.
	if (library_loaded) {
	    ret = sendmsg(action, login, fname, etype);
            if (ret != 0) {
	        handle.logWarning("LM_7910", "LM_7911", login);
            }
        } else {
            // manually throw the right message
            handle.logErrorAndThrow("LM_7683", "LM_7685", 
                "solprov");
        }
    }
 
    // native method, implemented in the solprov library
    private native static int sendmsg(char action,
        String login, String fname, char etype);

    /*
     * This is a wrapper method for checking if a user is in an 
     * allow or deny file
     */
    protected static int withinFile(ScheduledJobProvider handle, 
	String userName, String fileName) {

        // If the library is missing, callers get UNKNOWN_ERROR instead of an exception, after a
        // warning is logged.
        int ret = UNKNOWN_ERROR;

	if (library_loaded) {
	    ret = within(userName, fileName);
        } else {
	    handle.logWarning("LM_7912", "LM_7913", fileName,
		"solprov");
	    ret = UNKNOWN_ERROR;
        }

	return ret;
    }
 
    // native method, implemented in the solprov library
    private native static int within(String userName, String fileName);
 
    /**
     * This is a utility method to convert a vector of unsigned int's
     * to a string representation.  The specified numbers might represent
     * the minutes, hours, or similar components of a scheduled job's
     * RunTime.
     *
     * The vector is assumed to contain either all possible values
     * (min to max, included) or a subset.  If all values are
     * present, then "*" is the resulting string.  Otherwise,
     * the values are merely concatenated (comma-separated).  The 
     * numbers are expected to be in ascending order, but that is not 
     * enforced.
     *
     * @param vec vector of UnsignedInts
     * @param min 0-based low value of each UnsignedInt in the vector
     * @param max 0-based high valule of each UnsignedInt in the vector
     * @throw NullPointerException if vec is null
     */
    protected static String getStringFromVectorOfUnsignedInt16(Vector vec,
	    int min, int max) {
        
        String str = null;
        
        // A vector holding every value from min to max collapses to "*"; only the size is
        // compared, so duplicates or out-of-range values that happen to reach that count also give
        // "*". For minutes with min 0 and max 59, 60 elements give "*".
        if (vec.size() == (max-min+1)) {
            return "*";
        }
        
        // An empty vector also yields "*", so an empty selection reads back as "every value"
        // rather than as nothing.
        if (vec.size() == 0) {
            return "*";
        }
        
        // Elements must be UnsignedInt16 or the cast throws ClassCastException. For elements 0, 15
        // and 30 the result is "0,15,30".
        str = ((UnsignedInt16)vec.elementAt(0)).toString();

        for (int i = 1; i < vec.size(); i++) {
            str = str + "," + 
	          ((UnsignedInt16)vec.elementAt(i)).toString();
        }

        return str;
    }
    
    /**
     * This native method checks if the given user exists in the 
     * user table 
     * 
     * @param userName string representing the user
    */
    protected native static boolean isUser(String userName);  
    /**
     * This native method returns the group id of the given user
     * 
     * @param userName string representing the user
    */
    protected native static int getGid(String userName);   
    /**
     * This is a utility method to convert a string representation
     * of one or more numbers to a vector of the corresponding 
     * numbers.  This is useful when you have a string that represents 
     * the minutes, hours, or similar components of a scheduled job's
     * RunTime and you wish to convert it to a vector of the 
     * corresponding UnsignedInt16's.
     *
     * The specified numbers string might represent
     * the minutes, hours, or similar components of a scheduled job's
     * RunTime.
     *
     * If the string contains "*", then all values (min to max, included)
     * are present in the resulting vector.  Otherwise, the string is
     * read as comma-separated numbers or ranges ("a-b").  The 
     * numbers are emitted in the order given.
     *
     * @param str string of comma-separated numbers
     * @param min 0-based low value of each UnsignedInt in the string
     * @param max 0-based high valule of each UnsignedInt in the string
     * @throw NullPointerException if str is null
     */
    protected static Vector getVectorOfUnsignedInt16FromString(
	String str, int min, int max) {

        Vector vec = new Vector(max-min+1);
        
        if (str.equals("*")) {
            for (int i=min; i<=max; ++i) {
                vec.addElement(new UnsignedInt16(i));
            }
            // setSize keeps the vector at exactly max-min+1 elements, the same count that
            // getStringFromVectorOfUnsignedInt16 maps back to "*".
            vec.setSize(max-min+1);
	    return vec;
	}

	StringTokenizer st = new StringTokenizer(str, ",");

        while (st.hasMoreTokens()) {
            String s = st.nextToken();

            // Only the first '-' splits a range, so a token like "1-2-3" gives a bad upper bound
            // and parseInt throws NumberFormatException.
            int index = s.indexOf("-");

            if (index >= 0) {
                // A range "5-8" adds 5, 6, 7 and 8. A reversed range such as "8-5" adds nothing.
                // The bounds are not checked against min and max.
                for (int i=toInt(s.substring(0,index));
                     i<= toInt(s.substring(index+1)); ++i) {
                    vec.addElement(new UnsignedInt16(i));
                }
            }
            else {
                vec.addElement(new UnsignedInt16(toInt(s)));
            }
        }
        return vec;
    } 


    private static int toInt(String s) {
        return Integer.parseInt(s);
    } 
}
