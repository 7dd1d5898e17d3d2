/*
 * Serves CIM time zone instances by turning each Java TimeZone into a CIM instance, and rejects
 * create, delete and modify requests after logging them. getInstance builds one instance from the
 * StandardName key, enumerateInstances builds one per available zone ID, enumerateInstanceNames
 * builds only key paths, and execQuery filters and projects the enumerated set with a WQL query.
 * Daylight-saving rule values are not read from TimeZone getters but parsed by parseTZ_OBJ out of
 * the text of a Calendar's toString. That text is kept in the shared tzBuff field, so it must be
 * set for the current zone before getStartTimeInterval or getEndTimeInterval is called, and all
 * calls on one provider object share it.
 */
package com.sun.wbem.solarisprovider.tz;

import com.sun.wbem.solarisprovider.common.ProviderUtility;
import com.sun.wbem.utility.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt8;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.query.NonJoinExp;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

public class Solaris_TimeZone implements InstanceProvider {

        /* Some reference material
          CIMInstance
          |-->Properties
              |-->CIMProperty
                   |-->CIMQualifier
                   |-->CIMValue
                           |-->CIMDataType
                           |-->CIMDateTime
        */

	private static final String BACKPAD = "00.000000:000";
	/**
	 * Width of the hour and minute fields in the interval strings, so 2 becomes "02"; BACKPAD then
	 * supplies the seconds, microseconds and ":000" interval suffix.
	 */
	private static final int INTERVAL_SIZE = 2;
	/**
	 * Predefined CIM types used to tag values: Offset is signed 32-bit, month fields unsigned
	 * 8-bit, day fields signed 8-bit, the start year unsigned 16-bit and the intervals datetime.
	 */
	private static final CIMDataType SINT32 =
	CIMDataType.getPredefinedType(CIMDataType.SINT32);
	private static final CIMDataType SINT8 =
	CIMDataType.getPredefinedType(CIMDataType.SINT8);
	private static final CIMDataType UINT32 =
	CIMDataType.getPredefinedType(CIMDataType.UINT32);
	private static final CIMDataType UINT16 =
	CIMDataType.getPredefinedType(CIMDataType.UINT16);
	private static final CIMDataType UINT8 =
	CIMDataType.getPredefinedType(CIMDataType.UINT8);
	private static final CIMDataType DATETIME =
	CIMDataType.getPredefinedType(CIMDataType.DATETIME);

	/**
	 * Set by initialize, which must run first: the unsupported operations and the catch blocks of
	 * the get and enumerate methods all log through logUtil.
	 */
	private CIMOMHandle cimomhandle = null;
	private LogUtil logUtil = null;
	private ProviderUtility prov_util=null;
	private String PROVIDER_NAME = "TimeZone";
        private String tzkey = "TZ";
	private java.util.TimeZone tz = TimeZone.getDefault();
        private java.util.Calendar cal = Calendar.getInstance();
        /**
         * Holds the toString text of the Calendar for the zone being converted; getInstance and
         * enumerateInstances overwrite it for each zone and the interval helpers read it, so it
         * must be refreshed before they run. Until then it describes the default zone.
         */
        private String tzBuff = cal.toString();
	/**
	 * Single-element argument array handed to every log call, naming this provider.
	 */
	private String msg[] = { PROVIDER_NAME };

	/** Constructor
	*/
	public Solaris_TimeZone() {
	}	

	/**
	 * Initailizes the Provider and gets the logger instance. The 
	 * PROVIDER_NAME is TimeZone.
	 * @param cimomhandle a CIMOMHandle. 
	 */
	public void initialize(CIMOMHandle cimomhandle) throws CIMException {
		this.cimomhandle = cimomhandle;
		// The logger and the utility object are both built from the handle, so they exist only
		// after initialize.
		logUtil = LogUtil.getInstance(cimomhandle);
		prov_util=new ProviderUtility(cimomhandle, PROVIDER_NAME);
	}

	/**
	 * Cleanup method; nothing to release.
	 */
	public void cleanup() throws CIMException {}

	/**
	 * createInstance method.
	 * @return a instance of type CIMObjectPath
	 */
	public CIMObjectPath createInstance(CIMObjectPath op, 
		CIMInstance ci) throws CIMException {

		/*
		 * createInstance
		 * At this time, this is a read-only class.
		 */
		logUtil.writeLog(PROVIDER_NAME, "LM_8600","LM_8601",
			       msg, "FAILURE", false, 0, 2);
		// Instances are read-only: the failure is logged and then CIM_ERR_NOT_SUPPORTED is thrown,
		// and deleteInstance and setInstance do the same with their own message keys.
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}

	/**
	 * deleteInstance method.
	 */
	public void deleteInstance(CIMObjectPath cp) throws CIMException {

		/*
		 * deleteInstance
		 * At this time, this is a read-only class.
		 */
		logUtil.writeLog(PROVIDER_NAME, "LM_8602","LM_8603",
			       msg, "FAILURE", false, 0, 2);		
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}

	/**
	 * setInstance method.
	 */
	public void setInstance(CIMObjectPath op, 
		CIMInstance ci) throws CIMException {

		/*
		 * setInstance
		 * At this time, this is a read-only class.
		 */
		logUtil.writeLog(PROVIDER_NAME, "LM_8608","LM_8609",
			       msg, "FAILURE", false, 0, 2);		
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}

	/**
	 * getInstance method.
	 * @return a instance of type CIMInstance
	 */
	public CIMInstance getInstance(CIMObjectPath op, 
		boolean localOnly, boolean includeQualifiers,
		boolean includeClassOrigin, String[] propList, 
		CIMClass cc) throws CIMException {
		try {
			String StdName    = null;
			String creationClassName = null;
			// Scans every key property; names are compared ignoring case, and a later duplicate
			// key overwrites an earlier value.
			Enumeration e = op.getKeys().elements();
			while(e.hasMoreElements()) {
				CIMProperty  cp = (CIMProperty)e.nextElement();
				if(cp != null) {
					if(cp.getName().equalsIgnoreCase("StandardName")) {
						StdName = (String)cp.getValue().getValue();
					}
					if(cp.getName().equalsIgnoreCase("CreationClassName")) {
						creationClassName = (String)cp.getValue().getValue();
					}
				}
			}
			// throw exception if any of the keys are not set
			if(StdName == null) {
				// Both keys are required, but these exceptions are thrown inside the try, so the
				// catch below replaces them with CIM_ERR_FAILED.
				throw new CIMException (CIMException.CIM_ERR_INVALID_PARAMETER, StdName);
			}
			if(creationClassName == null) {
				throw new CIMException (CIMException.CIM_ERR_INVALID_PARAMETER, creationClassName);
			}		

			// create TimeZone object based on standard name
			TimeZone tz = TimeZone.getTimeZone(StdName);

                        // create Calendar object
                        cal = Calendar.getInstance(tz);
                        // Stored in the field, not a local, because the parseTZ_OBJ calls below
                        // and getStartTimeInterval and getEndTimeInterval all read tzBuff.
                        tzBuff = cal.toString();
                    	
			// create instance locally
			CIMInstance ci = cc.newInstance();
			// Key values are echoed from the request; Java's TimeZone.getTimeZone returns GMT for
			// an ID it does not know, so StandardName can differ from the zone ID later placed in
			// Description.
			ci.setProperty("StandardName",        new CIMValue(StdName));
			ci.setProperty("CreationClassName",   new CIMValue(creationClassName));

			//set CIMValue for property Offset:
			CIMValue cv = null;
			// Raw offset is milliseconds from UTC, turned into whole minutes with truncation
			// toward zero, e.g. -28800000 / 60000 = -480.
			cv = new CIMValue(new Integer(tz.getRawOffset() / (60 * 1000)),SINT32);
			ci.setProperty("Offset",cv);

			//set CIMValue for property DaylightName
			ci.setProperty("DaylightName", new CIMValue(tz.getDisplayName(true, tz.LONG)));

			//set CIMValue for property DaylightCaption
			ci.setProperty("DaylightCaption", new CIMValue(tz.getDisplayName(true, tz.SHORT)));

			//set CIMValue for property DaylightStartYear
                        if(tz.useDaylightTime())
			        cv = new CIMValue(new UnsignedInt16(1900),UINT16);
                        else
			        cv = new CIMValue(new UnsignedInt16(0),UINT16);

			// The year is 1900 when the zone observes daylight time and 0 otherwise; the rule
			// properties below are set only in the first case.
			ci.setProperty("DaylightStartYear",cv);

			//set CIMValue for property DaylightMonth
                        if(tz.useDaylightTime()) {
			        // Each rule value is the text after its key in tzBuff, e.g. "startMonth=3"
			        // gives 3.
			        cv = new CIMValue(new UnsignedInt8(parseTZ_OBJ(tzBuff, "startMonth=")),UINT8);
			        ci.setProperty("DaylightMonth",cv);
		        }

			//set CIMValue for property DaylightDay
                        if(tz.useDaylightTime()) {
			        // Day fields use signed bytes because the Calendar text can hold negatives,
			        // such as startDayOfWeek=-1; a missing key makes parseTZ_OBJ return null, so
			        // new Byte throws and the catch reports CIM_ERR_FAILED.
			        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "startDay=")),SINT8);
			        ci.setProperty("DaylightDay",cv);
		        }

			//set CIMValue for property DaylightDayOfWeek
                        if(tz.useDaylightTime()) {
			        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "startDayOfWeek=")),SINT8);
			        ci.setProperty("DaylightDayOfWeek",cv);
		        }

                        if(tz.useDaylightTime()) {
			        // Derived from startTime in tzBuff by getStartTimeInterval.
			        CIMDateTime dt = getStartTimeInterval();
			        cv = new CIMValue(dt, DATETIME);
			        ci.setProperty("DaylightStartInterval",cv);
		        }

			//set CIMValue for property StandardMonth
                        if(tz.useDaylightTime()) {
			        // The end* rule values describe the return to standard time, so they fill the
			        // Standard* properties in the same way as the start ones.
			        cv = new CIMValue(new UnsignedInt8(parseTZ_OBJ(tzBuff, "endMonth=")),UINT8);
			        ci.setProperty("StandardMonth",cv);
		        }

			//set CIMValue for property StandardDay
                        if(tz.useDaylightTime()) {
			        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "endDay=")),SINT8);
			        ci.setProperty("StandardDay",cv);
		        }

			//set CIMValue for property StandardDayOfWeek
                        if(tz.useDaylightTime()) {
			        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "endDayOfWeek=")),SINT8);
			        ci.setProperty("StandardDayOfWeek",cv);
		        }

                        if(tz.useDaylightTime()) {
			        CIMDateTime dt = getEndTimeInterval();
			        cv = new CIMValue(dt, DATETIME);
			        ci.setProperty("StandardStartInterval",cv);
		        }

                        // set CIMValue for property SettingID
		        ci.setProperty("SettingID", 
                        new CIMValue(tz.getDisplayName(tz.useDaylightTime(), tz.LONG)));

                        // set CIMValue for property Caption
		        ci.setProperty("Caption", new CIMValue(tz.getDisplayName(false, tz.SHORT)));

                        // set CIMValue for property Description
		        ci.setProperty("Description", new CIMValue(tz.getID()));

			// localOnly is applied only in this method; enumerateInstances does not apply it.
			if (localOnly)
				ci = ci.localElements();

			// Returns only the properties named in propList, with qualifiers and class origin as
			// requested.
			return ci.filterProperties(propList, includeQualifiers, includeClassOrigin);
		} catch (Exception e) {
                    // Any failure, including the missing-key exceptions above, is printed, logged
                    // and replaced by a generic CIM_ERR_FAILED, so the caller does not see the
                    // original cause.
                    e.printStackTrace();
			logUtil.writeLog(PROVIDER_NAME, "LM_8606","LM_8607",
				       msg, "FAILURE", false, 0, 2);
			throw new CIMException(CIMException.CIM_ERR_FAILED, "getInstance of TimeZone Failed");
		}
	}

	/**
	 * enumInstances method.
	 * @return a instance of type CIMInstance[]
	 */
	public CIMInstance[] enumerateInstances(CIMObjectPath op, 
		boolean localOnly, boolean includeQualifiers, 
		boolean includeClassOrigin, String[] propList, 
		CIMClass cc) throws CIMException {
		Vector tzInstances = new Vector();

		try {
			// One instance per ID the JVM knows, so the result size follows the JVM's zone list.
			String ids[] = TimeZone.getAvailableIDs();

			for(int i = 0; i < ids.length; i++) {
				// create TimeZone object based on standard name
				TimeZone tz = TimeZone.getTimeZone(ids[i]);
				Calendar cal = Calendar.getInstance(tz);
		                // The Calendar is local but its text goes into the tzBuff field, because
		                // the interval helpers read the field rather than take a parameter.
		                tzBuff = cal.toString();

				// Unlike getInstance, StandardName comes from the zone's own ID and
				// CreationClassName from the class passed in.
				String StdName = tz.getID();

				// create instance locally
				CIMInstance ci = cc.newInstance();
				ci.setProperty("StandardName", new CIMValue(StdName));
				ci.setProperty("CreationClassName", new CIMValue(cc.getName()));

				//set CIMValue for property Offset:
				CIMValue cv = null;
				// Minutes from the raw millisecond offset, as in getInstance.
				cv = new CIMValue(new Integer(tz.getRawOffset() / (60 * 1000)),SINT32);
				ci.setProperty("Offset",cv);

				//set CIMValue for property DaylightName
				ci.setProperty("DaylightName", new CIMValue(tz.getDisplayName(true, tz.LONG)));

				//set CIMValue for property DaylightCaption
				ci.setProperty("DaylightCaption", new CIMValue(tz.getDisplayName(true, tz.SHORT)));

				//set CIMValue for property DaylightStartYear
                                if(tz.useDaylightTime())
				        cv = new CIMValue(new UnsignedInt16(1900),UINT16);
                                else
				        cv = new CIMValue(new UnsignedInt16(0),UINT16);

				ci.setProperty("DaylightStartYear",cv);

				//set CIMValue for property DaylightMonth
                                if(tz.useDaylightTime()) {
				        // Same rule extraction as getInstance, applied to this zone's tzBuff text.
				        cv = new CIMValue(new UnsignedInt8(parseTZ_OBJ(tzBuff, "startMonth=")),UINT8);
				        ci.setProperty("DaylightMonth",cv);
		                }

				//set CIMValue for property DaylightDay
                                if(tz.useDaylightTime()) {
				        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "startDay=")),SINT8);
				        ci.setProperty("DaylightDay",cv);
		                }

				//set CIMValue for property DaylightDayOfWeek
                                if(tz.useDaylightTime()) {
				        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "startDayOfWeek=")),SINT8);
				        ci.setProperty("DaylightDayOfWeek",cv);
		                }

                                if(tz.useDaylightTime()) {
				        CIMDateTime dt = getStartTimeInterval();
				        cv = new CIMValue(dt, DATETIME);
				        ci.setProperty("DaylightStartInterval",cv);
		                }

				//set CIMValue for property StandardMonth
                                if(tz.useDaylightTime()) {
				        cv = new CIMValue(new UnsignedInt8(parseTZ_OBJ(tzBuff, "endMonth=")),UINT8);
				        ci.setProperty("StandardMonth",cv);
		                }

				//set CIMValue for property StandardDay
                                if(tz.useDaylightTime()) {
				        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "endDay=")),SINT8);
				        ci.setProperty("StandardDay",cv);
		                }

				//set CIMValue for property StandardDayOfWeek
                                if(tz.useDaylightTime()) {
				        cv = new CIMValue(new Byte(parseTZ_OBJ(tzBuff, "endDayOfWeek=")),SINT8);
				        ci.setProperty("StandardDayOfWeek",cv);
		                }

                                if(tz.useDaylightTime()) {
				        CIMDateTime dt = getEndTimeInterval();
				        cv = new CIMValue(dt, DATETIME);
				        ci.setProperty("StandardStartInterval",cv);
		                }

                                // set CIMValue for property SettingID
			        ci.setProperty("SettingID", 
                                    new CIMValue(tz.getDisplayName(tz.useDaylightTime(), tz.LONG)));

                                // set CIMValue for property Caption
			        ci.setProperty("Caption", new CIMValue(tz.getDisplayName(false, tz.SHORT)));

                                // set CIMValue for property Description
			        ci.setProperty("Description", new CIMValue(tz.getID()));

				// Each instance is filtered on its own before being collected.
				tzInstances.addElement(ci.filterProperties(propList, includeQualifiers, includeClassOrigin));
			}
			// Copies into a typed array; an empty ID list yields an empty array.
			CIMInstance[] ciArray = new CIMInstance[tzInstances.size()];
			tzInstances.toArray(ciArray);
			return ciArray;
		} catch (Exception e) {
                    // One failing zone ends the whole enumeration with CIM_ERR_FAILED.
                    e.printStackTrace();
			logUtil.writeLog(PROVIDER_NAME, "LM_8606","LM_8607",
				       msg, "FAILURE", false, 0, 2);
			throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of TimeZone Failed");
		}

	}

	/**
	 * enumInstanceNames method.
	 * @return a instance of type CIMObjectPath[]
	 */
	public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, 
                CIMClass cc) throws CIMException {

		Vector tzInstances = new Vector();
		try {
			String ids[] = TimeZone.getAvailableIDs();

			for(int i = 0; i < ids.length; i++) {
                                // Each path reuses the requested class name and namespace and
                                // carries only the two keys, so no TimeZone or Calendar is built,
                                // while the keys match those from enumerateInstances.
                                CIMObjectPath cop = 
				new CIMObjectPath(op.getObjectName(), op.getNameSpace());
			        cop.addKey("CreationClassName",   new CIMValue(cc.getName()));
				String StdName = ids[i];
                                cop.addKey("StandardName", new CIMValue(new String(StdName)));
                                tzInstances.addElement(cop);
                        }
                        CIMObjectPath[] copArray = new CIMObjectPath[tzInstances.size()];
                        tzInstances.toArray(copArray);

                        return copArray;

                } catch (Exception e) {
                        // Unlike the other catch blocks, this one logs without printing the stack
                        // trace.
                        logUtil.writeLog(PROVIDER_NAME, "LM_8606","LM_8607",
                                       msg, "FAILURE", false, 0, 2);
                        throw new CIMException(CIMException.CIM_ERR_FAILED, "enumInstance of TimeZone Failed");
                }

        }

	/**
	 * execQuery method.
	 * @return a instance of type CIMInstance[]
	 */
	public CIMInstance[] execQuery(CIMObjectPath op, 
		String query, String ql, CIMClass cc) throws CIMException {

		// The query text is converted to bytes with the platform default charset for the parser.
		ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes());
		WQLParser parser = new WQLParser(in);
		Vector result = new Vector();
		try {
			// Only a single SELECT expression is handled; anything else fails the cast and is
			// reported as CIM_ERR_FAILED.
			SelectExp q = (SelectExp) parser.querySpecification();
			SelectList attrs = q.getSelectList();
			NonJoinExp from = (NonJoinExp) q.getFromClause();
			QueryExp where = q.getWhereClause();
			// Candidates are all enumerated zones with every property, since propList is null; the
			// WHERE clause is tested on each and the SELECT list then projects each match.
			CIMInstance[] ciArray = enumerateInstances(op, true, false, false, null, cc);
			for (int i = 0; i < ciArray.length; i++) {
				// With no WHERE clause every instance is kept.
				if (where == null || where.apply(ciArray[i])) {
					result.addElement(attrs.apply(ciArray[i]));
				}
			}
		} 
		catch (Exception e) {
			// Parse and evaluation errors are wrapped with their message, and nothing is logged.
			throw new CIMException(CIMException.CIM_ERR_FAILED, e.toString());
		}
		CIMInstance[] ciArray = new CIMInstance[result.size()];
		result.toArray(ciArray);
		return ciArray;

	}

/**
 *Parses through the TimeZone Buffer in search for matches
 for a value. The buffer is in the following
 format:tzkey= "TZ":
 value=[startDayOfWeek=-1,startTimeMode=0,endTime=10800000,
 endDay=25,useYearForTime=true,startMonth=3,startTime=7200000,
 endMode=1,startDay=7, endDayOfWeek=-1,endMonth=9,startYear=0,
 startMode=1,dstSavings=3600000,endYear=0,useDaylight=true,
 rawOffset=-28800000,currentTimeZone=sun.util.TimeZone.SimpleTimeZone[id=US/Pacific,offset=-28800000,dstSavings=3600000,useDaylight=true,startYear=0,startMode=1,startMonth=3,startDay=7,startDayOfWeek=-1,startTime=7200000,startTimeMode=0,endMode=1,endMonth=9,endDay=25,endDayOfWeek=-1,endTime=10800000,endTimeMode=0]],
 length:1]]
NOTE:THIS CODE IS "VERY SENSITIVE" TO CHANGES IN THE BUFFER FORMAT
      OF THE TIMEZONE OBJECT.
CONSTRAINT:MUST PERFORM SPECIAL STRING CONVERSION T REMOVE THE ] IN THE 
	   LAST AND SOLE ELEMENT OF THE TIMEZONE BUFFER
 */     
        public static String parseTZ_OBJ(String tzBuff, String value) {

		String delim1 = ",";
		String delim2 = ":";
                String delim3 = "]";

                String retvalue = null;

		String token = null;
		String token2 = null;

		String pars2token = null;

		// The outer split on commas gives one key=value token each, e.g. "endMonth=9"; each token
		// is then cut at its first ':' and only the part before it is tested.
		StringTokenizer parser =
		new StringTokenizer(tzBuff, delim1);
		try{
			while (parser.hasMoreTokens()) {
				token = parser.nextToken();
				StringTokenizer parser2 =
				new StringTokenizer(token, delim2);

                                token2 = parser2.nextToken();

				// Matching is by prefix on the untrimmed token, so the key must follow the comma
				// directly; the loop does not stop at a match, so when a key appears twice the
				// later value wins.
				if (token2.startsWith(value)) {
                                    // A value at the end of a bracketed list carries closing
                                    // brackets, e.g. "endTimeMode=0]]"; only the text before the
                                    // first ']' is kept, giving "endTimeMode=0".
                                    if(token2.endsWith("]")) {
                                        StringTokenizer parser3 =
                                        new StringTokenizer(token2, delim3);

				        pars2token = parser3.nextToken();
                                    }
                                    else
                                        pars2token = token2;

					// Returns the text after the key, e.g. key "startTime=" on "startTime=7200000"
					// gives "7200000".
					retvalue = pars2token.substring(value.length());
				}
			}
		}
		catch (NoSuchElementException e) {
			// A token made only of ':' characters ends the scan, and the last match found before
			// it, or null, is returned.
			System.out.println(e);
		}
                // null means no token began with the key.
                return retvalue;
	}
/**
 * left-pad numbers with the necessary number of leaing zeros
 */
	private String padLeadingZeros(int number, int numSize) {
		// Converts to decimal text first, e.g. 2 becomes "2".
		return padLeadingZeros(String.valueOf(number), numSize);		
	}

	private String padLeadingZeros(String number, int numSize) {
	        StringBuffer buf = new StringBuffer(number);
		// Prepends one '0' per missing digit, so "2" with size 2 becomes "02"; text already at or
		// over numSize, such as "123", is returned unchanged.
		for(int i = number.length(); i < numSize; i++) {
                         buf.insert(0, 0);
		 }

		return buf.toString();	
	}

	/**
	 * Convenience Method for parsing times in millisecond format.
	 */
	private CIMDateTime getStartTimeInterval() {
		// Builds a CIM datetime interval: eight day digits, two hour digits, two minute digits,
		// then BACKPAD's seconds, microseconds and ":000", 25 characters in all.
		CIMDateTime dt = new CIMDateTime();

          //  create the start time interval using the startTime value from tzBuff
		parseTZ_OBJ(tzBuff, "startTime=");

		// startTime is in milliseconds and only whole minutes are kept, e.g. 7200000 / 60000 =
		// 120; a null from parseTZ_OBJ makes parseInt throw NumberFormatException.
		int startTimeInt = Integer.parseInt(parseTZ_OBJ(tzBuff, "startTime="));
		int intervalMinutes = startTimeInt / (60 * 1000);
		
		// Under an hour the hour value is 0 and the ten-zero front pad takes the day and hour
		// positions, so 1800000 ms (30 minutes) produces "00000000000000.000000:000".
		if(intervalMinutes < 60) {
		    String frontPad = "0000000000";
		    int intervalHours = intervalMinutes / 60;
		    StringBuffer buf = new StringBuffer();
		    buf.append(frontPad);
		    buf.append(padLeadingZeros(intervalHours, INTERVAL_SIZE));
		    buf.append(BACKPAD);
		    String dateString = buf.toString();
		    dt = new CIMDateTime(dateString);
		} else {
		    String frontPad = "00000000";
		    int intervalMinRemainder = intervalMinutes % 60;
		    int intervalHours = intervalMinutes / 60;
		    StringBuffer buf = new StringBuffer();

			// E.g. 120 minutes gives hours 2 and remainder 0, producing
			// "00000000020000.000000:000".
			buf.append(frontPad);
			buf.append(padLeadingZeros(intervalHours, INTERVAL_SIZE));
			buf.append(padLeadingZeros(intervalMinRemainder, INTERVAL_SIZE));
			buf.append(BACKPAD);
			String dateString = buf.toString();
			dt = new CIMDateTime(dateString);
		}
                return dt;
	}
	
	/**
	 * Convenience Method for parsing an end time in millisecond format.
	 */
	private CIMDateTime getEndTimeInterval() {
		CIMDateTime dt = new CIMDateTime();
		// Same layout as the start interval but built from endTime; 10800000 ms is 180 minutes,
		// giving "00000000030000.000000:000".
		int endTimeInt = Integer.parseInt(parseTZ_OBJ(tzBuff, "endTime="));
		int intervalMinutes = endTimeInt / (60 * 1000);
		
		// create the end time interval using the DATETIME string format
		if(intervalMinutes > 59) {
		    int intervalMinRemainder = intervalMinutes % 60;
		    int intervalHours = intervalMinutes / 60;
		    StringBuffer buf = new StringBuffer();
		    String frontPad = "00000000";

		    buf.append(frontPad);
		    buf.append(padLeadingZeros(intervalHours, INTERVAL_SIZE));
		    buf.append(padLeadingZeros(intervalMinRemainder, INTERVAL_SIZE));
		    buf.append(BACKPAD);
		    String dateString = buf.toString();
		    dt = new CIMDateTime(dateString);
		} else {
		    String frontPad = "0000000000";
		    int intervalHours = intervalMinutes / 60;
		    StringBuffer buf = new StringBuffer();
		    buf.append(frontPad);
		    buf.append(padLeadingZeros(intervalHours, INTERVAL_SIZE));
		    buf.append(BACKPAD);
		    String dateString = buf.toString();
		    dt = new CIMDateTime(dateString);
		}
                return dt;
	}
}
