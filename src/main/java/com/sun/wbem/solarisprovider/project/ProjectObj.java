/*
 * Holds one project's name, ID, description, users, groups and attributes as strings and string
 * arrays; setters store the given reference and getters return it. ProjCommon fills it from CIM
 * data and from stored entries, and equals compares every field. clone is shallow, so a clone
 * shares its arrays with the original.
 */
package com.sun.wbem.solarisprovider.project;

/**
 * ProjectObj -- project object description
 *
 */

public class ProjectObj implements Cloneable
{
	/**
	 * Constructor
     * default constructor.
	 */
	public ProjectObj(){
	}

	/**
	 * Constructor with parameters
     * Constructor receives a Project name as a parameter.
	 */
	public ProjectObj(String strNewName) {
		// Only the name is set; the other fields keep their defaults below.
		strName = strNewName;
	}

	public Object clone()
	{
		try {
			// ProjectObj implements Cloneable, so Object.clone does not throw here and the null
			// return is not reached; arrays are copied by reference.
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

   /**
    * This overloads equals for ProjectObj rather than overriding equals(Object), so collections
    * and calls typed as Object use identity. Null matches only null, and arrays must match element
    * by element in order, so [a, b] does not equal [b, a].
    */
   public boolean equals(ProjectObj inObj)
   {
      String inName = inObj.getProjectName();
      if (strName != null) {
	 if (inName == null) {
	    return false;
	 }
	 if (!strName.equals(inName)) {
	    return false;
	 }
      } else if (inName != null) {
	 return false;
      }

      String inID = inObj.getProjectID();
      if (strID != null) {
	 if (inID == null) {
	    return false;
	 }
	 if (!strID.equals(inID)) {
	    return false;
	 }
      } else if (inID != null) {
	 return false;
      }

      String inDesc = inObj.getProjectDescription();
      if (strDescription != null) {
	 if (inDesc == null) {
	    return false;
	 }
	 if (!strDescription.equals(inDesc)) {
	    return false;
	 }
      } else if (inDesc != null) {
	 return false;
      }

      String[] inUsers = inObj.getProjectUsers();
      if (strUsers != null) {
	 if (inUsers == null) {
	    return false;
	 }
	 if (strUsers.length != inUsers.length) {
	    return false;
	 }
	 for (int i = 0 ; i < strUsers.length; i++) {
	    if (!strUsers[i].equals(inUsers[i])) {
	       return false;
	    }
	 }
      } else if (inUsers != null) {
	 return false;
      }

      String[] inGroups = inObj.getProjectGroups();
      if (strGroups != null) {
	 if (inGroups == null) {
	    return false;
	 }
	 if (strGroups.length != inGroups.length) {
	    return false;
	 }
	 for (int i = 0 ; i < strGroups.length; i++) {
	    if (!strGroups[i].equals(inGroups[i])) {
	       return false;
	    }
	 }
      } else if (inGroups != null) {
	 return false;
      }

      String[] inAttrs = inObj.getProjectAttributes();
      if (strAttributes != null) {
	 if (inAttrs == null) {
	    return false;
	 }
	 if (strAttributes.length != inAttrs.length) {
	    return false;
	 }
	 for (int i = 0 ; i < strAttributes.length; i++) {
	    if (!strAttributes[i].equals(inAttrs[i])) {
	       return false;
	    }
	 }
      } else if (inAttrs != null) {
	 return false;
      }

      return true;
   }

	public String getProjectName () {
	    return strName;
	}

	public void setProjectName (String strName) {
	    this.strName = strName;
	}

	public String getProjectID () {
	    return strID;
	}

	public void setProjectID (String strID) {
	    this.strID = strID;
	}

	public String getProjectDescription () {
	    return strDescription;
	}

	public void setProjectDescription (String strDescription) {
	    this.strDescription = strDescription;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show through this object.
	 */
	public void setProjectUsers (String[] strUsers) {
	    this.strUsers = strUsers;
	}

	public String[] getProjectUsers () {
	    return strUsers;
	}

	public void setProjectGroups (String[] strGroups) {
	    this.strGroups = strGroups;
	}

	public String[] getProjectGroups () {
	    return strGroups;
	}

	public void setProjectAttributes (String[] strAttributes) {
	    this.strAttributes = strAttributes;
	}

	public String[] getProjectAttributes () {
	    return strAttributes;
	}

	/**
	 * Writes to standard output; group members are not printed.
	 */
	public void debugPrint() {
	    System.out.println ("--------------------------------");
	    System.out.println ("Project name is " + strName);
	    System.out.println ("Project ID is " + strID);
	    System.out.println ("Project Description is " + strDescription);
	    if (strUsers != null) {
	        System.out.println ("Project Users: ");
	        for (int i = 0; i < strUsers.length; i++) {
	            System.out.println (" " + strUsers[i]);
	        }
	    }
	    if (strAttributes != null) {
	        System.out.println ("Project Attributes: ");
	        for (int i = 0; i < strAttributes.length; i++) {
	            System.out.println (" " + strAttributes[i]);
	        }
	    }
	    System.out.println ("--------------------------------");
	}

	/**
	 * Name, ID and description start as empty strings, so a new project is not equal to one whose
	 * name was set to null; the arrays start null.
	 */
	private String strName = "";
	private String strID = "";
	private String strDescription = "";
	private String[] strUsers;
	private String[] strGroups;
	private String[] strAttributes;

}
