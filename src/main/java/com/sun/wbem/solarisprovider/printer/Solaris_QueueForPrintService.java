package com.sun.wbem.solarisprovider.printer;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;

/**
 * CIM provider for the association between a Solaris_PrintQueue and its Solaris_PrintService.
 * getInstance also reports whether the queue is accepting requests.
 */
public class Solaris_QueueForPrintService
    implements InstanceProvider, Authorizable
{

    // Handle to the CIMOM this provider works in.
    //
    private CIMOMHandle cimomhandle = null;
	private String dummy  = null;
    LogUtil logUtil = null;
    private ProviderUtility prov_util = null;
    private String PROVIDER_NAME = "Solaris_QueueForPrintService";

	 public static final String PRINTER_MODIFY_RIGHT = "solaris.admin.printer.modify";
	public static final String PRINTER_DELETE_RIGHT = "solaris.admin.printer.delete";
	public static final String PRINTER_READ_RIGHT = "solaris.admin.printer.read";

    /**
      * Called by CIMOM to give the provider a handle to use to call
      * back to the CIMOM
      *
      * @param the CIMOMHandle that allows a provider to call back
      * to the CIMOM
      */
    public void initialize(CIMOMHandle cimomhandle)
    throws CIMException
    {
        this.cimomhandle = cimomhandle;

        logUtil = LogUtil.getInstance(cimomhandle);
        prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
    }

    /**
     * This method is called by CIMOM so that the provider gets notified
     * of start of unloading
     */
    public void cleanup()
    throws CIMException
    {
    }

    /**
     * Not supported.
     * @param   objPath    the CIMOP name of instance to be written
     * @param   instance   instance to be written
     * @exception CIMException  not supported
     */
    public CIMObjectPath createInstance(CIMObjectPath objPath,
        CIMInstance instance)
        throws CIMException
    {
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

    /**
     * Not supported.
     * @param   objPath    the CIMOP name of instance be deleted
     * @exception CIMException  not supported
     */
    public void deleteInstance(CIMObjectPath objPath)
        throws CIMException
    {
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

    /**
     * Not supported.
     * @param   objPath    the CIMOP name of instance to be set
     * @param   instance   instance to be set
     * @exception CIMException  not supported
     */
    public void setInstance(CIMObjectPath objPath, CIMInstance instance)
        throws CIMException
    {
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

   /**
     * Get the CIM property value.
     * @param   objectPath   the CIMOP name of instance to be fetched
     * @param   localOnly    whether to return all values or only the set values
     * @param   includeQualifiers   whether to get the qualifiers
     * @param   includeClassOrigin  whether to get the class origin
     * @param   propertyList        whether to get a particular set of properties
     * @return  the required CIM instance
     * @exception CIMException from CIMOM
     */
    public CIMInstance getInstance(CIMObjectPath objectPath,
        boolean localOnly, boolean includeQualifiers,
        boolean includeClassOrigin, String[] propertyList, CIMClass cimClass)
        throws CIMException {

	CIMObjectPath prt_queue = null;
    CIMObjectPath p_service = null;
		String msg[] = {"getInstance for QueueForPrintService"};

	try {
		Enumeration e = objectPath.getKeys().elements();
		while ( e.hasMoreElements() ){
			CIMProperty cp = ( CIMProperty ) e.nextElement();
			if  ( cp.getName().equalsIgnoreCase( "Antecedent") ) {
			  p_service = ( CIMObjectPath ) cp.getValue().getValue();
			}
			if  ( cp.getName().equalsIgnoreCase( "Dependent") ) {
			  prt_queue = ( CIMObjectPath ) cp.getValue().getValue();
			}
		}

		/* Set the properties */
		CIMInstance ci = cimClass.newInstance();
		ci.setProperty("Antecedent", new CIMValue(p_service));
		ci.setProperty("Dependent", new CIMValue(prt_queue));


		/* check if the queue is accepting requests */
		boolean accepting = false;
		// Reads the queue name from the text form of the Dependent reference. A null Dependent
		// throws here and the call fails.
		String Q_name = parseQueueOBJ(prt_queue.toString(), "DeviceID=");
		accepting = IsQueueAccepting(Q_name);
		// Answered by running lpstat, so every getInstance call starts a process.
		ci.setProperty("QueueAcceptingFromService", new CIMValue( new Boolean (accepting)));

		logUtil.writeLog(PROVIDER_NAME, "LM_9437", "LM_9438", msg, "Success",
         false,0,0);
		// localElements runs before filtering, so the property list only trims whatever is still
		// local.
		if ( localOnly == true ) {
			ci = ci.localElements();
		}

		return( ci.filterProperties(propertyList, includeQualifiers,
	    	    includeClassOrigin) );

	} catch ( Exception e ) {
		logUtil.writeLog(PROVIDER_NAME, "LM_9439", "LM_9440",msg, "Error",
         false, 0, 0);
		throw new CIMException("CIM_ERR_FAILED",
				"getInstance Failed");
	}
    }

    /**
     * @param   objPath    the CIMOP name of instance to be fetched
     * @param   localOnly    whether to return all values or only the set values
     * @param   includeQualifiers   whether to get the qualifiers
     * @param   includeClassOrigin  whether to get the class origin
     * @param   propertyList        whether to get a particular set of properties
     * @return  the required CIM instances
     * @exception CIMException from CIMOM
     */
    public CIMInstance[] enumerateInstances(CIMObjectPath objPath,
	    boolean localOnly, boolean includeQualifiers,
	    boolean includeClassOrigin, String[] propertyList, CIMClass cimClass)
	    throws CIMException {


	Vector printSvcQ = new Vector();
	String  msg[] = {"enumerating Instances for QueueForPrintService"};

    try {
        /* Load the printer list, into this call's own buffer */
        PrtBuff prtbuff = new PrtBuff();
        prtbuff.createPrtFile();

        int num_lines = prtbuff.getNumPrinters();
	    for (int lines=0; lines < num_lines; lines++)
        {

		   /* Set the properties */
		   CIMInstance ci = cimClass.newInstance();
           // In this class Antecedent is the queue and Dependent is the service, the reverse of
           // getInstance, which reads the service from Antecedent.
           CIMObjectPath p_service = new CIMObjectPath("Solaris_PrintService");
           CIMObjectPath prt_queue = new CIMObjectPath("Solaris_PrintQueue");
           CIMObjectPath p_service_cop = new CIMObjectPath( p_service.getObjectName(), p_service.getNameSpace());
           CIMObjectPath prt_queue_cop = new CIMObjectPath( prt_queue.getObjectName(), prt_queue.getNameSpace());
           String printerName = prtbuff.getPrinter(lines);
           /* populate the printService keys */
           p_service_cop.addKey("SystemCreationClassName", new CIMValue("Solaris_ComputerSystem"));
		   try {
		   	p_service_cop.addKey("DeviceID",  new CIMValue(printerName));
		   } catch ( Exception e ) {
            throw ( new CIMException( "CIM_ERR_FAILED", e ) );
		   }

           // Adds the same key and value as the first addKey above.
           p_service_cop.addKey("SystemCreationClassName", new CIMValue("Solaris_ComputerSystem"));
		   try {
		   	// The SystemName key is left out if the local host name cannot be resolved.
		   	p_service_cop.addKey("SystemName", new CIMValue( InetAddress.getLocalHost().getHostName() ) );
		   }  catch (Exception e ) {
		   }

		   p_service_cop.addKey("CreationClassName", new CIMValue("Solaris_PrintService"));

           /* populate the print queue keys */
           prt_queue_cop.addKey("Name",  new CIMValue(printerName));

          /* finally populate the Keys - Associator */
		  ci.setProperty("Antecedent", new CIMValue(prt_queue_cop));
		  ci.setProperty("Dependent", new CIMValue(p_service_cop));

		   // QueueAcceptingFromService is never set during enumeration. Only the two references
		   // are filtered.
		   if ( localOnly == true ) {
			ci = ci.localElements();
		   }

          /* Process Property List and add the Instance */
          printSvcQ.addElement(ci.filterProperties(propertyList,
                includeQualifiers, includeClassOrigin));
         }

        // When there are no printers, the result is an empty array.
        CIMInstance [] ciArray = new CIMInstance [ printSvcQ.size() ];
        printSvcQ.toArray ( ciArray );
        return ( ciArray );

	} catch ( Exception e ) {
		logUtil.writeLog(PROVIDER_NAME, "LM_9439", "LM_9440",msg, "Error", false, 0, 0);
		throw new CIMException("CIM_ERR_FAILED",
				"Enumerate Instances Failed");
	}
	}

    /**
     * Enumerating instance names
     * @param   objPath    the CIMOP name of the class to enumerate
     * @return  the object paths of the instances
     * @exception CIMException from CIMOM
     */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath objPath,
		    CIMClass cimClass) throws CIMException
	{
        Vector printSvcQ = new Vector();
        String  msg[] = {"Enumerating Instances for QueueForPrintService"};

        try {
            /* Get the  object for Printers */
            PrtBuff prtbuff = new PrtBuff();
            prtbuff.createPrtFile();

            int num_lines = prtbuff.getNumPrinters();
	        for (int lines=0; lines < num_lines; lines++)
            {
                /* Create a skeleton the path */
		        CIMObjectPath cop = new CIMObjectPath(objPath.getObjectName(),
                        objPath.getNameSpace());

        	    CIMObjectPath p_service = new  CIMObjectPath("Solaris_PrintService");
                CIMObjectPath prt_queue = new CIMObjectPath("Solaris_PrintQueue");

               	CIMObjectPath p_service_cop = new CIMObjectPath( p_service.getObjectName(), p_service.getNameSpace());
               	CIMObjectPath prt_queue_cop = new CIMObjectPath( prt_queue.getObjectName(), prt_queue.getNameSpace());

                String printerName = prtbuff.getPrinter(lines);

           	    /* populate the printService keys */
           	    p_service_cop.addKey("SystemCreationClassName", new CIMValue("Solaris_ComputerSystem"));
			    try {
			   	p_service_cop.addKey("DeviceID",  new CIMValue(printerName));
			    } catch ( Exception e ) {
			   	throw ( new CIMException( "CIM_ERR_FAILED", e ) );
			    }

				try {
					p_service_cop.addKey("SystemName",new CIMValue(InetAddress.getLocalHost().getHostName()));
				} catch (Exception e) {
				}


			    p_service_cop.addKey("CreationClassName", new CIMValue("Solaris_PrintService"));

				/* populate the print queue */
				prt_queue_cop.addKey("Name",  new CIMValue( printerName ));

				/* Fill up the path */
				cop.addKey("Antecedent",new CIMValue(prt_queue_cop));
				cop.addKey("Dependent",new CIMValue(p_service_cop));

				printSvcQ.addElement( cop );
        }

        CIMObjectPath[] copArray = new CIMObjectPath[ printSvcQ.size() ];
        printSvcQ.toArray ( copArray );

        return ( copArray );

	} catch ( Exception e ) {
		logUtil.writeLog(PROVIDER_NAME, "LM_9439", "LM_9440",msg, "Error", false, 0, 0);
		throw new CIMException("CIM_ERR_FAILED",
				"Enumerate Instances Failed");
	    }

	}

    /**
     * Querying a instance; not implemented.
     * @param   path           the object path
     * @param   queryString    the query string
     * @param   queryLanguage the query language
     * @return  always null
     */
    public CIMInstance [] execQuery(CIMObjectPath path,
        String queryString,
        String queryLanguage, CIMClass cimClass)
	{
        return ( null );
    }

    /* Runs lpstat -a for the queue and checks whether the reply says "not" accepting */
    public static synchronized boolean IsQueueAccepting(String Q_name){

		// Every call uses this one fixed path, so calls run one at a time.
		String Q_file = "/usr/sadm/mof/qready.out";
		String buff = null;

		try {
			Process p1 = Runtime.getRuntime().exec(
				new String[] {"lpstat", "-a", Q_name});
			InputStream in = p1.getInputStream();

			// Opening the writer with append false empties the file before the reader opens it.
			// The reader therefore sees only this run's output.
			FileWriter fp = new FileWriter(Q_file, false);
			BufferedReader q_in = new BufferedReader( new FileReader(Q_file));

			int c;
			// Copies lpstat output one character at a time. Only the first line is examined
			// afterwards.
			while ((c=in.read()) != -1)
				fp.write((char)c);
			fp.flush();
			fp.close();
			in.close();
			// With no output the result is false, and the file is left in place.
			if ((buff = q_in.readLine()) == null)
				return false;

			// The check only succeeds when "not" appears after the first character. A line that
			// starts with "not" is treated as accepting.
			if (buff.indexOf("not", 0) > 0) {
				q_in.close();
				File f = new File(Q_file);
				if (f.exists())
	 				f.delete();

				return false;
			}
			else
	            q_in.close();

			File f = new File(Q_file);
			if (f.exists()) {
				f.delete();
			}
		} catch (IOException e) {
			 System.err.println(e);
			 return(false);
		}
		// Any first line without "not" after position 0 counts as accepting.
		return (true);
     }

	/* Extracts the value following the given key from the object path text, up to the next ':' */
	public static String parseQueueOBJ (String path, String key){

		// If the key is absent, Q_idx is -1 and slicing starts just before where the key would
		// end.
		int Q_idx = path.indexOf(key, 0);
		int len = key.length();
		String Q=null, Q2=null;

		// The value must be followed by ':'. Otherwise substring throws.
		Q = path.substring(Q_idx+len);
		Q_idx = Q.indexOf(":");
		Q = Q.substring(0, Q_idx);
		// Quotes become spaces and are then trimmed. For example, DeviceID="lp1": yields lp1.
		Q2 = Q.replace('"', ' ');
		Q2 = Q2.trim();
		return Q2;
	}
}
