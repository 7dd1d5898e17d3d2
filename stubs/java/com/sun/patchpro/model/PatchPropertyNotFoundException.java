/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

/** The property store has no property of that name. */
public class PatchPropertyNotFoundException extends PatchPropertyException {

    /** @param name the property */
    public PatchPropertyNotFoundException(String name) {
        super("Unknown property: " + name);
    }
}
