/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.server;

/** The patch source folder cannot be read. */
public class FileSystemPatchServiceProviderException extends Exception {

    /** @param message the folder */
    public FileSystemPatchServiceProviderException(String message) {
        super(message);
    }
}
