/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

/** A patch of a patch list. */
public interface IPatch {

    /** @return its id */
    PatchID getPatchID();

    /** @return why it could not be had, or null */
    String getError();
}
