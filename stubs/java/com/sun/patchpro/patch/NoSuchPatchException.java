/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

/** Thrown for an index outside a patch list. */
public class NoSuchPatchException extends Exception {

    /** @param message the index asked for */
    public NoSuchPatchException(String message) {
        super(message);
    }
}
