/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

/** A failure that ends one step (one patch) but not the operation. */
public class NonFatalException extends Exception {

    /** @param message what failed */
    public NonFatalException(String message) {
        super(message);
    }
}
