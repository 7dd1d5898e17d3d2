package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Helpers for reading patch data from the README file and /var/sadm, and for running external
 * commands such as patchadd.
 */
public class SolarisPatchUtil {
    private static final String PKG_BASE_DIR = "/var/sadm/pkg";
    private static final String PKG_SAVE_DIR = "save";
    private static final String PKG_DEF_SAVE_FILE = "undo.Z";
    private static final String PATCH_OBSOLETE_SAVE_FILE = "obsolete.Z";
    private static final String PKG_SAVE_REMOTE = "remote";
    private static final String PATCH_DEF_BACKOUT_DIR = "Default";
    private static final String REMOTE_LOCATION = "FIND_AT";
    private static final String EQUALS  = "=";
    /**
     * The keywords that separate the fields of a patch line. parseLine relies on this order.
     */
    private final String [] keywords = {"Patch:", "Obsoletes:", "Requires:", "Incompatibles:", "Packages:"};
    /**
     * Space-joined keyword list searched with indexOf. "Patch:" sits at position 0, so the "> 0"
     * test in parseLine matches only the other four keywords.
     */
    private final String keywordList = keywords[0] + " " + keywords[1] + " " + keywords[2] + " " + keywords[3] + " " + keywords[4] + " ";

    /** The / string **/
    public static final String PATH_SEP = "/";
    /** The directory containing all the patch programs and informational files */
    public static final String PATCH_BASE_DIR = "/var/sadm/patch";
    /** The filename containing a description of the current patch file */
    public static final String README_FILE = "README";
    /** the file extension separator */
    public static final String DOT = ".";

    private ProviderUtility provUtil;

    public SolarisPatchUtil(ProviderUtility provUtil)
    {
        this.provUtil = provUtil;
    }

    /**
     * Converts one line of patchadd -p output
     * to a patch obj.
     *
     * @param String line - contains patch data
     *
     * @return SolarisPatchObj - patch obj containing patch data
     * @see SolarisPatchObj
     *
     * @exception PatchException
     * @see PatchException
     */
    @SuppressWarnings("unchecked")
    public SolarisPatchObj parseLine(String line)
        throws PatchException {
        // Vector containing patch data passed in
        Vector values = new Vector();
        // Temporary vector used to hold data
        Vector val = new Vector(); 
        // The patch Object
        SolarisPatchObj patchObj = new SolarisPatchObj();

        // Any failure is logged and rethrown as PatchException. That covers a missing token after
        // "Patch:" or fewer than five collected values.
        try {
            // Need to get rid of the newline
            line = line.replace('\n', ' ');
            // Commas become spaces, so "A, B" and "A B" both give the tokens A and B.
            line = line.replace(',', ' ');
            // Now chop it up
            java.util.StringTokenizer parser = new java.util.StringTokenizer(line, " ");
            while (parser.hasMoreTokens()) {
                String tmp = parser.nextToken();
                // Takes the token after "Patch:" as the name, then reads the next token (the first
                // keyword) so it is handled below.
                if (tmp.equals("Patch:")) {
                    values.addElement(parser.nextToken());
                    tmp = parser.nextToken();
                }
                // When a keyword is reached, the list gathered so far is stored and a new one is
                // started. The list is not stored at "Obsoletes:", because only the name precedes
                // it. Each later keyword stores the previous field, so values ends as [name,
                // obsoletes, requires, incompatibles]. Example: "Patch: P Obsoletes: A, B
                // Requires: Incompatibles: Packages: X Y".
                if (keywordList.indexOf(tmp) > 0) {
                    if (!tmp.equals("Obsoletes:")) {
                        values.addElement(val);
                    }
                    val = new Vector();
                } else {
                    val.addElement(tmp);
                }
                }
            // Stores the trailing Packages list, which has no keyword after it. For the example
            // the result is [P, [A, B], [], [], [X, Y]].
            values.addElement(val);
            patchObj.setPatchName((String)values.elementAt(0));
            patchObj.setObsoletes((Vector)values.elementAt(1));
            patchObj.setRequires((Vector)values.elementAt(2));
            patchObj.setIncompatibles((Vector)values.elementAt(3));
            Vector pkgs = (Vector)values.elementAt(4);
            patchObj.setPackages(pkgs);
            // Now get Patchproperties
            PatchPropertiesConfig ppc = PatchPkgInfo.getPatchPropConfig(pkgs, PKG_BASE_DIR);
            patchObj.setPatchPropertiesConfig(ppc);
        } catch (Exception e) {
            provUtil.writeLog(2, "LM_8850", "LM_8852", null, null, null, null, null);
            throw new PatchException("EXM_PATCHDATA_PARSING");
        }
        return patchObj;
    }
   
    /**
     * Tries to open the readme file of a patch, parses it
     * and creates a vector which contains the attribute names
     * and values found in it, one after the other.
     *
     * @param String patchREADMEFile - the full path name of the README file to parse
     *
     * @return patchReadmeInfo - vector containing patch attributes and values,
     *         or null if the file cannot be read
     *
     * @exception PatchException
     * @see PatchException
     */
    public Vector contentsOfReadmeFile(String patchREADMEFile)
        throws PatchException {
        // Vector contains list of strings found in the patch
        Vector patchReadmeInfo = new Vector();

        // Vars for reading the readme file
        BufferedReader in = null;

        FileReader fr = null;

        try {
            // Open the README file of the patch to read its attribute lines

            File readmeFILE = new File(patchREADMEFile);

            // A missing, non-regular or unreadable file returns null rather than throwing. Callers
            // must tell this apart from an empty vector.
            if (!readmeFILE.exists() || !readmeFILE.isFile() || !readmeFILE.canRead()) {
                return null;
            }
            fr = new FileReader(readmeFILE);
            in = new BufferedReader(fr);

            // read in all of the "attribute: value" lines
            String line = in.readLine();
            int index = 0;
            while (line != null) {
                // Splits at the first colon only, so "Synopsis: a: b" gives "Synopsis" and "a: b".
                // Lines without a colon are skipped. The result alternates attribute, value.
                if ((index = line.indexOf(":")) != -1) {
                    String attrib = line.substring(0, index);
                    String value = line.substring(index + 1, line.length());
                    attrib = attrib.trim();
                    value = value.trim();
                    patchReadmeInfo.addElement(attrib);
                    patchReadmeInfo.addElement(value);
                }
                line = in.readLine();
            }
            in.close();
            fr.close();
        } catch (Exception e) {
            provUtil.writeLog(2, e);
            throw new PatchException("EXM_README_FILE_ERR");
            }
        finally  {
            if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e) {}
            }
            if (in != null) {
               try {
                   in.close();                        
               } catch (Exception e) {}
            }
        }
        return patchReadmeInfo;
    }

    /**
     * Original date is in the format "DD/Mon/YY".
     * Therefore there wont be a way to implement the check
     * to determine the most recent release date. Therefore,
     * to allow a corelation to be done this method will be
     * invoked to return the date in Calendar form.
     *
     * @param String newDate - the original format of the date.
     * @return Calender  - java calender object
     *
     */
    public Calendar convertDate(String newDate)
    {
        // The defaults stay in place when the string has fewer than three "/" parts, or when more
        // than three overflow date[] and the exception is only logged. Time-of-day fields keep the
        // current time, because Calendar.set(y, m, d) does not touch them.
        Calendar cal = Calendar.getInstance();
        // kludge, set date such that if there is no year,
        // mm, or dd, a valid date is still created
        cal.set(2000, 1, 1);

        java.util.StringTokenizer st = new java.util.StringTokenizer(newDate, "/");
        // kludge, set date such that if there is no year,
        // mm, or dd, a valid (but stale) date is still set.
        String date[] = {"01", "Jan", "2000"};
        String token, tmp;
        int count = 0;
        try {
            while(st.hasMoreTokens()) {
                token = st.nextToken();
                date[count]=token;
                count++;
            }
            // If string includes year and month
            if (count == 3) {
                int monthcheck = convertMonth(date[1]);
                // Swap day and month if the month is not
                // in the second position
                if (monthcheck == -1) {
                    // Accepts "Mon/DD/YY" by swapping it into "DD/Mon/YY". For example,
                    // "Jan/05/03" becomes "05/Jan/03".
                    tmp=date[1];
                    date[1]=date[0];
                    date[0]=tmp;
                }
                // Convert 20yy notation if necc
                if (date[2].length() == 2) {
                    // Two-digit years are taken to be in the 2000s, so "03" becomes "2003".
                    // Four-digit years pass through unchanged.
                    tmp = "20" + date[2];
                    date[2] = tmp;
                }
                cal.set(Integer.parseInt(date[2]), convertMonth(date[1]),
                    Integer.parseInt(date[0]));
            }
        } catch (Exception se) {
            provUtil.writeLog(2, se);
        }
        return cal;
    }

    /**
     * Parse month string into its Calendar month value
     *
     * @param String month string reference to month
     * @return month  - integer value associated, or -1 if unknown
     */
    private int convertMonth(String month)
    {
        // Trims and compares case-insensitively, so " jan" matches. Returns Calendar's zero-based
        // month constants.
        month = month.trim();
        if (month.equalsIgnoreCase("Jan")) {
            return Calendar.JANUARY;
        }
        if (month.equalsIgnoreCase("Feb")) {
            return Calendar.FEBRUARY;
        }
        if (month.equalsIgnoreCase("Mar")) {
            return Calendar.MARCH;
        }
        if (month.equalsIgnoreCase("Apr")) {
            return Calendar.APRIL;
        }
        if (month.equalsIgnoreCase("May")) {
            return Calendar.MAY;
        }
        if (month.equalsIgnoreCase("Jun")) {
            return Calendar.JUNE;
        }
        if (month.equalsIgnoreCase("Jul")) {
            return Calendar.JULY;
        }
        if (month.equalsIgnoreCase("Aug")) {
            return Calendar.AUGUST;
        }
        if (month.equalsIgnoreCase("Sep")) {
            return Calendar.SEPTEMBER;
        }
        if (month.equalsIgnoreCase("Oct")) {
            return Calendar.OCTOBER;
        }
        if (month.equalsIgnoreCase("Nov")) {
            return Calendar.NOVEMBER;
        }
        if (month.equalsIgnoreCase("Dec")) {
            return Calendar.DECEMBER;
        }
        return -1;
    }

    /**
     * Gets the install Date from the installed patches.
     * If not found the date will be null.
     *
     * @ return installDate  - install date of the patch
     * @see java.util.Date
     *
     */
    public Date getPatchInstallDate(String patchName)
        throws PatchException {
        // The install date is the last-modified time of /var/sadm/patch/<patchName>. Returns null
        // for an empty name or a missing directory. File.lastModified returns 0 on an I/O error,
        // which gives the epoch date.
        if ((patchName != null) && (patchName.length() > 0)) {
            String patchDir = PATCH_BASE_DIR + "/" + patchName;
            File patchDirFILE = new File(patchDir);
            if (patchDirFILE.exists()) {
                Date newTime = null;
                long timeInMS = patchDirFILE.lastModified();
                newTime = new Date(timeInMS);
                return newTime;
            }
        }
        return null;
    }

    /**
     * Gets the Backout directory saved by the pkg for the
     * patch. Info on the parameter can be
     * found at /var/sadm/pkg/<pkg>/save/<patch name>.
     *
     * @param String patch - name of the patch to back out
     * @param String pkgName - name of the package to backout
     *
     * @ return String backOutDir - name of the backout directory
     *
     * @exception PatchException
     */
    public String getPatchBackoutDir(String patch, String pkgName) 
        throws PatchException
    {
        // Returns null when either name is null or empty, or when /var/sadm/pkg/<pkg>/save/<patch>
        // does not exist.
        if ((pkgName != null) && (pkgName.length() > 0) && (patch != null) && (patch.length() > 0)) {
            StringBuffer patchPkgBaseDir = new StringBuffer(50);

            // set pkg base dir
            patchPkgBaseDir.append(PKG_BASE_DIR);

            // append PATH_SEP
            patchPkgBaseDir.append(PATH_SEP);

            // append package
            patchPkgBaseDir.append(pkgName);

            // append PATH_SEP
            patchPkgBaseDir.append(PATH_SEP);

            // append pkg save dir
            patchPkgBaseDir.append(PKG_SAVE_DIR);

            // append PATH_SEP
            patchPkgBaseDir.append(PATH_SEP);

            // append patch
            patchPkgBaseDir.append(patch);
            String baseStr = patchPkgBaseDir.toString();

            // check that dir exists
            File patchPkgBaseDirF = new File(baseStr);

            if (!patchPkgBaseDirF.exists()) {
                return null;
            }

            // append file name
            patchPkgBaseDir.setLength(0);
            patchPkgBaseDir.append(baseStr);
            patchPkgBaseDir.append(PATH_SEP);
            patchPkgBaseDir.append(PKG_DEF_SAVE_FILE);

            // check that file exists
            patchPkgBaseDirF = new File(patchPkgBaseDir.toString());
            // Lookup order: undo.Z, then obsolete.Z. Either one means the backout data is stored
            // locally, and the "Default" marker is returned instead of a path.
            if (patchPkgBaseDirF.exists()) {
                return PATCH_DEF_BACKOUT_DIR;
            } else {
                patchPkgBaseDir.setLength(0);
                patchPkgBaseDir.append(baseStr);
                patchPkgBaseDir.append(PATH_SEP);
                patchPkgBaseDir.append(PATCH_OBSOLETE_SAVE_FILE);
                // check that file exists
                patchPkgBaseDirF = new File(patchPkgBaseDir.toString());
                if (patchPkgBaseDirF.exists()) {
                    return PATCH_DEF_BACKOUT_DIR;
                } else {
                    patchPkgBaseDir.setLength(0);
                    patchPkgBaseDir.append(baseStr);
                    patchPkgBaseDir.append(PATH_SEP);
                    patchPkgBaseDir.append(PKG_SAVE_REMOTE);

                    patchPkgBaseDirF = new File(patchPkgBaseDir.toString());
                    BufferedReader in = null;
                    FileReader fr = null;
                    try {
                        // Otherwise the "remote" file is read, and the value of the first
                        // FIND_AT=... line gives the location. A missing or unreadable file, or
                        // one with no such line, yields null.
                        if (patchPkgBaseDirF.exists() && patchPkgBaseDirF.isFile() && patchPkgBaseDirF.canRead()) {
                            fr = new FileReader(patchPkgBaseDirF);
                            in = new BufferedReader(fr);

                            // look for the remote location entry
                            String line = in.readLine();
                            int index = 0;
                            while (line != null) {
                                // Splits at the first "=", so the value may itself contain "=".
                                if ((index = line.indexOf(EQUALS)) != -1) {
                                    String attrib = line.substring(0, index);
                                    String value = line.substring(index + 1, line.length());
                                    attrib = attrib.trim();
                                    value = value.trim();
                                    if ((attrib != null) && (attrib.equals(REMOTE_LOCATION))) {
                                        // The early return still passes through finally, so the
                                        // readers are closed. Example: FIND_AT=/export/bk/P with
                                        // patch P returns "/export/bk".
                                        return filterBackOutDir(value, patch);
                                    }
                                }
                                line = in.readLine();
                            }
                            in.close();
                            fr.close();
                        } 
                    } catch (Exception e) {
                        provUtil.writeLog(2, e);
                        throw new PatchException("EXM_BACKOUT_DIR", 
                           patch);
                    }
                    finally  {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {}
                        }
                        if (fr != null) {
                            try {
                                fr.close();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Remove the last token found in the /var/sadm/pkg/<pkg>/save/<patch name>/remote
     * file. This token includes the path value + patch name.
     *
     * @param String backOutDir - name of the backout directory before stripping
     * @param String patchName - the name of the patch
     *
     * @ return String newString - name of the backout directory
     *
     */
    public String filterBackOutDir(String backOutDir, String patchName)
    {
        // Cuts at the last occurrence of the patch name and also drops the one character before
        // it, expected to be the separator. "/a/b/P" with "P" gives index 5 and returns "/a/b". A
        // name that is not found, or found at position 0, leaves the string unchanged.
        int index = backOutDir.lastIndexOf(patchName);
        String newString = null;

        if (index > 0) {
            newString = backOutDir.substring(0, index - 1);
        } else {
            newString = backOutDir;
        }
        return newString;
    }

    /**
     * Executes a command with its arguments.
     * The return values get encapsulated in a vector.
     * The vector contains a String array of stdout's output,
     * a String array of stderr's output, and 
     * an Integer that represents the exit value
     *
     * @param String [] command - the command and arguments to execute
     *
     * @ return Vector     - vector containing output 
     *
     * @exception PatchException
     */
    public Vector execScript(String [] commandArray)
        throws PatchException {
        // The result holds, in order: String[] stdout lines, String[] stderr lines and an Integer
        // exit value. The arrays have length 0 when there was no output.
        ExecProcess process = new ExecProcess(commandArray);
        return process.exec();
    }

    /**
     * Uses a thread based model to execute native procs
     *
     */
    @SuppressWarnings("unchecked")
    class ExecProcess implements Runnable {
        /* command dfined to execute with execute method */
        private String [] command = null;
        /* reference to current proc */
        private Process currentProcess = null;
        /* exit value of proc */
        public int returnValue = -1;
        /* status defined the return status of a native proc */
        private volatile boolean finished = false;

        /**
         * Constructor which initializes Execute object
         * with command array values
         *
         */
        public ExecProcess(String [] command) {
            this.command = command;
        }

        /**
         * Thread runner method used to get exist value of 
         * process.
         *
         */
        public void run() {
            // waitFor blocks until the process exits. Setting finished afterwards is what lets
            // exec's polling loop stop.
            if (currentProcess != null) {
                try {
                    returnValue = currentProcess.waitFor();
                } catch (Exception e) {}
            }
            finished = true;
        }

        /**
         * Executes Command/Scripts passed in via <code>ExecProcess</code> constructor. 
         *
         */
       public synchronized Vector exec()
            throws PatchException {
            Runtime runtime = null;
            Process process = null;
            InputStream is = null;
            InputStream es = null;
            InputStreamReader ir = null;
            InputStreamReader er = null;
            BufferedReader ibr = null;
            BufferedReader ebr = null;
            Vector stdOut = null;
            Vector stdErr = null;

            try {
                runtime = Runtime.getRuntime();
                process = runtime.exec(command);
                is = process.getInputStream();
                es = process.getErrorStream();
                ir = new InputStreamReader(is);
                er = new InputStreamReader(es);
                ibr = new BufferedReader(ir);
                ebr = new BufferedReader(er);
                StringBuffer stdOutLine = new StringBuffer("");
                StringBuffer stdErrLine = new StringBuffer("");
                finished = false;
                currentProcess = process;
                Thread t = new Thread(this);
                t.start();

                stdOut = new Vector();
                stdErr = new Vector();
                boolean continueFlag = true;
                char c;
                int count = 0;

                do {
                    try {

                        // Reads only while ready() is true, so neither stream blocks the loop.
                        // Both are drained on each pass, so neither fills up while the other is
                        // read.
                        if (ibr.ready()) {
                            while (ibr.ready()) {
                                c = (char) ibr.read();
                                // A line is stored when its '\n' arrives, and the stored line
                                // keeps that newline.
                                if (c == '\n') {
                                    stdOutLine.append(c);
                                    stdOut.addElement(stdOutLine.toString());
                                    stdOutLine.setLength(0);
                                } else {
                                    stdOutLine.append(c);
                                }
                            }
                        }
                        if (ebr.ready()) {
                            while (ebr.ready()) {
                                c = (char) ebr.read();
                                if (c == '\n') {
                                    stdErrLine.append(c);
                                    stdErr.addElement(stdErrLine.toString());
                                    stdErrLine.setLength(0);
                                } else {
                                    stdErrLine.append(c);
                                }
                            }
                        }
                        Thread.sleep(100);
                        // exitValue throws IllegalThreadStateException while the process is
                        // running. The empty catch lets the loop keep polling.
                        returnValue = process.exitValue();
                    } catch (Exception e) {}

                    // Once finished is seen, the loop runs five more 100 ms passes (count 0 to 4),
                    // about 0.5 s, to pick up output still buffered after the exit.
                    if (finished) {
                        if (count >= 4) {
                            continueFlag = false;
                        } else {
                            count++;
                        }
                    }
                } while (continueFlag);
            } catch (Exception e) {
                throw new PatchException("EXM_PATCHADD_CMD_ERR", 
                    command.toString());
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ie) {}
                }
                if (es != null) {
                    try {
                        es.close();
                    } catch (Exception ie) {}
                }
                if (ir != null) {
                    try {
                        ir.close();
                    } catch (Exception ie) {}
                }
                if (er != null) {
                    try {
                        er.close();
                    } catch (Exception ie) {}
                }
                if (ibr != null) {
                    try {
                        ibr.close();
                    } catch (Exception ie) {}
                }
                if (ebr != null) {
                    try {
                        ebr.close();
                    } catch (Exception ie) {}
                }
            }
            Vector results = new Vector();

            String [] array = new String[stdOut.size()];
            if ((stdOut.size() != 0)) {
                stdOut.copyInto(array);
            }
            results.addElement(array);
            array = new String[stdErr.size()];
            if ((stdErr.size() != 0)) {
                stdErr.copyInto(array);
            }
            results.addElement(array);
            // Stays -1 if neither waitFor nor exitValue succeeded.
            Integer iExit = new Integer(returnValue);
            results.addElement(iExit);

            return results;
        }
    }
}
