/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A patch: its id and what the source's jar tells of it (README lines and patched packages).
 */
public class Patch implements IPatch {

    /** README key of the patches this one needs. */
    public static final String REQUIRES = "Patches required with this patch";
    /** README key of the patches this one replaces. */
    public static final String OBSOLETES = "Patches accumulated and obsoleted by this patch";
    /** README key of the patches this one cannot go with. */
    public static final String INCOMPATIBLES = "Patches which conflict with this patch";

    private PatchID id;
    private String error;
    private Hashtable readme = new Hashtable();
    private Vector packages = new Vector();

    /** @param id the patch, known by its id only */
    public Patch(PatchID id) {
        this.id = id;
    }

    /**
     * Reads a patch jar: entries <id>/README.<id> and <id>/<pkgdir>/pkginfo.
     * @param jar the jar, named <id>.jar
     * @return the patch
     * @throws IOException if the jar cannot be read
     * @throws MalformedPatchException if its name is no patch id
     */
    public static Patch read(File jar) throws IOException, MalformedPatchException {
        String name = jar.getName();
        Patch p = new Patch(new PatchID(name.substring(0, name.length() - 4)));
        String prefix = p.id.getPatchID() + "/";
        JarFile jf = new JarFile(jar);
        try {
            for (Enumeration e = jf.entries(); e.hasMoreElements();) {
                JarEntry en = (JarEntry) e.nextElement();
                String entry = en.getName();
                boolean isReadme = entry.equals(prefix + "README." + p.id.getPatchID());
                if (!isReadme && !(entry.startsWith(prefix) && entry.endsWith("/pkginfo"))) {
                    continue;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(jf.getInputStream(en)));
                for (String line; (line = in.readLine()) != null;) {
                    int sep = line.indexOf(isReadme ? ':' : '=');
                    if (sep < 0) {
                        continue;
                    }
                    String key = line.substring(0, sep).trim();
                    String value = line.substring(sep + 1).trim();
                    if (isReadme && !p.readme.containsKey(key)) {
                        p.readme.put(key, value);
                    } else if (!isReadme && key.equals("PKG")) {
                        p.packages.addElement(value.replace("\"", ""));
                    }
                }
            }
        } finally {
            jf.close();
        }
        return p;
    }

    /** @return the id */
    public PatchID getPatchID() {
        return id;
    }

    /** @return why it could not be had, or null */
    public String getError() {
        return error;
    }

    /** @param error why it could not be had */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * @param key a README key, e.g. Synopsis
     * @return its value, or "" when the README lacks it
     */
    public String getReadme(String key) {
        String v = (String) readme.get(key);
        return v == null ? "" : v;
    }

    /**
     * @param key a README key that lists patches
     * @return the ids it lists
     */
    public Vector getIds(String key) {
        Vector ids = new Vector();
        for (StringTokenizer st = new StringTokenizer(getReadme(key), ", "); st.hasMoreTokens();) {
            ids.addElement(st.nextToken());
        }
        return ids;
    }

    /** @return the packages it patches */
    public Vector getPackages() {
        return packages;
    }
}
