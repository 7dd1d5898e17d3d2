/*
 * Converts Solaris projects between ProjectObj and CIM form, and checks resource-control
 * attributes through the native solprov library. projectToCim and projectToCOP build an instance
 * or a path keyed by scope type, scope domain and project name. opToProject and cimToProject go
 * the other way; cimToProject first reads any stored entry of that name from SolarisProjectTable
 * so that its users and groups are kept. Attribute checks must call rctlflags before they read the
 * static deny and signal flags.
 */
package com.sun.wbem.solarisprovider.project;

import com.sun.wbem.utility.directorytable.DirectoryTableException;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;

public class ProjCommon {
private static final String PROJECT_DESCRIPTION = "Description";
private static final String PROJECT_ATTRIBUTES = "ProjectAttributes";
private static final String PROJECT_ID = "ProjectID";
private static final String PROJECT_NAME = "ProjectName";


static {
	// Runs when the class is first initialized. If this library cannot be loaded, the first use of
	// the class throws UnsatisfiedLinkError.
	System.loadLibrary("solprov");	
}
	
	public static native String[] rctls();  /*returns a list of the rctl names on this platform */
	public static native int rctlflags(String rctl_name);  /*return flags for this rctl or 0 if Error*/
	
	/**
	 * rctlflags sets these from the flags of the control it is given (1 where the flag is set).
	 * They are reset to 0 at the start of every validateAttributes call. Being static, they are
	 * shared by all callers.
	 */
	public static int denyNever = 0;
	public static int denyAlways = 0;
	public static int signalNever = 0;
	
   public static CIMObjectPath projectToCOP(ProjectObj projObj, CIMObjectPath op, String scopeType, String scopeDomain)
      throws CIMException { 
	   
	   // Only op's class name and namespace are reused, so any keys that op carries are dropped.
	   CIMObjectPath cop = new CIMObjectPath(op.getObjectName(), op.getNameSpace());
	  
	   cop.addKey("SystemCreationClassName", new CIMValue(scopeType));
	   cop.addKey("SystemName", new CIMValue(scopeDomain));
	   cop.addKey("ProjectName", new CIMValue(projObj.getProjectName()));
	  
	   return cop;	 	  
   }
   
   public static Vector buildVector(String[] elements) {
   	// Null or empty input gives null, not an empty Vector, and projectToCim then stores that null
   	// as the ProjectAttributes value.
   	if (elements == null || elements.length == 0) return null;	
   	Vector members = new Vector();
			for (int i = 0; i < elements.length; i++) members.addElement(elements[i]);
			if (members.size() == 0) members = null;
			members.trimToSize();
			return members;
   }
   
   public static String[] stringToArray(String s) {
   	if (s == null) return null;
   	s = s.trim();
   	// Only the space character separates tokens, and runs of spaces give no empty tokens, so " a
   	// b " yields [a, b] and an empty string yields a zero-length array.
   	StringTokenizer st = new StringTokenizer(s," ");
   	String[] result = new String[st.countTokens()];
   	int i = 0;
   	while (st.hasMoreTokens()) {
   		result[i] = st.nextToken();
   		i++;
   	}
   	return result;
   }
   
   public static String[] removeElements(String s, String[] a){
   	if (s ==  null) return a;
   	s = s.trim();
   	// The result keeps a's length. Elements of a that occur anywhere in s as a substring are
   	// dropped, the rest are packed at the front, and trailing slots stay null: for s "bob" and a
   	// [bo, al], this gives [al, null].
   	String[] result = new String[a.length];
   	int j = 0;
   	for (int i = 0; i < a.length; i++){
   		if (s.indexOf(a[i]) == -1){
   			result[j] = a[i];
   			j++;
   		}
   	}
   	return result;
	
   }
   
   public static CIMInstance projectToCim(ProjectObj projObj, CIMClass cc, String scopeType, String scopeDomain)
      throws CIMException {
      CIMInstance		ci = null;
      String 	name, id, descrip;      
      Vector attribs;
      
      name = projObj.getProjectName();
      id = projObj.getProjectID();
      descrip = projObj.getProjectDescription();
      attribs = buildVector(projObj.getProjectAttributes());  
	  
      // Any exception here, including one from converting the ID string to an UnsignedInt32, is
      // replaced by GENERAL_EXCEPTION without its cause.
      try {
			ci = cc.newInstance();
	 
	 		ci.setProperty("ProjectName", new CIMValue(name));
			ci.setProperty("ProjectID", new CIMValue(new UnsignedInt32(id)));
			ci.setProperty("Description", new CIMValue(descrip));
			ci.setProperty("ProjectAttributes", new CIMValue(attribs));
			ci.setProperty("SystemCreationClassName", new CIMValue(scopeType));
			ci.setProperty("SystemName", new CIMValue(scopeDomain));
	 
		} catch (Exception e) {
	 		throw new CIMException("GENERAL_EXCEPTION");
		}
		
		return ci;
   }
   
   
   public static ProjectObj opToProject(CIMObjectPath cop, String scope)
      throws ProjectException {
      
      ProjectObj projObj = new ProjectObj(); 
      String projName = null;
      
	// Keys are matched by name ignoring case, and if several match, the last non-null value wins.
	// ID and description keep ProjectObj's empty-string defaults.
	Enumeration e = cop.getKeys().elements();
	while (e.hasMoreElements()) {
	    CIMProperty cp = ((CIMProperty) e.nextElement());
	    if (cp.getName().equalsIgnoreCase("ProjectName")) {
	        if (cp.getValue()!= null){
	      		projName = (String)cp.getValue().getValue();
	      	}
		
	    }
	}
	
	if (projName == null) throw new ProjectException("EXM_PRJ24");
	projObj.setProjectName(projName);
	return projObj;
       
     	
   }
   
   public static ProjectObj cimToProject(CIMInstance ci, String scope)
      throws CIMException, ProjectException {
      
      ProjectObj newProj = new ProjectObj();
      ProjectObj existProj = null;
      String projName = null;
      String projID = null;
      String projDescrip = null;
      
      CIMValue cv = null;
      
	    // The name is read first because it is the lookup key for the stored entry; a missing or
	    // null value ends in EXM_PRJ24.
	    cv = ci.getProperty("ProjectName").getValue();
		if (cv != null) {
			projName = (String)cv.getValue();
		} else {
			projName = null;
		}			
	    if (projName != null) {	    
	    	newProj.setProjectName(projName);
	    }
	    else {
	    	throw new ProjectException("EXM_PRJ24");
	    }
	    //we need to retrieve the project entry here to see if
	    //users, groups, etc already exist
	    try {
	    	SolarisProjectTable pt = new SolarisProjectTable(scope);
	    	existProj = pt.getProjectRow(newProj);
	   	}   
	    catch (DirectoryTableException dex) {
	      throw new CIMException("GENERAL_EXCEPTION");
	     }
	     catch (ProjectException sse){
	     }    
	    // A ProjectException from the lookup is ignored and leaves existProj null, so the project
	    // is built from the instance alone; a DirectoryTableException becomes GENERAL_EXCEPTION
	    // instead. Stored values copied here are overwritten below by whatever the instance
	    // supplies, so users and groups come only from the stored entry.
	    if (existProj != null) {
	    	    if (existProj.getProjectUsers() != null) newProj.setProjectUsers(existProj.getProjectUsers());
	    	    if (existProj.getProjectGroups() != null) newProj.setProjectGroups(existProj.getProjectGroups());
	    	    if (existProj.getProjectAttributes() != null) newProj.setProjectAttributes(existProj.getProjectAttributes());
	    	    if (existProj.getProjectDescription() != null) newProj.setProjectDescription(existProj.getProjectDescription());
	    	    
	    }	     	
	      //now get the rest of the properties
	    		cv = ci.getProperty("ProjectID").getValue();
			if (cv != null) {
				// toString turns the CIM ID, for example an UnsignedInt32 of 100, into "100";
				// unlike description and attributes, a null ID is an error.
				projID = cv.getValue().toString();
			} else{
				projID = null;
			}
			 
			if (projID != null) 
				newProj.setProjectID(projID);
            else  throw new ProjectException("EXM_PRJ25");
			
		    	cv = ci.getProperty("Description").getValue();	
		    if (cv != null) {
		   
				 projDescrip =  (String)cv.getValue();
			} else{
				projDescrip = null;
			}
			 if (projDescrip != null) 
				newProj.setProjectDescription(projDescrip);
				
		    	cv = ci.getProperty("ProjectAttributes").getValue();
		    if (cv != null) {
		    	
	   	    	Vector attribs =  (Vector)cv.getValue();
	   	    	if (attribs != null) {
		    	String[] attribs_array = new String[attribs.size()];
		    		
		    		for (int i = 0; attribs != null && i < attribs.size(); i++)
		    		attribs_array[i] = (String)attribs.elementAt(i);
		    		try {
		    			// Validation runs before the attributes are stored, so an invalid control
		    			// aborts the conversion with its ProjectException.
		    			validateAttributes(attribs_array);
		    		} catch (ProjectException pex)  {
		    			throw pex;
		    		}
		    		newProj.setProjectAttributes(attribs_array);
	   	    	}
		    	
		    }
	    
	    return newProj;
   }
   
   /**
    * Each element has the form name=(value). A resource control without a value, or with one
    * shorter than "()", is refused; other attributes, such as task.final, are skipped.
    */
   static void validateAttributes(String[] attribs) throws ProjectException
   {
   	denyNever = 0;
		denyAlways = 0;
		signalNever = 0;
		String[] RCs;
   	int i;
   	for ( i = 0; i < attribs.length; i++){
   		
   		// Splits at the first = only, so "project.max-lwps=(privileged,100,deny)" gives the name
   		// and "(privileged,100,deny)"; a value under two characters cannot hold the parentheses.
   		RCs = attribs[i].split("=", 2);
   		if (RCs.length < 2 || RCs[1].length() < 2) {
   			if (rctlflags(RCs[0]) == 0) continue;
   			throw new ProjectException("EXM_PRJ28", "a value (privilege,value,action) required", RCs[0]);
   		}
   		// Drops the first and last characters without checking them, so the example value becomes
   		// privileged,100,deny.
   		RCs[1] = RCs[1].substring(1, RCs[1].length() - 1);
   		
   		// For a control that has a value, this call, not the one above, sets the static flags
   		// tested below.
   		int result = rctlflags(RCs[0]);
   		if ( result == 0) {
   			//invalid rcontrol name
   			continue;
   			}
   		// sig= or signal= counts only at an index above 0, so privileged,100,signal=TERM is
   		// refused for a control that forbids signals.
   		if ((signalNever == 1)  && ((RCs[1].indexOf("sig=")) > 0 || (RCs[1].indexOf("signal=")) > 0))
   			throw  new ProjectException("EXM_PRJ28", "signal action never allowed ", RCs[0]);	
   	
   		if (denyNever == 1 || denyAlways == 1){
   	 		String[] gflags = RCs[1].split(",");
   	 		// The action is the last comma-separated field, trimmed and compared ignoring case;
   	 		// for privileged,100,deny it is deny, which a never-deny control refuses and an
   	 		// always-deny control requires.
   	 		String gDeny = gflags[gflags.length -1].trim();
   	 		if (denyNever == 1 ){
   	 			if (gDeny.equalsIgnoreCase("deny"))
   	 				throw new ProjectException("EXM_PRJ28", "deny action never allowed ", RCs[0]);
   	 		}
   	 		if (denyAlways == 1) {
   	 			if (!gDeny.equalsIgnoreCase("deny"))
   	 				throw new ProjectException("EXM_PRJ28", "deny action always required", RCs[0]);
   	 		}	
   	 	}	
   	}
   }
   
   }
