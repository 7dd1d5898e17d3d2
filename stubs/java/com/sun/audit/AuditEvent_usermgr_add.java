/*
 * Stand-in for the system's audit service (com.sun.audit), written for this project: the
 * user manager's "add" event, written by AuditSession to its trail.
 */
package com.sun.audit;

/**
 * The audit event of a user manager add.
 */
public class AuditEvent_usermgr_add extends AuditEvent {

    /**
     * @param session the session the event goes to
     */
    public AuditEvent_usermgr_add(AuditSession session) {
        super(session, "usermgr_add");
    }

    /** @param s the values the add recorded */
    public void initial_values(String s) {
        values = s;
    }
}
