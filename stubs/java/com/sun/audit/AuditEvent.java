/*
 * Stand-in for the system's audit service (com.sun.audit), written for this project: the
 * common part of the user manager's audit events, which AuditSession writes to its trail.
 */
package com.sun.audit;

/**
 * An audit event of the user manager: the object, its domain and name service, the right used
 * and the values, sent with putEvent.
 */
public class AuditEvent {

    private AuditSession session;
    private String name;
    private String objectName;
    private String domain;
    private String nameService;
    private String authUsed;
    /** The values the event records, set by the subclass. */
    protected String values;

    AuditEvent(AuditSession session, String name) {
        this.session = session;
        this.name = name;
    }

    /** @param s the CIM class of the object */
    public void object_name(String s) {
        objectName = s;
    }

    /** @param s the domain of the name service */
    public void domain(String s) {
        domain = s;
    }

    /** @param s the name service, e.g. file */
    public void name_service(String s) {
        nameService = s;
    }

    /** @param s the authorization the change used */
    public void auth_used(String s) {
        authUsed = s;
    }

    /**
     * Sends the event to the session's trail.
     * @param status 0 for success, else the failure
     * @param returnValue the return value of the change
     */
    public void putEvent(int status, int returnValue) {
        session.write(name + " object=" + objectName + " domain=" + domain + " name_service="
                      + nameService + " auth=" + authUsed + " values=" + values + " status="
                      + status + " return=" + returnValue);
    }
}
