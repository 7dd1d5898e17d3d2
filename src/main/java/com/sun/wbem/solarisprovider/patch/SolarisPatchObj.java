package com.sun.wbem.solarisprovider.patch;

import java.io.Serializable;
import java.util.Vector;

import javax.wbem.cim.CIMDateTime;

/**
 * Serializable holder for one patch's attributes, which also builds the argument array for a
 * patchadd run from them. String fields default to "" and the vectors to null until set.
 */
public class SolarisPatchObj implements Serializable {

    /** Release name of the patch obtained from the installed patch */
    private String patchName = "";
    /** Vector of packages affected by the patch */
    private Vector packages = null;
    /** Vector of obsoleted patches */
    private Vector obsoletes = null;
    /** Vector of required patches */
    private Vector requires = null;
    /** Vector of incompatible patches */
    private Vector incompatibles = null;
    /** Does the patch require files to be backed up */
    private boolean backUpFiles = true;
    /** Should patch install be ignore existing installed patch incompatibility */
    private boolean uncondInstall = false;
    /** Location backout files are to be placed */
    private String backOutDir = "";
    /** The absolute path to the directory containing the patch */
    private String patchDirName = "";
    /** The patch file name */
    private String patchFileName = "";
    /** The synopsis attribute of the patch obtained from the installed patch */
    private String description = "";
    /** The architecture(s) the patch is applicable to */
    private String architecture = "";
    /** The supported Solaris releases that the patch can run under */
    private String solRelease = "";
    /** The SunOS version patch is applicable to */
    private String sunOSRelease = "";
    /** Date patch released */
    private CIMDateTime releaseDate;
    /** Date of patch installation */
    private CIMDateTime installDate;
    /** The target OS that the patch is applicable to */
    private int targetOS = 30;
    /** Patch properties of the patch packages */
    private PatchPropertiesConfig ppc = null;
    /** Switch used to stop the backout of files during patchadd operation */
    private String nobackSwitch = "-d";
    /** Switch used to ignore packages incompatibilities */
    private String uncondSwitch = "-u";
    /** Switch used to back out files to a different directory */
    private String backoutSwitch = "-B";
    /** Absolute path to patchadd command */
    private static String patchaddCommand = "/usr/sbin/patchadd";


    public SolarisPatchObj() {
    }

    /**
     * Gets the Name of this object.
     * @return name of this object
     */
    public String getPatchName() {
        return patchName;
    }

    /**
     * Set the name of this object.
     * @param patchName 
     */
    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }

    /**
     * Get the Patch directory name
     */
    public String getPatchDirName() {
        return patchDirName;
    }

    /**
     * Set the Patch direcory name
     * @param patchDirName
     */
    public void setPatchDirName(String patchDirName) {
        this.patchDirName = patchDirName;
    }

    /**
     * Get PatchFileName
     */
    public String getPatchFileName() {
        return patchFileName;
    }

    /**
     * Set PatchFileName
     * @param patchFileName 
     */
    public void setPatchFileName(String patchFileName) {
        this.patchFileName = patchFileName;
    }

    /**
     * Get the objects Obsoletes
     */
    public Vector getObsoletes() {
        // Returns the stored Vector itself, so changes made by the caller show up in this object.
        // The same holds for the other Vector getters.
        return obsoletes;
    }

    /**
     * Set the objects Obsoletes
     * @param obsoletes vector
     */
    public void setObsoletes(Vector obsoletes) {
        this.obsoletes = obsoletes;
    }

    /**
     * Get the objects Requires
     */
    public Vector getRequires() {
        return requires;
    }

    /**
     * Set the objects Requires
     * @param requires vector
     */
    public void setRequires(Vector requires) {
        this.requires = requires;
    }

    /**
     * Get the objects Incompatibles
     * @return incompatibles vector
     */
    public Vector getIncompatibles() {
        return incompatibles;
    }

    /**
     * Set the objects Incompatibles
     * @param incompatibles vector
     */
    public void setIncompatibles(Vector incompatibles) {
        this.incompatibles = incompatibles;
    }

    /**
     * Get the objects Packages vector
     * @return packages vector
     */
    public Vector getPackages() {
        return packages;
    }

    /**
     * Set the objects packages vector
     * @param packages vector
     */
    public void setPackages(Vector packages) {
        this.packages = packages;
    }

    /**
     * Get the objects backup switch
     */
    public boolean getBackUpFiles() {
        return backUpFiles;
    }

    /**
     * Set the objects backup switch
     * @param backUpFiles true/false value of backing up files
     */
    public void setBackUpFiles(boolean backUpFiles) {
        this.backUpFiles = backUpFiles;
    }

    /**
     * Get unconditional install  switch
     * @return UncondInstall 
     */
    public boolean getUncondInstall() {
        return uncondInstall;
    }

    /**
     * Set the objects uncondInstall 
     * @param uncondInstall
     */
    public void setUncondInstall(boolean uncondInstall) {
        this.uncondInstall = uncondInstall;
    }

    /**
     * Get the backout directory file name
     * @return Backout directory name
     */
    public String getBackoutDir() {
        return backOutDir;
    }

    /**
     * Set the backout directory file name
     * @param backOutDir Backout directory name
     */
    public void setBackoutDir(String backOutDir) {
        this.backOutDir = backOutDir;
    }

    /**
     * Get the objects description
     * @return description of this object
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the objects description
     * @param description the new description for this object
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get Architechture
     */
    public String getArchitecture() {
        return architecture;
    }

    /**
     * Set Architecture
     * @param architecture 
     */
    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    /**
     * Get Solaris release
     */
    public String getSolRelease() {
        return solRelease;
    }

    /**
     * Set Solaris release
     * @param solRelease solaris version 
     */
    public void setSolRelease(String solRelease) {
        this.solRelease = solRelease;
    }

    /**
     * Get Sunos release
     */
    public String getSunOSRelease() {
        return sunOSRelease;
    }

    /**
     * Set Sunos release
     * @param sunOSRelease Sunos Release
     */
    public void setSunOSRelease(String sunOSRelease) {
        this.sunOSRelease = sunOSRelease;
    }

    /**
     * Get ReleaseDate
     */
    public CIMDateTime getReleaseDate() {
        return releaseDate;
    }

    /**
     * Set ReleaseDate
     * @param releaseDate release date
     */
    public void setReleaseDate(CIMDateTime releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Get InstallDate
     */
    public CIMDateTime getInstallDate() {
        return installDate;
    }

    /**
     * Set InstallDate
     * @param installDate Installation date
     */
    public void setInstallDate(CIMDateTime installDate) {
        this.installDate = installDate;
    }

    /**
     * Get TargetOS
     */
    public int getTargetOS() {
        return targetOS;
    }

    /**
     * Set TargetOS
     * @param targetOS Target OS
     */
    public void setTargetOS(int targetOS) {
        this.targetOS = targetOS;
    }

    /**
     * Get PatchpropertiesConfig
     */
    public PatchPropertiesConfig getPatchPropertiesConfig() {
        return ppc;
    }

    /**
     * Set PatchPropertiesConfig
     * @param ppc PatchPropertiesConfig
     */
    public void setPatchPropertiesConfig(PatchPropertiesConfig ppc) {
        this.ppc = ppc;
    }

   /*
    * Returns the patchadd command to the install a Patch
    *
    * @return patch add command String array, or null if no patch name is set
    */
    public String[]  patchAddCmd() {
        //
        // Build the patchaddCommand information
        //
        // patchadd -d patchName
        Vector patchaddVec = new Vector();
        patchaddVec.addElement(patchaddCommand);
        if (backUpFiles == false) {
            patchaddVec.addElement(nobackSwitch);
        }
        if (uncondInstall) {
            patchaddVec.addElement(uncondSwitch);
        }
        // A null or whitespace-only backout directory drops both "-B" and its value, so neither is
        // added without the other.
        if ((backOutDir != null) && (backOutDir.trim().length() != 0)) {
            patchaddVec.addElement(backoutSwitch);
            patchaddVec.addElement(backOutDir);
        }
        // Without a non-blank patch name the switches collected above are thrown away and null is
        // returned. Callers must check for null before running the command.
        if ((patchName != null) && (patchName.trim().length() != 0)) {
            String tmpPatch = patchDirName;
            // Adds the separator only when it is missing, so "/tmp/p" and "/tmp/p/" both produce
            // "/tmp/p/123456-01". An empty directory produces a path that starts at "/".
            if (!tmpPatch.endsWith(SolarisPatchUtil.PATH_SEP))
                tmpPatch = tmpPatch.concat(SolarisPatchUtil.PATH_SEP);
            tmpPatch = tmpPatch.concat(patchName);
            patchaddVec.addElement(tmpPatch);
            String [] patchaddArr  = new String[patchaddVec.size()];
            patchaddVec.copyInto(patchaddArr);
            return patchaddArr;
        }
        return null;
    }
    
    /**
     * Return the value of this object
     * @return string describing the attributes of this object
     */
    public String toString() {
        String retStr =  "\n\t";
        retStr += "patchName: " + patchName + "\n\t";
        retStr += "obsoletes: " + obsoletes + "\n\t";
        retStr += "requires: " + requires + "\n\t";
        retStr += "incompatibles: " + incompatibles + "\n\t";
        retStr += "packages: " + packages + "\n\t";
        retStr += "backoutDir: " + backOutDir + "\n\t";
        retStr += "targetOS: " + targetOS + "\n\t";
        retStr += "synopsis: " + description + "\n\t";
        retStr += "architecture: " + architecture + "\n\t";
        retStr += "solaris release: " + solRelease + "\n\t";
        retStr += "sunOS release: " + sunOSRelease + "\n\t";
        // The two dates may be null and print as "null".
        if (releaseDate != null) {
            retStr += "releaseDate: " + releaseDate.toString() + "\n\t";
        } else {
            retStr += "releaseDate: " + releaseDate + "\n\t";
        }
        if (installDate != null) {
            retStr += "installDate: " + installDate.toString() + "\n\t";
        } else {
            retStr += "installDate: " + installDate + "\n\t";
        }
        retStr += ppc;
        return retStr;
    }
}
