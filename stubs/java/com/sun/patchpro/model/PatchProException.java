/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

/** A failure of the patch tool, with the exception that caused it. */
public class PatchProException extends Exception {

    private Throwable target;

    /**
     * @param message what failed
     * @param target the cause, or null
     */
    public PatchProException(String message, Throwable target) {
        super(message);
        this.target = target;
    }

    /** @return the cause, or null */
    public Throwable getTargetException() {
        return target;
    }
}
