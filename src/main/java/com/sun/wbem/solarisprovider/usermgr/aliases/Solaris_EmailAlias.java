package com.sun.wbem.solarisprovider.usermgr.aliases;

import com.sun.audit.AuditEvent_usermgr_add;
import com.sun.audit.AuditEvent_usermgr_delete;
import com.sun.audit.AuditEvent_usermgr_modify;
import com.sun.audit.AuditSession;
import com.sun.wbem.cimom.audit.WbemAuditSession;
import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.common.ProviderFilter;
import com.sun.wbem.solarisprovider.usermgr.common.UMgrProvider;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethodException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.Debug;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.MethodProvider;

/**
 * Solaris_EmailAlias - provider used to manage email aliases
 * in a management scope.
 */

public class Solaris_EmailAlias extends UMgrProvider
    implements MethodProvider,
               Authorizable {

    /**
     * These names are used when reading properties from a submitted instance. The getters below
     * write the same properties with literal strings, so a rename must change both places.
     */
    private static final String ALIAS_NAME = "aliasName";

    private static final String ALIAS_COMMENT = "aliasComment";
    
    private static final String ALIAS_MEMBERS = "aliasMembers";

    private static final String ALIAS_CLASS = "Solaris_EmailAlias";

    /**
     * createInstance - creates the Solaris_EmailAlias instance in
     * the management scope specified by the nameSpace of the
     * CIMObjectPath
     * 
     * @param op - CIMObjectPath instance of the Solaris_EmailAlias class
     * that contains the properties required to make the
     * solaris email alias to perform the call with the system, including the
     * host, credentials, and management scope.
     * @param ci - CIMInstance of the Solaris_EmailAlias class specifying
     * the initial values of properties of the instance
     * to be created
     * @return always null
     * @throws CIMException
     * @throws CIMProviderException for all unrecoverable errors
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
                   throws CIMException {

        // Check user rights
        checkRights("solaris.admin.usermgr.write", op);

        String scope = provUtil.getMgmtScope(op);

        /*
         * Process properties in CIMInstance for those that are null
         * or are invalid.  If none are null or invalid, create object
         * in the specified management scope.  If the create fails
         * for and unrecoverable reason, throw a CIMProviderException
         * indicating the reason for the failure.
         */
 
        try {
            String aliasName = null;
            // Members default to an empty string, so a new alias always gets an expansion set,
            // even when aliasMembers is absent or null.
            String strMembers = "";

            // Check required properties
            if ((ci.getProperty(ALIAS_NAME) != null) &&
                (ci.getProperty(ALIAS_NAME).getValue() != null)) {
                aliasName = (String)ci.getProperty(ALIAS_NAME).getValue().getValue();
            }

            // A name that is empty or only whitespace is treated the same as a missing one.
            if ((aliasName == null) || 
                (aliasName.trim().equals(""))) {
                throw new CIMException("CIM_ERR_INVALID_PARAMETER");
            }

            // Optional alias members
            if ((ci.getProperty(ALIAS_MEMBERS) != null) &&
                (ci.getProperty(ALIAS_MEMBERS).getValue() != null)) {
                strMembers = (String) ci.getProperty(ALIAS_MEMBERS).getValue().getValue();
            }

            // Each operation builds its own wrapper for the scope taken from the path.
            UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
            EmailAliasObj aliasObj = new EmailAliasObj(aliasName);

            // Set the properties for the newly created
            aliasObj.setAliasExpansion(strMembers);
            uMgrWrapper.addEmailAlias(aliasObj);

        } catch (CIMProviderException ciex) {
            throw ciex;
        } catch (Exception ex) {

            /*
             * Wrap all other failures in a CIMProviderException
             */
           throw new CIMProviderException("GENERAL_EXCEPTION",
                                          ex.getMessage());
        }

        // Auditing
         try { 
            /*
             * Generate an audit record to reflect the
             * results of the create operation.
             */
            WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
            // Auditing runs only after the alias was added. A missing session or any audit failure
            // is traced and the call still returns normally; the add is not undone.
            if (wbemAuditSession == null) {

                // Error case
                javax.wbem.client.Debug.trace1( 
                    ALIAS_CLASS + " createInstance() : null WbemAuditSession.");
                return null;
            }

            AuditSession auditSession = 
                (AuditSession)wbemAuditSession.getPlatformAuditSession();

            if (auditSession == null) {

                // Error case
                javax.wbem.client.Debug.trace1(
                    ALIAS_CLASS + " createInstance() : null platform AuditSession.");
                return null;
            }

            AuditEvent_usermgr_add aliasAddEvent = 
                new AuditEvent_usermgr_add(auditSession);

            if (aliasAddEvent == null) {

                // Error case
                javax.wbem.client.Debug.trace1(
                    ALIAS_CLASS + " createInstance() : null AuditEvent_usermgr_add");
                return null;
            }

            // The audit record holds the submitted instance's properties as the initial values.
            String propertyToken = 
                provUtil.formatAuditToken(ci);

            aliasAddEvent.object_name(op.getObjectName()); // Doesn't contain namespace..!
            aliasAddEvent.domain(provUtil.getDomainToken(scope));
            aliasAddEvent.name_service(provUtil.getNameServiceToken(scope));
            aliasAddEvent.auth_used("solaris.admin.usermgr.write");
            aliasAddEvent.initial_values(propertyToken);
            aliasAddEvent.putEvent(0, 0);

            return null;
         } catch (Exception e) {
             javax.wbem.client.Debug.trace1( 
                     ALIAS_CLASS + " createInstance() : Auditing threw exception", e);
         }

        return null;
    }

    /**
     * Deletes the alias named by the aliasName key. Other keys are ignored, and the key name is
     * matched case-insensitively.
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException {

        // Check user rights
        checkRights("solaris.admin.usermgr.write", op);

        String scope = provUtil.getMgmtScope(op);
        String aliasName = null;

        /*
         * Extract keys from op, and only ensure
         * required properties are present, delete action
         * only needs keys. 
         */
        Enumeration e = op.getKeys().elements();
        while (e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty) e.nextElement();
            if (cp.getName().equalsIgnoreCase(ALIAS_NAME)) {
                if (cp.getValue() != null) {
                    aliasName = (String) cp.getValue().getValue();
                }
            }
        }

        // A path without an aliasName key returns quietly: nothing is deleted and nothing is
        // audited.
        if (aliasName == null) {
            return;
        }

        try {
            UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
            EmailAliasObj aliasObj = new EmailAliasObj(aliasName);
            uMgrWrapper.deleteEmailAlias(aliasObj);
        } catch (CIMProviderException ciex) {
            throw ciex;
        } catch (Exception ex) {

           /*
            * Wrap all other failures in a CIMProviderException
            */
            throw new CIMProviderException("GENERAL_EXCEPTION",
                 ex.getMessage());
        }

        // Auditing
        try { 
            WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
            if (wbemAuditSession == null) {

                // Error case
                Debug.trace1( 
                    ALIAS_CLASS + " deleteInstance() : null WbemAuditSession.");
                return;
            }

            AuditSession auditSession = 
                (AuditSession)wbemAuditSession.getPlatformAuditSession();

            if (auditSession == null) {

                // Error case
                Debug.trace1(
                    ALIAS_CLASS + " deleteInstance() : null platform AuditSession.");
                return;
            }

            AuditEvent_usermgr_delete aliasDelEvent = 
                new AuditEvent_usermgr_delete(auditSession);

            if (aliasDelEvent == null) {

                // Error case
                Debug.trace1(
                    ALIAS_CLASS + " deleteInstance() : null AuditEvent_usermgr_delete");
                return;
            }

            aliasDelEvent.object_name(op.getObjectName()); // Doesn't contain namespace..!
            aliasDelEvent.domain(provUtil.getDomainToken(scope));
            aliasDelEvent.name_service(provUtil.getNameServiceToken(scope));
            aliasDelEvent.auth_used("solaris.admin.usermgr.write");
            // Only the alias name is recorded as the deleted value, not its members.
            aliasDelEvent.delete_values(aliasName);
            aliasDelEvent.putEvent(0, 0);

        } catch (Exception e1) {
             javax.wbem.client.Debug.trace1( 
                 ALIAS_CLASS + " deleteInstance() : Auditing threw exception", e1);
        }
    }

    /**
     * Builds one path per alias, in the caller's class and namespace. Each path has three keys:
     * two derived from the scope, and the alias name.
     */
    public CIMObjectPath [] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
                        throws CIMException {

        int i = 0;

       // Check user rights
       checkRights("solaris.admin.usermgr.read", op);

       String scope = provUtil.getMgmtScope(op);

       Vector vKeyPaths = new Vector();
       Vector vAliasObjs = new Vector();

       CIMObjectPath [] copArray;

        try {

           UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);

           vAliasObjs = uMgrWrapper.getAllEmailAliases();

       } catch (CIMProviderException ciex) {
           throw ciex;
       } catch (Exception ex) {
           throw new CIMProviderException("GENERAL_EXCEPTION",
                                          ex.getMessage());
       }

       // A null list from the wrapper yields an empty array, not an error.
       for (i = 0; (vAliasObjs != null && i < vAliasObjs.size()); i++) {
           EmailAliasObj aliasObj = ((EmailAliasObj) vAliasObjs.elementAt(i));
           CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),
                                                 op.getNameSpace());

           cop.addKey("SystemCreationClassName",
                      new CIMValue(provUtil.getScopeClassType(scope)));
           cop.addKey("SystemName",
                      new CIMValue(provUtil.getScopeDomainName(scope)));
           cop.addKey("aliasName",
                      new CIMValue(aliasObj.getAliasName()));
           vKeyPaths.addElement(cop);
       }

       copArray = new CIMObjectPath[vKeyPaths.size()];
       vKeyPaths.toArray(copArray);

       return copArray;
    }

    /**
     * Builds a full instance per alias and applies localOnly before the property filter.
     * aliasComment is never filled in.
     */
    public CIMInstance [] enumerateInstances(
                               CIMObjectPath op, boolean localOnly,
                               boolean includeQualifiers, boolean includeClassOrigin,
                               String [] propList, CIMClass cc)
                          throws CIMException {

        // Check user rights
        checkRights("solaris.admin.usermgr.read", op);

        String scope = null;
 
        scope = provUtil.getMgmtScope(op);

        UMgrWrapper uMgrWrapper = null;
        Vector vInstances = new Vector();
        Vector vAliasObjs = null;
        CIMInstance ci = null;
        int i = 0;

        try {
           uMgrWrapper = new UMgrWrapper(provUtil, scope);
           vAliasObjs = uMgrWrapper.getAllEmailAliases();
       } catch (CIMProviderException ciex) {
           throw ciex;
       } catch (Exception ex) {
           throw new CIMProviderException("GENERAL_EXCEPTION",
                                          ex.getMessage());
       }

       for (i = 0; (vAliasObjs != null && i < vAliasObjs.size()); i++) {

           EmailAliasObj aliasObj = (EmailAliasObj) vAliasObjs.elementAt(i);
           ci = cc.newInstance();

           ci.setProperty("SystemCreationClassName",
                          new CIMValue(provUtil.getScopeClassType(scope)));
           ci.setProperty("SystemName",
                          new CIMValue(provUtil.getScopeDomainName(scope)));
           ci.setProperty("aliasName",
                          new CIMValue(aliasObj.getAliasName()));
           ci.setProperty("aliasMembers",
                          new CIMValue(aliasObj.getAliasExpansion()));

           // Elements are trimmed to local ones first, then filtered by propList and the qualifier
           // and origin flags.
           if (localOnly) {
               ci = ci.localElements();
           }//endif
           vInstances.addElement(
               ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
        }//endfor

       CIMInstance[] ciArray = new CIMInstance[vInstances.size()];
       vInstances.toArray(ciArray);

       return ciArray;
    }

    /**
     * Looks up a single alias by the aliasName key and fills the instance from the stored alias,
     * not from the key values.
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeQualifiers,
                                   boolean includeClassOrigin, String [] propList,
                                   CIMClass cc) throws CIMException {

        // Check user rights
        checkRights("solaris.admin.usermgr.read", op);

        String scope = null;

        scope = provUtil.getMgmtScope(op);

        UMgrWrapper uMgrWrapper = null;
        EmailAliasObj newAliasObj = null;

        String aliasName = null;

        /*
         * Extract keys from op; only the alias name
         * is needed to look up the alias.
         */
        Enumeration e = op.getKeys().elements();
        while (e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty) e.nextElement();
            if (cp.getName().equalsIgnoreCase(ALIAS_NAME)) {
                if (cp.getValue() != null) {
                    aliasName = (String) cp.getValue().getValue();
                }
            }
        }

        /*
         * TODO: Handle case of missing properties. Here we
         * shall return null.  If there is a specified way of doing it,
         * or specified way of throwing an exception, please 
         * replace this.  For now, we silently return null.
         */
        if (aliasName == null) {
            return null;
        }

        EmailAliasObj aliasObj = new EmailAliasObj(aliasName);

        try {
            uMgrWrapper = new UMgrWrapper(provUtil, scope);
            // The instance is populated from this looked-up object, so its name is the stored one.
            newAliasObj = uMgrWrapper.getEmailAliasAttributes(aliasObj);
        } catch (CIMProviderException ciex) {
            throw ciex;
        } catch (Exception ex) {
            throw new CIMProviderException("GENERAL_EXCEPTION", 
                                           ex.getMessage());
        }

        CIMInstance ci = cc.newInstance();

        ci.setProperty("SystemCreationClassName",
                       new CIMValue(provUtil.getScopeClassType(scope)));
        ci.setProperty("SystemName",
                       new CIMValue(provUtil.getScopeDomainName(scope)));
        ci.setProperty("aliasName",
                       new CIMValue(newAliasObj.getAliasName()));
        ci.setProperty("aliasMembers",
                       new CIMValue(newAliasObj.getAliasExpansion()));

        if (localOnly) {
            ci = ci.localElements();
        }
        return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);
    }

    /*
     * set properties of email alias
     */ 
    public void setInstance(CIMObjectPath op, CIMInstance ci)
                throws CIMException {

	String aliasname = null;
        String aliasExpansion = null;

        UMgrWrapper uMgrWrapper = null;

       // Check user rights
       checkRights("solaris.admin.usermgr.write", op);

       String scope = provUtil.getMgmtScope(op);

       /*
        * Process properties in CIMInstance for those that are null.  Only
        * set provided properties, throws CIMException if aliasname is
        * NULL
        */
        if ((ci.getProperty(ALIAS_NAME) != null) &&
            (ci.getProperty(ALIAS_NAME).getValue() != null)) {

           aliasname = (String)ci.getProperty(ALIAS_NAME)
                                 .getValue().getValue();
        }

        // Members are optional here. When absent, the new object carries no expansion and only the
        // name is passed on to modify.
        if ((ci.getProperty(ALIAS_MEMBERS) != null) &&
            (ci.getProperty(ALIAS_MEMBERS).getValue() != null)) {

           aliasExpansion = (String)ci.getProperty(ALIAS_MEMBERS)
                               .getValue().getValue();
        }

        // We always need alias name 
	if (aliasname == null) {
	    // This check is outside any try, so the caller sees CIM_ERR_FAILED directly rather than a
	    // wrapped exception.
	    throw new CIMException("CIM_ERR_FAILED");
        }	    

        EmailAliasObj newObj = new EmailAliasObj(aliasname);

        if (aliasExpansion != null) {
            newObj.setAliasExpansion(aliasExpansion);
        }

        // Now get the old object, since there's no way to
        // keep track which properties have been set
        EmailAliasObj oldObj = new EmailAliasObj(aliasname);

        try {
            uMgrWrapper = new UMgrWrapper(provUtil, scope);
            oldObj = uMgrWrapper.getEmailAliasAttributes(oldObj);
        } catch (CIMProviderException ciex) {
            throw ciex;
        } catch (Exception ex) {
            throw new CIMProviderException("GENERAL_EXCEPTION",
                                           ex.getMessage());
        }

        /*
         * Set the properties for the newly modified alias object
         */
        try {            
            // This reuses the wrapper created for the lookup above, so both steps run in the same
            // scope.
            uMgrWrapper.modifyEmailAlias(newObj, oldObj);
        } catch (CIMProviderException ciex) {
            throw ciex;
        } catch (Exception ex) {
            throw new CIMProviderException("GENERAL_EXCEPTION", 
                                           ex.getMessage());
        }

        // Auditing
        try { 
            WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
            if (wbemAuditSession == null) {

                // Error case
                Debug.trace1( 
                    ALIAS_CLASS + " setInstance() : null WbemAuditSession.");
                return;
            }

            AuditSession auditSession = 
                (AuditSession)wbemAuditSession.getPlatformAuditSession();

            if (auditSession == null) {

                // Error case
                Debug.trace1(
                    ALIAS_CLASS + " setInstance() : null platform AuditSession.");
                return;
            }

            AuditEvent_usermgr_modify aliasModEvent = 
                new AuditEvent_usermgr_modify(auditSession);

            if (aliasModEvent == null) {

                // Error case
                Debug.trace1(
                    ALIAS_CLASS + " createInstance() : null AuditEvent_usermgr_modify");
                return;
            }

            String propertyToken = null;

            // The changed values recorded are the whole submitted instance, not only the
            // properties that differ from the old alias.
            propertyToken = provUtil.formatAuditToken(ci);

            aliasModEvent.object_name(op.getObjectName()); // Doesn't contain namespace..!
            aliasModEvent.domain(provUtil.getDomainToken(scope));
            aliasModEvent.name_service(provUtil.getNameServiceToken(scope));
            aliasModEvent.auth_used("solaris.admin.usermgr.write");
            aliasModEvent.changed_values(propertyToken);
            aliasModEvent.putEvent(0, 0);

        } catch (Exception e) {
             javax.wbem.client.Debug.trace1( 
                     ALIAS_CLASS + " setInstance() : Auditing threw exception", e);
        }

    }

    /*
    * Used to process SELECT statements only
    */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql,
           CIMClass cc) throws CIMException {

        Vector vAliases = null;
        CIMInstance ci = null;
        
        Vector vInstances = new Vector(0);

       /*
        * Check user rights
        */
        checkRights("solaris.admin.usermgr.read", op);

        String scope = provUtil.getMgmtScope(op);
        ProviderFilter pf = null;
        ProviderDirectoryFilter pdf = null;

       /*
        * Instantiate the filter
        */
        try {

            // The query is parsed before the class check. A CIMException from parsing is logged
            // and rethrown as is; any other failure becomes CIM_ERR_INVALID_QUERY.
            pf = new ProviderFilter( cc, query);
            pdf = new AliasProviderDirectoryFilter(pf);

        } catch ( CIMException cex) {
            writeLog(2,
                     "LM_2098",
                     "LM_2114",
                     cex.getLocalizedMessage(),
                     null, null, null);
            throw cex;
        } catch ( Exception ex) {
            writeLog(2,
                     "LM_2098",
                     "LM_2114",
                     ex.getLocalizedMessage(),
                     null, null, null);
            throw new CIMException("CIM_ERR_INVALID_QUERY");
        }

        /*
         * If we don't recognize the CIMClass, we assume the
         * caller has a different implementation then us!
         * and throw an exception indicating a a need to recompile
         * MOF and/or provider.
         */
        if (cc.getName().equals(ALIAS_CLASS)) {

           try {

                UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);

                // Filtering happens inside the wrapper through pdf, so the loop below adds every
                // alias it returns.
                vAliases = uMgrWrapper.getAllEmailAliases(pdf);

            } catch (CIMProviderException ciex) {
               throw ciex;
            } catch (Exception ex) {
               throw new CIMProviderException("GENERAL_EXCEPTION",
                                              ex.getMessage());
            }

            // Query results always carry all four properties. No localOnly or property list
            // filtering applies here.
            for (int i = 0; (vAliases != null && i < vAliases.size()); i++) {

               EmailAliasObj aliasObj = (EmailAliasObj) vAliases.elementAt(i);
               ci = cc.newInstance();

               ci.setProperty("SystemCreationClassName",
                         new CIMValue(provUtil.getScopeClassType(scope)));
               ci.setProperty("SystemName",
                         new CIMValue(provUtil.getScopeDomainName(scope)));
               ci.setProperty("aliasName",
                         new CIMValue(aliasObj.getAliasName()));

               ci.setProperty("aliasMembers",
                         new CIMValue(aliasObj.getAliasExpansion()));

               vInstances.addElement(ci);

            }

            CIMInstance[] ciArray = new CIMInstance[vInstances.size()];
            vInstances.toArray(ciArray);

            return ciArray;
        } else {

            /*
             * Not using the right class..!
             */
	    throw new CIMProviderException(
	         "GENERAL_EXCEPTION");
        }

    }

    public CIMValue invokeMethod(CIMObjectPath op, String methodName,
                                 Vector inParams, Vector outParams)
                                 throws CIMException {

        CIMValue results = null;
        String scope = null;
        String name = null;
 
	// The class definition is always fetched from root\cimv2, whatever namespace op names.
	// bulkData builds its filter against that class.
	CIMObjectPath cop = new CIMObjectPath(ALIAS_CLASS, "root\\cimv2");

        CIMClass cc = cimomhandle.getClass(cop, false, true, true, null);

        // A path without a usable management scope does not fail the call. It falls back to the
        // default scope.
        try {
            scope = provUtil.getMgmtScope(op);
        } catch (CIMException cex) {
	    scope = getDefaultScope();
        }
 
	/*
	 * Extract the name of the Solaris_EmailAlias from
	 * the object path
	 */
        Enumeration e = op.getKeys().elements();
        while (e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty) e.nextElement();
            if (cp.getName().equalsIgnoreCase(ALIAS_NAME)) {
		name = (String) cp.getValue().getValue();	
            }
        }            	

        /*
         * Perform method of caller, return output.
         */
        if (methodName.equals("bulkData")) {
            results = bulkData(cc, scope, inParams, outParams);
            return results;
        } else {
            writeLog(2,
                     "LM_2098",
                     "LM_2109",
                     null, null, null, null);

 	    /*
	     * Throw a CIMOM Exception
	     */
            throw new CIMMethodException("NO_SUCH_METHOD",
                                         methodName, op.getObjectName());

        }
    }

    /**
     * Take an EmailAlias list and return it as a single array.
     * 
     * @param cc
     * @param scope
     * @param inParams
     * @param outParams
     * @return CIMValue an integer value
     * @exception CIMException
     */
    private CIMValue bulkData(CIMClass cc, String scope, Vector inParams,
                              Vector outParams)
                              throws CIMException {

        ProviderFilter pf = null;
        AliasProviderDirectoryFilter pdf = null;
        Vector list = null;
        EmailAliasObj eao = null;

        // Read rights are checked here, not in invokeMethod, and without an object path.
        provUtil.checkRights("solaris.admin.usermgr.read", (CIMObjectPath) null);

        // The return value is always 0. The alias data travels only through outParams, so a caller
        // must read the out vector, not the result.
        CIMValue rv = new CIMValue(new Integer(0));

        CIMValue iv = null;
        String filter = null;

        /*
         * If inParams is present
         * then using to filter the results.
         */
        iv = null;
        // Only the first in-parameter is read, as a query string that narrows the aliases
        // returned. Any further parameters are ignored.
        if ((inParams != null) && (inParams.size() > 0)) {

            /*
             * Ignore a bad first parameter and
             * continue without a filter.
             */
            try {
                // A first parameter that is not a CIMValue holding a String fails the cast. The
                // empty catch then leaves filter null, so the call returns every alias instead of
                // failing.
                iv = (CIMValue) inParams.elementAt(0);
                filter = (String) iv.getValue();
            } catch (Exception ex) {
            }
        }

        pdf = null;
        // When no filter was supplied, pdf stays null and is handed to the wrapper as is.
        if (filter != null) {
            try {
                pf = new ProviderFilter(cc, filter);
                pdf = new AliasProviderDirectoryFilter(pf);
            } catch (Exception ex) {
                /*
                 * Invalid Query syntax, throw exception
                 * of this fact and quit!
                 */
                writeLog(2,
                         "LM_2098",
                         "LM_2116",
                         ex.getLocalizedMessage(),
                         null, null, null);
                // A filter that was given but does not parse is an error, unlike a missing or
                // badly typed parameter, which just drops the filter.
                throw new CIMException("CIM_ERR_INVALID_QUERY");
           }
        }

        /*
         * Use the user manager to extract the list of aliases
         * This will throw exception if need to quit.
         */
        try {
           UMgrWrapper uMgrWrapper = new UMgrWrapper(provUtil, scope);
           list = uMgrWrapper.getAllEmailAliases(pdf);

        
        } catch (CIMProviderException ciex) {
            throw ciex;
        } catch (Exception ex) {
            throw new CIMProviderException(
                "GENERAL_EXCEPTION",
                ex.getMessage());
        }

        /*
         * If exception nor thrown, check list to see
         * if we got anything back, maybe we filtered
         * the query to nil or the system has no aliases!
         */
        if (list == null) {
            // A null list from the wrapper becomes empty, so the loop below and the out parameter
            // always get a vector.
            list = new Vector(0);
        }

        /*
         * Prepare the return value vector as a flat
         * array of alias name and expansion pairs.
         */
        Vector vOutParam = new Vector();
        int i = 0;
        Enumeration en = list.elements();
        // Each alias adds two entries in a fixed order, name then expansion, so names sit at even
        // indexes and expansions at odd ones. For example, two aliases yield four entries: name0,
        // expansion0, name1, expansion1. Readers of the out parameter depend on this pairing.
        while(en.hasMoreElements()) {
            eao = (EmailAliasObj) en.nextElement();
            vOutParam.addElement(eao.getAliasName());
            vOutParam.addElement(eao.getAliasExpansion());
        }

        CIMDataType dtype = new CIMDataType(CIMDataType.STRING_ARRAY);
        CIMValue outVal = new CIMValue(vOutParam, dtype);
        outParams.addElement(outVal);

        return rv;
       }

}//endclass
