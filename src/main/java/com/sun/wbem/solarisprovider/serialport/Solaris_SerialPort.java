package com.sun.wbem.solarisprovider.serialport;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.ByteArrayInputStream;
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
import javax.wbem.client.CIMProviderException;
import javax.wbem.provider.Authorizable;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * Solaris_SerialPort provider class for Solaris
 * <p>
 */
public class Solaris_SerialPort implements InstanceProvider, 
  MethodProvider, Authorizable {

    public static final String SERIAL_MODIFY_RIGHT =
	"solaris.admin.serialmgr.modify";
    public static final String SERIAL_DELETE_RIGHT =
	"solaris.admin.serialmgr.delete";
    public static final String SERIAL_READ_RIGHT =
	"solaris.admin.serialmgr.read";
    public static final String PROVIDER_NAME = "SerialPort";

    // The interface to the data for each element
    SerialPortInfo portInfo = null;
    // the logging utility
    LogUtil util = null;
    // The number of Serial Ports
    int num_ports;

    private CIMOMHandle cimomhandle = null;
    private ProviderUtility provUtil = null;

    /**
     * Initializes the provider of the Solaris_SerialPort CIM Class
     * Name of the provider is specified in the PROVIDER_NAME constant
     *
     * @param	cimomhandle	 CIMOMHandle for this provider (it is a 
     *			handle to the listener)
     */
    public void initialize(CIMOMHandle cimomhandle) throws CIMException 
    {
	this.cimomhandle = cimomhandle;

	util = LogUtil.getInstance(cimomhandle);
	String app_name = util.getMessage("LM_SERIAL_APP_NAME");
        provUtil = new ProviderUtility(cimomhandle, app_name);
    }

    /** 
     * Cleans up resources
     * This method is called when the provider is unloaded
     */
    public void cleanup() throws CIMException
    { }

    /**
     * This returns the Solaris_SerialPort instance for the op specified
     *
     * @param	op	Contains the object path of the Solaris_SerialPort 
     *					whose values are requested
     * @param	localOnly	Specifies if only the local properties
     *					should be returned
     * @param	includeQualifiers	Specifies if qualifiers should be returned
     * @param	propertyList	 Contains a list of properties that 
     *				are to be returned
     * @return	CIMInstance	Specified by the getInstance packet data belonging
     *			to this object or a CIMException thrown if failure
     */

    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
	boolean includeQualifiers, boolean includeClassOrigin, 
	String propertyList[], CIMClass cc)  throws CIMException {

	// The read right is checked before any port data is read, so a caller without it gets an error
	// and no data.
	provUtil.checkRights(SERIAL_READ_RIGHT, op);
	String port_name = "";
	SerialPortData portData = null;

	// Every request builds a fresh SerialPortInfo and resets num_ports, so the result reflects the
	// port setup at the time of the call and nothing is cached between calls.
	portInfo = initData();

        for (Enumeration e = op.getKeys().elements();
            e.hasMoreElements(); ) {
            CIMProperty cp = (CIMProperty)(e.nextElement());
            // Key names are matched case-insensitively; if several keys match, the last one wins.
            if (cp.getName().equalsIgnoreCase("DeviceID"))
                port_name = (String)(cp.getValue().getValue());
        }

	try {
		portData = portInfo.getPortData(port_name);
	} catch (SerialPortException spex) {
	    // Serial port errors pass their localized message through unchanged and are not logged;
	    // any other exception is logged and reported as CIM_ERR_FAILED.
	    String msg = spex.getLocalizedMessage();
            throw (new CIMProviderException(
                "GENERAL_EXCEPTION", msg));
	} catch (Exception ex) {
            String msg = provUtil.writeLog(2, ex);
            throw (new CIMException(CIMException.CIM_ERR_FAILED, msg));
	}

      	CIMInstance ci = cc.newInstance();

	ci.setProperty("DeviceID", new CIMValue(port_name));
	ci.setProperty("PortMonitor", new CIMValue(portData.getPortMonTag()));
	ci.setProperty("ServiceTag", new CIMValue(portData.getServiceTag()));
	ci.setProperty("Comment", new CIMValue(portData.getComment()));
	ci.setProperty("ServiceEnabled", 
	    new CIMValue(new Boolean(portData.isEnableSet())));

	// With localOnly, the instance is returned before SystemCreationClassName, SystemName and
	// CreationClassName are set, so those values never appear in it.
	if (localOnly) {
	    ci = ci.localElements();
	    return ci.filterProperties(propertyList, includeQualifiers, 
		includeClassOrigin);
	} 

	ci.setProperty("SystemCreationClassName", 
	    new CIMValue("Solaris_ComputerSystem"));
	// A failed host name lookup is ignored; SystemName is then left unset rather than failing the
	// request.
	try {
	    ci.setProperty("SystemName", 
		new CIMValue(InetAddress.getLocalHost().getHostName()));
	} catch (Exception ex) {}
	ci.setProperty("CreationClassName", 
	    new CIMValue("Solaris_SerialPort"));

	return ci.filterProperties(propertyList, includeQualifiers, 
	    includeClassOrigin);
    }

    /**
     * This returns the Solaris_SerialPort instances for the op specified
     *
     * @param  op	Contains the object path of the Solaris_SerialPort 
     *		class whose instances are requested
     * @param  localOnly	Specifies if only the local properties
     *					should be returned
     * @param  includeQualifiers	Specifies if qualifiers should be returned
     * @param  includeClassOrigin 	Specifies if class origin should be 
     *					included in the return
     * @param  propertyList	 Contains a list of properties that 
     *				are to be returned
     * @return CIMInstance[]	Array of instances 
     *		belonging to this class or a CIMException
     */

    public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly,
	boolean includeQualifiers, boolean includeClassOrigin, 
	String propertyList[], CIMClass cc) 
		throws CIMException
    {

	provUtil.checkRights(SERIAL_READ_RIGHT, op);
	Vector ports = new Vector();
	SerialPortData portData = null;
	CIMInstance ci = null;

	portInfo = initData();

	// num_ports is set by initData
	for (int i = 0; i < num_ports; i++) {

	    ci = cc.newInstance();

	    try {
		portData = portInfo.getPortData(portInfo.getPortName(i));
		ci.setProperty("DeviceID", new CIMValue(portInfo.getPortName(i)));
	    } catch (SerialPortException spex) {
	    	// A failure on any single port aborts the whole enumeration, so no partial list is
	    	// returned.
	    	String msg = spex.getLocalizedMessage();
            	throw (new CIMProviderException(
                    "GENERAL_EXCEPTION", msg));
	    } catch (Exception e) {
                String msg = provUtil.writeLog(2, e);
                throw (new CIMException(CIMException.CIM_ERR_FAILED, msg));
	    }

	    ci.setProperty("PortMonitor", new CIMValue(portData.getPortMonTag()));
	    ci.setProperty("ServiceTag", new CIMValue(portData.getServiceTag()));
	    ci.setProperty("Comment", new CIMValue(portData.getComment()));
	    ci.setProperty("ServiceEnabled", 
		new CIMValue(new Boolean(portData.isEnableSet())));

	    ci.setProperty("SystemCreationClassName", 
		new CIMValue("Solaris_ComputerSystem"));
	    try {
	        ci.setProperty("SystemName", 
		    new CIMValue(InetAddress.getLocalHost().getHostName()));
	    } catch (Exception e) {}
	    ci.setProperty("CreationClassName", 
		new CIMValue("Solaris_SerialPort"));
	    // Unlike getInstance, localOnly is applied here after the key properties have been set.
	    if (localOnly)
	        ci = ci.localElements();
	
	    ports.addElement(ci.filterProperties(propertyList, 
		includeQualifiers, includeClassOrigin));
	}

	// When there are no ports, this is an empty array, not null.
	CIMInstance[] ciArray = new CIMInstance[ports.size()];
	ports.toArray(ciArray);
	return ciArray;
    }

    /**
     * Method to enumerate the object path of all the instances of
     * Solaris_SerialPort provider
     *
     * @param	op Contains the Object Plus path of the object whose instances 
     *		are requested
     * @return	CIMObjectPath[]	Array of Object Paths of instances
     *			of Solaris_SerialPort or a CIMException
     */

    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, 
	CIMClass cc) throws CIMException
    {

	provUtil.checkRights(SERIAL_READ_RIGHT, op);
	Vector ports = new Vector();
	portInfo = initData();

	for (int i = 0; i < num_ports; i++) {
            // Each path reuses the request's class name and namespace and gets its own copy of the
            // keys.
            CIMObjectPath cop = 
		new CIMObjectPath(op.getObjectName(), op.getNameSpace());
            try {
           	cop.addKey("DeviceID", new CIMValue(portInfo.getPortName(i)));
            } catch (Exception e) {
                String msg = provUtil.writeLog(2, e);
                throw (new CIMException(CIMException.CIM_ERR_FAILED, msg));
            }
           cop.addKey("SystemCreationClassName", 
	   	new CIMValue("Solaris_ComputerSystem"));
            try {
        	cop.addKey("SystemName", 
		    new CIMValue(InetAddress.getLocalHost().getHostName()));
            } catch (Exception e) {}
           cop.addKey("CreationClassName", 
		new CIMValue("Solaris_SerialPort"));

	    ports.addElement(cop);
	}

	CIMObjectPath[] copArray = new CIMObjectPath[ports.size()];
	ports.toArray(copArray);
	return copArray;
    }

    /**
     * Modifying a Solaris_SerialPort object is not supported
     *
     * @param  op	Contains the CIM object path of the object that 
     *			is to be modifed
     * @param  data	Contains the new values for the various properties
     *			of the object
     * @exception	CIMException	always, CIM_ERR_NOT_SUPPORTED
     */

    public void setInstance(CIMObjectPath op, CIMInstance data)
	throws CIMException
    {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }    

    /**
     * Creating an instance of the Solaris_SerialPort class is not supported
     *
     * @param	op	Contains the Object path that needs to be 
     *			initialized and created
     * @param	data	Contains the packet data initialized with valid values
     * @exception	CIMException	always, CIM_ERR_NOT_SUPPORTED
     */

    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance data) 
	throws CIMException
    {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }    

    /**
     * Deleting an instance of the Solaris_SerialPort class is not supported
     *
     * @param	cp	Contains the Object path of the instance
     * @exception	CIMException	always, CIM_ERR_NOT_SUPPORTED
     */

    public void deleteInstance(CIMObjectPath cp) throws CIMException {
	throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
    }

    /**
     * invokeMethod - used to invoke method on the Solaris_SerialPort provider 
     * objects
     *
     * @param op reference to the object whose method needs to be invoked
     * @param methodName name of the method that needs to be invoked
     * @param in vector of the parameters passed in for this method
     * @param out vector of the parameters passed out for this method
     * @return CIMValue return value of this method, or null if the
     *		method is unknown
     */

    public synchronized CIMValue invokeMethod(CIMObjectPath op, 
	String methodName, Vector in, Vector out) throws CIMException {

	// The method name is matched case-insensitively and needs the delete right rather than the
	// read right. Unknown names return null. The method is synchronized, so only one invocation
	// runs at a time on this provider instance.
	if (methodName.equalsIgnoreCase("disableportservice")) {
	    provUtil.checkRights(SERIAL_DELETE_RIGHT, op);
	    return new CIMValue(DisablePortService(op));
        }
	return null;
    }

    /**
     * Reached from invokeMethod only after the delete right has been checked. It returns true on
     * success and throws on any failure, so it never returns false.
     */
    public Boolean DisablePortService(CIMObjectPath op) throws CIMException {

	portInfo = initData();
	String port_name = "";

        for (Enumeration e = op.getKeys().elements();
            e.hasMoreElements(); ) {
            CIMProperty cp = (CIMProperty)(e.nextElement());
            if (cp.getName().equalsIgnoreCase("DeviceID"))
                port_name = (String)(cp.getValue().getValue());
        }

	try {
	    portInfo.synchronizedDeletePort(port_name);
	} catch (SerialPortException spex) {
	    String msg = spex.getLocalizedMessage();
            throw (new CIMProviderException(
                "GENERAL_EXCEPTION", msg));
	} catch (Exception ex) {
            String msg = provUtil.writeLog(2, ex);
            throw (new CIMException(CIMException.CIM_ERR_FAILED, msg));
	}
        return new Boolean(true);
    }

    private SerialPortInfo initData() throws CIMException {

	try {
	    // The provider must be initialized first, because util is handed to SerialPortInfo here.
	    SerialPortInfo info = new SerialPortInfo(util);
	    // Sets num_ports as a side effect, and the loops in the enumerate methods depend on it.
	    num_ports = info.initData();
	    return info;
	} catch (SerialPortException spex) {
	    String msg = spex.getLocalizedMessage();
            throw (new CIMProviderException(
                "GENERAL_EXCEPTION", msg));
	} catch (Exception e) {
            String msg = provUtil.writeLog(2, e);
            throw (new CIMException(CIMException.CIM_ERR_FAILED, msg));
	}
    }

    public CIMInstance[] execQuery(CIMObjectPath cop, String query, String ql,
        CIMClass cc) throws CIMException {

        // The query text is turned into bytes with the platform default charset.
        ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
        WQLParser parser = new WQLParser(in);
        Vector result = new Vector();
        try {
            // A query that is not a plain select fails this cast, and the error is reported
            // through the catch below.
            SelectExp q = (SelectExp)parser.querySpecification();
            SelectList attrs = q.getSelectList();
            NonJoinExp from = (NonJoinExp)q.getFromClause();
            QueryExp where = q.getWhereClause();
            // Runs with the read right check and localOnly set to true, so WHERE and SELECT are
            // applied only to the instances' local elements.
            CIMInstance[] ciArray = enumerateInstances(cop, true, false, false,
                null, cc);
            for (int i = 0; i < ciArray.length; i++)
                 if (where == null || where.apply(ciArray[i]))
                     result.addElement(attrs.apply(ciArray[i]));
        } catch (Exception e) {
            throw new CIMException(CIMException.CIM_ERR_FAILED, e.toString());
        }

        CIMInstance[] ciArray = new CIMInstance[result.size()];
        result.toArray(ciArray);
        return ciArray;
    }

}
