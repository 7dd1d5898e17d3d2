/*
 * Collects descriptive records for patches spooled in a directory, stored either as unpacked
 * directories or as .jar archives, by reading each patch's README and the pkginfo files of its
 * packages. getSpooledPatchInfo walks the directory and extracts jar patches into a temporary
 * directory under /var/tmp. It builds one SpooledPatchData per accepted patch and stores it as a
 * formatted string; getPackagesToBePatched and patchIdFilter supply its package and dependency
 * fields. getSpooledPatchReadme returns the text of one README, copying it out of the jar into
 * /var/tmp first when only the jar exists, and isReconfigNeeded reuses the package scan to report
 * reconfiguration flags. Errors are logged through the shared ProviderUtility and surfaced as
 * PatchException.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class SpooledPatchInfo {

    public static final String PKGINFO = "pkginfo";    
    private static final String PKG = "PKG";
    private static final String DIPATCH_FILE = ".diPatch";
    private static final String cpCmd = "/usr/bin/cp";
    private static final String rmCmd = "/usr/bin/rm";    
    private static final String rmOption = "-rf";    
    private static final String PID_DELIM = "-";  
    /**
     * A valid patch id has exactly two dash-separated tokens, a six-digit base and a two-digit
     * revision, as in 123456-01.
     */
    private static final int MAX_PID_TOKENS = 2; 
    private static final int PATCH_BASE_LENGTH = 6;   
    private static final int PATCH_REV_LENGTH = 2;   
    private static final String TMP = "/var/tmp";
    /**
     * For a spool entry named 123456-01.jar, the temporary directory becomes
     * /var/tmp/123456-01.jar.Solaris_Patch.tmp.
     */
    private static final String TMP_DIR_SUFFIX = ".Solaris_Patch.tmp";    
    private static final String JAR_EXT = ".jar";
    
    private static final String lineSeparator = 
        System.getProperty("line.separator", "\n");
    
    private ProviderUtility provUtil;
    
    public SpooledPatchInfo(ProviderUtility provUtil) {
	this.provUtil = provUtil;	
    }

    //Get a list(String) of spooled patch data that are in the input parameter directory.
    //The directory path may contain jar or unzipped patches.
    public Vector getSpooledPatchInfo(String spooledPatchDir) throws PatchException {
	File patchDirFile = new File(spooledPatchDir);
	Vector data = new Vector();
	String spDir = null, tmpDir = null;
	SolarisPatchUtil spu = new SolarisPatchUtil(provUtil);
	try {
	    //Is spooledPatchDir readable?
	    if (!patchDirFile.exists() ||(!patchDirFile.isDirectory()) || (!patchDirFile.canRead())) { 
		provUtil.writeLog(2, "LM_8820", "LM_8824", spooledPatchDir, null, null, null, null);
		throw new PatchException ("EXM_SPOOL_PATCH_DIR_ACCESS", spooledPatchDir);
	    }
	    File [] fileList = patchDirFile.listFiles();
	    // One SpooledPatchData instance is reused across iterations; every setter is called again
	    // for each accepted patch before formatString turns its current state into a new string.
	    SpooledPatchData spoolPatchData = new SpooledPatchData();  
	    Vector readmeInfo = new Vector();
	    Vector pkgs = new Vector();
            StringBuffer chkp = new StringBuffer(50);
            StringBuffer diPatch = new StringBuffer(50);
	    for (int i = 0; i < fileList.length; i++) {
                // Both are reset on every pass because the jar branch points spDir at the
                // temporary directory; without the reset, later directory entries would be looked
                // up there.
                spDir = spooledPatchDir;
                tmpDir = null;
                if (fileList[i].isDirectory() || (fileList[i].isFile() && fileList[i].getName().endsWith(JAR_EXT))) {
                    String patchName;
                    if (fileList[i].isFile()) {
                        String fileName = fileList[i].getName();
                       
                        int index = fileName.lastIndexOf(JAR_EXT);
                        String pid = fileName.substring(0, index);
                        
                        //Check if the pid directory exists
                        File pidFile = new File(spDir, pid);
                        // A jar is skipped when an unpacked directory with the same id sits beside
                        // it, so that patch is reported once, through the directory entry.
                        if (pidFile.exists()) { 
                            continue;
                        }
                                                                     
                        tmpDir = TMP + File.separator + fileList[i].getName() + TMP_DIR_SUFFIX;
                        File tmpDirFile = new File(tmpDir);
                        // An existing temporary directory is reused; mkdir creates only the last
                        // path level.
                        if ((!tmpDirFile.exists()) && (!tmpDirFile.mkdir())) {
                            throw  new PatchException ("EXM_TMP_DIR_CREATE", tmpDir, pid);
                        }
                        PProUtil.extractPatchInfoFiles(spDir, tmpDir, pid);
                        patchName = pid;
                        // From here on, the patch is read from tmpDir/pid exactly as an unpacked
                        // patch is read from spooledPatchDir/pid.
                        spDir = tmpDir;
                    } else {
                        patchName = fileList[i].getName();
                    }
                    diPatch.setLength(0);
                    diPatch.append(spDir);
                    diPatch.append("/");
                    diPatch.append(patchName);
                    diPatch.append("/");
                    diPatch.append(DIPATCH_FILE);
		    File diPatchFile = new File(diPatch.toString());
		    // Only entries that have a .diPatch marker and a readable, non-empty README.<id>
		    // produce a record; all others are passed over without error.
		    if (diPatchFile.exists()) {
                        chkp.setLength(0);
                        chkp.append(spDir);
                        chkp.append("/");
                        chkp.append(patchName);
                        chkp.append("/");               
                        chkp.append("README");
                        chkp.append(".");
                        chkp.append(patchName);
			File verify = new File(chkp.toString());
			if (verify.exists() && verify.canRead() && verify.length() > 0) {
			    //Retrieve readme information    
			    readmeInfo = spu.contentsOfReadmeFile(chkp.toString());
			    
			    spoolPatchData.setPatchId(patchName); 
			    
			    String arch = PatchPkgInfo.getInfoValue(readmeInfo, SolarisPatchInfo.ARCH);
			    spoolPatchData.setArchitecture(arch);
			    
			    String sunOsRel = PatchPkgInfo.getInfoValue(readmeInfo, SolarisPatchInfo.SUNOS_RELEASE);
			    // When the first SunOS release key yields an empty value, the second key is used
			    // instead.
			    if (sunOsRel.equals("")) {
				sunOsRel = PatchPkgInfo.getInfoValue(readmeInfo, SolarisPatchInfo.SUNOS_RELEASE_2);
				spoolPatchData.setSunOsRelease(sunOsRel);
			    } else {
				spoolPatchData.setSunOsRelease(sunOsRel);		
			    }			
			    
			    String req = PatchPkgInfo.getInfoValue(readmeInfo, SolarisPatchInfo.REQUIRED_PATCHES);
			    // Dependency fields keep only well-formed patch ids, so words or punctuation in
			    // the README are dropped.
			    req = patchIdFilter(req);                                   
			    spoolPatchData.setRequires(req);
			    
			    String conf = PatchPkgInfo.getInfoValue(readmeInfo, SolarisPatchInfo.CONFLICTING_PATCHES);
			    conf = patchIdFilter(conf);			    	
			    spoolPatchData.setConflicting(conf);
			    			    
			    String obso = PatchPkgInfo.getInfoValue(readmeInfo, SolarisPatchInfo.OBSOLETED_PATCHES);
			    obso = patchIdFilter(obso);
			    spoolPatchData.setObsoletes(obso);
					    
			    pkgs = getPackagesToBePatched(spDir, patchName);
			    String pkgStr = new String();
			    // Package names are joined with single spaces, for example SUNWcsr and SUNWcsu
			    // give "SUNWcsr SUNWcsu"; the order comes from the Hashtable, not from the
			    // directory listing.
			    for (int ii = 0; ii < pkgs.size(); ii++) {				
				pkgStr = pkgStr + pkgs.elementAt(ii) + " ";
			    }
			    pkgStr = pkgStr.trim();
			    spoolPatchData.setPackages(pkgStr);
		    
			    PatchPropertiesConfig ppc = PatchPkgInfo.getPatchPropConfig( pkgs, 
									 spDir + File.separatorChar + patchName);
			    spoolPatchData.setPatchPropertiesConfig(ppc);
						    			    
			    //Convert the SpooledPatchData to a String
			    data.addElement(spoolPatchData.formatString());
			}
		    }
                    // The extracted copy is removed as soon as the jar has been handled, and
                    // tmpDir is cleared so the finally block does not remove it a second time.
                    if (tmpDir != null) {
                        String [] cmd = { rmCmd, rmOption, tmpDir};	
                        spu.execScript(cmd);
                        tmpDir = null;
                    }
		}			
	    }   //End For	
	    return data;
	} catch (PatchException pe) {
            throw pe;
	} catch (Exception e) {
	    provUtil.writeLog(2, e);
	    throw  new PatchException ("EXM_SPOOL_PATCH_DIR_ERR", spooledPatchDir);
	}
        finally {
            // Covers a failure in the middle of handling a jar, when tmpDir still names the
            // extracted copy.
            if (tmpDir != null) {
                String [] cmd = { rmCmd, rmOption, tmpDir};	
                spu.execScript(cmd);               
            }
        }
    }
    
    public String getSpooledPatchReadme(String spooledPatchDir, String spooledPatchId) throws PatchException {
	boolean isSignedPatch = false;
        BufferedReader in = null;
        FileReader fr = null;
	String readmePath;
        // The id must name a single entry, so the paths built from it stay directly inside
        // spooledPatchDir.
        if (!isPlainName(spooledPatchId)) {
            provUtil.writeLog(2, "LM_8820", "LM_8825",
                              spooledPatchDir + "/" + spooledPatchId + "/" +
                              "README" + "." + spooledPatchId, null, null, null, null);
            throw new PatchException ("EXM_SPOOL_PATCH_README_ACCESS", spooledPatchId);
        }
        File patchFile = new File(spooledPatchDir, spooledPatchId);
        // An unpacked directory takes precedence; the jar is only consulted when no directory with
        // that id exists.
        if (!patchFile.exists()) {
            patchFile = new File (spooledPatchDir, spooledPatchId+JAR_EXT);
            if (patchFile.exists() && patchFile.isFile()) {
                extractReadMe (spooledPatchDir, spooledPatchId);
                // extractReadMe writes the README to this fixed path under /var/tmp.
                readmePath = TMP + "/" + "README" + "." + spooledPatchId;
                isSignedPatch = true;
            } else {
                provUtil.writeLog(2, "LM_8820", "LM_8825",
                                  spooledPatchDir + "/" + spooledPatchId + "/" +
                                  "README" + "." + spooledPatchId, null, null, null, null);
                throw new PatchException ("EXM_SPOOL_PATCH_README_ACCESS", spooledPatchId);
            }
        } else {
            readmePath = spooledPatchDir + "/" + spooledPatchId + "/" + "README" + "." + spooledPatchId; 
        }
	try {
	    //Is the readme file readable?
	    File readmeFile = new File(readmePath);
	    if (!readmeFile.exists() || !readmeFile.canRead()) {
		provUtil.writeLog(2, "LM_8820", "LM_8825", readmePath, null, null, null, null);
		throw new PatchException ("EXM_SPOOL_PATCH_README_ACCESS", readmePath);
	    }
	    fr = new FileReader(readmeFile);
	    in = new BufferedReader(fr);
	    String line = in.readLine();
	    StringBuffer newString = new StringBuffer ();
	    while (line != null) {
		newString.append(line).append(lineSeparator);
		line = in.readLine();
	    }
	    // Only the temporary copy taken from a jar is deleted; a README inside an unpacked patch
	    // is left in place.
	    if (isSignedPatch) {
                readmeFile.delete();
	    }
	    return newString.toString();	
	} catch (Exception e) {
	    provUtil.writeLog(2, e);
	    throw  new PatchException ("EXM_SPOOL_PATCH_README_ERR");
	}  finally{
            if (fr != null) {
                try {
                    fr.close();
                } catch(Exception ex){}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex){}
            }
        }
    }
    
    //A patch id names a single entry directly inside the spool directory.
    private static boolean isPlainName(String name) {
        // For example, "123456-01" passes, while "", ".", ".." and "a/b" fail.
        return name != null && name.length() > 0
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
            && !name.equals(".") && !name.equals("..");
    }

    private void extractReadMe(String spooledPatchDir, String patchID) throws PatchException {
        InputStreamReader ir = null;
        OutputStreamWriter or = null;
        JarFile jf = null;
        try {
            jf = new JarFile (spooledPatchDir + File.separator + patchID+JAR_EXT);
            // The entry is looked up as <id>/README.<id> inside the jar.
            ZipEntry ze = jf.getEntry(patchID+File.separator+"README"+"."+patchID);
            ir = new InputStreamReader (jf.getInputStream(ze));
            or = new OutputStreamWriter (new FileOutputStream (TMP+File.separator+"README"+"."+patchID));
            int i;
            // Copies one character at a time, decoding and encoding with the platform default
            // charset.
            while ((i = ir.read()) != -1) {
                or.write(i);
            }
        } catch (IOException e) {
            throw new PatchException ("EXM_SPOOL_PATCH_README_EXTRACT", patchID);
        } finally {
            try {
                if (ir != null) {ir.close();}
                if (or != null) {or.close();}
                if (jf != null) {jf.close();}
            } catch (IOException e) {}
        }
    }

    //Get a list(String) of packages that will be installed by the patch
    private Vector getPackagesToBePatched(String spooledPatchDir, String spooledPatchId) throws PatchException {
	Vector packageList = new Vector();	
	try {	
            
            String patchIdDir = spooledPatchDir + "/" + spooledPatchId;
            // Used as a set, so several package directories that declare the same PKG value
            // contribute a single name.
            Hashtable  pkgMap = new Hashtable();
                 
	    //Get a directory listing of the patch contents in the directory.
	    File spooledPatchDirFile = new File(patchIdDir);	
	    if (!spooledPatchDirFile.exists() || (!spooledPatchDirFile.isDirectory()) || (!spooledPatchDirFile.canRead())) { 
		provUtil.writeLog(2, "LM_8820", "LM_8824", spooledPatchDir, null, null, null, null);
		throw new PatchException ("EXM_SPOOL_PATCH_DIR_ACCESS", spooledPatchDir);
	    }
	    
	    File [] fileList = spooledPatchDirFile.listFiles();  
	    

	    for (int i = 0; i < fileList.length; i++) {
		// Only subdirectories that contain a pkginfo file count as packages; plain files in the
		// patch directory are ignored.
		if (fileList[i].isDirectory()) {
		    String packageDir = fileList[i].getName();
		    String pkgInfo = patchIdDir + "/" + packageDir + "/" + PKGINFO;
		    
		    File verify = new File(pkgInfo);
		    if (verify.exists()) {
			//Now read the pkgInfo file for the PKG information.
			String pkgName = getPackageName(pkgInfo);
			
			//Now check for pkgName in the hashtable map.
			boolean pkgBol = pkgMap.containsKey(pkgName);
			if (!pkgBol) {
			    //add the pkgName.
                            pkgMap.put(pkgName, pkgName);                               
			}
                    }
		}		
	    }   //End For
            
            //Transform the map into a list for the return type.
            Enumeration e = pkgMap.elements();
            while (e.hasMoreElements()) {
                packageList.addElement(e.nextElement());
            }	
	    return packageList;
	} catch (PatchException pe) {
            throw pe;
	} catch (Exception e) {
	    provUtil.writeLog(2, e);
	    throw  new PatchException ("EXM_SPOOL_PKGINFO_ERR");
	}
    }
    
    private String getPackageName(String pkgInfo) {
	Vector pkgInfoVec = PatchPkgInfo.contentsOfPkginfoFile(pkgInfo);
	// Returns whatever PatchPkgInfo yields for the PKG key; this value becomes the key in pkgMap.
	String pkgName = PatchPkgInfo.getInfoValue(pkgInfoVec, PKG);
	return pkgName;
    }
    
    //Filter out the string tokens that are not valid patch ids and return
    //the remaining ones separated by blanks.
    private String patchIdFilter(String inStr) {
	// Splits on whitespace; for example, "123456-01 none 654321-2" yields "123456-01", because
	// "none" has no dash and "2" is not two digits long.
	StringTokenizer st = new StringTokenizer(inStr);
	StringBuffer outStr = new  StringBuffer(50);
	while(st.hasMoreTokens()) {
	    String tmpStr = st.nextToken();
	    if ( isValidPatchID(tmpStr) ) {
		outStr.append(tmpStr);
		outStr.append(' ');
	    }
	}
	return (outStr.toString()).trim();
    }

    private static boolean isValidPatchID(String patchID) {
        // Counting the tokens first rejects ids without a dash or with extra dashes, such as
        // "123456" or "123456-01-02".
        StringTokenizer st = new StringTokenizer(patchID, PID_DELIM);
        int numTokens = st.countTokens();
        if (numTokens != MAX_PID_TOKENS) {
            return false;
        }
        try {
            String tmp = st.nextToken();
            if (tmp.length() != PATCH_BASE_LENGTH) {
                return false;
            }
            // parseInt is used only to check that the token is numeric; its result is discarded,
            // and a NumberFormatException makes the id invalid.
            Integer.parseInt(tmp);
            
            tmp = st.nextToken();
            if (tmp.length() != PATCH_REV_LENGTH) {
                return false;
            }
            Integer.parseInt(tmp);
            return true;
            
        } catch (NumberFormatException ex) {
            return false;
        }      
  }

    /**
     * Scans the packages of the patch at patchDirName/patchID and reports true when its properties
     * ask for reconfiguration either after installation or immediately.
     */
    boolean isReconfigNeeded(SolarisPatchObj patchObj) throws PatchException {
        String patchID = patchObj.getPatchName();
        String patchDirName =  patchObj.getPatchDirName();
        Vector pkgs = getPackagesToBePatched(patchDirName, patchID);
        PatchPropertiesConfig ppc = PatchPkgInfo.getPatchPropConfig( pkgs, patchDirName + File.separator + patchID);
        return ppc.getReconfigAfter() || ppc.getReconfigImmediate();
    }
    
}
