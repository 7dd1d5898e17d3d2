/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

import java.util.EventObject;

/** An event of the patch tool; its source is the model. */
public class PatchProEvent extends EventObject {

    /** @param source the model */
    public PatchProEvent(Object source) {
        super(source);
    }
}
