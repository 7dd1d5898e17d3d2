/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.util;

/** Thrown when a result is asked for before the operation that makes it has run. */
public class NoResultException extends Exception {

    /** @param message what is missing */
    public NoResultException(String message) {
        super(message);
    }
}
