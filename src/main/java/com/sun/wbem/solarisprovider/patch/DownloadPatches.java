package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;
import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.io.File;
import java.util.Vector;

import javax.wbem.client.Debug;

/**
 * Patch download class.
 */
public class DownloadPatches extends PPro {
	/**
	 * Built from targetDir in patchDownloader; download() passes it to the model as the
	 * destination directory.
	 */
	private File downloadDir;
	private PatchList assessedPatchList = null;
	private PatchList accumPatchList = null;
	private PatchList patchesNotDownloaded = null;
	private static final String DWNL_AUTH_STR = "patchpro.patch.download.authenticate";
	private PatchProProperties ppp;

	/**
	 * CTOR 
	 * @param provUtil the ProviderUtility object to log messages to.
	 */
	public DownloadPatches(ProviderUtility provUtil) {
		this.provUtil = provUtil;
		ppp = PatchProProperties.getInstance();
	}

	/**
	 * Initialize the library
	 * @param patchList the list of patch IDs to download
	 * @param targetDir the target directory where the patchids will be downloaded to
	 * @exception PatchException
	 */
	protected void initialize(Vector patchList, String targetDir) throws PatchException {
		// The inherited patchListVec chooses the mode: non-empty means download these IDs, null or
		// empty means download the recommended patches.
		patchListVec = patchList;	// assign this value to the inherited one..
		this.targetDir = targetDir;
		if (targetDir != null) {
			// A null targetDir leaves the configured download directory untouched, but
			// patchDownloader later does new File(targetDir), so callers must supply one before
			// downloading.
			ppp.setProperty("patchpro.download.directory",targetDir);
		}

		if (this.targetDir != null && this.targetDir.length() > 0) {
			PProUtil.dirAvailable(this.targetDir);
		}
		init();
		// init() can leave model null; nothing below works without a model.
		if (model == null) {
			throw new PatchException("EXM_DL_UNEXP_ERR");
		}
		analyzeHost();
	}


	/**
	 * Download Patch in the PatchVec list or downloads Recommended Patches.
	 * @param extract true to extract the patches to the target directory
	 * @throws PatchException if there are errors downloading patches.
	 */
	protected  void patchDownloader(boolean extract) throws PatchException {

		int vecSize = 0;
		Debug.trace3("targetDir: " + targetDir);
		Debug.trace3("Before downloadPatches(): ");
		downloadDir = new File(targetDir);

		if (patchListVec != null) {
			vecSize = patchListVec.size();
		}

		// size() cannot be negative, so the final else is never reached.
		if (vecSize > 0) {
		   	// download all the patches in the given patch list
			downloadPatchList(extract);
		}
		else if (vecSize == 0) {
		   	// download the recommended patches
			downloadRecommended(extract);
		}
		else
			throw new PatchException("EXM_DL_UNEXP_ERR");
	}

	/**
	 * Get the PatchList of recommended patches.
	 */
	protected  Vector getAssessedOrAccumPatchList() throws PatchException {
		// A requested list (and its closure) takes priority over the recommended list, because
		// only one of the two download paths fills its field.
		if (accumPatchList != null) {
			return PProUtil.patchListToVector(accumPatchList);
		}
		else if (assessedPatchList != null) {
			return PProUtil.patchListToVector(assessedPatchList);
		}
		else
			return null;
	}

	/**
	 * Get the PatchList of patches not downloaded
	 * @return Vector of patches not downloaded OR a null value.
	 */
	protected  Vector getPatchesNotDownloaded() throws PatchException {
		if (patchesNotDownloaded != null) {
			return PProUtil.patchListToVector(patchesNotDownloaded);
		}
		return null;
	}

	/**
	 * Get the error codes for the patches not downloaded
	 * @return list of string errors for each patch not downloaded.
	 * @throws PatchException
	 */
	Vector getPatchesNotDownloadedWithError() throws PatchException {
		// Null means no download has run yet. An empty vector means a download ran but no failed
		// patch reported an error text.
		if (patchesNotDownloaded != null) {
			IPatch patch;
			String patchErrorString = null;
			Vector outVec = new Vector();

			int plSize = patchesNotDownloaded.size();
			for (int index = 0; index <plSize; index++)
			{
				try {
					patch = patchesNotDownloaded.getPatchAt(index);
				} catch (NoSuchPatchException nspe) {
					throw new PatchException(nspe.getLocalizedMessage());
				}

				if (patch != null) {
					patchErrorString = patch.getError();
					// Patches that failed without an error message are left out, so this vector
					// can be shorter than getPatchesNotDownloaded().
					if (patchErrorString != null && patchErrorString.length() > 0)
						outVec.addElement(patchErrorString);
				}
			}
			return outVec;
		}
		else
			return null;
	}

	/**
	 * Private method to download the recommended patches.
	 */
	private void downloadRecommended(boolean extract) throws PatchException {
		assessedPatchList = getNeededPatches();
		Debug.trace3("In downloadRecommended: ");
		PProUtil.printPatchList(assessedPatchList);	// DEBUG
		try {
			download(assessedPatchList, extract);
		}
		catch (Exception ex)
		{
			// Cleanup runs only on failure here; downloadPatchList cleans up in a finally block.
			cleanup();
			if (provUtil != null)
				provUtil.writeLog(2,ex);
			throw new PatchException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Private method to download a given list of Patch IDs.
	 */
	private void downloadPatchList(boolean extract) throws PatchException {
		try {
			Debug.trace3("Started getPatchAccumulator().");
			PatchAccumulator pa = null;
			if (model == null) {
				throw new PatchException("EXM_DL_UNEXP_ERR");
			}
			// assessNeededPatches runs on another thread, so the accumulator is read only after
			// waitForThread returns.
			prepForThread();
			model.assessNeededPatches();
			waitForThread();
			pa = model.getPatchAccumulator();

			int size = patchListVec.size();
			String pidStr = "";
			for (int i=0; i< size; i++) {
				pidStr = (String)patchListVec.elementAt(i);
				Debug.trace3("pidStr: " + pidStr);
				PatchID pid = new PatchID((String)patchListVec.elementAt(i));
				// The accumulator adds each closure to those asked for before, so the last one
				// holds every ID not yet installed, with its prerequisites.
				accumPatchList = pa.getPatchClosure(pid);
			}

			PProUtil.printPatchList(accumPatchList);	// DEBUG

			// Every patch in the closure is marked selected, including prerequisites the caller
			// did not name.
			for (int ii= 0; ii<accumPatchList.size(); ii++) {
				Debug.trace3("select status is: " + accumPatchList.getSelectionStatus(ii));
				accumPatchList.setSelectionStatus(ii,true);
				Debug.trace3("select status is: " + accumPatchList.getSelectionStatus(ii));
			}

			// download the accumulated patch list
			download(accumPatchList, extract);
		}
		catch (Exception ex) {
			Debug.trace3("---- download failed: ",ex);
			if (provUtil != null)
				provUtil.writeLog(2,ex);

			throw new PatchException(ex.getLocalizedMessage());
		} finally {
			cleanup();
		}
	}


	/**
	 * Common method to download a Patch list
	 * @param pList the patch list to download.
	 * @param extract a boolean to indicate whether to extract the patches
	 */
	private void download(PatchList pList, boolean extract) throws Exception {
		// prepForThread must come before the asynchronous model call, and waitForThread must come
		// after it, or the results below are read too early.
		prepForThread();
		Debug.trace3("Started download(PatchList).");
		model.downloadPatches(pList, downloadDir);
		waitForThread();	// wait to make sure the thread is done.

		// Runs after the download, so if authentication is off the patches are already fetched
		// when the exception is thrown.
		setupDownload(pList, targetDir, extract);

		// Create a list of patches not downloaded.
		patchesNotDownloaded = model.getUnavailablePatches();
		PProUtil.printPatchList(patchesNotDownloaded);	// DEBUG

		// log message
		logIt(pList, patchesNotDownloaded);
	}

	/**
	 * Log the downloaded patches when none failed to download.
	 * @param theList the list attempting to be download/extracted.
	 * @param notDwnlList list of not downloaded patches.
	 * @throws Exception when something bad happens.
	 */
	private void logIt(PatchList theList, PatchList notDwnlList) throws Exception {
		String tmp;
		StringBuffer sb;

		int notDownSize = ( notDwnlList != null ? notDwnlList.size() : 0);
		int theListSize = ( theList != null ? theList.size() : 0);

		// Success is logged only when every patch arrived. A partial failure writes nothing here.
		if (notDownSize == 0 && theListSize > 0) {
			sb = new StringBuffer();
			for (int i=0; i< theListSize; i++) {
				tmp = theList.getPatchAt(i).getPatchID().getPatchID();
				sb.append(tmp);
				sb.append(" ");
			}
			provUtil.writeLog(0,"LM_8900","LM_8901",sb.toString(),targetDir,null,null,null);
		}
	}

	/**
	 * Common method to download/setup the patch list.
	 * @param pl the patch list to download.
	 * @param targetDir the target directory path name.
	 * @param extract a boolean to indicate whether to extract the patches
	 */
	private void setupDownload(PatchList pl, String targetDir, boolean extract) throws PatchException {
		String authStr = ppp.getProperty(DWNL_AUTH_STR);
		Debug.trace3("authStr: " + authStr);
		// Throws NullPointerException if the property is unset. Any value other than "true" counts
		// as authentication disabled.
		if (authStr.equals("true")) {
			Debug.trace3("extracting signed patches");
			if (extract) {
				PProUtil.extractSignedPatches(pl, targetDir);
			}
		}
		else {
			cleanup();
			throw new PatchException("EXM_PP_DOWNLOAD_AUTH");
		}
	}

	/**
	 * Download the recommended patches and extract them to a spool dir
	 */
	private void testDownloadRecommended() throws PatchException 	{
		System.out.println("------ Download Recommended Patches -------\n");
		patchDownloader(true);
		System.out.println("\n------  Download Recommended Patches ------\n");
	}

	/**
	 * Download specified patches and extract them to a spool dir
	 */
	private void testDownloadPatchList() throws PatchException 	{
		String patchID = "";
		Vector vec = new Vector();

		System.out.println("------ Download Recommended Patches -------\n");
		// x numbers the prompts. Empty input does not advance it, and "b" ends input without being
		// added.
		for (int x=1; true; x++) {
			patchID = PProUtil.getKeyBoard(x + ") Patch IDs list(type 'b' to break): ");
			if (patchID.length() == 0) {
				x--;
				continue;
			}

			if (patchID.equals("b"))
				break;
			vec.addElement(patchID);
		}
		patchListVec = vec;	
		System.out.println("size: " + patchListVec.size());
		patchDownloader(true);
		System.out.println("\n------  Download Recommended Patches ------\n");
	}


	/**
	 * Main test function to download recommended patches.
	 */
	protected void test() {
		done = false;
		while (!done) {
			System.out.println("1 - Download Recomended Patches: ");
			System.out.println("2 - Enter known patches to download: ");
			System.out.println("q - To quit");
			System.out.println("");
			System.out.print("Enter option: ");

			try {
				// get what the command is
				byte[] buffer = new byte[100];
				int bytes = (char)System.in.read(buffer);
				System.out.println("");
				// Accepts only one character plus a single newline byte; anything else shows the
				// menu again.
				if (bytes != 2) {
					continue;
				}

				char option = (char)buffer[0];
			 	switch (option) {
				case '1':
					testDownloadRecommended();
					break;
				case '2':
					testDownloadPatchList();
					break;
				case 'q':
					if (model != null) {
					model.removeListener(this);
				}

				done = true;
				break;
			default:
				break;
			}
		} catch (Exception e) {
				cleanup();
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			System.out.println("");
		}    
	} 

	/**
	 * Main method to test DownloadPatches.
	 */
    public static void main(String[] args) {
		DownloadPatches dp = new DownloadPatches(null);
		try {
			// Null targetDir is allowed here, but a download started from the menu then calls new
			// File(null).
			dp.initialize(null,null);
		} catch (PatchException pe) {
			System.out.println(pe);
		}
        dp.test();
    }
} //end DownloadPatches class
