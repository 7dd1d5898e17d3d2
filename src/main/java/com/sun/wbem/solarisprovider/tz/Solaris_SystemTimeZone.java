/*
 * Exposes the association between the local computer system and its time zone. Get, enumerate and
 * name enumeration each build one instance, or path, whose Element and Setting values are object
 * paths; Setting carries the ID of the tz field. The tz field is the state they share: initialize
 * may reload it from the TZ entry of TzTable, and setInstance replaces it. setInstance checks the
 * write right, then refuses the change when the CIMOM reports an rdate cron job or a running xntpd
 * process. It then validates the requested StandardName, writes it to TzTable and makes it the JVM
 * default zone. initialize must run first, since the handle and the loggers are set there.
 */
package com.sun.wbem.solarisprovider.tz;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.solarisprovider.osserver.DBTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.log.LogUtil;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.TimeZone;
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
 * This class is responsible for accessing timezone information 
 */
public class Solaris_SystemTimeZone implements InstanceProvider, Authorizable {
  /**
   * The right that setInstance demands through ProviderUtility.checkRights before anything is
   * changed.
   */
  protected static final String SOLARIS_TIMEZONE_WRITE_RIGHT = 
      "solaris.compsys.write";
  private static final String HOST_ID                         = "HostId";
  private CIMOMHandle cimomhandle = null;
  private LogUtil logUtil = null;
  private ProviderUtility prov_util = null;
  private String PROVIDER_NAME = "SystemTimeZone";
  /**
   * The single log argument, the provider name, passed with every log entry written here.
   */
  String[] msg = { PROVIDER_NAME };
  /**
   * Starts as the JVM default at construction. initialize and setInstance may replace it, and get
   * and enumerate report its ID as StandardName.
   */
  TimeZone tz = TimeZone.getDefault();
  /**
   * The key used both to read and to write the zone in TzTable.
   */
  private static String tzkey = "TZ";
  private static String CLASS_NAME = "Solaris_ComputerSystem";
  
  
  
  
  

  /**
   * This method initilize objects
   * @param cimomhandle CIMOMHandle object
   * @exception CIMException for any errors 
   */
  public void initialize(CIMOMHandle cimomhandle) throws CIMException {

    this.cimomhandle = cimomhandle;
    // cimomhandle, logUtil and prov_util are all set here; every other method relies on them.
    logUtil = LogUtil.getInstance(cimomhandle);
    prov_util = new ProviderUtility(cimomhandle, PROVIDER_NAME);
    try {
         // Only when the default ID is Custom is the TZ value from TzTable loaded and made both
         // the process-wide default and tz. A DirectoryTableException leaves both unchanged, and
         // initialize still succeeds.
         if (tz.getID().equalsIgnoreCase("Custom")) {
	    TzTable myTable = new TzTable();
	   String CURR_TZ =myTable.getTimezoneValue(tzkey);
	   TimeZone deftz = TimeZone.getTimeZone(CURR_TZ);
           TimeZone.setDefault(deftz);
	   tz = TimeZone.getDefault();
	}
    } catch(DirectoryTableException ex) {
	
    }
  }

  /**
   * This method does nothing 
   * @exception CIMException for any errors 
   */
    
  public void cleanup() throws CIMException {

  }

  
    /** This method is not supported 
     * @param cop CIMObjectPath
     * @param ci CIMInstance
     * @exception CIMException for any errors 
     */
  public CIMObjectPath createInstance(CIMObjectPath cop, CIMInstance ci) throws CIMException {
    // The refusal is logged before the exception is thrown.
    logUtil.writeLog(PROVIDER_NAME, "LM_8600", "LM_8601", msg, "FAILURE",
                false, 0, 2);
    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
  }

  /** This method is not supported 
   * @param cop CIMObjectPath
   * @exception CIMException for any errors 
   */
  public void deleteInstance(CIMObjectPath cop) throws CIMException {
    logUtil.writeLog(PROVIDER_NAME, "LM_8602", "LM_8603", msg, "FAILURE",
                false, 0, 2);
    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
  }
  
    /** This method sets the timezone. 
     *@param op CIMObjectPath is the object path for the cim object 
     * whose timezone need to be changed
     * the CIMObjectPath is needed to get authorization
     * @param ci CIMInstance 
     * @exception CIMException if failed or invalid input arguements*/
     
  public void setInstance(CIMObjectPath op, CIMInstance ci) 
        throws CIMException {
    try {
      // Any failure here, whatever its cause, becomes "authorization failed", and no checks or
      // changes follow.
      prov_util.checkRights(SOLARIS_TIMEZONE_WRITE_RIGHT, op);
    } catch (Exception e) {
      e.printStackTrace();
      throw new CIMException("authorization failed");
    }
    // Both checks run before the keys are parsed, so a system synchronized by rdate or xntpd fails
    // with NOT_SUPPORTED even for a malformed request.
    checkCron(op);
    checkProcess(op);
    
    String tzvalue = null;
    CIMObjectPath tzvalue_op = null;
    
    // The Setting key's value is itself an object path to the time zone; the first match is used.
    for (Enumeration e = op.getKeys().elements(); e.hasMoreElements(); ) {
      CIMProperty cp = (CIMProperty)e.nextElement();
      if (cp != null && cp.getName().equalsIgnoreCase("Setting")) {
	tzvalue_op = (CIMObjectPath)cp.getValue().getValue();
	break;
      }
    }
    
    if (tzvalue_op == null)
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
    // The last StandardName key found in the setting path wins.
    for (Enumeration e = tzvalue_op.getKeys().elements();
	 e.hasMoreElements(); ) {
      CIMProperty cp = (CIMProperty)e.nextElement();
      if (cp !=null && cp.getName().equalsIgnoreCase("StandardName")) {
	tzvalue = (String)cp.getValue().getValue();
      }
    }

    // The name is then rejected when unknown as well as when missing. For example, "Foo/Bar"
    // resolves to GMT and fails with its name in the message, while "GMT" itself passes the first
    // test.
    if (tzvalue == null)
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER);
    // TimeZone.getTimeZone gives GMT for a name it does not know.
    if (!tzvalue.equals("GMT") && TimeZone.getTimeZone(tzvalue).getID().equals("GMT"))
      throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, tzvalue);
    boolean err = false;
    try {
      // The table is written first. tz and the JVM default change only if that write succeeds.
      TzTable myTable = new TzTable();
      myTable.setTimezoneValue(tzkey, tzvalue);
      tz = TimeZone.getTimeZone(tzvalue);
      // TimeZone.setDefault changes the zone for the whole JVM, not just for this provider.
      TimeZone.setDefault(tz);
    } catch ( DirectoryTableException ex) {
      // Table errors are logged and reported below; the process zone is left as it was.
      err = true;
    } catch ( DBTableException ex) {
      err = true;
    }
    catch (Exception ex) {
        // Failures other than the two table exceptions fail the call without a log entry.
        throw new CIMException(CIMException.CIM_ERR_FAILED,
        "setInstance of TimeZone Failed");
    }
    
    // Table failures are logged first and then reported as CIM_ERR_FAILED.
    if(err) {
      logUtil.writeLog(PROVIDER_NAME, "LM_8610", "LM_8611", msg, "FAILURE",
                false, 0, 2);
      throw new CIMException(CIMException.CIM_ERR_FAILED,
        "setInstance of TimeZone Failed");
    }
  }

    
    /** This method retrieves the current timezone settings */
  public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, boolean includeQualifiers,
				 boolean includeClassOrigin, String propList[], CIMClass cc)
    throws CIMException  {

    try {
      CIMInstance ci = cc.newInstance();
      // These two paths only supply an object name and a namespace for the key-bearing paths built
      // below.
      CIMObjectPath element =
	new CIMObjectPath("Solaris_ComputerSystem");
      CIMObjectPath setting =
	new CIMObjectPath("Solaris_TimeZone");

      /* Set element keys  */

      CIMObjectPath element_cop =
	new CIMObjectPath(element.getObjectName(), element.getNameSpace());
      CIMObjectPath setting_cop =
	new CIMObjectPath(setting.getObjectName(), setting.getNameSpace());
      element_cop.addKey("CreationClassName", new CIMValue("Solaris_ComputerSystem"));
      // A host lookup failure here falls through to the outer catch and fails the whole call.
      element_cop.addKey("Name", new CIMValue(InetAddress.getLocalHost().getHostName()));

      /* Set setting Keys */
      try {
	// A CIMException thrown here is caught again by the outer catch and replaced by the generic
	// failure message.
	setting_cop.addKey("StandardName", new CIMValue(tz.getID()));
      } catch (Exception ex) {
	throw new CIMException(CIMException.CIM_ERR_FAILED, ex);
      }
      try {
	setting_cop.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
      } catch (Exception ex) {
	throw new CIMException(CIMException.CIM_ERR_FAILED, ex);
      }

      /* Add element and setting to instance */
      ci.setProperty("Element", new CIMValue(element_cop));
      ci.setProperty("Setting", new CIMValue(setting_cop));

      // Inherited properties are removed before filtering by propList.
      if (localOnly) {
          ci = ci.localElements();
      }
      return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);
    } catch (Exception e) {
      // Every failure in this method is logged under the same codes and reported as
      // CIM_ERR_FAILED.
      logUtil.writeLog(PROVIDER_NAME, "LM_8606", "LM_8607", msg,   "FAILURE", false, 0, 2);
      throw new CIMException(CIMException.CIM_ERR_FAILED, "getInstance of SystemTimeZone Failed");
    }
  }
   
  /** This method enumerates timezone settings */

  public CIMInstance[] enumerateInstances(CIMObjectPath cop, boolean localOnly,
					  boolean includeQualifiers, boolean includeClassOrigin, String propList[], CIMClass cc)
      throws CIMException {
    // Builds the same single instance as getInstance and returns it as a one-element array.
    Vector timezone = new Vector();
    try {
      CIMInstance ci = cc.newInstance();
      CIMObjectPath element =
	new CIMObjectPath("Solaris_ComputerSystem");
      CIMObjectPath setting =
	new CIMObjectPath("Solaris_TimeZone");

      /* Set element keys  */

      CIMObjectPath element_cop =
	new CIMObjectPath(element.getObjectName(), element.getNameSpace());
      CIMObjectPath setting_cop =
	new CIMObjectPath(setting.getObjectName(), setting.getNameSpace());
      element_cop.addKey("CreationClassName", new CIMValue("Solaris_ComputerSystem"));
      element_cop.addKey("Name", new CIMValue(InetAddress.getLocalHost().getHostName()));

      /* Set setting Keys */
      setting_cop.addKey("StandardName", new CIMValue(tz.getID()));
      setting_cop.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
      
       /* Add element and setting to instance */
      ci.setProperty("Element", new CIMValue(element_cop));
      ci.setProperty("Setting", new CIMValue(setting_cop));
      // The instance goes straight to filterProperties.
      timezone.addElement(ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
      CIMInstance[] ciArray = new CIMInstance[timezone.size()];
      timezone.toArray(ciArray);
      return ciArray;
    } catch (Exception e) {
      logUtil.writeLog(PROVIDER_NAME, "LM_8606", "LM_8607", msg,   "FAILURE", false, 0, 2);
      throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of SystemTimeZone Failed");
    } 

      
  }

  /** This method enumerates the object paths of the timezone settings */

  public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath cop, CIMClass cc) throws CIMException {
    Vector timezone = new Vector();
    CIMInstance ci = cc.newInstance();
    try {
      // The returned path keeps the requested class and namespace, and its two keys are the
      // Element and Setting paths.
      CIMObjectPath cop1 = new CIMObjectPath(cop.getObjectName(), cop.getNameSpace()); 
      CIMObjectPath element =
	new CIMObjectPath("Solaris_ComputerSystem");
      CIMObjectPath setting =
	new CIMObjectPath("Solaris_TimeZone");

      /* Set element keys  */

      CIMObjectPath element_cop =
	new CIMObjectPath(element.getObjectName(), element.getNameSpace());
      CIMObjectPath setting_cop =
	new CIMObjectPath(setting.getObjectName(), setting.getNameSpace());
      element_cop.addKey("CreationClassName", new CIMValue("Solaris_ComputerSystem"));
      element_cop.addKey("Name", new CIMValue(InetAddress.getLocalHost().getHostName()));

      /* Set setting Keys */
      setting_cop.addKey("StandardName", new CIMValue(tz.getID()));
      setting_cop.addKey("CreationClassName", new CIMValue("Solaris_TimeZone"));
      cop1.addKey("Element", new CIMValue(element_cop));
      cop1.addKey("Setting", new CIMValue(setting_cop));
      timezone.addElement(cop1);
      CIMObjectPath[] copArray = new CIMObjectPath[timezone.size()];
      timezone.toArray(copArray);
      return copArray;
    } catch (Exception e) {
      logUtil.writeLog(PROVIDER_NAME, "LM_8606", "LM_8607", msg,   "FAILURE", false, 0, 2);
      throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of SystemTimeZone Failed");
    } 
    
    
  }

  /** This method is a placeholder and does nothing */

  public CIMInstance[] execQuery(CIMObjectPath cop, String query,
			     String queryLangType, CIMClass cc)
    throws CIMException {

     return null;
  }

  /** This method fails if a cron job synchronizes the system time with rdate */
  
  private void checkCron(CIMObjectPath op) throws CIMException {
    // Each fragment ends with a space so that the concatenation reads "... FROM
    // Solaris_ScheduledJob_Cron WHERE Command = '/usr/bin/rdate' OR Command = '/usr/sbin/rdate'".
    String select = "SELECT * ";
    String from = "FROM Solaris_ScheduledJob_Cron ";
    String where = "WHERE Command = '/usr/bin/rdate' ";
    String or = "OR Command = '/usr/sbin/rdate'";
    String query = (select + from + where + or);
    
    CIMObjectPath className =
      new CIMObjectPath("Solaris_ScheduledJob_Cron");
    // The query runs in the namespace of the path being modified.
    className.setNameSpace(op.getNameSpace());
    // The query goes through the CIMOM handle as WQL, so the cron provider answers it.
    Enumeration jobs = cimomhandle.execQuery(className,
						  query,
						  "WQL");
      
    while (jobs.hasMoreElements()) {
      CIMInstance job = (CIMInstance)jobs.nextElement();
      // A single non-null match is enough to block the change.
      if (job != null) {
            logUtil.writeLog(PROVIDER_NAME, "LM_8612", "LM_8614", msg,   "FAILURE", false, 0, 2);
	    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
      }
    }
    return;
  }
  
  /** This method checks if the xntpd process is running */

  private void checkProcess(CIMObjectPath op) throws CIMException {
    String query = "SELECT * FROM Solaris_Process WHERE ExecutingCommand = '/usr/lib/inet/xntpd'";
    
    CIMObjectPath className =
      new CIMObjectPath("Solaris_Process");
    // The process query also runs in the namespace of the path being modified.
    className.setNameSpace(op.getNameSpace());
    
    Enumeration processes = cimomhandle.execQuery(className,
						  query,
						  "WQL");
      
    // Any non-null process returned means xntpd is running, and the time zone change is refused
    // with NOT_SUPPORTED.
    while (processes.hasMoreElements()) {
      CIMInstance process = (CIMInstance)processes.nextElement();
      if (process != null) {
          logUtil.writeLog(PROVIDER_NAME, "LM_8612", "LM_8613", msg,   "FAILURE", false, 0, 2);
	  throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED);
      }
    }
    return;
  }
}
