/*
 * Stand-in for the CIM object manager's log service (com.sun.wbem.utility.log), written for
 * this project. It appends each record to the file named by the system property cimom.log
 * (default cimom.log in the working directory) and writes nowhere else.
 */
package com.sun.wbem.utility.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.wbem.client.CIMOMHandle;

/**
 * The object manager's log.
 */
public class LogUtil {

    private static final String[] SEVERITIES = {"INFO", "WARNING", "ERROR"};
    private static LogUtil instance = new LogUtil();

    private LogUtil() {
    }

    /**
     * Returns the log of the object manager.
     * @param cimomhandle the provider's handle
     * @return the log
     */
    public static LogUtil getInstance(CIMOMHandle cimomhandle) {
        return instance;
    }

    /**
     * Returns the text of a message. No message catalogue ships here, so the text of a
     * message is its id.
     * @param id the message id, e.g. LM_12000
     * @return the text
     */
    public String getMessage(String id) {
        return id;
    }

    /**
     * Writes a record and returns the text of its detail message.
     * @param app the application (provider) name
     * @param summaryId the id of the summary message
     * @param detailId the id of the detail message
     * @param args the arguments of the messages, may be null or hold nulls
     * @param data extra data, may be null
     * @param syslog whether the record also goes to the system log (not done here)
     * @param category the category, 0 for applications
     * @param severity 0 information, 1 warning, 2 error
     * @return the detail message: its id followed by its arguments
     */
    public synchronized String writeLog(String app, String summaryId, String detailId,
                                        String[] args, String data, boolean syslog,
                                        int category, int severity) {
        String detail = format(detailId, args);
        String level = severity >= 0 && severity < SEVERITIES.length
            ? SEVERITIES[severity] : String.valueOf(severity);
        try {
            PrintWriter out = new PrintWriter(new FileWriter(
                System.getProperty("cimom.log", "cimom.log"), true));
            out.println(new Date() + " " + level + " " + app + ": " + format(summaryId, args)
                        + ": " + detail + (data == null ? "" : " (" + data + ")"));
            out.close();
        } catch (IOException e) {
            // A log that cannot be written loses the record; the caller goes on.
        }
        return detail;
    }

    private String format(String id, String[] args) {
        StringBuffer buf = new StringBuffer(getMessage(id));
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] != null) {
                buf.append(' ').append(args[i]);
            }
        }
        return buf.toString();
    }
}
