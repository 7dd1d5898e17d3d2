/*
 * Stand-in for the system's audit service (com.sun.audit), written for this project. Instead
 * of the system's audit trail it appends each event, one line each, to the file named by the
 * system property audit.log (default audit.log in the working directory).
 */
package com.sun.audit;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * An audit session: the user whose events it records, and the trail they go to.
 */
public class AuditSession {

    private String user;

    /**
     * @param user the user whose events the session records
     */
    public AuditSession(String user) {
        this.user = user;
    }

    /** Appends one event to the trail; a trail that cannot be written loses it. */
    synchronized void write(String event) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(
                System.getProperty("audit.log", "audit.log"), true));
            out.println(new Date() + " " + user + " " + event);
            out.close();
        } catch (IOException e) {
            // the caller goes on, as with the log
        }
    }
}
