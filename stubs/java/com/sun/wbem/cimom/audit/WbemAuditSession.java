/*
 * Stand-in for the CIM object manager's audit session (com.sun.wbem.cimom.audit), written for
 * this project: it hands the providers the platform audit session of the caller, the stand-in
 * com.sun.audit.AuditSession.
 */
package com.sun.wbem.cimom.audit;

import com.sun.audit.AuditSession;

/**
 * The object manager's audit session for the caller of a request.
 */
public class WbemAuditSession {

    private AuditSession session;

    /**
     * @param user the caller, whom the audit records name
     */
    public WbemAuditSession(String user) {
        session = new AuditSession(user);
    }

    /**
     * @return the platform's audit session, an AuditSession
     */
    public Object getPlatformAuditSession() {
        return session;
    }
}
