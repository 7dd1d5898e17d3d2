/*
 * Stand-in for the system's audit service (com.sun.audit), written for this project: the
 * user manager's "modify" event, written by AuditSession to its trail.
 */
package com.sun.audit;

/**
 * The audit event of a user manager modify.
 */
public class AuditEvent_usermgr_modify extends AuditEvent {

    /**
     * @param session the session the event goes to
     */
    public AuditEvent_usermgr_modify(AuditSession session) {
        super(session, "usermgr_modify");
    }

    /** @param s the values the modify recorded */
    public void changed_values(String s) {
        values = s;
    }
}
