/*
 * Drives the PatchPro model through operations that finish asynchronously, and acts as the model's
 * own listener. init must run first: it gets the model, maps any failure to a PatchException,
 * starts an event monitor thread and registers this object. Each operation calls prepForThread to
 * reset done and fatalProblem, then starts the model call, then calls waitForThread. waitForThread
 * polls until patchproDone sets done and then rethrows whatever patchproFailed stored in
 * fatalProblem. cleanup unregisters the listener and frees the shared PatchProProperties instance,
 * and the NoResultException paths call it before throwing.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.model.NonFatalException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.server.FileSystemPatchServiceProviderException;
import com.sun.patchpro.server.ServerPatchServiceProviderException;
import com.sun.patchpro.util.NoResultException;
import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.client.Debug;

public class PPro implements PatchProListener
{
    /**
     * This flag is written by the listener callbacks and polled by waitForThread; it is volatile
     * so that a write made on another thread is seen by the polling loop.
     */
    volatile boolean done = false;

    protected PatchPro model = null;
    protected Thread monitorThread = null;

    protected ReadOnlyHost host;
    protected PatchProEventMonitor eventMonitor;

    protected Vector patchListVec = new Vector();
    protected String targetDir = new String();

    protected static ProviderUtility provUtil;

    /*
     * fatalProblem holds the failure reported by the model that ends the
     * current operation.
     * nonfatalProblems collects the messages of non fatal failures.
     */

    protected Throwable fatalProblem;

    protected Vector nonfatalProblems = new Vector();


    /**
     * This count equals the length of EXMIndex and is the exclusive upper bound used to check a
     * reason code before indexing.
     */
    private static int PPENumExcep = 9;
    /**
     * This table maps a server reason code to a message key. For example, reason code 4 gives
     * EXM_PP_SERVER_NOT_SSL, while 12 or -1 falls back to entry 0.
     */
    private static String EXMIndex[] = {"EXM_PP_UNKNOWN_ERR", /* 0 */
					"EXM_PP_KEYSTORE_LOC", /* 1 */
					"EXM_PP_CERTS_IMPORT", /* 2 */
					"EXM_PP_SERVER_UNKNOWN", /* 3 */
					"EXM_PP_SERVER_NOT_SSL", /* 4 */
					"EXM_PP_CERT_SN", /* 5 */
					"EXM_PP_CERT_REVOKED", /* 6 */
					"EXM_PP_UNKNOWN_ERR", /* 7 */
					"EXM_PP_MALFORMED_SRV_URL" /* 8 */
				};


    // / Sets up the model and its event monitor. Throws on errors.

    protected void init()
	throws PatchException
    {
	PatchException pe = null;

	//  Get a Patchpro model object.
	try {
	    model = new PatchProAccessor().getPatchPro();
	} catch (PatchProException ppe) {
	    Throwable tObj = ppe.getTargetException();
	    if (tObj != null) {
		try {
		    // The target exception is rethrown here so the catch clauses below can pick the
		    // message key by its type.
		    throw tObj;
		} catch (ServerPatchServiceProviderException nex) {
		    int rCode = nex.getReasonCode();
		    if ((rCode >= 0) && (rCode < PPENumExcep))
			pe = new PatchException(EXMIndex[rCode]);
		    else
			pe = new PatchException(EXMIndex[0]);
		} catch (FileSystemPatchServiceProviderException nex) {
		    pe = new PatchException(EXMIndex[0]);
		} catch (Throwable tt) {
		    pe = new PatchException(EXMIndex[0]);
		}
	    } else {
		pe = new PatchException(EXMIndex[0]);
	    }
	}
	// pe is non-null only when getting the model failed. In that case it is logged at level 2 when
	// a ProviderUtility is set, and then thrown before any monitor or listener is set up.
	if (pe != null) {
	    if (provUtil != null)
		provUtil.writeLog(
			2, pe);
	    Debug.trace3(pe.getLocalizedMessage());
	    throw pe;
	}

	// Start the event monitor and register for the model's
        // progress, done and failure callbacks.
        monitorThread = null;
        eventMonitor = new PatchProEventMonitor(model);
	monitorThread = new Thread(eventMonitor);
	monitorThread.start();
	// From this point the model reports back through patchproDone and patchproFailed, which
	// waitForThread relies on.
	model.addListener(this);
    }

    protected void cleanup()
    {
	if (model != null)
	    model.removeListener(this);
        PatchProProperties.freeInstance();
    }

    /** Analyze host: create host patch list **/

    protected void analyzeHost()
	throws PatchException
    {
	prepForThread();

	Debug.trace3("Before analyze host");

	model.analyzeHost();
	Debug.trace3("After analyze host");

	waitForThread();
	Debug.trace3("Before getHost");

	try {
	    host = model.getHost();
	} catch (NoResultException nre) {
	    // cleanup runs before the throw, so the listener is gone and the properties instance is
	    // freed; init must run again before this object is used further.
	    cleanup();
	    if (provUtil != null)
		provUtil.writeLog(
			2, nre);
	    throw new PatchException(nre.getLocalizedMessage());
	}

	Debug.trace3("After getHost");
    }

    /** Resolve: Create patch list **/
    protected PatchList resolve(Vector patchIDList)
	throws PatchException
    {
	String list = new String();
	Enumeration e = patchIDList.elements();

	// The first nextElement runs before any check, so an empty vector throws
	// NoSuchElementException. For example, 111111-01 and 222222-02 produce "111111-01,222222-02".
	for (;;) {
	    list += ((String)e.nextElement());
	    if (!e.hasMoreElements())
		break;
	    list += ",";
	}
	PatchProProperties p = PatchProProperties.getInstance();

	p.setProperty("patchpro.patches.provided", list);

	PatchList rv = getNeededPatches();
        // The provided-patches property is cleared only when getNeededPatches returns normally.
        p.setProperty("patchpro.patches.provided", "");

        return (rv);
    }

    protected void initializeDB()
	throws PatchException
    {
	prepForThread();

	Debug.trace3("initializeDB");
	model.initializeDatabase();

	waitForThread();
	Debug.trace3("initializeDB");
    }

    protected PatchList getNeededPatches()
	throws PatchException
    {
	prepForThread();

	Debug.trace3("Before assessNeededPatches().");

	model.assessNeededPatches();
	waitForThread();

	Debug.trace3("Before getNeededPatches().");

	PatchList patchList;

	try {
	    patchList = model.getNeededPatches();
	} catch (NoResultException nre) {
	    cleanup();
	    if (provUtil != null)
		provUtil.writeLog(
			2, nre);
	    throw new PatchException(nre.getLocalizedMessage());
	}

	return patchList;
    }


    //====================================================================

    // /// PatchPro listener interface functions.

    public void patchproProgress(PatchProEvent event)
    {
	return;
    }

    public void patchproDone(PatchProEvent event)
    {
	done = true;
    }

    public void patchproFailed(PatchProEvent event)
    {
	Object eventSource = event.getSource();

	if (eventSource instanceof PatchProModel) {
	    Throwable t = ((PatchProModel)eventSource).getPatchProFailure();
	    // Non-fatal failures only collect their message, and one message text is left out. Any
	    // other failure from the model replaces fatalProblem, which ends the wait with an error.
	    if (t instanceof NonFatalException) {
		if (!t.getLocalizedMessage().equals(
			"Received a Manipulable event."))
		    nonfatalProblems.add(t.getLocalizedMessage());
	    } else {
		fatalProblem = ((PatchProModel)eventSource).getPatchProFailure();
	    }
	} else {
	    fatalProblem = new RuntimeException(
		    "Error: Event source not PatchProModel");
	}
    }


    //====================================================================

    // /// Hooks for PatchPro event threads. Used by current thread only,
    // /// what ever functions it is running.

    protected void prepForThread()
    {
	done = false;
	fatalProblem = null;
    }

    protected void waitForThread()
	throws PatchException
    {
	while (!done) {
	    try {
		// The loop checks every 2 seconds. Interrupts are ignored and waiting goes on until done
		// is set.
		Thread.sleep(2000);
	    } catch (InterruptedException e) {}
	}
	if (fatalProblem == null) {
	    return;
	} else if (fatalProblem instanceof RuntimeException) {
	    throw (RuntimeException)fatalProblem;
	}else if (fatalProblem instanceof PatchProException){
	    throw new PatchException(fatalProblem.toString());
	} else {
	    throw new RuntimeException("Unexpected throwable "
		    + fatalProblem.toString());
	}
    }

}
