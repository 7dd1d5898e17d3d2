/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

/** Receives the progress, end and failures of the patch tool's operations. */
public interface PatchProListener {

    /** @param event an operation made progress */
    void patchproProgress(PatchProEvent event);

    /** @param event an operation ended, after a failure too */
    void patchproDone(PatchProEvent event);

    /** @param event an operation or one of its steps failed */
    void patchproFailed(PatchProEvent event);
}
