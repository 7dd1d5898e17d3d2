/*
 * Serves CIM instances of an association that links a print queue (Antecedent) to a print job
 * (Dependent) and carries the job's QueuePosition. The enumerations load a fresh PrtBuff on each
 * call to list job IDs, cut the queue name from each job ID, and ask Solaris_PrtNative.getPos for
 * the job's position. getInstance instead rebuilds one instance purely from the keys of the path
 * it is given, without querying the print system. Create, delete and set first check the caller's
 * rights and then fail with CIM_ERR_NOT_SUPPORTED. initialize must run first, since logUtil and
 * prov_util are set only there.
 */
package com.sun.wbem.solarisprovider.printer;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;

public class Solaris_OwningPrintQueue implements
	InstanceProvider,
	Authorizable {
    
    private CIMOMHandle cimomhandle = null;
    LogUtil logUtil = null;
    /**
     * Performs the authorization checks in the write methods; it is built in initialize from the
     * handle and PROVIDER_NAME, so it stays null until then.
     */
    private ProviderUtility prov_util = null;
    private String PROVIDER_NAME = "Solaris_OwningPrintQueue";   
    public static final String PRINTER_MODIFY_RIGHT = 
        "solaris.admin.printer.modify";
    public static final String PRINTER_DELETE_RIGHT = 
        "solaris.admin.printer.delete";
    public static final String PRINTER_READ_RIGHT    = 
        "solaris.admin.printer.read";

    // Each provider must implement the Provider interface
    public void initialize(CIMOMHandle cimomhandle) throws javax.wbem.cim.CIMException {
	this.cimomhandle = cimomhandle;
	logUtil = LogUtil.getInstance(cimomhandle);
        prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
    }
   
    public void cleanup() throws CIMException {
    } 

    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
	// The rights check runs before the try, so an authorization failure propagates exactly as
	// checkRights throws it instead of being rewrapped as NOT_SUPPORTED.
	prov_util.checkRights(PRINTER_MODIFY_RIGHT, op);
        try {
            String msg[] = { "createInstance for OwningPrintQueue" };
            logUtil.writeLog(PROVIDER_NAME, "LM_9406", "LM_9407", msg, "Error", false, 0, 0);
            // Thrown only to be caught just below, where it is rewrapped in a new NOT_SUPPORTED
            // exception built from it.
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Create Printer Queue Failed.");
        } 

        catch (Exception e) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, e);
        }
    }

    public void deleteInstance(CIMObjectPath op) throws CIMException {
	prov_util.checkRights(PRINTER_DELETE_RIGHT, op);
        try {
            String msg[] = { "deleteInstance for OwningPrintQueue" };
            logUtil.writeLog(PROVIDER_NAME, "LM_9410", "LM_9411", msg, "Error", false, 0, 0);
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Delete Queue Failed");
        } 
        catch (Exception e) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, e);
        }
    }
	
    // Solaris_OwningPrintQueue Provider section
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
	prov_util.checkRights(PRINTER_MODIFY_RIGHT, op);
        try {
            String msg[] = { "set Instance for Owning PrintQueue" };
            logUtil.writeLog(PROVIDER_NAME, "LM_9420", "LM_9420", msg, "Error", false, 0, 0);
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Set Instance Failed");
        } catch (Exception e) {
            // Here the caught exception is dropped, so the caller gets a bare
            // CIM_ERR_NOT_SUPPORTED without the message above.
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
        }

    }


    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
    String propertyList[], CIMClass cc) 
        throws CIMException {

       
        CIMObjectPath prt_queue = null;
        CIMObjectPath prt_job = null;
        String msg[] = { "getInstance for OwningPrintQueue" };
        try {
          // Scans every key of the request path; a later key with the same case-insensitive name
          // overwrites an earlier one. A missing Dependent leaves prt_job null, so the toString
          // below throws and the catch reports CIM_ERR_FAILED.
          Enumeration e = op.getKeys().elements();
          
          while(e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty)e.nextElement();
	    if (cp.getName().equalsIgnoreCase("Antecedent"))
	    	prt_queue = (CIMObjectPath)cp.getValue().getValue();
	    if (cp.getName().equalsIgnoreCase("Dependent"))
		prt_job = (CIMObjectPath)cp.getValue().getValue();
          }
          // The position is read from the Dependent path's text, not from the print system: the
          // characters after "QueuePosition=" up to the next ':' must parse as a decimal int, or
          // parseInt throws into the catch.
          String pos = parseJob_OBJ(prt_job.toString(),"QueuePosition=");	

          CIMInstance ci = cc.newInstance();
          ci.setProperty("Antecedent",
        	new CIMValue(prt_queue));
          ci.setProperty("Dependent",
        	new CIMValue(prt_job));
          ci.setProperty("QueuePosition",
        	new CIMValue(new UnsignedInt32(Integer.parseInt(pos))));
          logUtil.writeLog(PROVIDER_NAME, "LM_9425", "LM_9425",
          msg, "Success", false, 0, 0);
          // localOnly trims inherited members first; filterProperties then applies the property
          // list and the qualifier and class-origin flags.
          if (localOnly)
            ci = ci.localElements();
          return ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin);
      }  
      catch(Exception e) {
        // Any failure in parsing or building, a NullPointerException included, ends as one generic
        // CIM_ERR_FAILED, and the cause is not passed on.
        logUtil.writeLog(PROVIDER_NAME, "LM_9427", "LM_9428", msg, "Error", false, 0, 0);
        throw new CIMException(CIMException.CIM_ERR_FAILED, "getInstance Failed");
      }
  
    }

    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly, boolean includeQualifiers, 
    boolean includeClassOrigin,
    String propertyList[], CIMClass cc) 
        throws CIMException {

	Vector printSvcQ = new Vector();
        String msg[] = { "Enumeriating Print queue owners" };
        try {
            // Both buffers are loaded anew into each call's own prtbuff, before the count and the
            // job IDs are read from it.
            PrtBuff prtbuff = new PrtBuff();
            prtbuff.createPrtFile();
            prtbuff.createJobFile();
	    // One candidate association per job line; lines for which getPos answers "no jobs" are
	    // skipped, so the result can be shorter than num_lines.
	    int num_lines = prtbuff.getNumJobs();
            for (int lines = 0; lines < num_lines; lines++) {
            	CIMInstance ci = cc.newInstance();
            	CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
            	CIMObjectPath prt_job = new CIMObjectPath("Solaris_PrintJob");
            	CIMObjectPath prt_queue = new CIMObjectPath("Solaris_PrintQueue");
            	CIMObjectPath prt_queue_cop = new CIMObjectPath(prt_queue.getObjectName(), prt_queue.getNameSpace());
            	CIMObjectPath p_job_cop = new CIMObjectPath(prt_job.getObjectName(), prt_job.getNameSpace());
            	String jobId=prtbuff.getJob("ID", lines);
            	// The queue name is the ID text before its first '-', e.g. "lp1-42" gives "lp1".
            	// An ID with no '-' makes indexOf return -1 and substring throw, which aborts the
            	// whole enumeration.
            	int idx = jobId.indexOf('-',0);
            	String Q_name = jobId.substring(0,idx);
            	String pos = Solaris_PrtNative.getPos(Q_name, jobId);
            	// The match ignores case but compares the whole reply, so any other reply must be
            	// a decimal number for the parseInt below.
            	if (pos.equalsIgnoreCase("no jobs") != true) {
              		p_job_cop.addKey("SystemCreationClassName",
			      new CIMValue("Solaris_ComputerSystem"));
              		try {
                		p_job_cop.addKey("JobID",new CIMValue(jobId));
              		}
              		catch (Exception e) {
                		throw new CIMException(CIMException.CIM_ERR_FAILED, e);
              		}
              		// A failed host-name lookup is swallowed, leaving the job path without a
              		// SystemName key rather than failing the call.
              		try {
                		p_job_cop.addKey("SystemName",
			        new CIMValue(InetAddress.getLocalHost().getHostName()));
              		}
	      		catch (Exception e) {}
	      		p_job_cop.addKey("CreationClassName",
				new CIMValue("Solaris_PrintJob"));
	      		// The queue reference carries only QueueName; no creation-class or system keys are
	      		// added to it.
	      		prt_queue_cop.addKey("QueueName",
				new CIMValue(Q_name));

	      		ci.setProperty("Antecedent",
			    new CIMValue(prt_queue_cop));
	      		ci.setProperty("Dependent",
			    new CIMValue(p_job_cop));
	      		ci.setProperty("QueuePosition",
			    new CIMValue(new UnsignedInt32(Integer.parseInt(pos))));

	      		if (localOnly)
			ci = ci.localElements();
	      		printSvcQ.addElement(ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin));
	      		}
            	}
		// toArray fills the presized array, so an empty job list yields a zero-length array, not
		// null.
		CIMInstance[] ciArray = new CIMInstance[printSvcQ.size()];
                printSvcQ.toArray(ciArray);
                return ciArray;
        	} 
        
		catch(Exception e) {
        		logUtil.writeLog(PROVIDER_NAME, "LM_9427", "LM_9428", msg, "Error", false, 0, 0);
        		throw new CIMException(CIMException.CIM_ERR_FAILED, "Enumerate Instances Failed");
		}


    }


    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) 
        throws CIMException {

	String msg[] = { "Enumerating Print Queue Owners" };
	Vector printSvcQ = new Vector();
	try {
            PrtBuff prtbuff = new PrtBuff();
            prtbuff.createPrtFile();
            prtbuff.createJobFile();
	    int num_lines =prtbuff.getNumJobs();
            for (int lines = 0; lines < num_lines; lines++) {

		CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
	    	CIMObjectPath p_job = new CIMObjectPath("Solaris_PrintJob");
	    	CIMObjectPath prt_queue = new CIMObjectPath("Solaris_PrintQueue");
	    	CIMObjectPath p_job_cop = new CIMObjectPath(p_job.getObjectName(), p_job.getNameSpace());
	    	CIMObjectPath prt_queue_cop = new CIMObjectPath(prt_queue.getObjectName(), prt_queue.getNameSpace());

            	CIMInstance ci = cc.newInstance();
	    	String jobId=prtbuff.getJob("ID", lines);
	    	int idx = jobId.indexOf('-',0);
	    	String Q_name = jobId.substring(0,idx);
	    	String pos = Solaris_PrtNative.getPos(Q_name, jobId);

            	if (pos.equalsIgnoreCase("no jobs") != true) {
              		p_job_cop.addKey("SystemCreationClassName",
			      new CIMValue("Solaris_ComputerSystem"));
              		// Unlike enumerateInstances, this job path also carries QueuePosition as a
              		// key, which is what getInstance reads back from the Dependent path's text.
              		p_job_cop.addKey("QueuePosition",
			      new CIMValue(new UnsignedInt32(Integer.parseInt(pos))));
              		try {
                		p_job_cop.addKey("JobID",new CIMValue(jobId));
              		}
              		catch (Exception e) {
                		throw new CIMException(CIMException.CIM_ERR_FAILED, e);
              		}
              		try {
                		p_job_cop.addKey("SystemName",
			        new CIMValue(InetAddress.getLocalHost().getHostName()));
              		}
	      		catch (Exception e) {}
	      		p_job_cop.addKey("CreationClassName",
				new CIMValue("Solaris_PrintJob"));
	      		prt_queue_cop.addKey("QueueName",
				new CIMValue(Q_name));

	      		cop.addKey("Antecedent",
			    new CIMValue(prt_queue_cop));
	      		cop.addKey("Dependent",
			    new CIMValue(p_job_cop));

	      		// QueuePosition is also added to the association path itself, alongside Antecedent
	      		// and Dependent.
	      		cop.addKey("QueuePosition",
			    new CIMValue(new UnsignedInt32(Integer.parseInt(pos))));
              		printSvcQ.addElement(cop);
	      		}
            	}
		CIMObjectPath[] copArray = new CIMObjectPath[printSvcQ.size()];
            	printSvcQ.toArray(copArray);
            	return copArray;
		
	}
        catch(Exception e) {
                logUtil.writeLog(PROVIDER_NAME, "LM_9427","LM_9428", msg, "Error", false, 0, 0);
                throw new CIMException(CIMException.CIM_ERR_FAILED,"Enumerate Instances Failed");
        }

    }

    /**
     * Queries are not evaluated; null is returned for every call.
     */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc) {
       return null;
    }
    /**
     * Returns the text that follows the first occurrence of key, up to the next ':'. key must
     * occur in path, and a ':' must follow it. Otherwise substring throws. For example,
     * "QueuePosition=42:,JobID" with key "QueuePosition=" gives "42".
     */
    public static String parseJob_OBJ(String path, String key) {
	// If key is absent, Q_idx is -1 and the cut starts at key.length() - 1 instead of failing; for
	// "QueuePosition=" (14 characters) that is index 13.
	int Q_idx = path.indexOf(key, 0);
	int len = key.length();

	String pos = "";
	pos = path.substring(Q_idx+len);
	// With no ':' after the key, indexOf gives -1 and substring(0, -1) throws
	// StringIndexOutOfBoundsException.
	Q_idx = pos.indexOf(":");
	pos = pos.substring(0,Q_idx);
	
	return pos;
    }

}
