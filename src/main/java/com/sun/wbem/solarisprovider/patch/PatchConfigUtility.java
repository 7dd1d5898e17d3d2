/*
 * Reads and updates PatchPro configuration properties through the shared PatchProProperties
 * instance obtained at construction. Each method turns property errors into PatchException,
 * logging them at level 2 first except in unSetProperty. A missing key in getPropertyInfo gives
 * null instead of an exception. cleanup frees the shared instance.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchPropertyException;
import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
import com.sun.wbem.solarisprovider.common.ProviderUtility;

public class PatchConfigUtility {
    private PatchProProperties properties;
    private ProviderUtility provUtil;


    PatchConfigUtility(ProviderUtility provUtil) {
	this.provUtil = provUtil;
	properties = PatchProProperties.getInstance();
    }


    PropertyInfo[] getPropertyInfos(String[] keypattern) 
	throws PatchException {
	try{
	    return properties.getPropertyInfos(keypattern);
	} catch (PatchPropertyException e) {
	    provUtil.writeLog(2, e);
	    throw new PatchException(e.getLocalizedMessage());
	}
    } 

    PropertyInfo getPropertyInfo(String key) 
	throws PatchException {
	try{
	    return properties.getPropertyInfo(key);
	} catch (PatchPropertyNotFoundException e) {
	    return null;
	} catch (PatchPropertyException e) {
	    provUtil.writeLog(2, e);
	    throw new PatchException(e.getLocalizedMessage());
	}
    } 

    PropertyInfo[] getAllPropertyInfos() 
	throws PatchException {
	try{
	    return properties.getAllPropertyInfos();
	} catch (PatchPropertyException e) {
	    provUtil.writeLog(2, e);
	    throw new PatchException(e.getLocalizedMessage());
	}
    } 

    void unSetProperty(String key) 
	throws PatchException {
	try{
	    properties.unUpdateProperty(key);
	} catch (PatchPropertyException e) {
	    throw new PatchException(e.getLocalizedMessage());
	}
    } 
    
    void setProperty(String propertyName, String value) 
	throws PatchException {
	try{
	    properties.update(propertyName, value);
	} catch (PatchPropertyException e) {
	    provUtil.writeLog(2, e);
	    throw new PatchException(e.getLocalizedMessage());
	}  
    }

    void cleanup() {
        PatchProProperties.freeInstance();
    }

}
