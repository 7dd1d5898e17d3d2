/*
 * Loads the solprov native library once at class load and records whether it succeeded;
 * getExecutables passes a directory name to the native getExecs, or returns null when loading
 * failed.
 */
package com.sun.wbem.solarisprovider.usermgr.profs;

public class ProfMgrNative {

    private static boolean library_loaded = false;

    static {
        try {
	    System.loadLibrary("solprov");
	    library_loaded = true;
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception e) {
        }
    }

    public static String[] getExecutables(String dirName) {
        if (library_loaded) {
            return getExecs(dirName);
        }
        return null;
    }

    private static native String[] getExecs(String dirName);
}
