package com.sun.wbem.solarisprovider.patch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads full output from an InputStream into memory, Will run in a separate thread allowing the use
 * of this class in Runnables. If exceptions occur, the thrown exception can be retrieved from
 * <code>getThrown()</code>
 */
class StreamReader extends Thread {
    BufferedReader r;
    StringBuffer output;
    Throwable thrown;

    /**
     * StreamReader constructor.
     *
     * @param is InputStream to read from.
     * @param out StringBuffer to read into.
     */
    public StreamReader(InputStream is, StringBuffer out) {
	this.r = new BufferedReader(new InputStreamReader(is));
	output = out;
    }

    /** Reads from the input stream into the string buffer. */
    @Override
    public void run() {
	try {
	    String s;

	    while ((s = r.readLine()) != null) {
		// Line endings are normalized to "\n" whatever the source used, and a final line without a
		// terminator still gets one.
		output.append(s + "\n");
	    }
	} catch (Throwable t) {
	    thrown = t;
	}
    }

    /**
     * If any throwables occurred while reading, they can be retrieved here.
     *
     * @return Exception thrown while reading.
     */
    Throwable getThrown() {
	return thrown;
    }
}
