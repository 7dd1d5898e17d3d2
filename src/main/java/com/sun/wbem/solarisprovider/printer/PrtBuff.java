package com.sun.wbem.solarisprovider.printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The printers and the queued print jobs of the system, as the print system's lpstat lists
 * them. createPrtFile and createJobFile (re)load the lists; the getters read what was loaded.
 */
public class PrtBuff {

    private Vector printers = new Vector();
    private Vector jobs = new Vector();

    /**
     * Loads the list of printers: the name of each "printer NAME ..." line of lpstat -p.
     * @exception IOException if lpstat cannot be run
     */
    public void createPrtFile() throws IOException {
        // The list is replaced whole, so indexes taken from an earlier load no longer hold.
        printers = lpstat("-p", "printer");
    }

    /**
     * Loads the list of the jobs queued on the system: the request id that starts each line of
     * lpstat -o.
     * @exception IOException if lpstat cannot be run
     */
    public void createJobFile() throws IOException {
        // Only the request ids are kept, so getJob answers only for "ID".
        jobs = lpstat("-o", null);
    }

    /** @return the number of printers loaded */
    public int getNumPrinters() {
        return printers.size();
    }

    /**
     * @param i the index of the printer, from 0
     * @return the name of the printer, which is also the name of its queue
     */
    public String getPrinter(int i) {
        return (String) printers.elementAt(i);
    }

    /** @return the number of jobs loaded */
    public int getNumJobs() {
        return jobs.size();
    }

    /**
     * @param field the field of the job: "ID", its request id QUEUE-NUMBER
     * @param i the index of the job, from 0
     * @return the field, or null for a field other than "ID"
     */
    public String getJob(String field, int i) {
        return field.equals("ID") ? (String) jobs.elementAt(i) : null;
    }

    /**
     * Runs lpstat with an option and collects a word of each line of its output: the first
     * word, or, when lead is given, the second word of the lines whose first word is lead.
     * Lines that start with blanks continue the previous entry and are skipped.
     */
    private static Vector lpstat(String option, String lead) throws IOException {
        Vector words = new Vector();
        // lpstat is run directly, without a shell, with the option as a single argument.
        Process p = Runtime.getRuntime().exec(new String[] {"lpstat", option});
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line);
            // Blank lines and indented continuation lines add no entry.
            if (line.startsWith(" ") || line.startsWith("\t") || !st.hasMoreTokens()) {
                continue;
            }
            String word = st.nextToken();
            if (lead == null) {
                words.addElement(word);
            } else if (word.equals(lead) && st.hasMoreTokens()) {
                words.addElement(st.nextToken());
            }
        }
        // Standard output is read to the end before it is closed; the process is not waited on,
        // and its error stream is closed unread.
        in.close();
        p.getErrorStream().close();
        return words;
    }
}
