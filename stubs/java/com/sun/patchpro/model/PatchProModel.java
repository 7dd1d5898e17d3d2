/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.util.NoResultException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The patch tool over a local patch source folder. Its operations run in the caller's thread and
 * tell the listeners before they return.
 */
public class PatchProModel implements PatchPro {

    private static final String PATCHADD = "/usr/sbin/patchadd";
    private static final int ANALYZE = 0;
    private static final int ASSESS = 1;
    private static final int DOWNLOAD = 2;
    private static final int INSTALL = 3;
    private static final int NOTHING = 4;

    private File source;
    private Vector listeners = new Vector();
    private Throwable failure;
    private PatchProProgress progress = new PatchProProgress(0);
    private ReadOnlyHost host;
    private PatchList needed;
    private PatchAccumulator accumulator;
    private Hashtable patches;
    private PatchListImpl unavailable;
    private PatchListImpl uninstalled;

    PatchProModel(File source) {
        this.source = source;
    }

    public synchronized void addListener(PatchProListener l) {
        listeners.addElement(l);
    }

    public synchronized void removeListener(PatchProListener l) {
        listeners.removeElement(l);
    }

    /** @return the failure told of last */
    public Throwable getPatchProFailure() {
        return failure;
    }

    /** @return how far the last operation is */
    public PatchProProgress getPatchProProgress() {
        return progress;
    }

    public void analyzeHost() {
        run(ANALYZE, null, null);
    }

    public void assessNeededPatches() {
        run(ASSESS, null, null);
    }

    public void initializeDatabase() {
        run(NOTHING, null, null);
    }

    public void downloadPatches(PatchList list, File dir) {
        run(DOWNLOAD, list, dir);
    }

    public void installPatches(PatchList list, File spoolDir) {
        run(INSTALL, list, spoolDir);
    }

    public ReadOnlyHost getHost() throws NoResultException {
        if (host == null) {
            throw new NoResultException("The host has not been analyzed");
        }
        return host;
    }

    public PatchList getNeededPatches() throws NoResultException {
        if (needed == null) {
            throw new NoResultException("The needed patches have not been assessed");
        }
        return needed;
    }

    public PatchAccumulator getPatchAccumulator() throws NoResultException {
        if (accumulator == null) {
            throw new NoResultException("The host has not been analyzed");
        }
        return accumulator;
    }

    public PatchList getUnavailablePatches() {
        return unavailable;
    }

    public PatchList getUninstalledPatches() {
        return uninstalled;
    }

    /** Runs an operation, tells of its failure, if any, then that it is done. */
    private void run(int op, PatchList list, File dir) {
        progress = new PatchProProgress(0);
        try {
            if (op == ANALYZE || (op == ASSESS && host == null)) {
                host = new ReadOnlyHost();
            }
            if (op == ANALYZE || op == ASSESS) {
                patches = readSource();
                accumulator = new PatchAccumulator(patches, host);
            }
            if (op == ASSESS) {
                assess();
            } else if (op == DOWNLOAD) {
                download(list, dir);
            } else if (op == INSTALL) {
                install(list, dir);
            }
        } catch (Exception e) {
            fail(e instanceof PatchProException ? e : new PatchProException(e.toString(), e));
        }
        progress = new PatchProProgress(100);
        fire(0);
        fire(1);
    }

    private void fail(Throwable t) {
        failure = t;
        fire(2);
    }

    private void fire(int kind) {
        Vector copy;
        synchronized (this) {
            copy = (Vector) listeners.clone();
        }
        PatchProEvent ev = new PatchProEvent(this);
        for (int i = 0; i < copy.size(); i++) {
            PatchProListener l = (PatchProListener) copy.elementAt(i);
            if (kind == 0) {
                l.patchproProgress(ev);
            } else if (kind == 1) {
                l.patchproDone(ev);
            } else {
                l.patchproFailed(ev);
            }
        }
    }

    /**
     * The needed patches: those of property patchpro.patches.provided when it is set, else the
     * source's latest patches whose packages are all installed; each not installed, with the not
     * yet installed patches it requires, prerequisites first.
     */
    private void assess() throws Exception {
        Vector ids = new Vector(patches.keySet());
        Collections.sort(ids);
        PatchAccumulator acc = new PatchAccumulator(patches, host);
        PatchList list = new PatchListImpl();
        String provided = PatchProProperties.getInstance().getProperty("patchpro.patches.provided");
        if (provided != null && provided.length() > 0) {
            for (StringTokenizer st = new StringTokenizer(provided, ", "); st.hasMoreTokens();) {
                list = acc.getPatchClosure(new PatchID(st.nextToken()));
            }
        } else {
            for (int i = 0; i < ids.size(); i++) {
                Patch p = (Patch) patches.get(ids.elementAt(i));
                if (host.hasPackages(p.getPackages())
                        && !host.isInstalled(p.getPatchID().getPatchID())
                        && !isSuperseded(p, patches)) {
                    list = acc.getPatchClosure(p.getPatchID());
                }
            }
        }
        needed = list;
    }

    /** @return the source's patches by id, read from its jars */
    private Hashtable readSource() throws Exception {
        Hashtable read = new Hashtable();
        String[] jars = source.list();
        for (int i = 0; jars != null && i < jars.length; i++) {
            if (jars[i].endsWith(".jar")) {
                Patch p = Patch.read(new File(source, jars[i]));
                read.put(p.getPatchID().getPatchID(), p);
            }
        }
        return read;
    }

    private static boolean isSuperseded(Patch p, Hashtable patches) {
        for (Enumeration e = patches.keys(); e.hasMoreElements();) {
            if (ReadOnlyHost.compareRevision((String) e.nextElement(), p.getPatchID().getPatchID()) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Copies the selected patches' jars from the source into dir. */
    private void download(PatchList list, File dir) throws Exception {
        unavailable = new PatchListImpl();
        for (int i = 0; i < list.size(); i++) {
            Patch p = list.getPatchAt(i);
            String id = p.getPatchID().getPatchID();
            File jar = new File(source, id + ".jar");
            if (!list.getSelectionStatus(i)) {
                continue;
            } else if (!jar.isFile()) {
                p.setError("Patch " + id + " is not in the patch source " + source);
                unavailable.add(p);
            } else {
                Files.copy(jar.toPath(), new File(dir, id + ".jar").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Runs patchadd on each patch of spoolDir, in order; one that fails is told of and its jar
     * or folder moved to property patchpro.patch.sequester.directory.
     */
    private void install(PatchList list, File spoolDir) throws Exception {
        uninstalled = new PatchListImpl();
        String sequester = PatchProProperties.getInstance().getProperty("patchpro.patch.sequester.directory");
        for (int i = 0; i < list.size(); i++) {
            Patch p = list.getPatchAt(i);
            String id = p.getPatchID().getPatchID();
            File spooled = new File(spoolDir, id);
            File tmp = null;
            if (!spooled.isDirectory()) {
                spooled = new File(spoolDir, id + ".jar");
                if (!spooled.isFile()) {
                    fail(new NonFatalException("Patch " + id + " is not in " + spoolDir));
                    continue;
                }
                tmp = unjar(spooled);
            }
            Process proc = new ProcessBuilder(PATCHADD,
                (tmp == null ? spooled : new File(tmp, id)).getPath()).redirectErrorStream(true).start();
            String out = readAll(proc.getInputStream()).trim();
            int rc = proc.waitFor();
            delete(tmp);
            if (rc != 0) {
                uninstalled.add(p);
                fail(new NonFatalException("Patch " + id + " was not installed: " + out));
                File seq = new File(sequester);
                seq.mkdirs();
                spooled.renameTo(new File(seq, spooled.getName()));
            }
        }
    }

    private static File unjar(File jar) throws IOException {
        File tmp = Files.createTempDirectory("patchpro").toFile();
        JarFile jf = new JarFile(jar);
        try {
            for (Enumeration e = jf.entries(); e.hasMoreElements();) {
                JarEntry en = (JarEntry) e.nextElement();
                File f = new File(tmp, en.getName());
                if (!f.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) {
                    continue;
                } else if (en.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(jf.getInputStream(en), f.toPath());
                }
            }
        } finally {
            jf.close();
        }
        return tmp;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        return buf.toString();
    }

    private static void delete(File f) {
        File[] children = f == null ? null : f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        if (f != null) {
            f.delete();
        }
    }
}
