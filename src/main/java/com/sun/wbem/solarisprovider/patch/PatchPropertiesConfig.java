/*
 * Holds seven independent boolean patch properties, as built by PatchPkgInfo.getPatchPropConfig.
 * Six match the known SUNW_PATCH_PROPERTIES tokens and one records that an unknown token was seen.
 * Each flag has a plain getter and setter, and no flag depends on another, so callers may change
 * any of them after construction.
 */
package com.sun.wbem.solarisprovider.patch;

public class PatchPropertiesConfig {

    private boolean sumRecommended  = false;
    private boolean sumRequired     = false;
    private boolean rebootAfter     = false;
    private boolean rebootImmediate = false;
    private boolean reconfigAfter   = false;
    private boolean reconfigImmediate = false;
    /**
     * True when at least one token was not among the six known names; the known flags are set
     * regardless.
     */
    private boolean unrecognizable  = false;

    /**
     * The only constructor sets every flag, so the false initializers on the fields are always
     * overwritten.
     */
    public PatchPropertiesConfig( boolean sumRecommended, boolean sumRequired,
            boolean rebootAfter, boolean rebootImmediate, boolean reconfigAfter,
            boolean reconfigImmediate, boolean unrecognizable ) {
        this.sumRecommended         = sumRecommended;
        this.sumRequired            = sumRequired;
        this.rebootAfter            = rebootAfter;
        this.rebootImmediate        = rebootImmediate;
        this.reconfigAfter          = reconfigAfter;
        this.reconfigImmediate      = reconfigImmediate;
        this.unrecognizable         = unrecognizable;
    }

    public boolean getSumRecommended() {
        return sumRecommended;
    }

    public void setSumRecommended( boolean inBool ) {
        sumRecommended = inBool;
    }

    public boolean getSumRequired() {
        return sumRequired;
    }

    public void setSumRequired( boolean inBool ) {
        sumRequired = inBool;
    }

    public boolean getRebootAfter() {
        return rebootAfter;
    }

    public void setRebootAfter( boolean inBool ) {
        rebootAfter = inBool;
    }

    public boolean getRebootImmediate() {
        return rebootImmediate;
    }

    public void setRebootImmediate( boolean inBool ) {
        rebootImmediate = inBool;
    }

    public boolean getReconfigAfter() {
        return reconfigAfter;
    }

    public void setReconfigAfter( boolean inBool ) {
        reconfigAfter = inBool;
    }

    public boolean getReconfigImmediate() {
        return reconfigImmediate;
    }

    public void setReconfigImmediate( boolean inBool ) {
        reconfigImmediate = inBool;
    }

    public boolean getUnrecognizable() {
        return unrecognizable;
    }

    public void setUnrecognizable( boolean inBool ) {
        unrecognizable = inBool;
    }

    /**
     * Produces seven "name: value" lines in field order, each ending in a newline, for example
     * "rebootAfter: true\n".
     */
    public String toString() {
        String retStr = new String();
        retStr += "sumRecommended: " + sumRecommended + "\n";
        retStr += "sumRequired: " + sumRequired + "\n";
        retStr += "rebootAfter: " + rebootAfter + "\n";
        retStr += "rebootImmediate: " + rebootImmediate + "\n";
        retStr += "reconfigAfter: " + reconfigAfter + "\n";
        retStr += "reconfigImmediate: " + reconfigImmediate + "\n";
        retStr += "unrecognizable: " + unrecognizable + "\n";

        return retStr;
    }
}
