/*
 * Serves read-only CIM instances of print jobs. Job IDs come from a PrtBuff job buffer loaded per
 * enumeration, and the queue name is each ID's prefix before its first '-'. Size, owner and
 * origination come from Solaris_PrtNative.getQ keyed by job ID, while status, description and
 * caption are looked up by queue name, so jobs in the same queue share them. getInstance does the
 * same lookups for the single job named by the path's JobID and QueueName keys. Create, delete and
 * set fail with CIM_ERR_NOT_SUPPORTED without any rights check.
 */
package com.sun.wbem.solarisprovider.printer;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;

public class Solaris_PrintJob implements
	InstanceProvider,
	Authorizable {
    
    private CIMOMHandle cimomhandle = null;
    private String start = null;
    LogUtil logUtil = null;
    private ProviderUtility prov_util = null;
    private String PROVIDER_NAME = "Solaris_PrintJob";   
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
	// Fails before any logging or rights check, unlike the association provider's write methods.
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    public void deleteInstance(CIMObjectPath op) throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }
	
    // Solaris_PrintJob Provider section
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }


    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
    String propertyList[], CIMClass cc) 
        throws CIMException {

       
    	String msg[] = { "getInstance for PrintJob" };
	// The keys are this request's own: a key the path lacks stays null.
	String jobId = null;
	String Q_name = null;
	try {
	  // Keys are matched case-insensitively; any other keys in the path are ignored.
	  Enumeration e = op.getKeys().elements();

          while(e.hasMoreElements()) {
            CIMProperty cp = (CIMProperty)e.nextElement();
            if (cp.getName().equalsIgnoreCase("JobID"))
                jobId = (String)cp.getValue().getValue();
            if (cp.getName().equalsIgnoreCase("QueueName"))
                Q_name = (String)cp.getValue().getValue();
            }
	    // These native lookups use jobId alone; the size reply must parse as a decimal int or the
	    // catch below reports CIM_ERR_FAILED.
	    String size = Solaris_PrtNative.getQ("size",jobId);
	    String owner = Solaris_PrtNative.getQ("owner", jobId);
	    String origination = Solaris_PrtNative.getQ("origination", jobId);
	    CIMInstance ci = cc.newInstance();
	    ci.setProperty("JobSize",
	    	new CIMValue(new UnsignedInt32(Integer.parseInt(size))));
	    ci.setProperty("JobOrigination",
	    	new CIMValue(origination));
	    ci.setProperty("Owner",
	    	new CIMValue(owner));
	    ci.setProperty("QueueName",
	    	new CIMValue(Q_name));
	    ci.setProperty("JobID",
	    	new CIMValue(jobId));

	    // The queue's status code is read with the "Description" selector; a null reply defaults
	    // to "2", and the resulting text is handed to UnsignedInt16, whose failure also lands in
	    // the catch.
	    String stat = Solaris_PrtNative.getPrtStat(Q_name, "Description");
	    if (stat == null)
	    	stat="2";
	    ci.setProperty("PrintJobStatus",
	    	new CIMValue(new UnsignedInt16(stat)));
	    ci.setProperty("Description",
	    	new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Description")));
	    ci.setProperty("Status",
	    	new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Status")));
	    // Status and JobStatus both receive the same getInfo(Q_name, "Status") reply.
	    ci.setProperty("JobStatus",
	    	new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Status")));
	    ci.setProperty("Caption",
	    	new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Caption")));
		ci.setProperty("Name",
			new CIMValue(jobId));
	    ci.setProperty("SystemCreationClassName",
		new CIMValue("Solaris_ComputerSystem"));
	    // Here a failed host-name lookup fails the whole request, whereas enumerateInstanceNames
	    // only drops the SystemName key.
	    try {
	      ci.setProperty("SystemName",
		new CIMValue(InetAddress.getLocalHost().getHostName()));
	    }
	    catch (Exception ex) {
		// This CIM_ERR_FAILED is caught by the outer catch and replaced with the generic
		// "getInstance Failed" error.
		throw new CIMException(CIMException.CIM_ERR_FAILED);
	    }
	    ci.setProperty("QueueCreationClassName",
				new CIMValue("Solaris_PrintQueue"));
	    logUtil.writeLog(PROVIDER_NAME, "LM_9429", "LM_9430", msg, "Success", false, 0, 0);
	    // The instance is returned as built: localOnly, propertyList and the qualifier flags are
	    // not applied here, unlike in enumerateInstances.
	    return ci;
	}
	catch(Exception e) {
        	logUtil.writeLog(PROVIDER_NAME, "LM_9431", "LM_9432", msg, "Error", false, 0, 0);
        	throw new CIMException(CIMException.CIM_ERR_FAILED, "getInstance Failed");
	}
    }

    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly, boolean includeQualifiers, 
    boolean includeClassOrigin,
    String propertyList[], CIMClass cc) 
        throws CIMException {

	String msg[] = { "Enumerating Print Jobs" };
       	try {
	    Vector printInstances = new Vector();
            // The job buffer is each enumeration's own, loaded before getNumJobs and getJob read it.
            PrtBuff prtbuff = new PrtBuff();
            // Only createJobFile is called before getNumJobs, not createPrtFile as the association
            // provider does.
            prtbuff.createJobFile();
	    int num_lines =prtbuff.getNumJobs();
            for (int lines = 0; lines < num_lines; lines++) {
		if (num_lines != 0) {
	    		CIMInstance ci = cc.newInstance();
	    		String jobId=prtbuff.getJob("ID", lines);
	    		// A job ID without '-' makes substring(0, -1) throw, which aborts the enumeration
	    		// and discards any instances already built.
	    		int idx = jobId.indexOf('-',0);
	    		String Q_name = jobId.substring(0,idx);

	    		// Each job costs three getQ calls plus four per-queue lookups; the size reply must
	    		// be a decimal int.
	    		String size = Solaris_PrtNative.getQ("size", jobId);
	    		String owner = Solaris_PrtNative.getQ("owner", jobId);
	    		String origination = Solaris_PrtNative.getQ("origination", jobId);
	    		ci.setProperty("JobSize",
	    			new CIMValue(new UnsignedInt32(Integer.parseInt(size))));
	    		ci.setProperty("JobOrigination",
	    			new CIMValue(origination));
	    		ci.setProperty("Owner",
	    			new CIMValue(owner));
	    		ci.setProperty("QueueName",
	    			new CIMValue(Q_name));
	    		ci.setProperty("JobID",
	    			new CIMValue(jobId));

	    		String stat = Solaris_PrtNative.getPrtStat(Q_name, "Description");
	    		if (stat == null)
	    			stat="2";
	    		ci.setProperty("PrintJobStatus",
	    			new CIMValue(new UnsignedInt16(stat)));
			ci.setProperty("Description",
	    			new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Description")));
	    		ci.setProperty("Status", new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Status")));
	    		ci.setProperty("JobStatus",
	    			new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Status")));
	    		ci.setProperty("Caption",
	    			new CIMValue(Solaris_PrtNative.getInfo(Q_name, "Caption")));
			ci.setProperty("Name",
				new CIMValue(jobId));
			ci.setProperty("SystemCreationClassName",
				new CIMValue("Solaris_ComputerSystem"));
        		// No local catch here: a failed host lookup ends the whole enumeration in the
        		// catch below.
        		ci.setProperty("SystemName",
                		new CIMValue(InetAddress.getLocalHost().getHostName()));
			ci.setProperty("QueueCreationClassName",
				new CIMValue("Solaris_PrintQueue"));

			if (localOnly)
				ci = ci.localElements();
			printInstances.addElement(ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin)); 
			}
		}
		CIMInstance[] ciArray = new CIMInstance[printInstances.size()];
            	printInstances.toArray(ciArray);
		return ciArray;
		}
        

	catch(Exception e) {
        	logUtil.writeLog(PROVIDER_NAME, "LM_9431", "LM_9432", msg, "Error", false, 0, 0);
        	throw new CIMException(CIMException.CIM_ERR_FAILED, "Enumerate Instances Failed");
	}


    }


    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc) 
        throws CIMException {

        String msg[] = { "Enumerating Print Jobs" };
	try {
		Vector printInstances = new Vector();
		PrtBuff prtbuff = new PrtBuff();
		prtbuff.createJobFile();
		int num_lines = prtbuff.getNumJobs();
		for (int lines = 0; lines < num_lines; lines++) {
			if (num_lines != 0) {
				// Each path gets JobID, QueueName, SystemCreationClassName, SystemName when the
				// host lookup succeeds, and QueueCreationClassName; no native job lookup is made,
				// so names are cheaper than full instances.
				CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
				try {
					String jobId=prtbuff.getJob("ID", lines);
					int idx = jobId.indexOf('-',0);
					String Q_name = jobId.substring(0,idx);
					cop.addKey("JobID", new CIMValue(jobId));
					cop.addKey("QueueName", new CIMValue(Q_name));
				}
				catch(Exception e) {
					// The outer catch replaces this with the generic enumeration error, so the
					// wrapped cause does not reach the caller.
					throw new CIMException(CIMException.CIM_ERR_FAILED,e);
				}
				cop.addKey("SystemCreationClassName", new CIMValue("Solaris_ComputerSystem"));
				try {
					cop.addKey("SystemName",new CIMValue(InetAddress.getLocalHost().getHostName()));
				}
				catch(Exception e) {}
				cop.addKey("QueueCreationClassName",new CIMValue("Solaris_PrintQueue"));
				printInstances.addElement(cop);
			}
		}
		CIMObjectPath[] copArray = new CIMObjectPath[printInstances.size()];
		printInstances.toArray(copArray);
		return copArray;

        } 
	
	catch(Exception e) {
                logUtil.writeLog(PROVIDER_NAME, "LM_9431","LM_9432", msg, "Error", false, 0, 0);
                throw new CIMException(CIMException.CIM_ERR_FAILED,"Enumerate Instances Failed");
        }

    }


    /**
     * Maps an abbreviated English month name, trimmed and case-insensitive, to a zero-based
     * Calendar month: "jan" gives 0 and " Dec " gives 11. Any other text, full names like "March"
     * included, falls back to 1, the same as "Feb".
     */
    private int convertMonth(String month) {
	int retMonth = 1;
	month = month.trim();
	if (month.equalsIgnoreCase("Jan")) {
	    retMonth = 0;
	}
	else if (month.equalsIgnoreCase("Feb")) {
	    retMonth = 1;
	}
	else if (month.equalsIgnoreCase("Mar")) {
	    retMonth = 2;
	}
	else if (month.equalsIgnoreCase("Apr")) {
	    retMonth = 3;
	}
	else if (month.equalsIgnoreCase("May")) {
	    retMonth = 4;
	}
	else if (month.equalsIgnoreCase("Jun")) {
	    retMonth = 5;
	}
	else if (month.equalsIgnoreCase("Jul")) {
	    retMonth = 6;
	}
	else if (month.equalsIgnoreCase("Aug")) {
	    retMonth = 7;
	}
	else if (month.equalsIgnoreCase("Sep")) {
	    retMonth = 8;
	}
	else if (month.equalsIgnoreCase("Oct")) {
	    retMonth = 9;
	}
	else if (month.equalsIgnoreCase("Nov")) {
	    retMonth = 10;
	}
	else if (month.equalsIgnoreCase("Dec")) {
	    retMonth = 11;
	}

	return retMonth;
    }

    /**
     * Builds a Calendar from text like "Mar 05 14:30": the first space-separated token is the
     * month, and each later token is split on ':' into day, hour and minute, so that example sets
     * March 5, 14:30. Seconds and milliseconds keep the current time's values, since this set call
     * leaves them untouched. With fewer than four fields, or a number that fails to parse, the
     * current date and time come back; a fifth field overflows date and is caught silently.
     */
    private Calendar convertDate(String start) {

	Calendar cal = Calendar.getInstance();
	StringTokenizer st = new StringTokenizer(start," ");
	String date[] =
	    {
		"Jan",
		"01",
		"00",
		"00"
	    };

	int count = 0;
	// The input carries no year, so the current one is used; text from a past year's December read
	// in January lands in the wrong year.
	int current_yr = cal.get(Calendar.YEAR);

        try {
	    while (st.hasMoreTokens()){
		String token = st.nextToken();
		if (count < 1) {
			date[count] = token;
			count++;
		}
		else { 
			StringTokenizer stc = new StringTokenizer(token,":");
			while (stc.hasMoreTokens()) {
				date[count] = stc.nextToken();
				count++;
			}
		}
	    }

	    // date holds month, day, hour, minute
	    if (count == 4) {
		cal.set(current_yr, convertMonth(date[0]),Integer.parseInt(date[1]),Integer.parseInt(date[2]),Integer.parseInt(date[3]));
	    }
	}

	catch (Exception e) {
	}

	return cal;
    } 

    /**
     * Queries are not evaluated; null is returned for every call.
     */
    public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc) {
       return null;
    }
}
