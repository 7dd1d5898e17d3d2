/*
 * Holds one patch's properties as a Serializable value object with plain accessors. formatString
 * flattens them into a single tilde-separated record of 15 fields, each followed by a tilde. The
 * configuration flags come from an attached PatchPropertiesConfig when one is set, and are written
 * as false otherwise.
 */
package com.sun.wbem.solarisprovider.patch;

import java.io.Serializable;

/**
 * SpooledPatchData is the bean to hold the patch properties.
 *
 */

public class SpooledPatchData implements Serializable {
    /**
     * The fields start as empty strings, so unset fields print as empty between tildes. A null
     * passed to a setter prints as "null", because StringBuffer.append writes null that way.
     */
    private String patchId = new String();
    private String packages = new String();
    private String obsoletes = new String();
    private String requires = new String();
    private String incompatibles = new String();
    private String architecture = new String();
    private String sunOsRelease = new String();
    /**
     * The configuration is optional. When it is null, formatString writes false defaults in the
     * same positions.
     */
    private PatchPropertiesConfig ppc = null;
    /**
     * The tilde is the field separator. It is also appended after the last field, so the record
     * always ends with one.
     */
    private static char TILDE = '~';
    /**
     * This marker is written as the fourteenth field in both branches of formatString.
     */
    private static String VERSION = "VERSION2";
    
    public String getPatchId() {
        return patchId;
    }
    
    public void setPatchId(String patchId) {
        this.patchId = patchId;
    }
    
    public String getObsoletes() {
        return obsoletes;
    }
    
    public void setObsoletes(String obsoletes) {
        this.obsoletes = obsoletes;
    }
    
    public String getRequires() {
        return requires;
    }
    
    public void setRequires(String requires) {
        this.requires = requires;
    }
    
    /**
     * The conflicting accessors read and write the incompatibles field, which formatString writes
     * as the seventh field.
     */
    public String getConflicting() {
        return incompatibles;
    }
    
    public void setConflicting(String incompatibles) {
        this.incompatibles = incompatibles;
    }
    
    public String getPackages() {
        return packages;
    }
    
    public void setPackages(String packages) {
        this.packages = packages;
    }
    
    public String getArchitecture() {
        return architecture;
    }
    
    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }
    
    public String getSunOsRelease() {
        return sunOsRelease;
    }
    
    public void setSunOsRelease(String sunOsRelease) {
        this.sunOsRelease = sunOsRelease;
    }
    
    public PatchPropertiesConfig getPatchPropertiesConfig() {
        return ppc;
    }
    
    public void setPatchPropertiesConfig(PatchPropertiesConfig ppc) {
        this.ppc = ppc;
    }    
    
    /**
     * Field order is patch ID, release, architecture, requires, packages, obsoletes,
     * incompatibles, six config flags, the version marker, then unrecognizable. For example, patch
     * ID "P" with every other field empty and no config gives
     * "P~~~~~~~false~false~false~false~false~false~VERSION2~false~".
     */
    public String formatString() {
        // 100 is only the initial capacity; the buffer grows for longer records.
        StringBuffer retStr = new StringBuffer(100);
        retStr.append(this.patchId);
        retStr.append(TILDE);
        retStr.append(this.sunOsRelease);
        retStr.append(TILDE);
        retStr.append(this.architecture);
        retStr.append(TILDE);
        retStr.append(this.requires);
        retStr.append(TILDE);
        retStr.append(this.packages);
        retStr.append(TILDE);
        retStr.append(this.obsoletes);
        retStr.append(TILDE);
        retStr.append(this.incompatibles);
        retStr.append(TILDE);
        if (ppc != null) {
            retStr.append(ppc.getSumRecommended());
            retStr.append(TILDE);
            retStr.append(ppc.getSumRequired());
            retStr.append(TILDE);
            retStr.append(ppc.getRebootAfter());
            retStr.append(TILDE);
            retStr.append(ppc.getRebootImmediate());
            retStr.append(TILDE);
            retStr.append(ppc.getReconfigAfter());
            retStr.append(TILDE);
            retStr.append(ppc.getReconfigImmediate());
            retStr.append(TILDE);
            retStr.append(VERSION);
            retStr.append(TILDE);
            retStr.append(ppc.getUnrecognizable());
            retStr.append(TILDE);
        } else {
            // Writing false in each config slot keeps the record the same shape as when a config
            // is present.
            retStr.append(false);
            retStr.append(TILDE);
            retStr.append(false);
            retStr.append(TILDE);
            retStr.append(false);
            retStr.append(TILDE);
            retStr.append(false);
            retStr.append(TILDE);
            retStr.append(false);
            retStr.append(TILDE);
            retStr.append(false);
            retStr.append(TILDE);
            retStr.append(VERSION);
            retStr.append(TILDE);
            retStr.append(false);
            retStr.append(TILDE);
        }
        return retStr.toString();
    }
}
