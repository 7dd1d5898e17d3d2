/*
 * Unpacks patch jar files on disk and provides helpers for the patch provider. The two unjarFiles
 * forms and extractPatchInfoFiles walk the entries of a jar and skip META-INF and file-attribute
 * entries. They check that each target path stays inside the target directory and copy the bytes
 * through a 16 KiB buffer. After copying, they run /usr/bin/chmod on names found in the
 * EXECUTABLES and NONPRIV_READABLES lists. extractSignedPatches runs the in-place, jar-deleting
 * form of unjarFiles for each patch in a list. The remaining methods remove a flat directory, turn
 * a PatchList into ID strings, print a list, read a line from the console and check a spool
 * directory.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.wbem.client.Debug;

public class PProUtil
{
    public static final String DEF_DOWNLOAD_DIR = "/var/tmp/ppro-patches";
    public static final String VAR_TMP = "/var/tmp";
    private static final String JAR_EXT = ".jar";
    private static final String README_FILE = "README";
    private static final String PKGINFO_FILE = "pkginfo";
    private static final String DIPATCH_FILE = ".diPatch";

    private static final String [] EXECUTABLES = {
	"prepatch",
	"prePatch",
	"postpatch",
	"prebackout",
	"postbackout",
	"installpatch",
	"backoutpatch",
	"download32",
	"download64",
	"download",
	"install",
	"install_patch",
	"t3.sh",
	"t4.sh"
    };

    private static final String [] NONPRIV_READABLES = {
	"checkinstall",
	"request",
	"patch_checkinstall"
    };

    private static final String [] NOT_CONTENT = {
	"META-INF/",
	".file_attributes.SunOS",
	".file_attributes.linux"
    };


    /**
     * This method extracts every patch of the PatchList from its jar file
     * (targetDir/patchid.jar) into the given target directory and deletes
     * the jar file afterwards.
     *
     * @param	pl	PatchList which contains only signed patches
     *
     * @param	targetDir Directory where signed patches should be extracted
     *
     * @return	none
     *
     * @exception	PatchException if a patch could not be extracted
     *
     */
    protected static void extractSignedPatches(PatchList pl,
	    String targetDir)
	throws PatchException
	{
		try {
		    Patch patch = null;
		    String patchID = "";

		    // A null list counts as empty, so nothing is extracted. A patch whose jar is missing
		    // is skipped silently, because unjarFiles returns early.
		    int plSize = (pl != null)?pl.size():0;

		    for (int i = 0; i < plSize; i++) {
			patch = pl.getPatchAt(i);
			patchID = patch.getPatchID().getPatchID();
			unjarFiles(targetDir, patchID);
		    }
		} catch (PatchException pex) {
		    throw pex;
		} catch (Exception ex) {
		    if (PPro.provUtil != null)
			PPro.provUtil.writeLog(
			    2, ex);
		    throw new PatchException(ex.getLocalizedMessage());
		}
	}

    static void  extractPatchInfoFiles(
	String sourceDir,
	String targetDir,
	String patchId)
	throws PatchException
    {
	// The jar is looked for at sourceDir/patchId.jar. If it is absent, the method returns without
	// error, and this method never deletes the jar.
	String patchJar = sourceDir + File.separator +
		patchId + JAR_EXT;
	File patchJarFile = new File(patchJar);

	if (!patchJarFile.exists())
	    return;

	FileOutputStream fout = null;
	InputStream is = null;
	byte[] buffer = new byte[16384];
	JarFile jf = null;

	try {
	    // Passing false opens the jar without verifying its signatures.
	    jf = new JarFile(patchJarFile, false);
	    Enumeration entries = jf.entries();

	    while(entries.hasMoreElements()) {
		JarEntry je = (JarEntry) entries.nextElement();
		String entryName = je.getName();

		if (!isContent(entryName))
		    continue;

		// .diPatch, pkginfo, or README.patchId are the only files
 		// we care about

		if (entryName.endsWith(DIPATCH_FILE) ||
		    entryName.endsWith(PKGINFO_FILE) ||
		    entryName.endsWith(README_FILE+"."+patchId)) {

		    String jarEntryFileName = targetDir + File.separator + entryName;
		    File jarEntryF = new File(jarEntryFileName);
		    // The path is checked before anything is created or written. A failed check is an
		    // IOException and ends up as an EXM_DL_PROCESSING PatchException, so later entries are
		    // not extracted.
		    checkWithinDir(targetDir, jarEntryF, entryName);

		    if (je.isDirectory()) {
			if (!jarEntryF.exists())
			    jarEntryF.mkdirs();
	    	    } else {
			File jarEntryParentF = jarEntryF.getParentFile();
			if (jarEntryParentF != null)
			    jarEntryParentF.mkdirs();
			if (!jarEntryF.exists())
	    		    jarEntryF.createNewFile();
			// Opening a FileOutputStream truncates a file that already exists, so a file left by
			// an earlier run is overwritten.
			fout = new FileOutputStream(jarEntryFileName);
			is = jf.getInputStream(je);

			int bytesread = 0;

			while((bytesread = is.read(buffer, 0, buffer.length)) != -1) {
	    		    fout.write(buffer, 0, bytesread);
			}
			is.close();
			fout.close();
			// Only the readable bit is set here. Unlike unjarFiles, this method never marks
			// extracted files executable.
			if (isNonprivReadable(je.getName())) {
			    setReadable(jarEntryFileName);
			}

	    	}
		// Once both streams are closed they are set to null, so the finally block closes only
		// streams left open by an exception in the middle of a copy.
		jarEntryF = null;
    		is = null;
    		fout = null;
	    }
	}
	} catch (IOException ex) {
	         throw new PatchException("EXM_DL_PROCESSING",
                        patchId, sourceDir,
                        ex.getLocalizedMessage());
	}   finally {
    	    if (is != null)
        	try { is.close(); } catch (Exception e) {}
    	    if (fout != null)
            	try { fout.close(); } catch (Exception e) {}
    	    if (jf != null)
            	try { jf.close(); } catch (Exception e) {}
	}
    }

    /**
     * This method extracts all the patch file from the sourceDir to the
     * targetDir directory following the naming convension, e.g.,
     *      sourceDir/path/id.jar to targetDir/path/filename
     *
     * @param   sourceDir       Directory where patch jar files need to be
     *			extracted from
     *
     * @param   targetDir       Directory where jar files need to be extracted to,
     *			could be the same as sourceDir
     *
     * @param  	patchId   	id of the patch to be extracted
     *
     * @param  	deleteJar   	whether the jar file is deleted afterwards
     *
     * @return  none
     * @exception       PatchException
     *
     */

    static void unjarFiles(String sourceDir,
		       String targetDir,
		       String patchId,
		       boolean deleteJar)
		throws PatchException
    {
	// The jar path is sourceDir/patchId.jar. For example, /var/tmp/ppro-patches with 123456-01
	// gives /var/tmp/ppro-patches/123456-01.jar.
	StringBuffer sourceJar = new StringBuffer(50);
	sourceJar.append(sourceDir);
	sourceJar.append(File.separatorChar);
	sourceJar.append(patchId);
	sourceJar.append(JAR_EXT);

	File patchJar = new File(sourceJar.toString());

	if (!patchJar.exists())
	    return;

	FileOutputStream fout = null;
	InputStream is = null;
	byte[] buffer = new byte[16384];
	JarFile jf = null;

	try {
	    jf = new JarFile(patchJar,false);

	    // One buffer is reused for every entry's target path and reset with setLength(0) at the
	    // start of each pass.
	    StringBuffer jarEntryFNBuf = new StringBuffer(50);

	    Enumeration entries = jf.entries();

	    while(entries.hasMoreElements()) {
	        JarEntry je = (JarEntry) entries.nextElement();
		if (!isContent(je.getName()))
		    continue;

	        jarEntryFNBuf.setLength(0);
	        jarEntryFNBuf.append(targetDir.toString());
	        jarEntryFNBuf.append(File.separatorChar);
	        jarEntryFNBuf.append(je.getName());

	    	String jarEntryFileName = jarEntryFNBuf.toString();
	    	File jarEntryF = new File(jarEntryFileName);
		checkWithinDir(targetDir, jarEntryF, je.getName());

	    	if (je.isDirectory()) {
		    if (!jarEntryF.exists())
		    	jarEntryF.mkdirs();
		    // Directories are made searchable with a+x,ug+r so that the files extracted under them
		    // can be reached.
		    setExecutable(jarEntryFileName);

	    	} else {
		    File jarEntryParentF = jarEntryF.getParentFile();
		    if (jarEntryParentF != null)
	                jarEntryParentF.mkdirs();
		    if (!jarEntryF.exists())
	    		jarEntryF.createNewFile();
		    fout = new FileOutputStream(jarEntryFileName);
		    is = jf.getInputStream(je);

		    int bytesread = 0;

		    while((bytesread = is.read(buffer, 0, buffer.length)) != -1) {
	    		fout.write(buffer, 0, bytesread);
		    }
		    is.close();
		    fout.close();
		    // An entry can get both modes. For example, 123456-01/postpatch is made executable,
		    // while 123456-01/pkg/install/checkinstall gets only a+r because it has more than one
		    // slash.
		    if (isExecutable(je.getName())) {
			setExecutable(jarEntryFileName);
		    }
		    if (isNonprivReadable(je.getName())) {
			setReadable(jarEntryFileName);
		    }
		}
		jarEntryF = null;
	    	is = null;
	    	fout = null;
		}
	    // The jar is deleted only after every entry has been extracted. An IOException skips the
	    // deletion, so the jar stays for another attempt.
	    if (deleteJar)
		patchJar.delete();
	} catch (IOException ex) {
	         throw new PatchException("EXM_DL_PROCESSING",
			patchId, sourceDir,
			ex.getLocalizedMessage());
        } finally {
	    if (is != null)
	        try { is.close(); } catch (Exception e) {}
	    if (fout != null)
	        try { fout.close(); } catch (Exception e) {}
	    if (jf != null)
	        try { jf.close(); } catch (Exception e) {}
        }
    }

    static void unjarFiles(String targDir,
		       String patchId)
		throws PatchException
		{
		    // extracts the files from the jar file for patchId into
		    // targDir (src and target directory is the same)
	    	    // and delete jar file
		    unjarFiles(targDir, targDir, patchId, true);
		}


    private static boolean isExecutable(String name) {
	boolean retValue = false;
	String fileName = getFileName(name);
	// The first and last slash positions are equal only when the name has no slash or exactly one.
	// This limits executables to the top level of the patch, as in 123456-01/installpatch.
	if(name.indexOf("/") == name.lastIndexOf("/")) {
		for(int index = 0; index < EXECUTABLES.length; index++) {
			if(fileName.equals(EXECUTABLES[index])) {
				retValue = true;
				return retValue;
			}
		}
	}
	return retValue;
    }

    private static boolean isNonprivReadable(String name) {
	boolean retValue = false;
	String fileName = getFileName(name);
	// Unlike isExecutable, this check ignores depth and compares only the last path component.
	for(int index = 0; index < NONPRIV_READABLES.length; index++) {
		if(fileName.equals(NONPRIV_READABLES[index])) {
			retValue = true;
			break;
		}
	}
	return retValue;
    }

    private static boolean isContent(String name) {
	boolean retValue =true;
	for(int index = 0; index < NOT_CONTENT.length; index++) {
		// indexOf(...) == 0 is a prefix test. For example, META-INF/MANIFEST.MF is excluded, while
		// a name containing META-INF/ further along is kept.
		if(name.indexOf(NOT_CONTENT[index]) == 0) {
			retValue = false;
			break;
		}
	}
	return retValue;
    }

    private static void setExecutable(String path) {
	try {
	    Runtime runtime = Runtime.getRuntime();
	    Process process = runtime.exec(
		new String[] {"/usr/bin/chmod", "a+x,ug+r", path});
	    // The method waits for chmod so the mode is in place before extraction goes on. The exit
	    // status is not checked, and exec or interrupt failures are ignored.
	    process.waitFor();
	} catch(InterruptedException ie) {
	    // Ignore
	} catch(IOException ioe) {
	    // Ignore
	}
    }

    private static void setReadable(String path) {
	try {
	    Runtime runtime = Runtime.getRuntime();
	    Process process = runtime.exec(
		new String[] {"/usr/bin/chmod", "a+r", path});
	    process.waitFor();
	} catch(InterruptedException ie) {
	    // Ignore
	} catch(IOException ioe) {
	    // Ignore
	}
    }

    private static String getFileName(String path) {
	// With no slash, lastIndexOf gives -1 and the index becomes 0, so the whole name is returned.
	// For example, a/b/prepatch gives prepatch.
	int index = path.lastIndexOf("/") + 1;
	return path.substring(index);
    }

    private static void checkWithinDir(String dir, File entryFile,
	    String entryName) throws IOException {
	// Canonical paths resolve ".." and symbolic links. For example, an entry ../../etc/x under
	// /var/tmp/p resolves outside /var/tmp/p and is rejected.
	String base = new File(dir + File.separator).getCanonicalPath();
	String path = entryFile.getCanonicalPath();
	// The separator is appended so that a sibling such as /var/tmp/p2 does not pass as a prefix
	// match of /var/tmp/p. The base path itself is also accepted.
	String prefix = base.endsWith(File.separator) ?
		base : base + File.separator;
	if (!path.equals(base) && !path.startsWith(prefix)) {
	    throw new IOException("Jar entry outside of target directory: "
		    + entryName);
	}
    }



    /**
     * This method will remove all the files from the default directory
     * and then remove directory.
     *
     * @param      defDownloadDir		directory to be removed
     *
     * @return     none
     *
     */
    protected static void removeDirectory(
	String defDownloadDir)
		throws PatchException
	{
	    try {
		File defDir = new File(defDownloadDir);
		if (defDir.exists()) {
		    File [] fileList = defDir.listFiles();
		    // Only direct children are deleted, and the results of File.delete are not checked. A
		    // subdirectory that still has contents, and then the directory itself, stay in place
		    // without an error being raised.
		    for(int i = 0; i < fileList.length; i++) {
			fileList[i].delete();
		    }
		    defDir.delete();
		}
	    } catch (Exception ex)  {
                if (PPro.provUtil != null)
                    PPro.provUtil.writeLog(
                        2, ex);
                throw new PatchException(ex.getLocalizedMessage());
	    }
	}


    /**
     * This method will convert the PatchList into a vector of patchIDs.
     *
     * @param      patchList	PatchList which needs to be converted into vector of patchIDs
     *
     * @return      it returns vector of patchids
     *
     */
    protected static Vector patchListToVector(PatchList patchList)
	throws PatchException
    {
	String patchStr = null;
	Vector outVec = new Vector();
        int index;
        Patch patch;
        PatchID patchID;

	// hasAnyErrors is only traced here; patches carrying errors are still converted.
	boolean errors = patchList.hasAnyErrors();
 	Debug.trace3("Errors found: " + errors);
 	int plSize = patchList.size();
 	Debug.trace3("PatchList size: " + plSize);
	for (index = 0; index < plSize; index++) {
		try {
			patch = patchList.getPatchAt(index);
		} catch (NoSuchPatchException nspe) {
			throw new PatchException(nspe.getLocalizedMessage());
		}
		// Entries with a null patch, a null PatchID or an empty ID string are skipped, so the
		// result can be shorter than the list.
		if (patch == null)  // something went wrong
			continue;
		patchID = patch.getPatchID();
		if (patchID == null) // something went wrong
			continue;
		patchStr = patchID.getPatchID();
		if ((patchStr == null) || (patchStr.length() <= 0))
			continue;
	
	        outVec.addElement(patchStr);
	}

	return outVec;
    }

    // Method to facilitate printing contents of a PatchList.
    
    protected static void printPatchList(PatchList patchList) 
	throws PatchException 
    {
	if (patchList == null) {
	    // A null list prints nothing. Otherwise output goes to standard output, with an Error line
	    // after each patch that has one.
	    return;
	}
	
        System.out.println("Errors found: " + patchList.hasAnyErrors());
	System.out.println("PatchList size: " + patchList.size());
	
        for (int index = 0; index < patchList.size(); index++) {
            try {
	        System.out.println("Patch: " +
				patchList.getPatchAt(index).getPatchID().getPatchID());
                boolean error = patchList.hasErrorAt(index);
                if (error) {
                    System.out.println("Error: " + patchList.getErrorAt(index));
                }
            } catch (NoSuchPatchException nspe) {
                throw new PatchException(nspe.getLocalizedMessage());
            }
	}
    }

    public static String getKeyBoard(String prompt)
    {
	System.out.print(prompt);
	try {
	    byte buffer [] = new byte[100];
	    // Only one read of up to 100 bytes is made, so longer input is cut off.
	    int bytes = ((char)System.in.read(buffer)) ;
	    // The trailing newline is replaced with a zero byte, and trim then strips it together with
	    // surrounding whitespace. Any exception is printed with its stack trace and yields an
	    // empty string.
	    if(((char)buffer[bytes - 1]) == '\n')
		buffer[bytes - 1] = 0;
	    String result = new String(buffer);
	    return result.trim();
	}catch(Exception e) {
	    System.out.println("Exception: "+e);
	    e.printStackTrace();
	    return new String("");
	}
    }

        /**
         * Used to make sure that the directory passed in exists and
	 * is writable.
         *
         * @param       spoolDir  Directory to use for smpatch spooling
         *
         * @return      void
    */

        public static void dirAvailable(String spoolDir) throws PatchException{
           try{
                File dir = new File(spoolDir);
                // Existence is checked before writability, so a missing directory reports
                // EXM_DL_DIR_ACCESS rather than EXM_DL_DIR_WRITE.
                if(!dir.exists())
                        throw new PatchException("EXM_DL_DIR_ACCESS",dir.toString());
                if(!dir.canWrite())
                        throw new PatchException("EXM_DL_DIR_WRITE",dir.toString());

           }catch(Exception ex){
                String msg = ex.getLocalizedMessage();
                throw new PatchException(msg); }
        }
}
