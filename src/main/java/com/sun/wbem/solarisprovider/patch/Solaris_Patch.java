package com.sun.wbem.solarisprovider.patch;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.CIMSecurityException;
import javax.wbem.client.Debug;
import javax.wbem.client.ProviderCIMOMHandle;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.EventProvider;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.ParseException;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/** Solaris_Patch instance provider class.
 *
 */
public class Solaris_Patch 
	implements InstanceProvider, MethodProvider, Authorizable,
		       EventProvider {
        private InstanceProvider ip;
        /**
         * Bitmask of event kinds that have an active filter: 1 for creation, 2 for deletion, 4 for
         * modification. With creation and deletion filters both active the value is 3.
         */
        private int flag = 0;
        static final String INSTANCEADDITION = "cim_instcreation";
        private static final int INSTANCEADDITIONTYPE = 1;
        static final String INSTANCEDELETION = "cim_instdeletion";
        private static final int INSTANCEDELETIONTYPE = 2;
        static final String INSTANCEMODIFICATION = "cim_instmodification";
        private static final int INSTANCEMODIFICATIONTYPE = 4;

        // Attributes names
        private static final String NAME = "Name";
        private static final String OBSOLETES = "Obsoletes";
        private static final String REQUIRES = "Requires";
        private static final String INCOMPATIBLES = "Incompatibles";
        private static final String PACKAGES = "Packages";
        private static final String PATCH_DIR_NAME = "PatchDirectoryName";
        private static final String PATCH_BACKOUT_DIR = "BackoutDirectory";
        private static final String DESCRIPTION = "Description";
        private static final String TARGET_OS = "TargetOperatingSystem";
        private static final String INSTALL_DATE = "InstallDate";
        private static final String RELEASE_DATE = "ReleaseDate";
        private static final String ARCH = "Architecture";
        private static final String PATCH_SOLARIS_REL = "PatchSolarisRelease";
        private static final String PATCH_SUNOS_REL = "PatchSunOSRelease";
        private static final String BACK_UP_FILES = "BackUpFiles";
        private static final String SUM_REC = "SingleUserRecommended";
        private static final String SUM_REQ = "SingleUserRequired";
        private static final String REB_AFT = "RebootAfter";
        private static final String REB_IMM = "RebootImmediate";
        private static final String REC_AFT = "ReconfigAfter";
        private static final String REC_IMM = "ReconfigImmediate";
        
	private static final String NAME_SPACE =
		"/root/cimv2";

	private static final String ASSESS_NEEDED_PATCHES =
		"AssessNeededPatches";
	private static final String DOWNLOAD_PATCHES =
		"DownloadPatches";
	private static final String DOWNLOAD_PATCHES_IN_JAR_FORMAT =
		"DownloadPatchesInJarFormat";
	private static final String INSTALL_PATCHES =
		"InstallPatchesByPolicy";
	private static final String SPOOLED_PATCH_INFO =
	    "GetSpooledPatchInfo";
	private static final String SPOOLED_PATCH_README =
	    "GetSpooledPatchReadme";
	private static final String ORDER_PATCHES =
	    "OrderPatches";
	private static final String ANALYZE =
	    "Analyze";
	private static final String RESOLVE =
	    "Resolve";
	private static final String ANALYZE_AND_WRITE_CACHE =
	    "AnalyzeAndWriteCache";
	private static final String READ_CACHE =
	    "ReadCache";

	/**
	 * The write right guards creation, deletion and every extrinsic method except the two
	 * spooled-patch queries. The read right guards enumeration, single lookups and those two
	 * queries.
	 */
	private static final String PATCHMGR_WRITE_RIGHT = 
	    "solaris.admin.patchmgr.write";
	private static final String PATCHMGR_READ_RIGHT = 
	    "solaris.admin.patchmgr.read";


	private ProviderCIMOMHandle cimomhandle  = null;
	private LogUtil logUtil = null;
	private ProviderUtility provUtil;
	private static final String providerName = "Solaris_Patch";

	/**
	 * Initializes the provider.
	 */
	public void initialize(CIMOMHandle cimomhandle)
		throws CIMException{

	    try{
		// The handle is kept as a ProviderCIMOMHandle so that deliverEvent is available; a handle
		// of another type fails this cast.
		this.cimomhandle = (ProviderCIMOMHandle)cimomhandle;
		logUtil = LogUtil.getInstance(cimomhandle);
		provUtil = new ProviderUtility(cimomhandle, providerName);
	    }catch(CIMException cex){
		provUtil.writeLog(2, cex);
		throw new CIMProviderException(
		    "CIM_ERR_FAILED",
		    cex.getLocalizedMessage());
	    }
	}
	
	/**
	 * Cleans up the provider before it is unloaded. This is a no-op
	 * for this Provider.
	 */
	public void cleanup() 
	    throws CIMException {
	}
	
	/** 
	 * This method is used to create an instance in the 
	 * CIMOM instance store.
	 *
	 * @param op              CIMObject path specifying the 
	 *                        new instance to be created
	 * @param ci              CIMInstance containing the instance
	 *                        parameters for the new CIM Instance.
	 * @return		  always null
	 * @exception CIMException    if operation fails, status code returned
	 */
	public synchronized CIMObjectPath createInstance(
	    CIMObjectPath op, CIMInstance ci)
	    throws CIMException {
		
	    // The rights check runs before any input is read, so an unauthorised caller gets a
	    // security error rather than an error about the instance.
	    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);
	    
            try {
		SolarisPatchObj patchObj = new SolarisPatchObj();
		
		// Get patch identifier
		CIMProperty cp = ci.getProperty(NAME);
		CIMValue cv = cp.getValue();
                String patchName = "";
                if (cv != null) {
                    patchName = (String)cv.getValue();
                }
		// Blank or whitespace-only values are not passed to patchObj, which keeps its own default
		// for that field.
		if ((patchName != null) && (patchName.trim().length() > 0)) {
		    patchObj.setPatchName(patchName);
		}
		
		// Get patch directory name
		cp = ci.getProperty(PATCH_DIR_NAME);
		cv = cp.getValue();
                String patchDirName ="";
                if (cv != null) {
                    patchDirName = (String)cv.getValue();
                }
		if ((patchDirName != null) && (patchDirName.trim().length() >0)) {
		    patchObj.setPatchDirName(patchDirName);
		}
		
		// Get patch backout directory name (if any)
		cp = ci.getProperty(PATCH_BACKOUT_DIR);
		cv = cp.getValue();
                String patchBackOutDir = "";
                if (cv != null) {
                    patchBackOutDir = (String)cv.getValue();
                }
		if ((patchBackOutDir != null) && (patchBackOutDir.trim().length() >0)) {
		    patchObj.setBackoutDir(patchBackOutDir);
		}

		SolarisPatchInfo patchInfo = new SolarisPatchInfo(provUtil);
		int status = patchInfo.addPatch(patchObj);

		// The creation indication goes out only when addPatch returns 0 and a creation filter is
		// active. It carries the instance as submitted, not one read back from the patch data.
		if ( status == 0 && (flag & INSTANCEADDITIONTYPE) != 0 ) {
			CIMInstance indication  = new CIMInstance ();
			indication.setClassName ( INSTANCEADDITION );
			cp = new CIMProperty ();
			cp.setName ( "SourceInstance" );
			cp.setValue (new CIMValue ( ci ) );
			Vector v = new Vector ();
			v.addElement(cp);
			indication.setProperties(v);
			cimomhandle.deliverEvent(op.getNameSpace(), indication );
		}

		return null;
            } catch (PatchException pe) {
                provUtil.writeLog(2, pe);
                throw new CIMProviderException(
                    "GENERAL_EXCEPTION", 
                    pe.getLocalizedMessage());
            }
	}
	
	/** 
	 * Deletes a patch instance identified by its Name key.
	 *
	 * @param op The object path holding the Name key of the patch.
	 *
	 * @exception CIMException if operation fails, status code returned
	 */
	public synchronized void deleteInstance ( CIMObjectPath op )
	    throws CIMException {
		
	    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);
	    
	    try {
		// Get patch identifier
		String pName = null;
		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements()) {
		    CIMProperty cp = (CIMProperty) e.nextElement();
		    // The key name is matched case-insensitively; if several Name keys are present, the
		    // last one wins.
		    if (cp.getName().equalsIgnoreCase(NAME)) {
			pName = (String) cp.getValue().getValue();
		    }
		}
		if (pName == null) {
		    throw new CIMProviderException(
			      "CIM_ERR_INVALID_PARAMETER", NAME);
		}

		SolarisPatchInfo patchInfo = new SolarisPatchInfo(provUtil);
		SolarisPatchObj patchObj = patchInfo.getPatchData(pName);
                if (patchObj == null) {
                    throw new CIMProviderException(
                        "CIM_ERR_NOT_FOUND", pName);
                }

                // Get the CIM Instance and use it to send events
                CIMClass cc = cimomhandle.getClass(op, false, true, true, null);
                // The instance is read before removePatch, because once the patch is gone this
                // lookup would fail with CIM_ERR_NOT_FOUND, and the deletion indication needs the
                // old state. getInstance also checks the read right, so a delete needs both the
                // write and the read right.
                CIMInstance ci = 
                    getInstance(op, false, true, true, null, cc);                
		int status = patchInfo.removePatch(patchObj.getPatchName());

		
		if ( status == 0 && (flag & INSTANCEDELETIONTYPE) != 0 ) {
			CIMInstance indication  = new CIMInstance ();
			indication.setClassName ( INSTANCEDELETION );
			CIMProperty cp = new CIMProperty ();
			cp.setName ( "SourceInstance" );
			cp.setValue ( new CIMValue ( ci ) );
			Vector v = new Vector ();
			v.addElement(cp);
			indication.setProperties(v);
			cimomhandle.deliverEvent(op.getNameSpace(), indication );
		}
	    } catch (PatchException pe) {
		provUtil.writeLog(2, pe);
		throw new CIMProviderException(
		    "GENERAL_EXCEPTION", 
		    pe.getLocalizedMessage());
	    } catch (CIMException e) {
		throw e;
	    }
	}
	
	    /**
	  	 * Returns an array of CIMObjectPath objects representing all instances
	  	 * of the class that match the given reference.
	  	 *
		 * @param op CIMObjectPath representing the class to enumerate instances for.
		 * @return array of CIMObjectPath referneces to represent instances of the class.
		 * @exception CIMException
		 */	
	public synchronized CIMObjectPath[] enumerateInstanceNames(
	    CIMObjectPath op, CIMClass cc)
	    throws CIMException {
		
	    provUtil.checkRights(PATCHMGR_READ_RIGHT, op);
		
	    try {
		SolarisPatchInfo patchInfo = new SolarisPatchInfo(provUtil);
		Vector allRecs = new Vector();
                Vector patchList = patchInfo.getPatchListData();
                // A null list from getPatchListData yields an empty array, not an error.
                for (int i = 0; ((patchList != null) && (i<patchList.size()));
                     i++) {
                    SolarisPatchObj patchObj = (SolarisPatchObj)
                        patchList.elementAt(i);
                    // Each path reuses the class name and namespace of op and carries only the
                    // Name key.
                    CIMObjectPath cop =
                        new CIMObjectPath(op.getObjectName(), op.getNameSpace());
                    cop.addKey(NAME, new CIMValue(patchObj.getPatchName()));
                    allRecs.addElement(cop);
                }
                CIMObjectPath[] copArray = new CIMObjectPath[allRecs.size()];
                allRecs.toArray(copArray);
                return copArray;
            } catch (PatchException pe) {
                provUtil.writeLog(2, pe);
                throw new CIMProviderException(
                    "GENERAL_EXCEPTION", 
                    pe.getLocalizedMessage());
            }
	}
	
	/**
	 * Obtains requested information about installed patches.
	 *
	 * @param  op CIMObjectPath referencing the CIM Class for enumeration
	 * @param localOnly  A boolean flag indicating whether only local properties are to be retrieved
	 * @param includeQualifiers A boolean flag requesting that Qualifiers be returned in addition to properties
	 * @param includeClassOrigin A boolean flag requesting that ClassOrigin qualifiers be included
         * @param propertyList A string array indicating the property list
	 * @return array of CIMInstance objects representing the patch instances.
	 * @exception CIMException
	 */
	public synchronized CIMInstance[] enumerateInstances(
	    CIMObjectPath op, boolean localOnly, 
            boolean includeQualifiers, 
	    boolean includeClassOrigin, String[] propertyList,
	    CIMClass cc)
		throws CIMException {
		
	    provUtil.checkRights(PATCHMGR_READ_RIGHT, op);
	    
	    try {
		SolarisPatchInfo patchInfo = new SolarisPatchInfo(provUtil);
		Vector allRecs = new Vector();
		
                Vector patchList = patchInfo.getPatchListData();
                for (int i = 0; ((patchList != null) && (i<patchList.size()));
                     i++) {
                    SolarisPatchObj patchObj = (SolarisPatchObj)
                        patchList.elementAt(i);
		    // Null entries are skipped. localOnly is applied before filterProperties, so the
		    // property list filters only what remains.
		    if (patchObj != null) {
			CIMInstance ci = createNewInstance(patchObj, cc);
			if (localOnly) {
			    ci = ci.localElements();
			}
			allRecs.addElement(ci.filterProperties(
			    propertyList, includeQualifiers, includeClassOrigin));
		    }
                }
                CIMInstance[] ciArray = new CIMInstance[allRecs.size()];
                allRecs.toArray(ciArray);
                return ciArray;
            } catch (PatchException pe) {
                provUtil.writeLog(2, pe);
                throw new CIMProviderException(
                    "GENERAL_EXCEPTION", 
                    pe.getLocalizedMessage());
            }
	}
	
	/** 
	 * Obtains the requested information for a specific instance of a CIM Class.
	 *
	 * @param op              A CIMObjectPath referencing this instance.
	 * @param localOnly       A boolean flag indicating whether to return local elements only
	 * @param includeQualifiers A boolean flag indicating whether to include qualifiers in the requested object
	 * @param includeClassOrigin A boolean flag indicating whether to include the origin qualifier
	 * @param propertyList    String array indicating the property list to be returned.
	 *
	 * @return CIMInstance representing the request object.
	 *
	 * @exception CIMException if operation fails, status code returned
	 */
	public synchronized CIMInstance getInstance( CIMObjectPath op, 
                              boolean localOnly, 
                              boolean includeQualifiers,
                              boolean includeClassOrigin,
                              String[] propertyList, CIMClass cc)
	    throws CIMException {
		  	        
	    provUtil.checkRights(PATCHMGR_READ_RIGHT, op);
	    
            try {
		// Get patch identifier
		String pName = null;
		Enumeration e = op.getKeys().elements();
		while (e.hasMoreElements()) {
		    CIMProperty cp = (CIMProperty) e.nextElement();
		    if (cp.getName().equalsIgnoreCase(NAME)) {
			pName = (String) cp.getValue().getValue();
		    }
		}
		if (pName == null) {
		    throw new CIMProviderException(
			      "CIM_ERR_INVALID_PARAMETER", NAME);
		}

		SolarisPatchInfo patchInfo = new SolarisPatchInfo(provUtil);
		SolarisPatchObj patchObj = patchInfo.getPatchData(pName);
                if (patchObj == null) {
                    throw new CIMProviderException(
                        "CIM_ERR_NOT_FOUND", pName);
                }
		CIMInstance ci = createNewInstance(patchObj, cc);
		if (localOnly) {
		    ci = ci.localElements();
		}
		return ci.filterProperties(
		    propertyList, includeQualifiers, includeClassOrigin);
            } catch (PatchException pe) {
                provUtil.writeLog(2, pe);
                throw new CIMProviderException(
                    "GENERAL_EXCEPTION", 
                    pe.getLocalizedMessage());
	    } catch (CIMException cpe) {
		throw cpe;
	    }
	}

	/** 
          * Modifying an instance is not supported by this provider.
          *
          * @param op The CIMObjectPath representing the object to be
          * modified.
          *
          * @param ci The CIMInstance object representing the modified 
	  * object that is to be set
          *
          * @exception CIMException always, with CIM_ERR_NOT_SUPPORTED
          */
	public void setInstance(CIMObjectPath op, CIMInstance ci) 
	    throws CIMException {
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}

	/** 
	 * Executes extrinsic method on instances
         *
	 * @param op   The CIMObjectPath representing the class to execute method
         * @param methodName  A string indicating the name of the method to be executed
         * @param inParams   Vector containing input parameters to the method
         * @param outParams   Vector to be populated with return values from method    
	 * @return  The return value from the method, or null for an unknown method
	 */
	public synchronized CIMValue invokeMethod (
            CIMObjectPath op,
            String methodName, 
            Vector inParams, 
            Vector outParams)
	    throws CIMException {
		
	    try	 {
				
		// Method names match case-insensitively, and each branch checks its own right. The two
		// spooled-patch queries need the read right; every other method needs the write right.
		if (methodName.equalsIgnoreCase(SPOOLED_PATCH_INFO)) {
		    
		    provUtil.checkRights(PATCHMGR_READ_RIGHT, op);
		    
		    String spooledPatchDir =
			(String)((CIMValue)inParams.elementAt(0)).getValue();

		    SpooledPatchInfo spi = new SpooledPatchInfo(provUtil);
		    
		    // A null directory gives an empty list without consulting SpooledPatchInfo.
		    Vector data = (spooledPatchDir != null) ?
			spi.getSpooledPatchInfo(spooledPatchDir) :
			new Vector(0);

		    CIMValue ov = new CIMValue(data);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(SPOOLED_PATCH_README)) {
		    
		    provUtil.checkRights(PATCHMGR_READ_RIGHT, op);
		    
		    String spooledPatchDir =
			(String)((CIMValue)inParams.elementAt(0)).getValue();
		    String spooledPatchId =
			(String)((CIMValue)inParams.elementAt(1)).getValue();

		    SpooledPatchInfo spi = new SpooledPatchInfo(provUtil);
		    
		    // If either parameter is null, the output is an empty readme.
		    String readme = (spooledPatchDir != null &&
				     spooledPatchId != null) ?
			spi.getSpooledPatchReadme(spooledPatchDir,
			    spooledPatchId) : new String("");

		    CIMValue ov = new CIMValue(readme);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(DOWNLOAD_PATCHES)) {
		    
		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);
		    
		    Vector patchList = (Vector)
			((CIMValue)inParams.elementAt(0)).getValue();
		    String downloadDir = (String)
			((CIMValue)inParams.elementAt(1)).getValue();

		    DownloadPatches dp = new DownloadPatches(provUtil);
		    Vector requiredPatchList;
                    Vector patchesNotDownloaded;
		    try {
			dp.initialize(patchList, downloadDir);
			dp.patchDownloader(true); // do not jar up
			requiredPatchList = dp.getAssessedOrAccumPatchList();
                        patchesNotDownloaded = dp.getPatchesNotDownloadedWithError();
		    } finally {
			dp.cleanup();
		    }

		    // The output order is fixed: index 0 holds the required patch list and index 1 the
		    // patches that failed to download. Callers read the outputs by position.
		    CIMValue ov = new CIMValue(requiredPatchList);
		    outParams.addElement(ov);
                    ov = new CIMValue(patchesNotDownloaded);
                    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));
		} else if (methodName.equalsIgnoreCase(
		    DOWNLOAD_PATCHES_IN_JAR_FORMAT)) {
		    
		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);
		    
		    Vector patchList = (Vector)
			((CIMValue)inParams.elementAt(0)).getValue();
		    String downloadDir = (String)
			((CIMValue)inParams.elementAt(1)).getValue();

		    DownloadPatches dp = new DownloadPatches(provUtil);
		    Vector requiredPatchList;
                    Vector patchesNotDownloaded;
		    try {
			dp.initialize(patchList, downloadDir);
			dp.patchDownloader(false); // jar up
			requiredPatchList = dp.getAssessedOrAccumPatchList();
                        patchesNotDownloaded = dp.getPatchesNotDownloadedWithError();
		    } finally {
			dp.cleanup();
		    }

		    CIMValue ov = new CIMValue(requiredPatchList);
		    outParams.addElement(ov);
                    ov = new CIMValue(patchesNotDownloaded);
                    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));
		} else if (methodName.equalsIgnoreCase(INSTALL_PATCHES)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);
		    
		    Vector patchList = (Vector)
			((CIMValue)inParams.elementAt(0)).getValue();
		    String spoolDir = (String)
			((CIMValue)inParams.elementAt(1)).getValue();

		    InstallPatchesByPolicy ip =
			new InstallPatchesByPolicy(provUtil, logUtil);
		    Vector installationStatus;
		    try {
			ip.initialize(patchList, spoolDir);
			installationStatus = ip.installPatches();
		    } finally {
			ip.cleanup();
		    }

		    CIMValue ov = new CIMValue(installationStatus);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(ASSESS_NEEDED_PATCHES)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);
		    
		    AssessNeededPatches anp =
			new AssessNeededPatches(provUtil);
		    Vector patchList;
		    Vector synopsis;
		    try {
			anp.initialize();
			anp.getAssessedPatchesNeeded(
			    AssessNeededPatches.IGNORE_CACHE);
			patchList = anp.getPatchIds();
			synopsis  = anp.getSynopsis();
		    } finally {
			anp.cleanup();
		    }

		    CIMValue ov = new CIMValue(patchList);
		    outParams.addElement(ov);

		    ov = new CIMValue(synopsis);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(ORDER_PATCHES)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);

		    Vector inputList = (Vector)
			((CIMValue)inParams.elementAt(0)).getValue();

		    String spoolDir = (String)
			((CIMValue)inParams.elementAt(1)).getValue();

		    OrderPatches ops = new OrderPatches(provUtil);
		    ops.initialize();
		    ops.orderPatches(inputList, spoolDir);
		    Vector patchList = ops.getPatchIDs();

		    CIMValue ov = new CIMValue(patchList);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(ANALYZE)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);

		    Vector params = (Vector)
			((CIMValue)inParams.elementAt(0)).getValue();

		    AssessNeededPatches anp =
			new AssessNeededPatches(provUtil, params);
		    Vector propertyList;

		    try {
			anp.initialize();
			anp.getAssessedPatchesNeeded(
			    AssessNeededPatches.IGNORE_CACHE);

			propertyList = anp.getProperties();
		    } finally {
			anp.cleanup();
		    }

		    CIMValue ov = new CIMValue(propertyList);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(RESOLVE)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);

		    // The list comes from the second input parameter; the first one is not read by this
		    // method.
		    Vector inputList = (Vector)
			((CIMValue)inParams.elementAt(1)).getValue();

		    ResolvePatchList rpl =
			new ResolvePatchList(provUtil);
		    Vector propertyList;

		    try {
			rpl.initialize();
			rpl.resolvePatchList(inputList);

			propertyList = rpl.getProperties();
		    } finally {
			rpl.cleanup();
		    }

		    CIMValue ov = new CIMValue(propertyList);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(
		    ANALYZE_AND_WRITE_CACHE)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);

		    AssessNeededPatches anp =
			new AssessNeededPatches(provUtil);
		    Vector propertyList;

		    try {
			anp.initialize();
			anp.getAssessedPatchesNeeded(
			    AssessNeededPatches.WRITE_CACHE);

			propertyList = anp.getProperties();
		    } finally {
			anp.cleanup();
		    }

		    CIMValue ov = new CIMValue(propertyList);
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));

		} else if (methodName.equalsIgnoreCase(READ_CACHE)) {

		    provUtil.checkRights(PATCHMGR_WRITE_RIGHT, op);

		    AssessNeededPatches anp =
			new AssessNeededPatches(provUtil);
		    Vector propertyList;
		    long lastModified;

		    try {
			anp.initialize();
			anp.getAssessedPatchesNeeded(
			    AssessNeededPatches.READ_CACHE);

			propertyList = anp.getProperties();
			lastModified = anp.getCacheLastModified();
		    } finally {
			anp.cleanup();
		    }
		    
		    CIMValue ov = new CIMValue(propertyList);
		    outParams.addElement(ov);

		    // A lastModified of zero is returned as a null value rather than a date. Other values
		    // are taken by java.util.Date as milliseconds since the epoch.
		    if (lastModified != 0) {
			ov = new CIMValue(new CIMDateTime(new Date(lastModified)));
		    } else {
			ov = new CIMValue(null);
		    }
		    outParams.addElement(ov);

		    return new CIMValue(new Integer(0));
		}
		
		// An unrecognised method name returns null without a rights check and leaves outParams
		// untouched.
		return null;
	    }
	    catch (PatchException pe) {
		Debug.trace1("Solaris_Patch caught ", pe);
		provUtil.writeLog(2, pe);
		throw new CIMProviderException(
		    "GENERAL_EXCEPTION", 
		    pe.getLocalizedMessage());
	    }
	    catch (CIMSecurityException csex) {
		provUtil.writeLog(2, csex);
		throw csex;
	    }
	    catch(CIMException e) {
		provUtil.writeLog(2, e);
		throw e;
	    }
	}
	
	/** 
	 * Executes a query against a set of instances.
         *
	 * @param op   	The CIMObjectPath used in the query
         * @param query  	A string indicating the query in the query language
	 * @param ql		The language of the query.
	 * @return  		An array of CIMInstance objects which match the query.
	 */
	public CIMInstance[] execQuery(CIMObjectPath op, String query,
				       String ql, CIMClass cc)
	    throws CIMException {
		
	    // getBytes uses the platform default charset, so how non-ASCII query text is parsed
	    // depends on that setting.
	    ByteArrayInputStream in = 
		new ByteArrayInputStream(query.getBytes());
	    WQLParser parser = new WQLParser(in);
    
	    Vector result = new Vector();
	    try {
		SelectExp q = (SelectExp)parser.querySpecification();
		SelectList attrs = q.getSelectList();
		NonJoinExp from = (NonJoinExp)q.getFromClause();
		QueryExp where = q.getWhereClause();

		// Not synchronized itself; the locking comes from enumerateInstances. Matches are
		// evaluated on local properties only, without qualifiers or class origin.
		CIMInstance[] ciArray = 
		    enumerateInstances(op, true, false, false, null, cc); 
		for (int i=0; i <ciArray.length; i++) {			
		    // A missing WHERE clause matches every instance, and the select list then projects
		    // each match.
		    if (where == null || where.apply(ciArray[i])) {
			result.addElement(attrs.apply(ciArray[i]));
		    }
		}
	    } catch (CIMException e) {
		provUtil.writeLog(2, e);
		throw e;
	    } catch (ParseException e) {
		provUtil.writeLog(2, e);
		throw new CIMException("CIM_ERR_FAILED",
				       e.getLocalizedMessage());
	    }
			
	    CIMInstance[] ciArray = new CIMInstance[result.size()];
	    result.toArray(ciArray);
	    return ciArray;
	}

	/**
	 * Create a new CIMInstance according to the 
	 * SolarisPatchObj argument.
	 * @return The CIMInstance to be used when converting
	 * to cim-xml.
	 */
	private CIMInstance createNewInstance(SolarisPatchObj patchObj, CIMClass cc) {
	
	    CIMInstance ci = cc.newInstance();
	    
	    ci.setProperty(NAME, new CIMValue(patchObj.getPatchName()));
	    ci.setProperty(OBSOLETES, new CIMValue(patchObj.getObsoletes()));
	    ci.setProperty(REQUIRES, new CIMValue(patchObj.getRequires()));
	    ci.setProperty(PACKAGES, new CIMValue(patchObj.getPackages()));
	    ci.setProperty(INCOMPATIBLES, new CIMValue(patchObj.getIncompatibles()));
	    ci.setProperty(PATCH_BACKOUT_DIR, new CIMValue(patchObj.getBackoutDir()));
	    ci.setProperty(DESCRIPTION, new CIMValue(patchObj.getDescription()));
	    ci.setProperty(TARGET_OS,
		new CIMValue(new Integer(patchObj.getTargetOS())));
	    ci.setProperty(INSTALL_DATE, new CIMValue(patchObj.getInstallDate()));
	    // Release date and architecture are set only when present; the other properties are set
	    // even when their value is null.
	    if (patchObj.getReleaseDate() != null) {
		ci.setProperty(RELEASE_DATE, new CIMValue(patchObj.getReleaseDate()));
	    }
	    if (patchObj.getArchitecture() != null) {
		ci.setProperty(ARCH, new CIMValue(patchObj.getArchitecture()));
	    }
	    ci.setProperty(PATCH_SOLARIS_REL, new CIMValue(patchObj.getSolRelease()));
	    ci.setProperty(PATCH_SUNOS_REL, new CIMValue(patchObj.getSunOSRelease()));
	    ci.setProperty(BACK_UP_FILES, new CIMValue(
		new Boolean(patchObj.getBackUpFiles())));

	    PatchPropertiesConfig ppc = patchObj.getPatchPropertiesConfig();
	    // Without a properties config, the six single-user, reboot and reconfigure flags keep
	    // whatever cc.newInstance gave them.
	    if (ppc != null) {
		ci.setProperty(SUM_REC, new CIMValue(
		    new Boolean(ppc.getSumRecommended())));
		ci.setProperty(SUM_REQ, new CIMValue(
		    new Boolean(ppc.getSumRequired())));
		ci.setProperty(REB_AFT, new CIMValue(
		    new Boolean(ppc.getRebootAfter())));
		ci.setProperty(REB_IMM, new CIMValue(
		    new Boolean(ppc.getRebootImmediate())));
		ci.setProperty(REC_AFT, new CIMValue(
		    new Boolean(ppc.getReconfigAfter())));
		ci.setProperty(REC_IMM, new CIMValue(
		    new Boolean(ppc.getReconfigImmediate())));
	    }
	    return ci;
	}

	/**
	 * Validate the filter expression for this indication.
         * We do not require any properties so do nothing.
	 */
	public void authorizeFilter(SelectExp filter, String eventType,
				    CIMObjectPath classPath, String owner)
	    throws CIMException { }

	/**
         * By default poll is false
	 */
	public boolean mustPoll(SelectExp filter, String eventType,
				CIMObjectPath classPath)
	    throws CIMException {
		// Returning false means the CIMOM does not poll for this class; indications come only from
		// the deliverEvent calls in createInstance and deleteInstance.
		return false;
	}
	
	
	/**
	 * Starts delivering events of the given type on the first
	 * activation of a filter for it.
	 */
	public void activateFilter(
	    SelectExp filter, String eventType, 
	    CIMObjectPath classPath, boolean firstActivation)
	    throws CIMException {
		
	    // Only the first activation sets the bit, so extra filters for the same event type leave
	    // flag unchanged.
	    if (firstActivation) {
		activateEvent(eventType);
	    }
	}

	/**
	 * Stops delivering events of the given type on the last
	 * deactivation of a filter for it.
	 */
	public void deActivateFilter(
		SelectExp filter, String eventType, CIMObjectPath classPath, boolean lastActivation)
		throws CIMException {
		
	    // Only the last deactivation clears the bit, so events keep flowing while other filters
	    // for that type remain.
	    if (lastActivation) {
		deActivateEvent(eventType);
	    }
	}

	/*******************Methods to support event delivery********************************
	 */   

	void activateEvent(String eventType) {
	    flag = flag | determineEventType (eventType);
	}
	
	void deActivateEvent(String eventType) {
	    // Subtraction clears the bit only while it is set. That holds because deActivateFilter
	    // calls this only on the last deactivation, after activateFilter set the bit on the first
	    // activation.
	    flag = flag - determineEventType (eventType);
	}
	
	/**
	 * Maps an indication class name to its bit in flag. The match is exact and case-sensitive, and
	 * any other name gives -1.
	 */
	static int determineEventType(String eventTypeString) {
	    if (eventTypeString.equals(INSTANCEMODIFICATION)) {
		return INSTANCEMODIFICATIONTYPE;
	    }
	    if (eventTypeString.equals(INSTANCEDELETION)) {
		return INSTANCEDELETIONTYPE;
	    }
	    if (eventTypeString.equals(INSTANCEADDITION)) {
		return INSTANCEADDITIONTYPE;
	    }
	    return -1;
	}

}
