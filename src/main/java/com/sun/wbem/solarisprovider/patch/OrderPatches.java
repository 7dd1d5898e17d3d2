/*
 * Gets an install order for a set of patch IDs by running "smpatch order" as a child process and
 * reading the IDs it prints, one per line. orderPatches builds the command line and starts the
 * process. It hands stdout and stderr each to a StreamReader thread with its own StringBuffer,
 * waits for the exit code and joins both threads. It then either throws with the stderr text or
 * appends each stdout line to patchIDs. Calls keep appending and nothing in this class clears the
 * vector, so getPatchIDs returns the lines from every call made on this instance.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

public class OrderPatches {
    static final String PATCH_MANAGER_INVOCATION = "/usr/sbin/smpatch";

    Vector patchIDs = new Vector();
    ProviderUtility provUtil;

    public OrderPatches(ProviderUtility provUtil)  {
	this.provUtil = provUtil;
    }

    public void initialize() {
    }

    /*
     * Runs "smpatch order" on the given patch IDs (optionally using
     * spoolDir) and appends the ordered IDs it prints to patchIDs.
     */

    public int orderPatches(Vector inputList, String spoolDir) 
	throws PatchException {

	Vector command = new Vector();
	String [] cmd;
	Process p;

	command.add(PATCH_MANAGER_INVOCATION);
	command.add("order");
	command.add("-L");

	// The -d option is added only for a non-null, non-empty spool directory. For example, IDs
	// 111111-01 and 222222-02 with spoolDir /var/spool give: /usr/sbin/smpatch order -L -d
	// /var/spool -i 111111-01 -i 222222-02.
	if (spoolDir != null && spoolDir.length() != 0) {
	    command.add("-d");
	    command.add(spoolDir);
	}
	for (int i = 0; i < inputList.size(); i++) {
	    command.add("-i");
	    command.add((String)inputList.elementAt(i));
	}

	cmd = (String [])command.toArray(new String [0]);
	try {
	    p = Runtime.getRuntime().exec(cmd);
	} catch (IOException iox) {
	    throw new PatchException("EXM_IO_ERROR", cmd[0]);
	}

        // the process's stdout
        InputStream is = p.getInputStream();
	StringBuffer ib = new StringBuffer("");
	StreamReader stdout = new StreamReader(is, ib);
	// Both readers start before waitFor, so the child's pipes are drained while it runs and the
	// child cannot stall on a full pipe buffer.
	stdout.start();

        // the process's stderr
	InputStream es = p.getErrorStream();
	StringBuffer eb = new StringBuffer("");
	StreamReader stderr = new StreamReader(es, eb);
	stderr.start();

	int rv = 1;
	try {
	    rv = p.waitFor();
	    // The joins make sure both buffers hold all output before ib and eb are read below.
	    stderr.join();
	    stdout.join();
	} catch (InterruptedException iex) {
	    throw new PatchException("EXM_ORDER_PATCHES_INTR");
	} finally {
	    try {
		if (is != null) {
		    is.close();
		}
		if (es != null) {
		    es.close();
		}
	    } catch (IOException iox) {
	    }
	}

	// A non-zero exit status becomes an exception whose arguments are the program path, the status
	// and the captured stderr text, and no IDs are added.
	if (rv != 0) {
	    throw new PatchException("EXM_ORDER_PATCHES_EXEC", cmd[0],
		    Integer.toString(rv), eb.toString());
	}

	BufferedReader br = new BufferedReader(new StringReader(ib.toString()));

	try {
	    String l;

	    while ((l = br.readLine()) != null) {
		patchIDs.add(l);
	    }
        } catch (IOException iox) {
	    throw new PatchException("EXM_ORDER_READ");
        }

	// The result is always 0, because every failure is reported by throwing.
	return 0;
    }

    public Vector getPatchIDs() {

	return patchIDs;
    }
}
