/*
 * Stand-in for the patch tool's library (com.sun.patchpro), written for this project from its callers.
 * The patch server is a local folder of patch jars (property patchpro.patch.source); the host is
 * the /var/sadm tree that the patch commands keep.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.NoResultException;

import java.io.File;

/**
 * The patch tool. Each operation tells its listeners of failures and then, always, that it is
 * done; its results are read afterwards.
 */
public interface PatchPro {

    /** @param l a listener to tell of progress, ends and failures */
    void addListener(PatchProListener l);

    /** @param l a listener to tell no more */
    void removeListener(PatchProListener l);

    /** Reads what the host has. */
    void analyzeHost();

    /** Works out the patches the host needs from the patch source. */
    void assessNeededPatches();

    /** Prepares the patch tool; this one reads its source on each operation. */
    void initializeDatabase();

    /**
     * Copies the selected patches' jars from the patch source.
     * @param list the patches
     * @param dir where the jars go
     */
    void downloadPatches(PatchList list, File dir);

    /**
     * Installs patches from a spool folder, in order, setting aside those that fail.
     * @param list the patches
     * @param spoolDir the folder holding <id>.jar or <id>/
     */
    void installPatches(PatchList list, File spoolDir);

    /**
     * @return what the host has
     * @throws NoResultException before analyzeHost
     */
    ReadOnlyHost getHost() throws NoResultException;

    /**
     * @return the needed patches, prerequisites first
     * @throws NoResultException before assessNeededPatches
     */
    PatchList getNeededPatches() throws NoResultException;

    /**
     * @return a new accumulator of patch closures over the patch source, after each analysis
     * @throws NoResultException before analyzeHost
     */
    PatchAccumulator getPatchAccumulator() throws NoResultException;

    /** @return the patches the last download could not get, or null */
    PatchList getUnavailablePatches();

    /** @return the patches the last install could not install, or null */
    PatchList getUninstalledPatches();
}
