/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchList;

import java.util.Vector;

/** Turns a patch list into tag=value lines and reads them back. */
public class PatchServices {

    /**
     * @param list a patch list
     * @return per patch the lines id=, syn=, req=, obs=, inc=, pkgs= and date=
     * @throws PatchProException if the list cannot be read
     */
    public static Vector convertPatchList(PatchList list) throws PatchProException {
        Vector props = new Vector();
        for (int i = 0; list != null && i < list.size(); i++) {
            Patch p;
            try {
                p = list.getPatchAt(i);
            } catch (NoSuchPatchException e) {
                throw new PatchProException(e.getMessage(), e);
            }
            props.addElement("id=" + p.getPatchID().getPatchID());
            props.addElement("syn=" + p.getReadme("Synopsis"));
            props.addElement("req=" + p.getReadme(Patch.REQUIRES));
            props.addElement("obs=" + p.getReadme(Patch.OBSOLETES));
            props.addElement("inc=" + p.getReadme(Patch.INCOMPATIBLES));
            props.addElement("pkgs=" + String.join(",", p.getPackages()));
            props.addElement("date=" + p.getReadme("Date"));
        }
        return props;
    }

    /**
     * @param props tag=value lines
     * @param tag a tag, e.g. id
     * @return the values of that tag, in order
     */
    public static Vector getAllPropsWithTag(Vector props, String tag) {
        Vector values = new Vector();
        for (int i = 0; props != null && i < props.size(); i++) {
            String line = (String) props.elementAt(i);
            if (line.startsWith(tag + "=")) {
                values.addElement(line.substring(tag.length() + 1));
            }
        }
        return values;
    }
}
