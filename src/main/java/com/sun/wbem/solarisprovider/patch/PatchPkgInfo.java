/*
 * Reads the pkginfo files of a patch's packages and merges the space-separated tokens of their
 * SUNW_PATCH_PROPERTIES entries into one PatchPropertiesConfig. contentsOfPkginfoFile turns a file
 * into a flat Vector of alternating attribute and value strings, getInfoValue looks a value up in
 * such a Vector, and getPatchPropConfig uses both for each package directory under a resource
 * path. All methods are static and share no state; SolarisPatchInfo also calls getInfoValue.
 */
package com.sun.wbem.solarisprovider.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchPkgInfo {

    /**
     * Key whose value lists the patch properties; the six constants below are the tokens that are
     * recognized in that value.
     */
    private static final String SUNW_PATCH_PROPERTIES = "SUNW_PATCH_PROPERTIES";
    private static final String SUM_REC              = "singleuser_recommended";
    private static final String SUM_REQ              = "singleuser_required";
    private static final String REB_AFT              = "rebootafter";
    private static final String REB_IMM              = "rebootimmediate";
    private static final String REC_AFT              = "reconfigafter";
    private static final String REC_IMM              = "reconfigimmediate";

    /**
     * Flags are ORed over all packages, so a flag is true if any package lists its token. For
     * example, packages listing "rebootafter" and "singleuser_required rebootafter" give
     * rebootAfter and sumRequired true and the rest false. A null or empty pkgs gives all flags
     * false.
     */
    public static PatchPropertiesConfig getPatchPropConfig( Vector pkgs, String resource ) {

        boolean sumRecommended  = false;
        boolean sumRequired     = false;
        boolean rebootAfter     = false;
        boolean rebootImmediate = false;
        boolean reconfigAfter   = false;
        boolean reconfigImmediate = false;
        boolean unrecognizable  = false;

        int numPkgs = 0;
        if( pkgs != null ) {
            numPkgs = pkgs.size();
        }

        StringBuffer pkgInfo = new StringBuffer(50);
        Vector pkgInfoVec    = null;

        for( int i = 0; i < numPkgs; i++) {
            // Get pkginfo for this package
            pkgInfo.setLength(0);
            // Builds resource/<package>/pkginfo; for example, resource "/a" and package "SUNWx"
            // give "/a/SUNWx/pkginfo" where the separator is '/'.
            pkgInfo.append( resource );
            pkgInfo.append( File.separatorChar );
            pkgInfo.append( (String)pkgs.elementAt(i) );
            pkgInfo.append( File.separatorChar );
            pkgInfo.append( "pkginfo" );

            pkgInfoVec = contentsOfPkginfoFile( pkgInfo.toString() );
            if( (pkgInfoVec != null ) && (pkgInfoVec.size() > 0) ) {
                String patchProp = getInfoValue( pkgInfoVec,
                    SUNW_PATCH_PROPERTIES );
                // A package without the key, or with an empty value, contributes nothing;
                // getInfoValue returns "" rather than null for a missing key.
                if( (patchProp == null) || (patchProp.length() == 0)) {
                    continue;
                }
                // Get the properties and set values for them.
                StringTokenizer parser = new StringTokenizer(
                    patchProp, " " );
                // Only spaces split tokens, and StringTokenizer collapses runs of them; a
                // tab-joined pair arrives as one token and counts as unrecognizable.
                while( parser.hasMoreTokens()) {
                    String token = parser.nextToken();
                    if( token.equals( SUM_REC )) {
                        sumRecommended = true;
                    } else if( token.equals( SUM_REQ )) {
                        sumRequired = true;
                    } else if( token.equals( REB_AFT )) {
                        rebootAfter = true;
                    } else if( token.equals( REB_IMM )) {
                        rebootImmediate = true;
                    } else if( token.equals( REC_AFT )) {
                        reconfigAfter = true;
                    } else if( token.equals( REC_IMM )) {
                        reconfigImmediate = true;
                    } else {
                        // An unknown token sets this flag, but known tokens in the same value are
                        // still applied.
                        unrecognizable = true;
                    }
                }
            }
        }
        return new PatchPropertiesConfig( sumRecommended,
            sumRequired, rebootAfter, rebootImmediate, reconfigAfter,
            reconfigImmediate, unrecognizable );
    }

    /**
     * Returns attributes and values interleaved, and lines with no '=' are skipped; "PKG=SUNWcsu"
     * and "ARCH = sparc" give [PKG, SUNWcsu, ARCH, sparc]. A missing, non-regular or unreadable
     * file gives an empty Vector, never null. Read errors are swallowed, and pairs read before the
     * error are kept.
     */
    public static Vector contentsOfPkginfoFile(String pkginfoFile) {
        File pkginfoFILE = new File(pkginfoFile);
        Vector returnData = new Vector();
        BufferedReader in = null;
        FileReader fr = null;
        try {
            if (pkginfoFILE.exists() && pkginfoFILE.isFile() &&
                pkginfoFILE.canRead()) {
                fr = new FileReader(pkginfoFILE);
                in = new BufferedReader(fr);
                String line = in.readLine();
                String attrib = null;
                String value = null;
                int index = 0;
                while (line != null) {
                    if ((index=line.indexOf("=")) == -1) {
                        line = in.readLine();
                        continue;
                    }
                    // Splits at the first '=', so "A=b=c" yields attribute "A" and value "b=c";
                    // both sides are trimmed.
                    attrib = line.substring(0,index);
                    value = line.substring(index+1,line.length());
                    attrib = attrib.trim();
                    value = value.trim();
                    returnData.addElement(attrib);
                    returnData.addElement(value);
                    line = in.readLine();
                }
                in.close(); in=null;
                fr.close(); fr=null;
            }
        }
        catch (Exception e) {
        }
        finally {
            if (in != null) {
                try {in.close();} catch (Exception e) {}
            }
            if (fr != null) {
                try {fr.close();} catch (Exception e) {}
            }
        }
        return returnData;
    }

    /**
     * Returns the element after the first element equal to attrib. Returns "" when attrib is
     * absent, when the match is the last element or when the Vector is null, since those failures
     * land in the catch.
     */
    public static String getInfoValue(Vector patchRemoteInfo, String attrib) {
        try {
            int index = -1;
            if ((index=patchRemoteInfo.indexOf(attrib)) == -1) {
                return "";
            }
            return (String)patchRemoteInfo.elementAt(index+1);
        } catch (Exception e) {
            return "";
        }
    }
}
