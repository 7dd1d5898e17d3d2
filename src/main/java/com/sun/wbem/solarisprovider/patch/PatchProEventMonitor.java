/*
 * Listens to a PatchPro detector and writes its progress, completion and failure to the debug
 * trace. run registers the monitor as a listener and stop removes it, so events are traced only
 * between those two calls.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;

import javax.wbem.client.Debug;

public class PatchProEventMonitor implements PatchProListener, Runnable {
    
    PatchPro detector;
    int progress = -1;
    boolean printedProgress = false;

    public PatchProEventMonitor(PatchPro detector) {
	this.detector = detector;
    }

    public void run() {
	detector.addListener(this);
    }

    public void stop() {
	detector.removeListener(this);
    }

    public synchronized void patchproProgress(PatchProEvent event) {

	// Only the first progress event is traced; later ones are ignored because the flag is never
	// reset.
	if (!printedProgress) { 
	    Debug.trace3("Progress is " + 
                ((PatchProModel)event.getSource()).getPatchProProgress().
                getPercentage() +
                "%" );
	    printedProgress = true;
	}
    }

    public void patchproDone(PatchProEvent event) {
	Debug.trace3("PatchPro is done.");
    }

    public void patchproFailed(PatchProEvent event) {
	Object eventSource = event.getSource();
	Throwable problem = null;

	// A source that is not a PatchProModel has no failure object to read, so only a generic line
	// is traced.
	if (eventSource instanceof PatchProModel) {
	    problem = ((PatchProModel)eventSource).getPatchProFailure();
	    Debug.trace3("Error: PatchPro failed: " + problem.getMessage()); 
	} else {
	    Debug.trace3("Error: Event source not PatchProModel");
	}
    }
}
