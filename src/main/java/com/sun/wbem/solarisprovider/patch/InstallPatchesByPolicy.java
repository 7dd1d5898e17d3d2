package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.util.NoResultException;
import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.File;
import java.util.Vector;

import javax.wbem.client.Debug;

/**
 * Patch library class.
 */
public class InstallPatchesByPolicy extends PPro {

	/**
	 * Install inputs and the sequester directory all come from this spool directory.
	 */
	private String spoolDir;
	private String sequesterDir;
	private File spoolDirHandle;
    private Vector patchList;
	private LogUtil logUtil = null;

	// *** String constants for output of the install command
	private static final String VERSION = "1";
	private static final String VERSION_HEADER = "~VERSION~";
	private static final String ERROR_HEADER = "~ERROR~";
	private static final String SEQUESTERED_HEADER = "~SEQUESTERED~";
	private static final String EXCLUDED_HEADER = "~EXCLUDED~";
	private static final String ADDED_HEADER = "~ADDED~";
	private static final String NOTFOUND_HEADER = "~NOTFOUND~";
	private static final String INSTALLED_HEADER = "~INSTALLED~";
	private static final String SEQUESTER_SUBDIR = "patchproSequester";

	/**
	 * CTOR 
	 * @param provUtil the ProviderUtility object to log messages to
	 * @param logUtil the LogUtil object to log messages to
	 */
	public InstallPatchesByPolicy(ProviderUtility provUtil, LogUtil logUtil) {
		this.provUtil = provUtil;
		this.logUtil = logUtil;
	}


	/**
	 * Initialize the library
	 * @param the list of patches to install
	 * @param spoolDir the directory patches are spooled to before install
	 * @exception PatchException
	 */
	protected void initialize(Vector patchList, String spoolDir) throws PatchException {
		this.patchList = patchList;
		this.spoolDir = spoolDir;
		// Spool directory plus "patchproSequester", e.g. /var/spool plus separator gives
		// /var/spool/patchproSequester. A null spoolDir yields "null/patchproSequester".
		sequesterDir = (spoolDir +
		System.getProperty("file.separator") +
		SEQUESTER_SUBDIR);
		if (this.spoolDir != null && this.spoolDir.length() > 0) {
				PProUtil.dirAvailable(this.spoolDir);
		}
		// Throws NullPointerException if spoolDir is null, so callers must pass a path.
		spoolDirHandle = new File(this.spoolDir);
		init();
		if (model == null) {
			throw new PatchException("EXM_INST_UNEXP_ERR");
		}
		analyzeHost();
	}


	/**
	 * Install patches using the policy of only installing the specified patches and their 
	 *  prerequisites
	 * @return results of the install
	 */
	protected Vector installPatches() {
		Vector results = new Vector();
		Vector additionalPatches =  new Vector();
		// The result lines are "~HEADER~value" strings. The version line always comes first so the
		// reader can check the format.
		results.add(VERSION_HEADER + VERSION);
        try {
            PatchProProperties properties = PatchProProperties.getInstance();
            PatchAccumulator accumulator = model.getPatchAccumulator();
            PatchList patchClosure = new PatchListImpl();
    
            // make up a list of just the patches to install - only specified and
            // their prerequisites
            int len = (patchList != null ? patchList.size() : 0);
            for (int i=0; i<len; i++) {
                PatchID pid = new PatchID((String)patchList.elementAt(i));
                // The accumulator adds each closure to those asked for before, so the last one
                // holds every specified ID not yet installed, with its prerequisites.
                patchClosure = accumulator.getPatchClosure(pid);
            }
            // find out if any patches that were specified are not being
			// installed
            Vector excludedPatches = new Vector();
			String aSpecifiedPatchID = null;
			String aFinalPatchID = null;
			boolean found = false;
            // Throws NullPointerException when patchList is null, even though len above allows for
            // it. The outer catch blocks do not catch it.
            for (int i = 0; i < patchList.size(); i++) {
				found = false;
				aSpecifiedPatchID = (String) patchList.elementAt(i);
                for (int ii =0; ii < patchClosure.size(); ii++) {
					aFinalPatchID =
					    patchClosure.getPatchAt(ii).getPatchID().getPatchID();
                    if (aSpecifiedPatchID.equals(aFinalPatchID)) {
						found = true;
						break;
					}
                }
				if (!found) {
                    excludedPatches.addElement(aSpecifiedPatchID);
				}
            }
            // report any non-installed patches
			len = (excludedPatches != null ? excludedPatches.size() : 0);
            for (int i=0; i<len; i++) {
				results.add(EXCLUDED_HEADER + excludedPatches.elementAt(i));
			}
            // An empty closure returns only the version line and the EXCLUDED lines. No warnings
            // or installed status are added.
            if (patchClosure.size() == 0) {
                return results;
            }

            // report any added patches
            additionalPatches = new Vector();
            for (int i=0; i < patchClosure.size(); i++) {
                aFinalPatchID =
			    patchClosure.getPatchAt(i).getPatchID().getPatchID();
                // Any patch in the closure that was not requested is reported as a prerequisite
                // added to the install.
                if (!patchList.contains(aFinalPatchID)) {
                    additionalPatches.addElement(aFinalPatchID);
                }
            }
            if (additionalPatches.size() > 0) {
                for (int i=0; i < additionalPatches.size() ; i++) {
                    results.add(ADDED_HEADER + additionalPatches.elementAt(i));
                }
            }
            
            // check that each patch to install exists in the spool directory
            File file = null;
            String path = null;
            IPatch patch = null;
            try {
                // Each spool entry must be named "<patchID>.jar". A missing jar is reported as
                // NOTFOUND, but the install still goes ahead.
                for (int i = 0; i < patchClosure.size(); i++) {
                    patch = patchClosure.getPatchAt(i);
                    path = (spoolDirHandle +
                    System.getProperty("file.separator") +
                    patch.getPatchID().getPatchID() + ".jar");
                    file = new File(path);
                    if (!file.exists()) {
                        results.add(NOTFOUND_HEADER + patch.getPatchID().getPatchID());
                    }
                    file= null;
                    path = null;
                    patch = null;
                }
            } catch (NoSuchPatchException e){ 
                Debug.trace3("---- InstallPatches looking for patches caught ", e);
            }
            
            // install patches
            properties.setProperty("smpatch.request","true");
            properties.setProperty("patchpro.patch.sequester.directory", sequesterDir);
            properties.setProperty("patchpro.download.directory", spoolDir);
            prepForThread();
            Debug.trace3("---- InstallPatches about to install");
            model.installPatches(patchClosure, spoolDirHandle);
            waitForThread();
            Debug.trace3("---- InstallPatches install finished ok");
        } catch (NoSuchPatchException e) {
            Debug.trace3("---- InstallPatches installing patches (missing) caught ", e);
        } catch (MalformedPatchException e) {
            Debug.trace3("---- InstallPatches installing patches (malform) caught ", e);
        } catch (NoResultException e) {
            Debug.trace3("InstallPatches installing patches (no result) caught ", e);
        } catch (PatchException e) {
			Debug.trace3("InstallPatches installing patches caught ", e);
        }

		// *** report any warnings
		if (nonfatalProblems.size() > 0) {
			String logErrors="";
			for (int i=0; i<nonfatalProblems.size(); i++) {
				results.add(ERROR_HEADER + " " +
				nonfatalProblems.elementAt(i));
					logErrors = logErrors + "\n " +
						nonfatalProblems.elementAt(i);
			}

			// write the error block in the log
			provUtil.writeLog(2,
				"LM_8904",
				"LM_8905",
				logErrors,
				null,null,null,null);
		}

		//*** report installed patches
		try {
			Debug.trace1("---- InstallPatches getting system patch list");
			SolarisPatchInfo patchInfo = new SolarisPatchInfo(provUtil);
			Vector systemPatchList = patchInfo.getPatchListData();
			String installedList = null;
			Debug.trace1("---- InstallPatches got system patch list: " +
				systemPatchList);
			for (int i=0; systemPatchList != null &&
				i<systemPatchList.size(); i++) {
				SolarisPatchObj patchObj =
				(SolarisPatchObj) systemPatchList.elementAt(i);
				String patchID= patchObj.getPatchName();
				// Installed status is taken from the system's own patch list. A requested or added
				// patch already present before this run is reported too.
				if (patchList.contains(patchID) ||
				additionalPatches.contains(patchID)) {
					results.add(INSTALLED_HEADER + patchID);
					if (installedList == null) {
						installedList = patchID;
					}
					else {
						installedList = installedList + " ," + patchID;
					}
				}
			}
			if (installedList != null) {
				// write installed log message
				provUtil.writeLog(0,"LM_8906","LM_8907",
				installedList, null, null, null, null);
			}
			Debug.trace1("---- InstallPatches installedlist: " +
				installedList);
		} catch (PatchException e) {
			Debug.trace3("---- InstallPatches getting installed threw: ", e);
		}

		//*** report uninstalled patches
		try {
			// Patches the model could not install are reported as sequestered, and the log names
			// sequesterDir.
			PatchList uninstalledPatches = model.getUninstalledPatches();
			Debug.trace3("---- InstallPatches uninstalled: " +
			uninstalledPatches);
			if (uninstalledPatches != null) {
				int listSize = uninstalledPatches.size();
				if (listSize != 0) {
					Patch patch = null;
					String logList = null;
					String patchIDStr = null;
					for (int i = 0; i < uninstalledPatches.size(); i++) {
						try {
							patch = uninstalledPatches.getPatchAt(i);
						}
						catch(NoSuchPatchException ex) {
							continue;
						}
						patchIDStr = patch.getPatchID().getPatchID();
						results.add(SEQUESTERED_HEADER + patchIDStr);
						if (logList == null) {
							logList = patchIDStr;
						}
						else {
							logList = logList + " ," + patchIDStr;
						}
					}
					// write the sequestered log message
					provUtil.writeLog(0,
						"LM_8902",
						"LM_8903",
						sequesterDir,logList,null,null, null);
				}
			}
		} catch (Exception e) {
			Debug.trace3("InstallPatches getting uninstalled caught ", e);
		}

        return results;
	}
} //end InstallPatchesByPolicy class
