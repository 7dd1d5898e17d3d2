/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

/** A patch id: base number, dash, revision, e.g. 112233-04. */
public class PatchID {

    private String id;

    /**
     * @param id the id
     * @throws MalformedPatchException if it is not a base number, a dash and a revision
     */
    public PatchID(String id) throws MalformedPatchException {
        if (id == null || !id.matches("[0-9A-Za-z]+-[0-9]+")) {
            throw new MalformedPatchException("Malformed patch id: " + id);
        }
        this.id = id;
    }

    /** @return the id */
    public String getPatchID() {
        return id;
    }
}
