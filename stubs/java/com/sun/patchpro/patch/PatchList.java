/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

/** An ordered list of patches, each selected or not. */
public interface PatchList {

    /** @return the number of patches */
    int size();

    /**
     * @param i an index
     * @return the patch there
     * @throws NoSuchPatchException if the index is outside the list
     */
    Patch getPatchAt(int i) throws NoSuchPatchException;

    /**
     * @param i an index
     * @return whether that patch is selected
     */
    boolean getSelectionStatus(int i);

    /**
     * @param i an index
     * @param selected whether that patch is selected
     */
    void setSelectionStatus(int i, boolean selected);

    /** @return whether a patch has an error */
    boolean hasAnyErrors();

    /**
     * @param i an index
     * @return whether that patch has an error
     */
    boolean hasErrorAt(int i);

    /**
     * @param i an index
     * @return the error of that patch, or null
     */
    String getErrorAt(int i);
}
