/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * What the host has: the packages under /var/sadm/pkg and the patches their pkginfo PATCHLIST
 * lines name.
 */
public class ReadOnlyHost {

    private static final String PKG_DIR = "/var/sadm/pkg";

    private Vector packages = new Vector();
    private Vector patches = new Vector();

    /**
     * Reads /var/sadm/pkg.
     * @throws IOException if a pkginfo cannot be read
     */
    public ReadOnlyHost() throws IOException {
        String[] names = new File(PKG_DIR).list();
        for (int i = 0; names != null && i < names.length; i++) {
            File info = new File(PKG_DIR + "/" + names[i] + "/pkginfo");
            if (!info.isFile()) {
                continue;
            }
            packages.addElement(names[i]);
            BufferedReader in = new BufferedReader(new FileReader(info));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    if (line.startsWith("PATCHLIST=")) {
                        StringTokenizer st = new StringTokenizer(line.substring(10), "\" ,");
                        while (st.hasMoreTokens()) {
                            patches.addElement(st.nextToken());
                        }
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * @param pkgs package names
     * @return whether all of them, and at least one, are installed
     */
    public boolean hasPackages(Vector pkgs) {
        return !pkgs.isEmpty() && packages.containsAll(pkgs);
    }

    /**
     * @param id a patch id
     * @return whether that patch, or a later revision of it, is installed
     */
    public boolean isInstalled(String id) {
        for (int i = 0; i < patches.size(); i++) {
            if (compareRevision((String) patches.elementAt(i), id) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param a a patch id
     * @param b a patch id
     * @return a's revision less b's when both have one base, else Integer.MIN_VALUE
     */
    public static int compareRevision(String a, String b) {
        int da = a.lastIndexOf('-');
        int db = b.lastIndexOf('-');
        if (da < 0 || db < 0 || !a.substring(0, da).equals(b.substring(0, db))) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(a.substring(da + 1)) - Integer.parseInt(b.substring(db + 1));
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
