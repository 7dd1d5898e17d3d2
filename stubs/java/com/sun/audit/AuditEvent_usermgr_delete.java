/*
 * Stand-in for the system's audit service (com.sun.audit), written for this project: the
 * user manager's "delete" event, written by AuditSession to its trail.
 */
package com.sun.audit;

/**
 * The audit event of a user manager delete.
 */
public class AuditEvent_usermgr_delete extends AuditEvent {

    /**
     * @param session the session the event goes to
     */
    public AuditEvent_usermgr_delete(AuditSession session) {
        super(session, "usermgr_delete");
    }

    /** @param s the values the delete recorded */
    public void delete_values(String s) {
        values = s;
    }
}
