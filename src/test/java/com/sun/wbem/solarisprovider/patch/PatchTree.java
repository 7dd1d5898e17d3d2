/*
 * Builds the files the patch provider reads. Before each test makeTree writes pkginfo files and
 * one installed patch into the real /var/sadm, and spooled and stray patches below the scratch
 * root. The static helpers produce the README text, the .diPatch marker, the package pkginfo and
 * the jar layout. opened and patchPath serve the subclasses' checks and object paths. removeTree
 * deletes only the packages and the patches in PATCHES, and /var/sadm itself only if makeTree
 * found it missing.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the patch tests: three packages under the machine's own /var/sadm/pkg with patch
 * 100001-01 installed, and below the scratch root a spool folder holding 100002-01 as a
 * directory and 100003-01 as a jar, and in "other" a patch 100004-01 for a package that is not
 * installed. The patch files are removed afterwards, and /var/sadm too when it was not there.
 */
public abstract class PatchTree extends ScratchRoot {

    /**
     * A real system path outside the scratch root, so removeTree must clean it up itself.
     */
    static final File SADM = new File("/var/sadm");
    static final String[] PACKAGES = {"TSTcore", "TSTutil", "TSTdoc"};
    /**
     * removeTree deletes exactly these from /var/sadm/patch; any other patch a test installs must
     * be removed by that test.
     */
    static final String[] PATCHES = {"100001-01", "100002-01", "100003-01", "100004-01"};

    /**
     * Recorded before anything is written, so that removeTree deletes /var/sadm only if this run
     * created it.
     */
    private boolean sadmExisted;
    protected File spool;

    @Before
    public void makeTree() throws IOException {
        sadmExisted = SADM.exists();
        for (int i = 0; i < PACKAGES.length; i++) {
            // Only TSTcore (i == 0) gets patch lines: the rebootafter property, PATCHLIST with
            // 100001-01 and a PATCH_INFO line naming its obsoleted, required and incompatible
            // patches; TSTutil and TSTdoc stay bare.
            file("/var/sadm/pkg/" + PACKAGES[i] + "/pkginfo", "PKG=" + PACKAGES[i] + "\n"
                 + (i > 0 ? "" : "SUNW_PATCH_PROPERTIES=rebootafter\nPATCHLIST=100001-01\n"
                    + "PATCH_INFO_100001-01=Installed: today From: here Obsoletes: 100000-02 "
                    + "Requires: 100010-01 Incompatibles: 100009-01\n"));
        }
        file("/var/sadm/pkg/TSTcore/save/100001-01/undo.Z", "PKG=TSTcore\n");
        file("/var/sadm/patch/100001-01/README.100001-01",
             readme("TSTcore", "100010-01", "100000-02"));
        spool = new File(root, "spool");
        // 100002-01 stays a directory in spool, while 100003-01 is written under root/jar and
        // packed into spool as a jar.
        patch(spool, "100002-01", "TSTutil", "100001-01", "singleuser_recommended");
        jar(spool, patch(new File(root, "jar"), "100003-01", "TSTdoc", "100002-01", ""));
        patch(new File(root, "other"), "100004-01", "TSTnone", "", "");
    }

    @After
    public void removeTree() {
        for (int i = 0; i < PACKAGES.length; i++) {
            delete(new File(SADM, "pkg/" + PACKAGES[i]));
        }
        for (int i = 0; i < PATCHES.length; i++) {
            delete(new File(SADM, "patch/" + PATCHES[i]));
        }
        if (!sadmExisted) {
            delete(SADM);
        }
    }

    /**
     * Writes text to the absolute path, creating missing parent folders; FileWriter overwrites an
     * existing file.
     */
    static File file(String path, String text) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
        return f;
    }

    /**
     * README lines carry synopsis, release, architecture and the obsoleted, conflicting and
     * required patches; the conflict is always 100009-01.
     */
    private static String readme(String pkg, String requires, String obsoletes) {
        return "Synopsis: " + pkg + " fixes\nDate: 15/Mar/24\nSolaris Release: 10\n"
            + "SunOS Release: 5.10\nRelevant Architectures: i386\n"
            + "Patches accumulated and obsoleted by this patch: " + obsoletes + "\n"
            + "Patches which conflict with this patch: 100009-01\n"
            + "Patches required with this patch: " + requires + "\n";
    }

    /** Writes a patch directory dir/id and returns it. */
    static File patch(File dir, String id, String pkg, String requires, String properties)
        throws IOException {
        File patch = new File(dir, id);
        // Empty marker file; PatchMethodsTest deletes it to get a patch the spool listing skips.
        file(patch + "/.diPatch", "");
        file(patch + "/README." + id, readme(pkg, requires, ""));
        // Package folder whose pkginfo carries the patch properties, such as
        // singleuser_recommended for 100002-01.
        file(patch + "/" + pkg + "/pkginfo",
             "PKG=" + pkg + "\nSUNW_PATCH_PROPERTIES=" + properties + "\n");
        return patch;
    }

    /** Packs a patch directory into dir/id.jar, as entries id/... . */
    static void jar(File dir, File patch) throws IOException {
        JarOutputStream out = new JarOutputStream(
            new FileOutputStream(new File(dir, patch.getName() + ".jar")));
        // Entries are relative to the patch folder's parent, so each begins with the patch id, and
        // the jar is named after that folder.
        add(out, patch.getParentFile(), patch);
        out.close();
    }

    /**
     * Walks depth-first; listFiles gives null only for a non-folder, which marks a file to add, so
     * folders get no entries of their own and an empty folder adds nothing.
     */
    private static void add(JarOutputStream out, File base, File f) throws IOException {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            add(out, base, children[i]);
        }
        if (children == null) {
            out.putNextEntry(new JarEntry(base.toPath().relativize(f.toPath()).toString()));
            out.write(Files.readAllBytes(f.toPath()));
        }
    }

    /** Whether this process holds a file below dir open (read from /proc/self/fd). */
    static boolean opened(File dir) {
        // Each /proc/self/fd entry is a link to what the descriptor refers to; Path.startsWith
        // compares whole name elements, so spool2 does not count as below spool. Unreadable links
        // are skipped, and without /proc the answer is false.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; fds != null && i < fds.length; i++) {
            try {
                if (Files.readSymbolicLink(fds[i].toPath()).startsWith(dir.getPath())) {
                    return true;
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * null gives the keyless path used for enumeration, creation and method calls; an id adds the
     * Name key for one patch.
     */
    static CIMObjectPath patchPath(String id) {
        CIMObjectPath op = new CIMObjectPath("Solaris_Patch", "root/cimv2");
        if (id != null) {
            op.addKey("Name", new CIMValue(id));
        }
        return op;
    }
}
