/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.host.ReadOnlyHost;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Gathers the not yet installed patches asked for with the not yet installed patches they
 * require, prerequisites first. It is cumulative: each closure asked for is added to those asked
 * before.
 */
public class PatchAccumulator {

    private Hashtable source;
    private ReadOnlyHost host;
    private PatchListImpl closure = new PatchListImpl();
    private Vector seen = new Vector();

    /**
     * @param source the patch source's patches by id
     * @param host what the host has
     */
    public PatchAccumulator(Hashtable source, ReadOnlyHost host) {
        this.source = source;
        this.host = host;
    }

    /**
     * @param id a patch
     * @return that patch and the patches it requires, those not yet installed, added to the
     *     closures asked for before
     */
    public PatchList getPatchClosure(PatchID id) {
        add(id);
        return closure;
    }

    private void add(PatchID id) {
        String name = id.getPatchID();
        if (seen.contains(name) || host.isInstalled(name)) {
            return;
        }
        seen.addElement(name);
        Patch p = find(name);
        if (p == null) {
            p = new Patch(id);
            p.setError("Patch " + name + " is not in the patch source");
        } else {
            Vector req = p.getIds(Patch.REQUIRES);
            for (int i = 0; i < req.size(); i++) {
                try {
                    add(new PatchID((String) req.elementAt(i)));
                } catch (MalformedPatchException e) {
                    p.setError(e.getMessage());
                }
            }
        }
        closure.add(p);
    }

    /**
     * @param id a patch id
     * @return the source's patch of that id, else its latest later revision, else null
     */
    private Patch find(String id) {
        String best = id;
        for (Enumeration e = source.keys(); !source.containsKey(id) && e.hasMoreElements();) {
            String other = (String) e.nextElement();
            if (ReadOnlyHost.compareRevision(other, best) > 0) {
                best = other;
            }
        }
        return (Patch) source.get(best);
    }
}
