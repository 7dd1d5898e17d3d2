/*
 * Serves the single audio device, fixed as /dev/audio, as a read-only CIM instance provider:
 * create, set and delete always throw CIM_ERR_NOT_SUPPORTED, and execQuery returns null.
 * getInstance, enumerateInstances and enumerateInstanceNames each call
 * Solaris_SoundNative.GetSoundDeviceInfo afresh and read the returned vector by position (0 name,
 * 1 configuration, 2 version). When that vector is null or empty, each of them returns null. The
 * device name is kept in the static field deviceName so that getManufacturer can derive the vendor
 * from it. initialize must run first, because the catch blocks log through provUtil.
 */
package com.sun.wbem.solarisprovider.sound;

import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.CIMProviderException;
import javax.wbem.client.ProviderCIMOMHandle;
import javax.wbem.provider.InstanceProvider;

/**
 * This class is responsible for reading the audio configuration
 */

public class Solaris_SoundDevice implements InstanceProvider {
    /**
     * fields
     */
    private String soundDevice = "/dev/audio";
    /**
     * Static, so it is shared by every instance of this provider. It is assigned from element 0
     * just before getManufacturer reads it.
     */
    public static String deviceName;
    /**
     * Overwritten with the native result on every get or enumerate call and read only by position.
     */
    public Vector soundVector;
    private final String DEVICE_ID = "DeviceID";
    private final String DEVICE_NAME = "DeviceName";
    private final String MANUFACTURER = "Manufacturer";
    private final String CONFIGURATION = "Configuration";
    private final String VERSION = "Version";
    private final String SYSTEM_CREATION_CLASS_NAME = "SystemCreationClassName";
    private final String SOLARIS_COMPUTER_SYSTEM = "Solaris_ComputerSystem";
    private final String SYSTEM_NAME = "SystemName";
    private final String CREATION_CLASS_NAME = "CreationClassName";
    private ProviderCIMOMHandle cimomhandle = null;
    private ProviderUtility provUtil = null;
    private String providerName = "Solaris_SoundDevice";
    

    
    /**
      * This method initilize the objects
      * @exception CIMException for any errors
      * @param CIMOMHandle 
      */
    
    public void initialize(CIMOMHandle cimomhandle) 
        throws CIMException {
        // The handle must really be a ProviderCIMOMHandle, or this cast throws ClassCastException.
        this.cimomhandle = (ProviderCIMOMHandle)cimomhandle;
        // provUtil is used only for logging in the catch blocks; before initialize it is null.
        provUtil = new ProviderUtility(cimomhandle, providerName);

    }
   
    /**
      * This method cleanup resources after use
      * @exception CIMException for any errors
      */
    public void cleanup()
        throws CIMException {
    }

    /**
      * This method is not supported and always throws CIM_ERR_NOT_SUPPORTED
      * @exception CIMException for any errors
      */

    public CIMObjectPath createInstance(CIMObjectPath cop, 
        CIMInstance ci) throws CIMException {
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

    /**
      * This method is not supported and always throws CIM_ERR_NOT_SUPPORTED
      * @exception CIMException for any errors
      */
    public void deleteInstance(CIMObjectPath cop) 
        throws CIMException {
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }
    
    
    /**
      * This method is not supported and always throws CIM_ERR_NOT_SUPPORTED
      * @exception CIMException for any errors
      */

    public void setInstance(CIMObjectPath cop, CIMInstance ci) 
        throws CIMException {
        throw new CIMException("CIM_ERR_NOT_SUPPORTED");
    }

    /**
      * This method retrieve the sound device information
      * @exception CIMException for any errors
      */
    public CIMInstance getInstance(CIMObjectPath cop, boolean localOnly, 
        boolean includeQualifiers, boolean includeClassOrigin, 
        String[] propertyList, CIMClass cimClass) throws CIMException {
        try {
            String deviceID = soundDevice;
            // Every key is scanned and matched case-insensitively, and the last DeviceID key wins.
            // With no DeviceID key, deviceID keeps the default path, so the request still matches
            // the device.
            for (Enumeration e = cop.getKeys().elements();
                e.hasMoreElements();) {
                CIMProperty cp = (CIMProperty)e.nextElement();
                if (cp.getName().equalsIgnoreCase(DEVICE_ID)) {
                    // The DeviceID key from the path must name the one device.
                    deviceID = (String)cp.getValue().getValue();
                }
            }
            // The device is queried on each call; nothing is cached between calls.
            soundVector = Solaris_SoundNative.GetSoundDeviceInfo();
            if ((soundVector == null) || (soundVector.isEmpty())
                || !soundDevice.equals(deviceID)) {
                // No sound information, or a DeviceID other than the device's, yields null
                // rather than a not-found error.
                return null;
            } else {
                CIMInstance ci = cimClass.newInstance();
                ci.setProperty(DEVICE_ID, new CIMValue(deviceID));
                // The vector is read by position. A vector holding fewer than three elements makes
                // elementAt throw, and the outer catch turns that into GENERAL_EXCEPTION.
                if (soundVector.elementAt(0) != null) {
                    deviceName = (String)soundVector.elementAt(0);
                    ci.setProperty(DEVICE_NAME, new CIMValue(
                        deviceName));
                    // getManufacturer reads the static deviceName, so it must come after the
                    // assignment above.
                    ci.setProperty(MANUFACTURER, new CIMValue(getManufacturer()));
                }
                if (soundVector.elementAt(1) != null) {
                    ci.setProperty(CONFIGURATION, new CIMValue(
                        (String)soundVector.get(1)));
                }
                if (soundVector.elementAt(2) != null) {
                    ci.setProperty(VERSION, new CIMValue(
                        (String)soundVector.get(2)));
                }
                ci.setProperty(SYSTEM_CREATION_CLASS_NAME, 
                    new CIMValue(SOLARIS_COMPUTER_SYSTEM));
                // If the host name cannot be resolved, SystemName stays unset and the instance is
                // still returned.
                try {
                    ci.setProperty(SYSTEM_NAME, 
                        new  CIMValue(
                        InetAddress.getLocalHost().getHostName()));
                } catch (Exception e) {
              
                }
                ci.setProperty(CREATION_CLASS_NAME, 
                    new CIMValue(providerName));
                // Inherited properties are dropped before filterProperties trims the result to
                // propertyList.
                if (localOnly) {
                    ci = ci.localElements();
                }
                return ci.filterProperties(propertyList, includeQualifiers, 
                    includeClassOrigin);
            }
        } catch (Exception e) {
            // Every exception raised in this method is logged and rethrown as GENERAL_EXCEPTION
            // with the original message. This includes those from a short vector or from
            // getManufacturer.
            provUtil.writeLog(2, "LM_8500", 
                "LM_8501", null, null, null,
                null);
            throw new CIMProviderException("GENERAL_EXCEPTION", 
                e.getMessage());
        }
    }
   
    /**
      * This method retrieve list of sound device object information
      * @exception CIMException for any errors
      */
    public CIMInstance[] enumerateInstances(CIMObjectPath cop,
        boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, 
        String[] propertyList, CIMClass cimClass) throws CIMException {
        // At most one instance is produced, because only one device is modelled.
        Vector soundInstances = new Vector();
        CIMInstance ci = cimClass.newInstance();
        // This call lies outside the try, so anything it throws propagates without the log entry
        // below.
        soundVector = Solaris_SoundNative.GetSoundDeviceInfo();
        try {
            if ((soundVector == null) || (soundVector.isEmpty())) {
                return null;
            } else {
                if (soundVector.elementAt(0) != null) {
                    deviceName = (String)soundVector.elementAt(0);
                    ci.setProperty(DEVICE_NAME, new CIMValue(
                        deviceName));
                    ci.setProperty(MANUFACTURER, new CIMValue(getManufacturer()));
                }
                if (soundVector.elementAt(1) != null) {
                    ci.setProperty(CONFIGURATION, new CIMValue(
                        (String)soundVector.get(1)));
                }
                if (soundVector.elementAt(2) != null) {
                    ci.setProperty(VERSION, new CIMValue(
                        (String)soundVector.get(2)));
                }
                // DeviceID is always the fixed device path, which is the only key value
                // getInstance accepts.
                ci.setProperty(DEVICE_ID, 
                    new CIMValue(soundDevice));
                ci.setProperty(SYSTEM_CREATION_CLASS_NAME, 
                                new CIMValue(SOLARIS_COMPUTER_SYSTEM));
                try {
                    ci.setProperty(SYSTEM_NAME, 
                        new CIMValue(InetAddress.getLocalHost().getHostName()));
                } catch (Exception e) {
                    
                }
                ci.setProperty(CREATION_CLASS_NAME, 
                                new CIMValue(providerName));
                if (localOnly) {
                    ci = ci.localElements();
                }
                // The filtered instance is added, and the Vector is then copied into a one-element
                // array.
                soundInstances.addElement(
                    ci.filterProperties(propertyList, includeQualifiers, 
                    includeClassOrigin));
                CIMInstance[] ciArray = new CIMInstance[soundInstances.size()];
                soundInstances.toArray(ciArray);
                return ciArray;
            }
        } catch (Exception e) {
            provUtil.writeLog(2, 
                "LM_8500", "LM_8501",
                 null, null, null, null);
            throw new CIMProviderException("GENERAL_EXCEPTION", e.getMessage());
        }
    }
   
    /**
      * This method retrieve list of sound device object path
      * @exception CIMException for any errors
      */
    public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath cop, 
        CIMClass cimClass) throws CIMException {
        Vector soundPaths = new Vector();
        try {
            soundVector = Solaris_SoundNative.GetSoundDeviceInfo();
            
            if ((soundVector == null) || (soundVector.isEmpty())) {
                return null;
            } else {
                // Only the class name and namespace are taken from cop. The keys added below
                // mirror the key properties that enumerateInstances sets.
                CIMObjectPath cop1 = new CIMObjectPath(cop.getObjectName(), 
                    cop.getNameSpace());
                cop1.addKey(DEVICE_ID, new CIMValue(soundDevice));
                cop1.addKey(SYSTEM_CREATION_CLASS_NAME, 
                    new CIMValue(SOLARIS_COMPUTER_SYSTEM));
                try {
                    // A failed host lookup leaves the SystemName key off the path and does not
                    // abort the enumeration.
                    cop1.addKey(SYSTEM_NAME, 
                        new CIMValue(InetAddress.getLocalHost().getHostName()));
                } catch (Exception e) {
                    
                }
                cop1.addKey(CREATION_CLASS_NAME, new CIMValue(providerName));
                soundPaths.addElement(cop1);
                CIMObjectPath copArray[] = new CIMObjectPath[soundPaths.size()];
                soundPaths.toArray(copArray);
                return copArray;
            }
        } catch (Exception e) {
            provUtil.writeLog(2, 
                "LM_8500", "LM_8501", null, null, null,
                null);
            throw new CIMProviderException("GENERAL_EXCEPTION", e.getMessage());
        }
    }
    
    /**
      * This method is a placeholder and does nothing
      * @exception CIMException for any errors
      */
    public CIMInstance[] execQuery(CIMObjectPath cop, String query, 
        String queryLang, CIMClass cimClass) throws CIMException {
        return null;
    }
    
    /**
      * This method returns the manufacturer of the sound device
      */
    
    public String getManufacturer() {
        // Only the first comma-separated token counts. For "SUNW,abc" the token is "SUNW", which
        // maps to the vendor string; any other first token, such as "XYZ" in "XYZ,abc", gives
        // "unknown". An empty name makes nextToken throw NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(deviceName, ",");
        String str = tokenizer.nextToken();
        if (str.equals("SUNW")) {
            str =  "Sun Microsystems, Inc.";
        } else {
            str = "unknown";
        }
        return str;                
    }

}
