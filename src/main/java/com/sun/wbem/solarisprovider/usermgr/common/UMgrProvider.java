package com.sun.wbem.solarisprovider.usermgr.common;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.ProviderCIMOMHandle;
import javax.wbem.provider.InstanceProvider;

/**
 * The base of the user manager providers: it keeps the handle, the provider utility and the
 * log, checks rights, and answers CIM_ERR_NOT_SUPPORTED for the instance operations a subclass
 * leaves out.
 */
public abstract class UMgrProvider implements InstanceProvider {

    /** The host's services: rights, scope and log. */
    protected ProviderUtility provUtil;
    /** The handle the object manager gave on initialize. */
    protected ProviderCIMOMHandle cimomhandle;
    /** The object manager's log. */
    protected LogUtil logUtil;
    /** The provider's name, as its log records show it. */
    protected String providerName = getClass().getSimpleName();

    /**
     * Keeps the handle and sets up the provider utility and the log.
     * @param ch the object manager's handle
     * @exception CIMException when the log cannot be had
     */
    public void initialize(CIMOMHandle ch) throws CIMException {
        // The cast throws ClassCastException unless the object manager passes a
        // ProviderCIMOMHandle.
        cimomhandle = (ProviderCIMOMHandle) ch;
        // provUtil is only set here, so checkRights, getDefaultScope and both writeLog methods
        // need initialize to have run first. providerName is the simple name of the runtime
        // subclass, not of UMgrProvider.
        provUtil = new ProviderUtility(ch, providerName);
        // The log is fetched once and kept for the provider's life.
        logUtil = LogUtil.getInstance(ch);
    }

    /**
     * Nothing to release.
     */
    public void cleanup() {
    }

    /**
     * Not supported unless the subclass serves it.
     * @param op the class path
     * @param ci the new instance
     * @return never
     * @exception CIMException CIM_ERR_NOT_SUPPORTED
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
        // The object name of the path is the exception's text. A subclass that serves this
        // operation overrides this method.
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
    }

    /**
     * Not supported unless the subclass serves it.
     * @param op the instance name
     * @param ci the new values
     * @exception CIMException CIM_ERR_NOT_SUPPORTED
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
    }

    /**
     * Not supported unless the subclass serves it.
     * @param op the instance name
     * @exception CIMException CIM_ERR_NOT_SUPPORTED
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException {
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
    }

    /**
     * Not supported unless the subclass serves it.
     * @param op the class path
     * @param query the query text
     * @param ql the query language
     * @param cc the class
     * @return never
     * @exception CIMException CIM_ERR_NOT_SUPPORTED
     */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
        throws CIMException {
        // Queries are refused the same way; a subclass that answers them overrides this method.
        throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
    }

    /**
     * Checks that the caller holds an authorization.
     * @param auth the authorization, e.g. solaris.admin.usermgr.write
     * @param op the object the operation is on, may be null
     * @exception CIMException a CIMSecurityException when the caller lacks it
     */
    public void checkRights(String auth, CIMObjectPath op) throws CIMException {
        // This does not return false. Lacking the right shows up only as the thrown exception.
        provUtil.checkRights(auth, op);
    }

    /**
     * Checks the right to change an account of a type: solaris.role.write for a role,
     * solaris.admin.usermgr.write for any other account.
     * @param userType "role" or "normal"
     * @param op the object the operation is on
     * @exception CIMException a CIMSecurityException when the caller lacks it
     */
    public void checkUserUpdateRights(String userType, CIMObjectPath op) throws CIMException {
        // Only the exact string "role" needs solaris.role.write. Any other value, null included,
        // falls to solaris.admin.usermgr.write.
        checkRights("role".equals(userType) ? "solaris.role.write"
                    : "solaris.admin.usermgr.write", op);
    }

    /**
     * Returns the scope of this host's local files, in the form getMgmtScope gives.
     * @return the scope
     * @exception CIMException when the host name cannot be had
     */
    public String getDefaultScope() throws CIMException {
        // A null argument asks for the scope of this host itself, not of a name service.
        return provUtil.getMgmtScope(null);
    }

    /**
     * Logs a message with up to four arguments.
     * @param level 0 information, 1 warning, 2 error
     * @param summaryKey the id of the summary message
     * @param detailKey the id of the detail message
     * @param a1 argument {0}, may be null
     * @param a2 argument {1}, may be null
     * @param a3 argument {2}, may be null
     * @param a4 argument {3}, may be null
     * @return the detail message
     */
    public String writeLog(int level, String summaryKey, String detailKey, String a1, String a2,
                           String a3, String a4) {
        // All seven values pass straight through. Null arguments are left to the utility.
        return provUtil.writeLog(level, summaryKey, detailKey, a1, a2, a3, a4);
    }

    /**
     * Logs an exception.
     * @param level 0 information, 1 warning, 2 error
     * @param ex the exception
     * @return the message logged
     */
    public String writeLog(int level, Exception ex) {
        return provUtil.writeLog(level, ex);
    }
}
