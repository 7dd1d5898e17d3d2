/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

import java.util.Vector;

/** A patch list kept in memory; an added patch is selected. */
public class PatchListImpl implements PatchList {

    private Vector patches = new Vector();
    private Vector selected = new Vector();

    /** @param p the patch to append, selected */
    public void add(Patch p) {
        patches.addElement(p);
        selected.addElement(Boolean.TRUE);
    }

    /**
     * @param id a patch id
     * @return whether the list holds that patch
     */
    public boolean contains(String id) {
        for (int i = 0; i < patches.size(); i++) {
            if (((Patch) patches.elementAt(i)).getPatchID().getPatchID().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return patches.size();
    }

    public Patch getPatchAt(int i) throws NoSuchPatchException {
        if (i < 0 || i >= patches.size()) {
            throw new NoSuchPatchException("No patch at " + i);
        }
        return (Patch) patches.elementAt(i);
    }

    public boolean getSelectionStatus(int i) {
        return ((Boolean) selected.elementAt(i)).booleanValue();
    }

    public void setSelectionStatus(int i, boolean sel) {
        selected.setElementAt(Boolean.valueOf(sel), i);
    }

    public boolean hasAnyErrors() {
        for (int i = 0; i < patches.size(); i++) {
            if (hasErrorAt(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasErrorAt(int i) {
        return getErrorAt(i) != null;
    }

    public String getErrorAt(int i) {
        return ((Patch) patches.elementAt(i)).getError();
    }
}
