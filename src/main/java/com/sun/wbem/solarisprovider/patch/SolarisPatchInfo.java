/*
 * Lists, adds and removes installed Solaris patches by running patchadd and patchrm through
 * SolarisPatchUtil.execScript. Element 0 of each result Vector is the stdout line array and
 * element 2 is the Integer exit value. Listing parses each "Patch:" line of patchadd -p output,
 * and formPatchObj adds the backout directory, install date and README fields. addPatch first
 * unpacks a patch jar into a scratch directory under /var/tmp when one exists, then installs the
 * patch and may create /reconfigure. Failures are logged through ProviderUtility and raised as
 * PatchException message keys.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.wbem.cim.CIMDateTime;

public class SolarisPatchInfo {

    private static final String patchaddCmd =  "/usr/sbin/patchadd";
    private static final String patchrmCmd =  "/usr/sbin/patchrm";
    private static final String cpCmd =  "/usr/bin/cp";
    private static final String rmCmd =  "/usr/bin/rm";
    private static final String rmOption =  "-rf";
    private static final String displayOpt = "-p";

    /** Empty file whose presence requests a reconfiguration boot
     *  after a patch install that needs it.
     */
    private static final String RECONFIGURE_FILE =  "/reconfigure";

    /** Extension of the patch jar file.
     */
    private static final String JAR_EXT =  ".jar";
    /**
     * A patch jar is unpacked into TMP/<jar name>TMP_DIR_SUFFIX, for example
     * "/var/tmp/123456-01.jar.Solaris_Patch.tmp" for patch 123456-01.
     */
    private static final String TMP = "/var/tmp";
    private static final String TMP_DIR_SUFFIX =  ".Solaris_Patch.tmp";

    /**
     * README keys, matched exactly and case-sensitively by getInfoValue in formPatchObj.
     */
    public static final String SYNOPSIS = "Synopsis";                        // NOI18N
    public static final String RELEASE_DATE = "Date";
    public static final String ARCH = "Relevant Architectures";
    public static final String SOLARIS_RELEASE = "Solaris Release";
    public static final String SUNOS_RELEASE = "SunOS Release";
    /**
     * Alternate spelling, tried when SUNOS_RELEASE yields an empty value.
     */
    public static final String SUNOS_RELEASE_2 = "SunOS release";
    public static final String REQUIRED_PATCHES = "Patches required with this patch";
    public static final String CONFLICTING_PATCHES = "Patches which conflict with this patch";
    public static final String OBSOLETED_PATCHES = "Patches accumulated and obsoleted by this patch";

    /**
     * Description set when contentsOfReadmeFile returns null.
     */
    private static final String NOT_AVAILABLE = "Not Available";

    private ProviderUtility provUtil;

    /** Creates a new instance of SolarisPatchInfo */
    public SolarisPatchInfo(ProviderUtility provUtil) {
        this.provUtil = provUtil;
    }

    /**
     * This method returns the list of patches installed in the system.
     *
     * @return Solaris patch List
     * @throws PatchException
     */
    public Vector getPatchListData()
    throws PatchException {
        // Keeps only stdout lines beginning with "Patch:" and turns each into one patch object.
        try {
            Vector patchList = new Vector();
            String patchListArr[] = new String[] {patchaddCmd, displayOpt };

            SolarisPatchUtil spu = new SolarisPatchUtil(provUtil);
            Vector result = spu.execScript(patchListArr);
            String stdout[] = (String [])result.elementAt(0);
            for (int i = 0; i < stdout.length; i++) {
                if  (stdout[i].startsWith("Patch:")) {
                    patchList.addElement(formPatchObj(stdout[i]));
                }
            }

            return(patchList);
        } catch (PatchException pe) {
            throw pe;
        } catch (Exception e) {
            provUtil.writeLog(2 ,"LM_8850", "LM_8851",
                null,null,null,null,null);
            throw new PatchException( "EXM_PATCHLIST_ERR" );
        }
    }
    /**
     * This method returns the data of one patch installed in the system.
     *
     * @return the Solaris patch, or null if it is not installed
     * @throws PatchException
     */
    public SolarisPatchObj getPatchData(String patchName)
    throws PatchException {
        try {
            Vector patchList = new Vector();
            String patchListArr[] = new String[] {patchaddCmd, displayOpt};

            SolarisPatchUtil spu = new SolarisPatchUtil(provUtil);
            Vector result = spu.execScript(patchListArr);
            String stdout[] = (String [])result.elementAt(0);
            for (int i = 0; i < stdout.length; i++) {
                if  (stdout[i].startsWith("Patch:")) {
                    // Each line is parsed first only to compare names, and only the matching line
                    // goes through formPatchObj and its extra lookups. The comparison is exact and
                    // case-sensitive, and the first match wins.
                    SolarisPatchObj patchObj = spu.parseLine(stdout[i]);
                    if (patchObj.getPatchName().equals(patchName)) {
                        return(formPatchObj(stdout[i]));
                    }
                }
            }
            // No line matched, so the patch is not installed.
            return(null);
        } catch (PatchException pe) {
            throw pe;
        } catch (Exception e) {
            provUtil.writeLog(2 ,"LM_8850", "LM_8851",
                null,null,null,null,null);
            throw new PatchException( "EXM_PATCHLIST_ERR" );
        }
    }

    /**
     * Builds a full patch object from one "Patch:" line. The first listed package is used to find
     * the backout directory, and a missing backout directory marks the patch as having no
     * backed-up files. A null install date leaves that field unset.
     */
    private SolarisPatchObj formPatchObj(String patchData) throws PatchException {
        SolarisPatchUtil spu = new SolarisPatchUtil(provUtil);
        SolarisPatchObj patchObj = spu.parseLine(patchData);
        String patchName = patchObj.getPatchName();
        String pkgName = (String) patchObj.getPackages().elementAt(0);
        String patchBackOut = spu.getPatchBackoutDir(patchName,pkgName);
        if(patchBackOut != null){
            patchObj.setBackoutDir(patchBackOut);
        }else{
            patchObj.setBackUpFiles(false);
        }
        Date date = spu.getPatchInstallDate(patchName);
        if(date != null){
            CIMDateTime CIMInstallDate = new CIMDateTime(date);
            patchObj.setInstallDate(CIMInstallDate);
        }
        //get README file contents for this patch
        StringBuffer patchREADMEFile = new StringBuffer(50);
        // The README path is /var/sadm/patch/<id>/README.<id>, for example
        // /var/sadm/patch/123456-01/README.123456-01.
        patchREADMEFile.append("/var/sadm/patch");
        patchREADMEFile.append("/");
        patchREADMEFile.append(patchName);
        patchREADMEFile.append("/");
        patchREADMEFile.append("README");
        patchREADMEFile.append(".");
        patchREADMEFile.append(patchName);
        Vector readmeInfo = spu.contentsOfReadmeFile( patchREADMEFile.toString() );
        if( readmeInfo != null ) {
            // A key missing from the README gives "" from getInfoValue, so these fields are set to
            // empty strings rather than left unset. Only the release date is skipped, and only
            // when it cannot be converted.
            String synopsis = PatchPkgInfo.getInfoValue( readmeInfo, SolarisPatchInfo.SYNOPSIS );
            patchObj.setDescription(synopsis);
            String releaseDate = PatchPkgInfo.getInfoValue( readmeInfo, SolarisPatchInfo.RELEASE_DATE );
            //format the release date
            Calendar cal = spu.convertDate(releaseDate);
            if(cal != null){
                CIMDateTime CIMReleaseDate = new CIMDateTime(cal);
                patchObj.setReleaseDate(CIMReleaseDate);
            }
            String arch = PatchPkgInfo.getInfoValue( readmeInfo, SolarisPatchInfo.ARCH );
            patchObj.setArchitecture(arch);
            String solarisRel = PatchPkgInfo.getInfoValue( readmeInfo, SolarisPatchInfo.SOLARIS_RELEASE);
            patchObj.setSolRelease(solarisRel);
            String sunosRel = PatchPkgInfo.getInfoValue( readmeInfo, SolarisPatchInfo.SUNOS_RELEASE);
            // Falls back to the lowercase "SunOS release" key; if both keys are absent, the
            // release is set to "".
            if(sunosRel.equals(""))  {
                sunosRel = PatchPkgInfo.getInfoValue( readmeInfo, SolarisPatchInfo.SUNOS_RELEASE_2);
                patchObj.setSunOSRelease(sunosRel);
            } else {
                patchObj.setSunOSRelease(sunosRel);
            }
        }//if readmeinfo != null
        else {
            patchObj.setDescription(NOT_AVAILABLE);
        }
        return(patchObj);
    }

    /**
     * This method adds a patch to the system.
     *
     * @param patchObj patch to be added
     * @return err, 0 for sucess else failure
     */
    public int addPatch(SolarisPatchObj patchObj) throws PatchException {
        // Returns the patchadd exit value, which is 0 after a successful install; a positive value
        // always throws EXM_PATCH_ADD_ERR instead. Once the scratch path is chosen, finally
        // removes it on every path.
        String tmpDir = null;
        SolarisPatchUtil spu = new SolarisPatchUtil(provUtil);
        SpooledPatchInfo spi = new SpooledPatchInfo(provUtil);
        try {
            // copy the jar file of the patch to /var/tmp and unjar it
            File patchFile = new File(patchObj.getPatchDirName() +
                File.separator + patchObj.getPatchName() + JAR_EXT);
            // Without a jar at <patch dir>/<id>.jar, the patch directory is used as it is.
            if (patchFile.exists() && patchFile.isFile()) {
                tmpDir = new String(TMP + File.separator + patchFile.getName() + TMP_DIR_SUFFIX );
                File dir = new File( tmpDir );
                boolean mkOk = dir.mkdir();

                // mkdir returns false when the directory already exists or its parent is missing,
                // and the install then stops with EXM_TMP_DIR_CREATE.
                if (!mkOk) {
                    throw new PatchException( "EXM_TMP_DIR_CREATE", tmpDir, patchObj.getPatchName() );
                }
                String cmd[] = { cpCmd,
                    patchFile.getAbsolutePath(),
                    tmpDir };
                Vector result = spu.execScript(cmd);
                Integer exitValue = (Integer) result.elementAt(2);

                if (exitValue.intValue() != 0) {
                    throw new PatchException("EXM_PATCH_JAR_COPY",patchObj.getPatchName(), tmpDir);
                }
                // unjar the patch to tmpDir
                PProUtil.unjarFiles(tmpDir, patchObj.getPatchName());
                // set the tmpDir as the new patch dir
                patchObj.setPatchDirName(tmpDir);
            }
            //step 1 : add patch
            Vector result = spu.execScript(patchObj.patchAddCmd());

            // err starts at 1 so a missing result counts as failure. With a null or empty result,
            // stdout stays null and the message loop fails, which ends in the EXM_PATCH_DIE
            // branch.
            int err = 1;
            String stdout[] = null;

            if (result != null && result.size() > 0)  {
                stdout = (String [])result.elementAt(0);
                Integer exitValue = (Integer) result.elementAt(2);
                err = exitValue.intValue();
            }
            // concatenate messages returned
            String msg = "";
            // All stdout lines are joined without separators into one message for the log and the
            // exception.
            for (int i = 0; i < stdout.length; i++) {
                msg += stdout[i];
            }

            if (err > 0) {
                provUtil.writeLog(2 ,"LM_8810",
                    "LM_8811",patchObj.getPatchName(),msg,null,null,null);
                throw new PatchException( "EXM_PATCH_ADD_ERR", patchObj.getPatchName(), msg );
            } else if(err == 0) { // successfully installed
                //step 2 : check if reconfiguration required
                boolean reconfigure = spi.isReconfigNeeded(patchObj);
                if(reconfigure){
                    createReconfigFile();
                }
                provUtil.writeLog(0 ,"LM_8812",
                    "LM_8813",patchObj.getPatchName(),msg,null,null,null);
            }
            return(err);
        } catch (PatchException pe) {
            throw pe;
        } catch (Exception e) {
            provUtil.writeLog(2 ,"LM_8810",
                "LM_8814",null,null,null,null,null);
            throw new PatchException( "EXM_PATCH_DIE" );
        } finally {
        // Runs rm -rf on the scratch path whether the install succeeded or threw; its result is
        // not checked.
        if( tmpDir != null ) {
            // cleanup tmpDir
             String cmd[] = {
                 rmCmd,
                     rmOption,
                     tmpDir
             };
             spu.execScript(cmd);
          }
           
        }
    }

    /**
     * This method removes a patch from the system.
     */
    public int removePatch(String patchName) throws PatchException {
        // Runs patchrm <id> and handles the exit value as addPatch does: a positive value throws
        // EXM_PATCH_REMOVE_ERR, and zero is logged as success and returned.
        try {
            SolarisPatchUtil spu = new SolarisPatchUtil(provUtil);
            String patchRemoveArr[] = new String[] {patchrmCmd, patchName};
            Vector result = spu.execScript(patchRemoveArr);
            int err = 1;
            String stdout[] = null;

            if (result != null && result.size() > 0)  {
                stdout = (String [])result.elementAt(0);
                Integer exitValue = (Integer) result.elementAt(2);
                err = exitValue.intValue();
            }
            // concatenate messages returned
            String msg = "";
            for (int i = 0; i < stdout.length; i++) {
                msg += stdout[i];
            }

            if (err > 0) {
                provUtil.writeLog(2 ,"LM_8815",
                    "LM_8816",patchName,msg,null,null,null);
                throw new PatchException( "EXM_PATCH_REMOVE_ERR", patchName, msg );
            } else if(err == 0) { // successfully removed
                provUtil.writeLog(0 ,"LM_8817",
                    "LM_8818",patchName,msg,null,null,null);
            }
            return(err);
        } catch (PatchException pe) {
            throw pe;
        } catch (Exception e) {
            provUtil.writeLog(2 ,"LM_8815",
                "LM_8819",null,null,null,null,null);
            throw new PatchException( "EXM_PATCH_DIE" );
        }
    }

    /**
     * Creates the /reconfigure file so that the next boot
     * reconfigures the system.
     */
    private boolean createReconfigFile() throws PatchException {
        // Returns false when /reconfigure already exists; an IOException becomes
        // EXM_FAIL_TO_CREATE carrying the exception's message.
        File f = new File(RECONFIGURE_FILE);
        try {
            return f.createNewFile();
        } catch (IOException e) {
            throw new PatchException("EXM_FAIL_TO_CREATE", RECONFIGURE_FILE,
                e.getMessage() );
        }
    }

}
