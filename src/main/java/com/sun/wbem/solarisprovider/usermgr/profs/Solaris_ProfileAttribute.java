/*
 * Exposes the profile attribute table of one management scope as CIM instances keyed by profile
 * name, system creation class and system name. Each request first resolves the scope from the
 * object path through provUtil and then opens a SolarisProfAttrTable for that scope. Reads turn
 * each ProfAttrObj into an instance with profToCim, and writes turn the incoming instance back
 * into a record with cimToProf. Create and modify check the write right, validate the names the
 * record refers to, check the caller's assignment rights against the old and new records, write,
 * log, and then emit a best-effort audit event. Delete also removes the deleted name from other
 * profiles and from user_attr entries, and invokeMethod offers two lookups whose results go into
 * outParams.
 */
package com.sun.wbem.solarisprovider.usermgr.profs;

import com.sun.audit.AuditEvent_usermgr_add;
import com.sun.audit.AuditEvent_usermgr_delete;
import com.sun.audit.AuditEvent_usermgr_modify;
import com.sun.audit.AuditSession;
import com.sun.wbem.cimom.audit.WbemAuditSession;
import com.sun.wbem.solarisprovider.usermgr.common.UMgrProvider;
import com.sun.wbem.solarisprovider.usermgr.common.UserAttrUtil;
import com.sun.wbem.solarisprovider.usermgr.common.UserException;
import com.sun.wbem.solarisprovider.usermgr.common.UserRightsUtil;
import com.sun.wbem.solarisprovider.usermgr.execs.SolarisExecAttrTable;
import com.sun.wbem.solarisprovider.usermgr.users.SolarisPasswdTable;
import com.sun.wbem.solarisprovider.usermgr.users.SolarisUserAttrTable;
import com.sun.wbem.solarisprovider.usermgr.users.UserAttrObj;
import com.sun.wbem.utility.authorization.AuthorizationUtility;
import com.sun.wbem.utility.directorytable.DirectoryTableException;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.Debug;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.MethodProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * Provider to interface to the profile attribute database
 */
public class Solaris_ProfileAttribute extends UMgrProvider
				implements  MethodProvider, Authorizable {

	// Property Names
	private static final String DOMAIN_TYPE = "SystemCreationClassName";
    private static final String DOMAIN_NAME = "SystemName";
	/**
	 * Key property holding the profile name. Every key loop below compares property names with
	 * equalsIgnoreCase, so a key spelled with different case is still found.
	 */
	private static final String PROF_NAME = "ProfileName";
    private static final String LONG_DESC = "LongDescription";
    /**
     * Carries all of a profile's attributes as one string, read through getAttributeString and
     * written through putAttributeString.
     */
    private static final String KEY_VALUE = "SolarisAttrKeyValue";

	// Authorizations for accessing this profile
	public static final String PROFMGR_WRITE_RIGHT =
				"solaris.profmgr.write";
	public static final String PROFMGR_READ_RIGHT =
				"solaris.profmgr.read";

	/**
	 * Get all the keys of the class
	 *
 	 * @param op the objectpath to the class
  	 * @param cc the class of Solaris_ProfileAttribute
	 */
  	public CIMObjectPath[] enumerateInstanceNames( CIMObjectPath op, CIMClass cc)
							throws CIMException {

		// Store the objects in a vector
		Vector allRecs = new Vector();

		// the profile table, its entries and the scope
		SolarisProfAttrTable pat = null;
		Vector attrObjs = null;
		ProfAttrObj[] list = null;
		String scope = null;

        // A failed scope lookup is logged with the path's key values, plus the word Scope in the
        // spare last slot that getKeys reserves. It is then rethrown with the original error ID,
        // so the client sees the same CIM error class.
        try {
            scope = provUtil.getMgmtScope( op );
        } catch ( CIMException cex ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Scope";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException(cex.getID(), msg);
        }

		try {
            // A new table object is opened for the scope on every call, and its whole profile list
            // is read at once.
            pat = new SolarisProfAttrTable( scope );
         	attrObjs = pat.listProfAttributes();

			// The typed array has the vector's size. With no profiles it is empty, and the loop
			// below adds no paths.
			list = new ProfAttrObj[attrObjs.size()];

			try {
				attrObjs.copyInto( list );
			} catch (Exception e) {
					throw new CIMException(e.getMessage());
			}
		} catch( DirectoryTableException ex ) {
			String msg = writeLog( 2, ex );
			throw new CIMProviderException( "GENERAL_EXCEPTION",
				msg );
		}

		// create an object path for every profile
		for (int i = 0; list != null && i < list.length; i++) {
		    // Every path gets the same two scope keys, so the paths from one call differ only in
		    // ProfileName.
		    CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),
												  op.getNameSpace());
			cop.addKey(PROF_NAME, new CIMValue(list[i].getProfName()));
			cop.addKey( DOMAIN_TYPE, new CIMValue( provUtil.getScopeClassType( scope ) ) );
	    	cop.addKey( DOMAIN_NAME, new CIMValue( provUtil.getScopeDomainName( scope ) ) );
	   	 	allRecs.addElement(cop);
		}

		// The result array is sized from the vector, so it holds exactly one path per listed
		// profile.
		CIMObjectPath[] copArray = new CIMObjectPath[allRecs.size()];
		allRecs.toArray(copArray);

	  return copArray;
   }

   /**
	* Get all the instances of the class
	*
 	* @param op the objectpath to the class
  	* @param localOnly true only return non inherited properties
     * @param includeQualifiers true if qualifier info is returned
     * @param includeClassOrigin true if class origin info is returned
     * @param propList null if all properties are required
  	* @param cc the class of Solaris_ProfileAttribute
	*/
    public CIMInstance[] enumerateInstances( CIMObjectPath op, boolean localOnly,
		    boolean includeQualifiers, boolean includeClassOrigin,
		    String[] propList, CIMClass cc) throws CIMException {
    		Vector allInstances = new Vector();
            CIMInstance ci = null;
            SolarisProfAttrTable pat = null;
            Vector attrObjs = null;
            ProfAttrObj[] list = null;
			String scope = null;

            try {
                scope = provUtil.getMgmtScope( op );
            } catch ( CIMException cex ) {
				String args[] = getKeys( op );
				args[ ( args.length - 1 ) ] = "Scope";
				String msg = logUtil.writeLog( providerName,
							"LM_7014",
							"LM_7009",
							args,
							op.toString(),
							true, 0, 2 );
                throw new CIMException(cex.getID(), msg);
            }

            try {
                pat = new SolarisProfAttrTable( scope );
                attrObjs = pat.listProfAttributes();
                // This is the same table read as in enumerateInstanceNames. Here each record
                // becomes a full instance instead of a path.
                list = new ProfAttrObj[attrObjs.size()];
                try {
                    attrObjs.copyInto( list );
                } catch (Exception e) {
                        throw new CIMException(e.getMessage());
                }
            } catch( DirectoryTableException ex ) {
                String msg = writeLog( 2, ex );
                throw new CIMProviderException( "GENERAL_EXCEPTION",
                    msg );
            }

            for ( int i = 0; list != null && i < list.length; i++ ) {
				ProfAttrObj pa = list[i];

				// profToCim fills all five properties. localElements then drops inherited ones if
				// asked, and filterProperties applies propList and the qualifier and class-origin
				// flags to the already trimmed instance.
				ci = profToCim( pa, cc, scope );

				if ( localOnly == true ) {
					ci = ci.localElements();
				}

				allInstances.addElement(
						ci.filterProperties( propList, includeQualifiers,
                                            includeClassOrigin )
					   );
			}

    		CIMInstance[] ciArray = new CIMInstance[allInstances.size()];
    		allInstances.toArray(ciArray);

    	return ciArray;
    }

    /**
     * Get a specific instance described by the object path
     *
     * @param op the ojectpath of the instance
     * @param localOnly true if only non-inherited properties/ methods/quaifiers
     *		  are returned
     * @param includeQualifiers true if qualifier types be returned
     * @param includeClassOrigin true if class origin information to be returned.
     * @param propList array of property names o fields needed.
     * @param cc class definition for the profile class.
     */
    public CIMInstance getInstance( CIMObjectPath op, boolean localOnly, boolean
        includeQualifiers, boolean includeClassOrigin, String[] propList,
        CIMClass cc) throws CIMException {

    	CIMInstance ci = null;
	    SolarisProfAttrTable pat = null;
	    ProfAttrObj pa = null;
		String scope = null;
		String name = null;

        try {
            scope = provUtil.getMgmtScope( op );
        } catch ( CIMException cex ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Scope";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException(cex.getID(), msg);
        }

		// Every key is scanned rather than looked up by name. If ProfileName occurs more than
		// once, the last match wins.
		Enumeration e = op.getKeys().elements();
        while( e.hasMoreElements() ) {
    		CIMProperty cp = ( CIMProperty ) e.nextElement();
    		if( cp.getName().equalsIgnoreCase( PROF_NAME ) ) {
				name = ( String ) ( cp.getValue().getValue() );
			}
        }
		// A path with no ProfileName key is reported as CIM_ERR_FAILED, not NOT_FOUND, with Name
		// placed in the spare log slot.
		if ( name == null ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Name";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException( "CIM_ERR_FAILED", msg );
		}

		try {
            pat = new SolarisProfAttrTable( scope );
		   	// The name comes only from the path, and the lookup is confined to the table of the
		   	// resolved scope.
		   	pa = pat.readProfAttr( name );
		} catch( DirectoryTableException ex ) {
            String msg = writeLog( 2, ex );
            throw new CIMProviderException( "GENERAL_EXCEPTION",
                msg );
		}

		// A null result from readProfAttr means this scope has no such profile, and it becomes
		// CIM_ERR_NOT_FOUND.
		if ( pa == null ) {
			String msg = writeLog( 1, "LM_7014", "LM_7011", name, null, null,
						null );
			throw new CIMException( "CIM_ERR_NOT_FOUND", msg );
		}

		// The instance gets its scope keys from the scope resolved above, not from the incoming
		// path's key values.
		ci = profToCim( pa, cc, scope );

		if ( localOnly == true ) {
			ci = ci.localElements();
		}

    	return ci.filterProperties( propList, includeQualifiers, includeClassOrigin );
    }

	/**
     * Set some specific properties of an instance using
	 * this instance
     *
     * @param op the ojectpath of the instance
	 * @param ci the CIM instance of the profile being changed.
     */
    public void setInstance (CIMObjectPath op, CIMInstance ci) throws CIMException {

		// A caller without the write right fails here, before the scope is resolved or the profile
		// is read.
		provUtil.checkRights( PROFMGR_WRITE_RIGHT, op );

	 	SolarisProfAttrTable pat = null;
		ProfAttrObj pa = null;
		String name = null;
		String scope = null;

        try {
            scope = provUtil.getMgmtScope( op );
        } catch ( CIMException cex ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Scope";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException(cex.getID(), msg);
        }

		// The path gives the name of the record to replace. The new contents come from ci further
		// down.
		Enumeration e = op.getKeys().elements();
        while( e.hasMoreElements() ) {
            CIMProperty cp = ( CIMProperty ) e.nextElement();
            if( cp.getName().equalsIgnoreCase( PROF_NAME ) ) {
                name = ( String ) ( cp.getValue().getValue() );
            }
        }
        if ( name == null ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Name";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException( "CIM_ERR_FAILED", msg );
        }
		try {
            pat = new SolarisProfAttrTable( scope );
            pa = pat.readProfAttr( name );
        } catch( DirectoryTableException ex ) {
            String msg = writeLog( 2, ex );
            throw new CIMProviderException( "GENERAL_EXCEPTION",
                msg );
        }

		// The existing record is needed for two things: an update to an unknown name is refused,
		// and the validators and rights checks are given the old values next to the new ones.
		if ( pa == null ) {
			String msg = writeLog( 1, "LM_7010", "LM_7011", name, null, null,
						null );
			throw new CIMException( "CIM_ERR_NOT_FOUND", msg );
		}

		// The new record is built only from the instance's properties. Its name therefore comes
		// from the instance's ProfileName, while the lookup above used the path's key.
		ProfAttrObj newPa = cimToProf( ci );

		// Before writing, check for delayed failures
		try {
			// Name validation runs before any rights check and before anything is written. An
			// exception of any type here becomes GENERAL_EXCEPTION carrying its localized message.
			UserAttrUtil uau = new UserAttrUtil( scope );
			uau.validateAuthNames( pa, newPa );
			uau.validateProfNames( pa, newPa );
		} catch ( Exception ex ) {
			String msg = writeLog( 2, "LM_7010", "LM_7027", name,
					ex.getLocalizedMessage(), null, null );
			throw new CIMProviderException(
								"GENERAL_EXCEPTION",
								msg );
		}

		// Three rights checks run in a fixed order: profiles, then authorizations, then other
		// attributes. Each is given the old record pa and the new one, and the first UserException
		// stops the update before writeProfAttr.
		UserRightsUtil userRights = new UserRightsUtil( provUtil );
		try {
			userRights.checkProfAssignRights( pa, newPa, op );
		} catch ( UserException ex ) {
			String msg = writeLog( 2, "LM_7010", "LM_7027", name,
					ex.getLocalizedMessage(), null, null );
			throw new CIMProviderException(
								"GENERAL_EXCEPTION",
								msg );
		}
		try {
			userRights.checkAuthAssignRights( pa, newPa );
		} catch ( UserException ex ) {
			String msg = writeLog( 2, "LM_7010", "LM_7027", name,
					ex.getLocalizedMessage(), null, null );
			throw new CIMProviderException(
								"GENERAL_EXCEPTION",
								msg );
		}
		try {
			userRights.checkAttrAssignRights( pa, newPa );
		} catch ( UserException ex ) {
			String msg = writeLog( 2, "LM_7010", "LM_7027", name,
					ex.getLocalizedMessage(), null, null );
			throw new CIMProviderException(
								"GENERAL_EXCEPTION",
								msg );
		}
		try {
			// The write goes through the same table object that read the old record, so it targets
			// the same scope.
			pat.writeProfAttr( newPa );
		} catch( DirectoryTableException ex ) {
            String msg = writeLog( 2, ex );
            throw new CIMProviderException( "GENERAL_EXCEPTION",
                msg );
        }

		// Success is logged before auditing. A problem in the audit block below cannot undo or
		// fail the write that has already happened.
		writeLog( 0, "LM_7012", "LM_7013", name, null, null, null );
		/*
		 * auditing
		 */
		try {
            // Auditing is best effort. A null session, a null platform session or a null event
            // makes the method simply return, and any exception is only traced, so the caller
            // still sees success.
            WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
			if (wbemAuditSession == null) {
				Debug.trace1("Solaris_ProfileAttribute setInstance() : null WbemAuditSession.");
				return;
			}
            AuditSession auditSession = (AuditSession)wbemAuditSession.getPlatformAuditSession();
			if (auditSession == null) {
				Debug.trace1("Solaris_ProfileAttribute setInstance() : null platform AuditSession.");
				return;
			}
            AuditEvent_usermgr_modify profModEvent = new AuditEvent_usermgr_modify(auditSession);
            if (profModEvent == null) {
				Debug.trace1("Solaris_ProfileAttribute setInstance() : null AuditEvent_usermgr_modify.");
				return;
            }
			String propertyToken = null;
            // context dependent properties
		    propertyToken = provUtil.formatAuditToken(ci);
            profModEvent.object_name(op.getObjectName());
            profModEvent.domain(provUtil.getDomainToken(scope));
            profModEvent.name_service(provUtil.getNameServiceToken(scope));
            profModEvent.auth_used(PROFMGR_WRITE_RIGHT);
            profModEvent.changed_values(propertyToken);
            profModEvent.putEvent(0, 0);
       	} catch (Exception ex) {
            Debug.trace1("Solaris_ProfileAttribute setInstance() : Auditing threw exception",ex);
		}

   }

	/**
	 * Create a new profile
	 *
	 * @param op the ojectpath of the profile
	 * @param ci the CIM instance of the profile being added
	 */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
				throws CIMException {

		// Create needs the same write right as modify and delete, and it is checked before the
		// scope is resolved.
		provUtil.checkRights( PROFMGR_WRITE_RIGHT, op );

		SolarisProfAttrTable pat = null;
		ProfAttrObj pa = null;
		String name = null;
        String scope = null;

        try {
            scope = provUtil.getMgmtScope( op );
        } catch ( CIMException cex ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Scope";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException(cex.getID(), msg);
        }

		// The path's ProfileName is used only for the existence check and for logging. The stored
		// record takes its name from the instance.
		Enumeration e = op.getKeys().elements();
		while( e.hasMoreElements() ) {
			CIMProperty cp = ( CIMProperty ) e.nextElement();
			if( cp.getName().equalsIgnoreCase( PROF_NAME ) ) {
				name = ( String ) ( cp.getValue().getValue() );
			}
		}
		if ( name == null ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Name";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
			throw new CIMException( "CIM_ERR_FAILED", msg );
		}

		try {
            pat = new SolarisProfAttrTable( scope );
            pa = pat.readProfAttr( name );
        } catch( DirectoryTableException ex ) {
            String msg = writeLog( 2, ex );
            throw new CIMProviderException( "GENERAL_EXCEPTION",
                msg );
        }
		// An existing record with the same name refuses the create with CIM_ERR_ALREADY_EXISTS, so
		// a create never overwrites a profile.
		if ( pa != null ) {
			String msg = writeLog( 1, "LM_7022", "LM_7023", name,
						null, null, null );
			throw new CIMProviderException(
							"CIM_ERR_ALREADY_EXISTS",
							msg );
		}

		ProfAttrObj newPa = cimToProf( ci );

		// Before writing, check for delayed failures
		try {
			UserAttrUtil uau = new UserAttrUtil( scope );
			// Null stands in for the old record here because there is none before a create. The
			// same null is passed to the three rights checks below.
			uau.validateAuthNames( null, newPa );
			uau.validateProfNames( null, newPa );
		} catch ( Exception ex ) {
			String msg = writeLog( 2, "LM_7022", "LM_7026", name,
					ex.getLocalizedMessage(), null, null );
			throw new CIMProviderException(
								"GENERAL_EXCEPTION",
								msg );
		}

		UserRightsUtil userRights = new UserRightsUtil( provUtil );
		// The three rights checks share one try here, but the first failure still stops the create
		// before writeProfAttr runs.
		try {
			userRights.checkProfAssignRights( null, newPa, op );
			userRights.checkAuthAssignRights( null, newPa );
			userRights.checkAttrAssignRights( null, newPa );
		} catch ( UserException ex ) {
			String msg = writeLog( 2, "LM_7022", "LM_7026", name,
					ex.getLocalizedMessage(), null, null );
			throw new CIMProviderException(
								"GENERAL_EXCEPTION",
								msg );
		}

		try {
			pat.writeProfAttr( newPa );
		} catch( DirectoryTableException ex ) {
            String msg = writeLog( 2, ex );
            throw new CIMProviderException( "GENERAL_EXCEPTION",
                msg );
        }

		// The returned path uses the name stored in the new record, which is the instance's
		// ProfileName, together with the two scope keys.
		CIMObjectPath cop = new CIMObjectPath(op.getObjectName(),
												  op.getNameSpace());
		cop.addKey(PROF_NAME, new CIMValue(newPa.getProfName()));
		cop.addKey(DOMAIN_TYPE, new CIMValue(provUtil.getScopeClassType( scope ) ) );
		cop.addKey(DOMAIN_NAME, new CIMValue(provUtil.getScopeDomainName( scope ) ) );

		// Success is logged before auditing, so the audit steps below cannot turn a completed
		// create into a failure.
		writeLog( 0, "LM_7024", "LM_7025", name, null, null, null );
		/*
		 * auditing
		 */
		try {
            WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
			if (wbemAuditSession == null) {
				Debug.trace1("Solaris_ProfileAttribute createInstance() : null WbemAuditSession.");
				// Every early exit from auditing still returns the path, because the profile has
				// already been written.
				return (cop);
			}
            AuditSession auditSession = (AuditSession)wbemAuditSession.getPlatformAuditSession();
			if (auditSession == null) {
				Debug.trace1("Solaris_ProfileAttribute createInstance() : null platform AuditSession.");
				return (cop);
			}
            AuditEvent_usermgr_add profAddEvent = new AuditEvent_usermgr_add(auditSession);
            if (profAddEvent == null) {
				Debug.trace1("Solaris_ProfileAttribute createInstance() : null AuditEvent_usermgr_add.");
				return (cop);
            }
			String propertyToken = null;
            // context dependent properties
		    propertyToken = provUtil.formatAuditToken(ci);
            profAddEvent.object_name(op.getObjectName());
            profAddEvent.domain(provUtil.getDomainToken(scope));
            profAddEvent.name_service(provUtil.getNameServiceToken(scope));
            profAddEvent.auth_used(PROFMGR_WRITE_RIGHT);
            profAddEvent.initial_values(propertyToken);
            profAddEvent.putEvent(0, 0);
		} catch (Exception ex) {
            Debug.trace1("Solaris_ProfileAttribute createInstance() : Auditing threw exception",ex);
		}
	return (cop);
	}

	/**
	 * Delete the profile specified by this object path
	 *
	 * @param op the ojectpath of the profile
	 */
    public void deleteInstance(CIMObjectPath op) throws CIMException{

		// Delete checks the write right first, like create and modify.
		provUtil.checkRights( PROFMGR_WRITE_RIGHT, op );

		 SolarisProfAttrTable pat = null;
		 SolarisExecAttrTable eat = null;
		 SolarisUserAttrTable uat = null;
		 SolarisPasswdTable passwdAttr = null;

         String name = null;
         String scope = null;
         try {
                 scope = provUtil.getMgmtScope( op );
         } catch ( CIMException cex ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Scope";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
            throw new CIMException(cex.getID(), msg);
         }

		 // All four tables are opened for the resolved scope before the name is read from the
		 // path.
		 pat = new SolarisProfAttrTable(scope);
		 eat = new SolarisExecAttrTable(scope);
		 uat = new SolarisUserAttrTable(scope);
		 passwdAttr = new SolarisPasswdTable(scope);

         // Only the ProfileName key picks the profile to delete. The scope keys act through the
         // scope resolved above.
         Enumeration e = op.getKeys().elements();
         while( e.hasMoreElements() ) {
                 CIMProperty cp = ( CIMProperty ) e.nextElement();
                 if( cp.getName().equalsIgnoreCase( PROF_NAME ) ) {
                         name = ( String ) ( cp.getValue().getValue() );
                 }
         }

		 if ( name == null ) {
			String args[] = getKeys( op );
			args[ ( args.length - 1 ) ] = "Name";
			String msg = logUtil.writeLog( providerName,
						"LM_7014",
						"LM_7009",
						args,
						op.toString(),
						true, 0, 2 );
			throw new CIMException( "CIM_ERR_FAILED", msg );
		 }

         // remove all entries from execattr
         // remove coresponding entry from profattr
         try {
            // The profile record is removed first, then the exec attribute entries under the same
            // name. Either failure ends the delete with GENERAL_EXCEPTION, and the dependent
            // cleanup below is skipped.
            pat.removeProfAttr( name );
            eat.removeExecAttr( name );
         } catch( DirectoryTableException ex ) {
             String msg = writeLog( 2, "LM_7017", ex.getMessage(),
						null, null, null, null );
             throw new CIMProviderException(
						"GENERAL_EXCEPTION", msg );
		 } catch (Exception ex) {
             String msg = writeLog( 2, "LM_7017", ex.getMessage(),
						null, null, null, null );
             throw new CIMProviderException(
						"GENERAL_EXCEPTION", msg );
		 }


		//
		// Now manage dependent components...
		//

		// remove from profiles that include this profile
		try {

			// The list is read after the removal, so the deleted profile is not among the profiles
			// scanned. For each profile whose nested list holds the name, compared
			// case-insensitively, delProfNames is called and that profile is written once; the
			// break stops the inner loop at the first match.
			Vector profObjs = pat.listProfAttributes();
			if ( profObjs != null && profObjs.size() > 0 ) {
				Enumeration profEnum = profObjs.elements();

				while ( profEnum.hasMoreElements() ) {
					ProfAttrObj prf = ( ProfAttrObj ) profEnum.nextElement();
					if ( prf != null ) {
						String[] prfNames = prf.getProfNames();
						for ( int j = 0;
							prfNames != null && j < prfNames.length;
							j++ ) {
								if ( prfNames[j].equalsIgnoreCase( name ) ) {
									// found it. Update the profile
									prf.delProfNames( name );
									pat.writeProfAttr( prf );

									// break out of inner loop
									break;
								}
								// move on to the next profile under examination
						}
					}
				}
			}
		} catch( DirectoryTableException dex ) {
             // In this step and the user step, directory errors map to GENERAL_EXCEPTION and any
             // other error maps to CIM_ERR_FAILED.
             String msg = writeLog( 2, dex );
             throw new CIMProviderException(
						"GENERAL_EXCEPTION", msg );
		} catch (Exception ex) {
             String msg = writeLog( 2, ex );
             throw new CIMException(
						"CIM_ERR_FAILED", msg );
		}

		// remove from user_attr
		try {

			// Each user entry is checked against every one of its profile names, and delProfNames
			// runs on each match. The flag ensures an entry is written at most once, and only when
			// it referred to the deleted profile.
			UserAttrObj[] userObjs = uat.listUserAttrs();

			if ( userObjs != null ) {
				for ( int i = 0; i < userObjs.length; i++ ) {

					UserAttrObj uObj = userObjs[i];

					if ( uObj != null ) {
						String[] profs = uObj.getProfNames();

						if ( profs != null && profs.length > 0 ) {
							boolean flag = false;

							for ( int j = 0; j < profs.length; j++ ) {
								if ( profs[j].equalsIgnoreCase( name ) ) {
									flag = true;
									uObj.delProfNames( name );
								}
							}

							// update the entry
							if ( flag == true ) {
								uat.writeUserAttr( uObj );
							}
						}
					}
				}
			}
		} catch( DirectoryTableException dex ) {
             String msg = writeLog( 2, dex );
             throw new CIMProviderException(
						"GENERAL_EXCEPTION", msg );
		} catch (Exception ex) {
             String msg = writeLog( 2, ex );
             throw new CIMException(
						"CIM_ERR_FAILED", msg );
		}

		// The success log and audit come only after both cleanup passes finish. A failure in
		// either pass throws before this point.
		writeLog( 0, "LM_7015", "LM_7016", name, null, null, null );
		/*
		 * auditing
		 */
		try {
            WbemAuditSession wbemAuditSession = provUtil.getAuditSession();
			if (wbemAuditSession == null) {
				Debug.trace1("Solaris_ProfileAttribute deleteInstance() : null WbemAuditSession.");
				return;
			}
            AuditSession auditSession = (AuditSession)wbemAuditSession.getPlatformAuditSession();
			if (auditSession == null) {
				Debug.trace1("Solaris_ProfileAttribute deleteInstance() : null platform AuditSession.");
				return;
			}
            AuditEvent_usermgr_delete profDelEvent = new AuditEvent_usermgr_delete(auditSession);
            if (profDelEvent == null) {
				Debug.trace1("Solaris_ProfileAttribute deleteInstance() : null AuditEvent_usermgr_delete.");
				return;
            }
            profDelEvent.object_name(op.getObjectName());
            profDelEvent.domain(provUtil.getDomainToken(scope));
            profDelEvent.name_service(provUtil.getNameServiceToken(scope));
            profDelEvent.auth_used(PROFMGR_WRITE_RIGHT);
            // Delete audits only the profile name, since no instance is supplied to format into a
            // token.
            profDelEvent.delete_values(name);
            profDelEvent.putEvent(0, 0);
       	} catch (Exception ex) {
            Debug.trace1("Solaris_ProfileAttribute deleteInstance() : Auditing threw exception",ex);
		}


	}

	/**
	 * Execute the select queries
	 * @param op
	 * @param query
	 * @param ql
	 * @param cc
	 */
	 public CIMInstance[] execQuery (CIMObjectPath op,
									 String query,
									 String ql,
									 CIMClass cc) throws CIMException {
     	// The query text is parsed with WQLParser. Every instance in the scope is then fetched and
     	// filtered in memory, not in the table.
     	ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
     	WQLParser parser = new WQLParser(in);
     	Vector result = new Vector();

     	try {
			SelectExp q = (SelectExp)parser.querySpecification();

			SelectList attrs = q.getSelectList();
			NonJoinExp from = (NonJoinExp) q.getFromClause();
			QueryExp where = q.getWhereClause();

			// Instances are fetched with localOnly true, without qualifiers or class origin, and
			// with all properties. The WHERE clause keeps a match when there is no clause or when
			// it evaluates true, and the select list then projects each kept instance.
			CIMInstance[] ciArray = enumerateInstances(op, true, false, false, null, cc);
			for (int i = 0; i < ciArray.length; i++) {
				if ((where == null) || (where.apply(ciArray[i]) == true)) {
					result.addElement(attrs.apply(ciArray[i]));
				}
			}
		} catch (Exception e) {
           String msg = writeLog( 2, e );
           throw new CIMException("CIM_ERR_FAILED", msg);
        }
    	CIMInstance[] ciArray = new CIMInstance[result.size()];
    	result.toArray(ciArray);

    	return ciArray;
   }


    /**
     * Method to return executable attributes for a given directory path
     * Method to return the profile names of a user
     */
    public CIMValue invokeMethod(CIMObjectPath op, String methodName,
        Vector inParams, Vector outParams) throws CIMException {

		CIMValue results = null;
		// The return value is always the integer 0 once a method succeeds. The actual result is
		// appended to outParams.
		CIMValue return_result = new CIMValue( new Integer(0) );
        String name = null;
		String scope = null;

        try {
            // The scope is resolved here, and a failure is logged and rethrown in the same way as
            // in the other entry points.
            scope = provUtil.getMgmtScope( op );
        } catch ( CIMException cex ) {
            String args[] = getKeys( op );
            args[ ( args.length - 1 ) ] = "Scope";
            String msg = logUtil.writeLog( providerName,
                        "LM_7014",
                        "LM_7009",
                        args,
                        op.toString(),
                        true, 0, 2 );
            throw new CIMException(cex.getID(), msg);
        }

        Enumeration e = op.getKeys().elements();
        while( e.hasMoreElements() ) {
            CIMProperty cp = ( CIMProperty ) e.nextElement();
            if( cp.getName().equalsIgnoreCase( PROF_NAME ) ) {
                name = ( String ) ( cp.getValue().getValue() );
            }
        }

        // Method names are matched case-sensitively. Null and any other name give
        // CIM_ERR_NOT_SUPPORTED.
        if ( methodName == null ) {
            throw new CIMProviderException( "CIM_ERR_NOT_SUPPORTED" );
        }

        if ( methodName.equals( "getUserProfs" ) ) {
			String userName = null;
			boolean deep = false;
			CIMValue val = null;

			// Only the first in-parameter is read, as a CIMValue holding a String. A value of
			// another type becomes CIM_ERR_FAILED, as does a missing, empty or all-blank user
			// name.
			if ( inParams != null && inParams.size() > 0 ) {
				try {
					val = ( CIMValue ) inParams.elementAt( 0 );
					userName = ( String ) val.getValue();
				} catch ( Exception ex ) {
					throw new CIMProviderException( "CIM_ERR_FAILED" );
				}
			}

			if ( userName == null || userName.trim().length() == 0 ) {
				throw new CIMProviderException( "CIM_ERR_FAILED" );
			}
			// Profile names come from AuthorizationUtility by user name, not from this provider's
			// table. They are returned as one CIMValue wrapping a Vector of Strings, and a null
			// array gives an empty vector.
			String[] profNames = AuthorizationUtility.getUserProfs( userName );
			Vector allProfs = new Vector();

			for ( int i = 0 ; profNames != null && i < profNames.length; i++ ) {
				allProfs.addElement( profNames[ i ] );
			}

			results = new CIMValue( allProfs );
			outParams.addElement( results );

		} else if ( methodName.equals( "getExecutables" ) ) {
			String dirPath = null;
			CIMValue val = null;

			// As in getUserProfs, only the first in-parameter is read, and a non-String value
			// becomes CIM_ERR_FAILED.
			if ( inParams != null && inParams.size() > 0 ) {
				try {
					val = ( CIMValue ) inParams.elementAt( 0 );
					dirPath = ( String ) val.getValue();
				} catch( Exception ex ) {
					throw new CIMProviderException( "CIM_ERR_FAILED" );
				}
			}

			// Only a null path is rejected here. Unlike the user name above, an empty or blank
			// string is passed on.
			if ( dirPath == null ) {
				throw new CIMProviderException( "CIM_ERR_FAILED" );
			}

			//
			// Now use the path
			//
			String[] execNames = ProfMgrNative.getExecutables( dirPath );
			// Each name returned for the path becomes one vector element. A null array puts an
			// empty vector into outParams.
			Vector allExecs = new Vector();

			for ( int i = 0 ; execNames != null && i < execNames.length; i++ ) {
				allExecs.addElement( execNames[ i ] );
			}

			results = new CIMValue( allExecs );
			outParams.addElement( results );
		} else {
            throw new CIMProviderException( "CIM_ERR_NOT_SUPPORTED" );
        }

		return return_result;
	}

   /**
	* Translates the values from a CIMInstance into a ProfAttrObj
	*/
	private ProfAttrObj cimToProf( CIMInstance ci ) throws CIMException {

		ProfAttrObj newPa = null;
		try	{

	 		// All three properties must exist with non-null CIMValues. A missing one throws inside
	 		// the try, and the exception becomes a CIM_ERR_FAILED with no message.
	 		String profName = (String)(ci.getProperty(PROF_NAME).getValue().getValue());
			newPa = new ProfAttrObj( profName );

			String longDesc = (String)(ci.getProperty(LONG_DESC).getValue().getValue());
			// A null description is stored as an empty string, so the record never holds null
			// there.
			if ( longDesc != null ) {
				newPa.setLongDesc( longDesc );
			} else {
				newPa.setLongDesc( "" );
			}

			// A null attribute string is likewise replaced by an empty string before
			// putAttributeString parses it into the record.
			String key_val = (String)(ci.getProperty(KEY_VALUE).getValue().getValue());
			if ( key_val != null ) {
				newPa.putAttributeString( key_val );
			} else {
				newPa.putAttributeString( "" );
			}
		}  catch ( Exception ex ) {
			throw new CIMException( "CIM_ERR_FAILED" );
		}
		return newPa;
	}

	/**
	 * Converts a profile object to a CIM instance
	 */
	private CIMInstance profToCim( ProfAttrObj pa, CIMClass cc, String scope ) throws CIMException {

		CIMInstance ci = null;
		// The instance starts from the class's new blank instance. Properties not set below keep
		// whatever that instance starts with.
		ci = cc.newInstance();

		// domain context
		ci.setProperty( DOMAIN_TYPE, new CIMValue(provUtil.getScopeClassType( scope ) ) );
		// The two scope key values are computed from the scope string, the same way as in the
		// object paths built by enumerateInstanceNames and createInstance.
		ci.setProperty( DOMAIN_NAME, new CIMValue(provUtil.getScopeDomainName( scope ) ) );

		// name
		ci.setProperty( PROF_NAME, new CIMValue( pa.getProfName() ) );

		// long desc.
		ci.setProperty( LONG_DESC, new CIMValue( pa.getLongDesc() ) );

		// string value
		ci.setProperty( KEY_VALUE, new CIMValue( pa.getAttributeString() ) );

	// The returned instance carries all five properties. The callers do any trimming with
	// localElements and filterProperties.
	return ci;
    }

    /**
     * Takes the ObjectPath and returns the CIMProperty key values as
     * a String[] with one extra empty slot at the end
     * @param op Object Path of the instance
     */
    private String[] getKeys( CIMObjectPath op ) {

        // The array is sized one past the key count, and callers overwrite that last slot with
        // Scope or Name before logging. For example, a path with keys a, b and c gives {a, b, c,
        // null}, which a caller turns into {a, b, c, Scope}.
        String[] keys = new String[ (op.getKeys().size()) + 1];
        int i = 0;
        Enumeration e = op.getKeys().elements();
        while( e.hasMoreElements() ) {
            CIMProperty cp = ( CIMProperty ) e.nextElement();
            // Each key value is cast to String. A null value is stored as a single space, so the
            // log arguments contain no nulls apart from the spare slot.
            keys[i] = (String)(cp.getValue().getValue());
            if ( keys[i] == null ) {
                keys[i] = " ";
            }
            i++;
        }
        return keys;
    }
}
