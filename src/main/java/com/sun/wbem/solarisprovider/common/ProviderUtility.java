package com.sun.wbem.solarisprovider.common;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.cimom.audit.WbemAuditSession;
import com.sun.wbem.utility.authorization.AuthorizationUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.CIMSecurityException;

/**
 * ProviderUtility: what every provider needs of its host: the caller's rights, the
 * management scope a request names, and the log.
 * A scope is written "type:domain"; this host serves the local files scope,
 * "file:" followed by its host name.
 */
public class ProviderUtility {

    private static final String FILE_SCOPE = "file";
    private static final String FILE_SCOPE_CLASS = "Solaris_ComputerSystem";

    private String providerName;
    private LogUtil logUtil;

    /**
     * @param cimomhandle the provider's handle
     * @param providerName the provider's name, as its log records show it
     * @exception CIMException when the log cannot be had
     */
    public ProviderUtility(CIMOMHandle cimomhandle, String providerName) throws CIMException {
        this.providerName = providerName;
        this.logUtil = LogUtil.getInstance(cimomhandle);
    }

    /**
     * Checks that the caller holds an authorization.
     * @param auth the authorization, e.g. solaris.project.read
     * @param op the object the operation is on, may be null
     * @exception CIMException a CIMSecurityException when the caller lacks it
     */
    public void checkRights(String auth, CIMObjectPath op) throws CIMException {
        if (!testRights(auth, op)) {
            throw new CIMSecurityException(CIMSecurityException.CIM_ERR_ACCESS_DENIED, auth);
        }
    }

    /**
     * Tells whether the caller holds an authorization. An authorization ending in ".*"
     * grants every authorization that starts with what precedes the "*".
     * @param auth the authorization, e.g. solaris.project.read
     * @param op the object the operation is on, may be null
     * @return true when the caller holds it
     */
    public boolean testRights(String auth, CIMObjectPath op) {
        // The caller's authorizations are looked up on every call; when there is no list, the
        // caller holds nothing.
        String[] auths = AuthorizationUtility.getUserAuths(Cimom.getCallerName());
        for (int i = 0; auths != null && i < auths.length; i++) {
            // Only the trailing "*" is cut, so the dot stays in the prefix: "solaris.project.*"
            // grants "solaris.project.read" but not "solaris.projectx".
            if (auths[i].equals(auth) || (auths[i].endsWith(".*")
                && auth.startsWith(auths[i].substring(0, auths[i].length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the management scope of a request: the local files of this host.
     * @param op the object the request is on
     * @return the scope
     * @exception CIMException when the host name cannot be had
     */
    public String getMgmtScope(CIMObjectPath op) throws CIMException {
        try {
            // The object the request is on is not consulted; the scope is always this host's
            // files.
            return FILE_SCOPE + ":" + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Failing to resolve the host name is reported as CIM_ERR_FAILED, with the cause
            // attached.
            throw new CIMException(CIMException.CIM_ERR_FAILED, e);
        }
    }

    /**
     * Returns the name-service type of a scope.
     * @param scope a scope from getMgmtScope
     * @return "file", "nis", "nisplus" or "ldap"
     */
    public String getScopeType(String scope) {
        // The scope must contain ':'; without one, substring throws. E.g. "FILE:host" gives
        // "file".
        return scope.substring(0, scope.indexOf(':')).toLowerCase();
    }

    /**
     * Returns the CIM class of the system a scope stands for.
     * @param scope a scope from getMgmtScope
     * @return Solaris_ComputerSystem for the local files scope
     */
    public String getScopeClassType(String scope) {
        // Every scope gives the same class, since the only scope served is the local files.
        return FILE_SCOPE_CLASS;
    }

    /**
     * Returns the name of the system or domain a scope stands for.
     * @param scope a scope from getMgmtScope
     * @return the host name for the local files scope
     */
    public String getScopeDomainName(String scope) {
        // Everything after the first ':' is returned, so "file:a:b" gives "a:b"; a scope with no
        // ':' comes back whole.
        return scope.substring(scope.indexOf(':') + 1);
    }

    /**
     * Returns a password in clear text. The object manager here hands passwords to the
     * providers as the client gave them, with no session encryption.
     * @param password the password as received
     * @return the password in clear text
     */
    public String decryptPassword(String password) {
        // The password is returned unchanged.
        return password;
    }

    /**
     * Logs an exception.
     * @param level 0 information, 1 warning, 2 error
     * @param e the exception
     * @return the message logged
     */
    public String writeLog(int level, Exception e) {
        // Where the exception has no message, its toString text is logged instead, so the log
        // never holds a null detail.
        String msg = e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
        // The exception's class name takes the place of the summary id, and its message the place
        // of the detail id.
        return logUtil.writeLog(providerName, e.getClass().getName(), msg, null, null, false, 0,
                                level);
    }

    /**
     * Logs a message with up to four arguments.
     * @param level 0 information, 1 warning, 2 error
     * @param summaryId the id of the summary message
     * @param detailId the id of the detail message
     * @param a1 argument {0}, may be null
     * @param a2 argument {1}, may be null
     * @param a3 argument {2}, may be null
     * @param a4 argument {3}, may be null
     * @return the detail message
     */
    public String writeLog(int level, String summaryId, String detailId, String a1, String a2,
                           String a3, String a4) {
        // The array always has four slots; a null argument stays null in its place, so {3} is
        // always a4.
        return logUtil.writeLog(providerName, summaryId, detailId,
                                new String[] {a1, a2, a3, a4}, null, false, 0, level);
    }

    /**
     * Logs a message with up to five arguments.
     * @param level 0 information, 1 warning, 2 error
     * @param summaryId the id of the summary message
     * @param detailId the id of the detail message
     * @param a1 argument {0}, may be null
     * @param a2 argument {1}, may be null
     * @param a3 argument {2}, may be null
     * @param a4 argument {3}, may be null
     * @param a5 argument {4}, may be null
     * @return the detail message
     */
    public String writeLog(int level, String summaryId, String detailId, String a1, String a2,
                           String a3, String a4, String a5) {
        return logUtil.writeLog(providerName, summaryId, detailId,
                                new String[] {a1, a2, a3, a4, a5}, null, false, 0, level);
    }

    /**
     * Checks that the request comes from a known user.
     * @exception CIMException a CIMSecurityException when the caller is not known
     */
    public void checkAuthenticated() throws CIMException {
        String user = Cimom.getCallerName();
        // An empty caller name counts as no caller at all.
        if (user == null || user.length() == 0) {
            throw new CIMSecurityException(CIMSecurityException.CIM_ERR_ACCESS_DENIED, user);
        }
    }

    /**
     * Returns the audit session of the caller, which the providers' changes are recorded in.
     * @return the session
     */
    public WbemAuditSession getAuditSession() {
        // A new session is made on every call; it is not shared between calls.
        return new WbemAuditSession(Cimom.getCallerName());
    }

    /**
     * Formats the properties of an instance for an audit record.
     * @param ci the instance
     * @return "Prop=value" for each property but a password, separated by ";"
     */
    public String formatAuditToken(CIMInstance ci) {
        StringBuffer buf = new StringBuffer();
        for (Enumeration e = ci.getProperties().elements(); e.hasMoreElements();) {
            CIMProperty p = (CIMProperty) e.nextElement();
            // Any property whose name contains "password" in any case, e.g. "UserPassword", is
            // left out of the record.
            if (p.getName().toLowerCase().indexOf("password") < 0) {
                // ";" goes only between entries, e.g. "Name=x;Uid=5"; a property with no value is
                // written as "null".
                buf.append(buf.length() > 0 ? ";" : "");
                buf.append(p.getName()).append('=').append(p.getValue());
            }
        }
        return buf.toString();
    }

    /**
     * Returns the domain of a scope for an audit record.
     * @param scope a scope from getMgmtScope
     * @return the host or domain name
     */
    public String getDomainToken(String scope) {
        return getScopeDomainName(scope);
    }

    /**
     * Returns the name service of a scope for an audit record.
     * @param scope a scope from getMgmtScope
     * @return "file", "nis", "nisplus" or "ldap"
     */
    public String getNameServiceToken(String scope) {
        return getScopeType(scope);
    }
}
