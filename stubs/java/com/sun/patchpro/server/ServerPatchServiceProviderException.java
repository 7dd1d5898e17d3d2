/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.server;

/** The patch source cannot be reached; the reason code tells why (8: malformed address). */
public class ServerPatchServiceProviderException extends Exception {

    private int reasonCode;

    /**
     * @param message the source
     * @param reasonCode why it cannot be reached
     */
    public ServerPatchServiceProviderException(String message, int reasonCode) {
        super(message);
        this.reasonCode = reasonCode;
    }

    /** @return why the source cannot be reached */
    public int getReasonCode() {
        return reasonCode;
    }
}
