/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

/** How far an operation is. */
public class PatchProProgress {

    private int percentage;

    /** @param percentage done, 0 to 100 */
    public PatchProProgress(int percentage) {
        this.percentage = percentage;
    }

    /** @return done, 0 to 100 */
    public int getPercentage() {
        return percentage;
    }
}
