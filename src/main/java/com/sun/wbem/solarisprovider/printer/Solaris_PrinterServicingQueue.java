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
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;

/**
 * CIM provider for the association between a Solaris_Printer and its Solaris_PrintQueue. It only
 * reads: create, delete and set always throw, and execQuery returns null.
 */
public class Solaris_PrinterServicingQueue
	 implements InstanceProvider, Authorizable
{

    // Handle to the CIMOM this provider works in.
    //
    private CIMOMHandle cimomhandle = null;
    private String dummy  = null;
    LogUtil logUtil = null;
    private ProviderUtility prov_util = null;
    private String PROVIDER_NAME = "Solaris_PrinterServicingQueue";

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

	CIMObjectPath printer = null;
    CIMObjectPath prt_queue = null;
	String msg[] = {"getInstance for PrinterServicingQueue"};

	try {
		// Only the Antecedent and Dependent keys are read, and their names are matched without
		// regard to case. If a key is missing, its reference stays null and is copied into the
		// instance as null.
		Enumeration e = objectPath.getKeys().elements();
		while ( e.hasMoreElements() ){
			CIMProperty cp = ( CIMProperty ) e.nextElement();
			if  ( cp.getName().equalsIgnoreCase( "Antecedent") ) {
			  // The cast expects the key to hold a reference value. Any other type throws, and the
			  // catch below reports it as CIM_ERR_FAILED.
			  printer = ( CIMObjectPath ) cp.getValue().getValue();
			}
			if  ( cp.getName().equalsIgnoreCase( "Dependent") ) {
			  prt_queue = ( CIMObjectPath ) cp.getValue().getValue();
			}
		}

		/* Set the properties */
		CIMInstance ci = cimClass.newInstance();
		ci.setProperty("Antecedent", new CIMValue(printer));
		ci.setProperty("Dependent", new CIMValue(prt_queue));
		// The local flag and the property list are not applied here. The instance is returned with
		// both references set.
		logUtil.writeLog(PROVIDER_NAME, "LM_9437", "LM_9438", msg, "Success",
         false,0,0);
		return( ci );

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
    String  msg[] = {"enumeriating instances for PritnerServicingQueue"};

    try {
        /* Load the printer list, into this call's own buffer */
        PrtBuff prtbuff = new PrtBuff();
        prtbuff.createPrtFile();

        // When there are no printers the loop never runs and an empty array is returned, not null.
        int num_lines = prtbuff.getNumPrinters();
	    for (int lines=0; lines < num_lines; lines++)
        {
		   /* Set the properties */
		   CIMInstance ci = cimClass.newInstance();
           // These throwaway paths exist only to supply a class name and namespace to the keyed
           // copies built on the next lines.
           CIMObjectPath printer = new  CIMObjectPath("Solaris_Printer");
           CIMObjectPath prt_queue = new CIMObjectPath("Solaris_PrintQueue");
           CIMObjectPath printer_cop = new CIMObjectPath( printer.getObjectName(), printer.getNameSpace());
           CIMObjectPath prt_queue_cop = new CIMObjectPath( prt_queue.getObjectName(), prt_queue.getNameSpace());
           String printerName = prtbuff.getPrinter(lines);

           /* populate the printer keys */
           printer_cop.addKey("SystemCreationClassName", new CIMValue("Solaris_ComputerSystem"));
		   try {
		   	// Each printer name serves both as the printer DeviceID and as the queue Name, which
		   	// is what ties the two ends together.
		   	printer_cop.addKey("DeviceID",  new CIMValue(printerName));
		   } catch ( Exception e ) {
            // This CIMException is caught by the outer handler and replaced by the generic
            // "Enumerate Instances Failed".
            throw ( new CIMException( "CIM_ERR_FAILED", e ) );
		   }

		   try {
		   	// If the host name lookup fails, the SystemName key is simply left out and the entry
		   	// is still produced.
		   	printer_cop.addKey("SystemName", new CIMValue( InetAddress.getLocalHost().getHostName() ) );
		   }  catch (Exception e ) {
		   }

		   printer_cop.addKey("CreationClassName", new CIMValue("Solaris_Printer"));

           /* populate the print queue keys */
           prt_queue_cop.addKey("Name",  new CIMValue(printerName));

          /* finally populate the Keys - Dependent and Antecedent */
		  ci.setProperty("Antecedent", new CIMValue(printer_cop));
		  ci.setProperty("Dependent", new CIMValue(prt_queue_cop));

          /* Process Property List and add the Instance */
          printSvcQ.addElement(ci.filterProperties(propertyList,
                includeQualifiers, includeClassOrigin));
         }

        // Sizing the array to the vector lets toArray fill it in place, so the Vector is returned
        // in typed form.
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
        String  msg[] = {"enumerating instances for PrinterServicingQueue"};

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
        	    CIMObjectPath printer = new  CIMObjectPath("Solaris_Printer");
                CIMObjectPath prt_queue = new CIMObjectPath("Solaris_PrintQueue");

               	CIMObjectPath printer_cop = new CIMObjectPath( printer.getObjectName(), printer.getNameSpace());
               	CIMObjectPath prt_queue_cop = new CIMObjectPath( prt_queue.getObjectName(), prt_queue.getNameSpace());

                String printerName = prtbuff.getPrinter(lines);

           	    /* populate the printer keys */
           	    printer_cop.addKey("SystemCreationClassName", new CIMValue("Solaris_ComputerSystem"));
			    try {
			   	printer_cop.addKey("DeviceID",  new CIMValue(printerName));
			    } catch ( Exception e ) {
			   	// Caught by the outer handler, which logs it and rethrows it as a plain
			   	// CIM_ERR_FAILED.
			   	throw ( new CIMException( "CIM_ERR_FAILED", e ) );
			    }

			    try {
			   	// The SystemName key is optional here as well, so a failed host lookup still
			   	// yields the path.
			   	printer_cop.addKey("SystemName", new CIMValue( InetAddress.getLocalHost().getHostName() ) );
			    }  catch (Exception e ) {
			    }

			    printer_cop.addKey("CreationClassName", new CIMValue("Solaris_Printer"));

            /* populate the print queue keys */
            prt_queue_cop.addKey("Name",  new CIMValue(printerName));

            /* Fill up the path */
			cop.addKey("Antecedent",new CIMValue(printer_cop));
            cop.addKey("Dependent", new CIMValue(prt_queue_cop));

            // Paths are returned in the order of the printer list, one per printer.
            printSvcQ.addElement( cop );
         }

        CIMObjectPath[] copArray = new CIMObjectPath[ printSvcQ.size() ];
        printSvcQ.toArray ( copArray );

        return ( copArray );

	} catch ( Exception e ) {
		logUtil.writeLog(PROVIDER_NAME, "LM_9439", "LM_9440",msg, "Error", false,0,0);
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
        // A null return means the CIMOM gets no query results from this provider.
        return ( null );
    }
}
