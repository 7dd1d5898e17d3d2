/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.server.FileSystemPatchServiceProviderException;

import java.io.File;

/** Hands out the patch tool over the patch source of property patchpro.patch.source. */
public class PatchProAccessor {

    /**
     * @return the patch tool
     * @throws PatchProException if the patch source folder is missing
     */
    public PatchPro getPatchPro() throws PatchProException {
        String source = PatchProProperties.getInstance().getProperty("patchpro.patch.source");
        if (source == null || !new File(source).isDirectory()) {
            throw new PatchProException("No patch source folder: " + source,
                new FileSystemPatchServiceProviderException(source));
        }
        return new PatchProModel(new File(source));
    }
}
