package com.sun.wbem.solarisprovider.project;

import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableAccessException;
import com.sun.wbem.utility.directorytable.DirectoryTableConnectionException;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** SolarisProjectTable handles access to the /etc/project
 *  configuration file
 * 
 */
public class SolarisProjectTable {
    
    /**
     * This is the name of the table passed to DirectoryTable.open.
     */
    private String table = new String("project");
    
    private String emptyString = new String("");
    
    private String fileType = new String("File");
    
    private String nameCol = "name";
    
    private String idCol = "id";
    
    private String commentCol = "comment";
    
    private String userCol = "user";
    
    private String groupCol = "group";
    
    private String attributeCol = "keyvalue";
    
    private String scope;
    
    public final String DEFAULT_PROJECT_NAME = "default";
    
    public final String STAFF_PROJECT_NAME = "group.staff";
    
    public static final String USER_DEF_PROJ_PREFIX = "user.";
    
    public static final String GROUP_DEF_PROJ_PREFIX = "group.";
    
    /**
     *  Creates a new instance of SolarisProjectTable.
     * 
     *  @param	scope  The wbem scope in which this 
     *                 table operates.
     */    
    public SolarisProjectTable(String scope) {
        
        // The scope selects which directory table instance the factory returns for each operation.
        this.scope = scope;
    }
    
    /** Parses a series of project members into a String[] array
     *
     *  @param  members  A delimited list of names or IDs.
     *  @param  delims   The delimiter characters separating the members.
     *
     *  @return A String[] array corresponding to the members
     */ 
    public static String[] parseMembersIntoArray(String members, String delims){
        // Consecutive delimiters produce no empty members. For example ",a,,b," with "," gives
        // {"a","b"}, and an empty input gives a zero-length array. A null members string is not
        // handled here.
        StringTokenizer tk = new StringTokenizer(members, delims);
        // countTokens is read before any tokens are consumed, so the array size matches the number
        // of tokens returned by the loop.
        String[] myStr = new String[tk.countTokens()];
        int i = 0;
        while (tk.hasMoreTokens()){
            myStr[i++]=tk.nextToken();
        }
        return myStr;
    }
    
    /** Formats a series of array members into a project members String 
     *
     *  @param  members  A String array of names or IDs.
     *
     *  @return A project member String corresponding to the members 
     */ 
    public static String formatMembersIntoString(String[] members){
        // An empty array yields "", which is the empty user or group field.
        if( members.length == 0 )
            return "";
        // Members are joined with "," and no trailing separator, which is the form
        // parseMembersIntoArray splits. For example {"root","adm"} gives "root,adm".
        StringBuffer myBuffer = new StringBuffer(members[0]);
        for( int i = 1; i < members.length; i++) {
            myBuffer.append(",");
            myBuffer.append(members[i]);
        }
        return myBuffer.toString();
    }
    
    /** Formats a series of array Attributes into a "/etc/project" attributes String 
     *
     *  @param  attributes  A String array of attributes
     *
     *  @return A project "/etc/project" attribute String 
     */ 
    public static String formatAttributesIntoString(String[] attributes){
        if( attributes.length == 0 )
            return "";
        // Attributes are joined with ";", which is the separator that getProjectRow splits on. For
        // example {"a=1","b"} gives "a=1;b".
        StringBuffer myBuffer = new StringBuffer(attributes[0]);
        for( int i = 1; i < attributes.length; i++) {
            myBuffer.append(";");
            myBuffer.append(attributes[i]);
        }
        return myBuffer.toString();
    }
    private boolean isProjectMember(String name, String members){
        if (members == null) return false;
        // This compares references, not contents, so only the identical "" instance matches. Other
        // empty strings fall through and parse into an empty array, which also yields false.
        if (members == "") return false;
        String[] myList = parseMembersIntoArray(members, ",");
        for (int i=0; i < myList.length; i++){
            if (name.compareTo(myList[i]) == 0)
                return true;
        }
        return false;
    }
    private DirectoryTable openProjectTable() throws DirectoryTableException
    {
        DirectoryTable projectTable;
        try {
            // A new table instance is opened for each call. Every caller closes it in a finally
            // block, so the file is not held between operations.
            projectTable = DirectoryTableFactory.getDirectoryTableInstance(scope);
            projectTable.open(table);
        } catch(DirectoryTableInvalidParameterException ex) {
            throw ex;
        } catch(DirectoryTableDoesNotExistException ex) {
            throw ex;
        } catch(DirectoryTableConnectionException ex) {
            throw ex;
        } catch(DirectoryTableException ex) {
            throw ex;
        }
        return projectTable;
    }
    
    /** 
     *  This method looks up the project named in the passed in
     *  ProjectObj and sets all its properties from the table row.
     *
     *  @param	projObj	 A ProjectObj holding the name of the project
     *                   to find and retrieve.
     *
     *  @return A populated ProjectObj
     * 
     *  @exception DirectoryTableException a general error has occured 
     *  @exception ProjectException provider specific error has occurred        
     */
    public ProjectObj getProjectRow(ProjectObj projObj)
                    throws DirectoryTableException, ProjectException
    {
        DirectoryTable  etcTable = null;
        /*
	 * Open the file.
	 */
        try {
            etcTable = openProjectTable();
        } catch(DirectoryTableException ex) {
            throw ex;
        }
        try {
            TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();
            DirectoryRow projEntry = new DirectoryRow(tabledefs.getNumberOfColumns());
            projEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
            projEntry = etcTable.getFirstRow(projEntry);
            // A missing row is reported as EXM_PRJ20 with the name that was searched for.
            if(projEntry == null)
                throw new ProjectException("EXM_PRJ20",projObj.getProjectName());

            //set user property
            projObj.setProjectUsers(parseMembersIntoArray(projEntry.getColumn(tabledefs.getColumnNumber(userCol)), ","));

            //set group property
            projObj.setProjectGroups(parseMembersIntoArray(projEntry.getColumn(tabledefs.getColumnNumber(groupCol)), ","));
            
            //set attributes property
            projObj.setProjectAttributes(parseMembersIntoArray(projEntry.getColumn(tabledefs.getColumnNumber(attributeCol)), ";"));

            //set ID property  
            projObj.setProjectID(projEntry.getColumn(tabledefs.getColumnNumber(idCol)));

            //set comment property
            projObj.setProjectDescription(projEntry.getColumn(tabledefs.getColumnNumber(commentCol)));
            
        } catch (DirectoryTableInvalidParameterException ex) {
            return projObj;
        } catch (DirectoryTableAccessException ex) {
            throw ex;
        } catch(DirectoryTableConnectionException ex) {
            return projObj;
        } catch(DirectoryTableException ex) {
            throw ex;
        } catch(ProjectException ex) {
            throw ex;
        } catch (Exception ex) {
            return projObj;
        } finally {
            if( etcTable != null ) {
                etcTable.close();
            }
        }

        return projObj;
    }
    
    /** 
     *  Add the specified Project row for "/etc/project"
     *
     *  @param	projObj  A ProjectObj that contains information to set
     *
     *
     *  @exception DirectoryTableException a general error has occured 
     *  @exception ProjectException provider specific error has occurred        
     */
    public void addProjectRow(ProjectObj projObj)
    throws DirectoryTableException, ProjectException
    {
        DirectoryTable  etcTable = null;
        /*
	 * Open the file.
	 */
        try {
            etcTable = openProjectTable();
        } catch(DirectoryTableException ex) {
            throw ex;
        }
        try {
            TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();

            //check for name dups    
            DirectoryRow projEntry = new DirectoryRow(tabledefs.getNumberOfColumns());
            // With a null name no lookup is done, so the empty key row stays non-null and the
            // duplicate check below throws EXM_PRJ21.
            if(projObj.getProjectName() != null) {
                projEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
                projEntry = etcTable.getFirstRow(projEntry);
            }
            //set provider exception
            if(projEntry != null) {
                throw new ProjectException("EXM_PRJ21",projObj.getProjectName());
            }
            
             
            projEntry = new DirectoryRow(tabledefs.getNumberOfColumns());

	    /* Validate input before doing a/many set */
	    if (projObj.getProjectID() != null) {
		// The ID is checked against existing rows before any column is written. Names beginning
		// with "user." or "group." skip this check completely.
		validateAddProject(projObj);
		/* set ID property  */
                projEntry.putColumn(tabledefs.getColumnNumber(idCol), projObj.getProjectID());
	    }

            //set name property
            if(projObj.getProjectName() !=null) {
                projEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
            }

            //set ID property  
            if(projObj.getProjectID() != null) {
                projEntry.putColumn(tabledefs.getColumnNumber(idCol), projObj.getProjectID());
            }

            //set comment property
            if(projObj.getProjectDescription() != null)  {
                projEntry.putColumn(tabledefs.getColumnNumber(commentCol), projObj.getProjectDescription());
            }
            
            //set attributes property
            if(projObj.getProjectAttributes() != null) {
                projEntry.putColumn(tabledefs.getColumnNumber(attributeCol), formatAttributesIntoString(projObj.getProjectAttributes()));
            }
            
            //set user property
            if(projObj.getProjectUsers() != null) {
                projEntry.putColumn(tabledefs.getColumnNumber(userCol), formatMembersIntoString(projObj.getProjectUsers()));
            }

            //set group property
            if(projObj.getProjectGroups() != null) {
                projEntry.putColumn(tabledefs.getColumnNumber(groupCol), formatMembersIntoString(projObj.getProjectGroups()));
            }

            etcTable.addRow(projEntry);
        } catch (ProjectException ex) {
            throw ex;
        } catch (DirectoryTableInvalidParameterException ex) {
            throw ex;
        } catch (DirectoryTableAccessException ex) {
            throw ex;
        } catch(DirectoryTableConnectionException ex) {
            throw ex;
        } catch(DirectoryTableException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DirectoryTableException(ex.toString(), ex);
        } finally{
            if( etcTable != null ) {
                etcTable.close();
            }
        }
    }
    
    /** 
     *  This method modify passed in Project information for "/etc/project".
     *  If the project does not exist yet it is added.
     *
     *  @param	projObj  A ProjectObj that contains information to set
     *
     *
     *  @exception DirectoryTableException a general error has occurred when 
     *                            opening the table
     *  @exception ProjectException a provider specific error has occurred
     */
    public void modifyProjectRow(ProjectObj projObj) 
                        throws DirectoryTableException, ProjectException
    {
        DirectoryTable  etcTable = null;
        /*
	 * Open the file.
	 */
        try {
            etcTable = openProjectTable();
        } catch(DirectoryTableException ex) {
            throw ex;
        }
        try {
            TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();
            //get column
            DirectoryRow projEntry = new DirectoryRow(tabledefs.getNumberOfColumns());
            if(projObj.getProjectName() != null) {
                
                projEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
                projEntry = etcTable.getFirstRow(projEntry);
                // A missing project is added instead of modified, and the method returns at once
                // so the default-project checks and the modifyRow call below are skipped.
                if(projEntry == null) {  
                    try {
                        addProjectRow(projObj);
                        return;
                    } catch (DirectoryTableException ex) {
                        throw ex;
                    }
                }
	    }

            //check if default
	    if (projObj.getProjectName().equals(DEFAULT_PROJECT_NAME)) {
		if (! projObj.getProjectID().equals("3") ) {
		    throw new ProjectException("EXM_PRJ26");
		} else { /*else see if trying to modify anything else */
		    if (projObj.getProjectUsers() != null  ||
		    projObj.getProjectGroups() != null ||
		    projObj.getProjectDescription() != null ||
		    projObj.getProjectAttributes() != null )
			throw new ProjectException ("EXM_PRJ27");
		}
	    }
            
            DirectoryRow newEntry = new DirectoryRow(tabledefs.getNumberOfColumns());

            
            /* check if we have a new name and if the new name exists*/
            String tmpName  = projEntry.getColumn(tabledefs.getColumnNumber(nameCol));
            // tmpName is read from the stored row. A null project name never reaches this
            // check, because the getProjectName().equals(...) call above already requires a
            // name. When the name differs, newEntry
            // is first used as a lookup key and is then replaced by an empty row so that the
            // search value does not carry over into the update.
            if(! tmpName.equals(projObj.getProjectName()) && projObj.getProjectName() != null) {
                newEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
                newEntry = etcTable.getFirstRow(newEntry);
                if(newEntry != null)
                    throw new ProjectException("EXM_PRJ20",projObj.getProjectName());
                
                    
                newEntry = new DirectoryRow(tabledefs.getNumberOfColumns());
            }

            //set user property
            if(projObj.getProjectUsers() != null) {
                newEntry.putColumn(tabledefs.getColumnNumber(userCol), formatMembersIntoString(projObj.getProjectUsers()));

            }
            
            //set group property
            if(projObj.getProjectGroups() != null) {
                newEntry.putColumn(tabledefs.getColumnNumber(groupCol), formatMembersIntoString(projObj.getProjectGroups()));
            }
            
            //set name property
            if(projObj.getProjectName() !=null) {
                newEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
            }
            
            //set comment property
            if(projObj.getProjectDescription() != null) {
                newEntry.putColumn(tabledefs.getColumnNumber(commentCol), projObj.getProjectDescription());
            }

            //set ID property  
            if(projObj.getProjectID() != null) {
                newEntry.putColumn(tabledefs.getColumnNumber(idCol), projObj.getProjectID());
            }

            //set attributes property
            if(projObj.getProjectAttributes() != null) {
               newEntry.putColumn(tabledefs.getColumnNumber(attributeCol), formatAttributesIntoString(projObj.getProjectAttributes()));
            }
            // projEntry is the row currently stored, and newEntry holds only the columns supplied
            // by the caller. Columns left unset in newEntry are passed to modifyRow unset.
            etcTable.modifyRow(projEntry, newEntry);
        } catch (ProjectException ex) {
            throw ex;
        } catch (DirectoryTableInvalidParameterException ex) {
            throw ex;
        } catch (DirectoryTableAccessException ex) {
            throw ex;
        } catch(DirectoryTableConnectionException ex) {
            throw ex;
        } catch(DirectoryTableException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DirectoryTableException(ex.toString(), ex);
        } finally {
            if( etcTable != null ) {
                etcTable.close();
            }
        }

    }
    
    /** 
     *  This method delete passed in Project from "/etc/project"
     *
     *  @param	projObj	 Project object
     *
     *
     * @exception DirectoryTableException a general error has occured 
     * @exception Exception any other error has occurred
     */
    public void deleteProjectRow(ProjectObj projObj) 
    				throws DirectoryTableException, Exception
    {
        DirectoryTable  etcTable = null;
        /*
	 * Open the file.
	 */
        try {
            etcTable = openProjectTable();
        } catch(DirectoryTableException ex) {
            throw ex;
        }
        try {
            TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();
            //get column
            DirectoryRow projEntry = new DirectoryRow(tabledefs.getNumberOfColumns());
            projEntry.putColumn(tabledefs.getColumnNumber(nameCol), projObj.getProjectName());
            projEntry = etcTable.getFirstRow(projEntry);
            // Deleting a project that does not exist is a silent no-op.
            if(projEntry == null)
                return;
            
            etcTable.deleteRow(projEntry);
        } catch (DirectoryTableInvalidParameterException ex) {
            throw ex;
        } catch (DirectoryTableAccessException ex) {
            throw ex;
        } catch(DirectoryTableConnectionException ex) {
            throw ex;
        } catch(DirectoryTableException ex) {
            throw ex;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if( etcTable != null ) {
                etcTable.close();
            }
        }
    }
    
    /** 
     *  This method returns a Vector of ProjectObj found in the project table
     *
     *
     *  @return A populated Vector of ProjectObj
     *   
     * 
     *  @exception DirectoryTableException a general error has occured 
     */
    public Vector getAllProjectRows() throws DirectoryTableException    {
        Vector projects = new Vector();

        DirectoryTable etcTable = null;
        /*
	 * Open the file.
	 */
        try {
            etcTable = openProjectTable();
        } catch(DirectoryTableException ex) {
            throw ex;
        }
        try {
            TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();
            DirectoryRow projectEntry = etcTable.getAll();
            // A null result from getAll means no rows, so an empty Vector is returned.
            if(projectEntry == null)
                return projects;

            // Rows from getAll are indexed from 1 through getNumberOfRows inclusive, not from 0.
            for(int i = 1; i <= projectEntry.getNumberOfRows(); i++)
            {
                ProjectObj solarisProject = new ProjectObj(projectEntry.getColumn(tabledefs.getColumnNumber(nameCol),i));
                solarisProject.setProjectName(projectEntry.getColumn(tabledefs.getColumnNumber(nameCol),i));
                solarisProject.setProjectID(projectEntry.getColumn(tabledefs.getColumnNumber(idCol),i));
                solarisProject.setProjectDescription(projectEntry.getColumn(tabledefs.getColumnNumber(commentCol),i));
                solarisProject.setProjectUsers(parseMembersIntoArray(projectEntry.getColumn(tabledefs.getColumnNumber(userCol),i), ","));
                solarisProject.setProjectGroups(parseMembersIntoArray(projectEntry.getColumn(tabledefs.getColumnNumber(groupCol),i), ","));
                solarisProject.setProjectAttributes(parseMembersIntoArray(projectEntry.getColumn(tabledefs.getColumnNumber(attributeCol),i), ";"));
                
                projects.addElement(solarisProject);
            }
        } catch (DirectoryTableInvalidParameterException ex) {
            throw ex;
        } catch (DirectoryTableAccessException ex) {
            throw ex;
        } catch(DirectoryTableConnectionException ex) {
            throw ex;
        } catch(DirectoryTableException ex) {
            throw ex;
        } finally {
            if( etcTable != null ) {
                etcTable.close();
            }
        }

        return projects;
    }
    
    private boolean isDuplicateID(String id) {
        boolean found = false;
    
	Vector rows;
	try {
	    rows = getAllProjectRows();
	    Enumeration e = rows.elements();
	    while (e.hasMoreElements()) {
		ProjectObj project = (ProjectObj)e.nextElement();
		// IDs are compared as strings, ignoring case, so "0100" and "100" count as different IDs.
		if (id.equalsIgnoreCase(project.getProjectID())) {
		    found = true;
		    break;
		}
	    }
	} catch(DirectoryTableInvalidParameterException ex) {
            return false;
        } catch(DirectoryTableAccessException ex) {
            return false;
        } catch(DirectoryTableConnectionException ex) {
            return false;
        } catch(DirectoryTableException ex) {
            return false;
        }
            
	return found; 
    }
    
    private boolean isDefaultProjectName(String name) {
	try {
	    if ((isUserGroupProjectName(name)) || 
		(name.equals(DEFAULT_PROJECT_NAME))) 
		return true;
	} catch (Exception e) { /* do nothing */ }
	return false;
    }

    private boolean  isUserGroupProjectName(String name) {

	try {
	    // startsWith throws on a null name, and the catch then turns that into false.
	    if  ((name.startsWith(USER_DEF_PROJ_PREFIX)) ||
		 (name.startsWith(GROUP_DEF_PROJ_PREFIX))) {
	     return true;
	    }
	} catch (Exception e) { /* do nothing */ }
	return false;
    }
    private boolean isValidID(String id) {
        boolean valid = false;
	/* Min Project ID is 100 */
	int max = Integer.MAX_VALUE;
	// Accepted IDs run from 100 to Integer.MAX_VALUE. For example "99" fails, "100" passes, and
	// "2147483648" fails with a NumberFormatException.
	int min = 100;

	try {
	    Integer ID = new Integer(id);
	    if (ID.intValue() >= min &&
		                ID.intValue() <= max)
		 return true;
	} catch (NumberFormatException nfe) {
		return false;
	} 

	return valid;
    }
    private void validateAddProject(ProjectObj p) 
    throws ProjectException {
        boolean isDupID=false,
	    nonDefDupProjExists=false,
	    isUserGroup;
	ProjectObj tempObj = null;
	Vector rows;

	String name, id;

	try {

	    id = p.getProjectID();
	    name = p.getProjectName();
	    // Names starting with "user." or "group." are accepted with any ID, including a duplicate
	    // or a non-numeric one. A null name or ID throws a NullPointerException here or below,
	    // which this method does not catch.
	    if ((isUserGroup = isUserGroupProjectName(name))) {
		return;
	    }

	    if (name.equals(DEFAULT_PROJECT_NAME)) {
		if (! id.equals("3") ) {
		    throw new ProjectException("EXM_PRJ26");
		} else { /*else see if trying to modify anything else */
		    if (p.getProjectUsers() != null  ||
		    	p.getProjectGroups() != null ||
		    	p.getProjectDescription() != null ||
		    	p.getProjectAttributes() != null ) 
			throw new ProjectException ("EXM_PRJ27");
		}
	    }
	    
	
	    /* get all the projects */
	    rows = getAllProjectRows();
	    /* 
	     * validate ID: 
	     * check if valid format/value, 
	     * check if duplicates, if yes:
	     *   1)If other than default you choose --> fault
	     *   2)If default, continue 
	     *
	     */
	   /* check ID */
	    Enumeration e = rows.elements();
	    // The loop stops at the first duplicate ID held by a project that is not a default-named
	    // one. Duplicates of "default", "user.*" or "group.*" projects only set isDupID and are
	    // tolerated.
	    while (e.hasMoreElements()) { 
	        tempObj = (ProjectObj)e.nextElement();
	        if (tempObj != null && id.equalsIgnoreCase(tempObj.getProjectID())) {
	            if (! isDefaultProjectName(tempObj.getProjectName())) {
	                nonDefDupProjExists=true;
                    }
                    isDupID = true;
                }
	        if( nonDefDupProjExists )
	            break;
            }

	    // The format and range of the ID are checked after the scan, so an invalid ID is reported
	    // as EXM_PRJ23 even when it is also a duplicate.
	    if (! isValidID(id)) {
		throw new ProjectException("EXM_PRJ23",id);
	    }

	    if( nonDefDupProjExists )
		    throw new ProjectException("EXM_PRJ22", id);
   
	} catch(DirectoryTableInvalidParameterException ex) {
            return;
        } catch(DirectoryTableAccessException ex) {
            return;
        } catch(DirectoryTableConnectionException ex) {
            return;
        } catch(DirectoryTableException ex) {
            return;
        }
    }
}
