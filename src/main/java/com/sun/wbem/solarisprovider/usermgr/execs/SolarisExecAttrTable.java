/*
 * Reads, writes and removes exec_attr rows for profiles through a DirectoryTable opened in the
 * scope given to the constructor. Each operation opens the table with openExecAttrTable, which
 * also stores the column numbers in instance fields. It then fills a template row whose name
 * column, and often id column, selects matching rows, and closes the table in a finally block.
 * Rows become ExecAttrObj instances, and KeyValue parses the attr column into each object's
 * attribute set. Several reads and the removal by object also accept rows whose policy is suser
 * alongside the requested policy.
 */
package com.sun.wbem.solarisprovider.usermgr.execs;

import com.sun.wbem.solarisprovider.usermgr.common.KeyValue;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableDoesNotExistException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SolarisExecAttrTable is the default implementation for reading and writing execution attributes from the exec_attr
 * table.
 */
  
public class SolarisExecAttrTable implements ExecAttrTable {
  
    // Table and column names
    private static final String  table        = new String("exec_attr");
    private static final String  emptyString  = new String("");
    private static final String nameCol = "name";
    private static final String policyCol = "policy";
    private static final String typeCol = "type";
    private static final String res1Col = "res1";
    private static final String res2Col = "res2";
    private static final String idCol = "id";
    private static final String attrCol = "attr";
    /**
     * Column indexes into rows. openExecAttrTable fills them from the table definitions and
     * closeExecAttrTable sets them back to 0, so they are meaningful only while a table is open.
     */
    private int nameColNum = 0;
    private int policyColNum = 0;
    private int typeColNum = 0;
    private int res1ColNum = 0;
    private int res2ColNum = 0;
    private int idColNum = 0;
    private int attrColNum = 0;
    /**
     * Scope URL passed to DirectoryTableFactory each time the table is opened or created.
     */
    private String scope;

    /* Constructor */
    public SolarisExecAttrTable(String scopeUrl) {
        scope = scopeUrl;
    
	ExecAttrObj eao = new ExecAttrObj();
    }

    
    /**
     * Returns every row whose name and id columns match the template, each as an ExecAttrObj
     * carrying that row's own policy, type and id. The list is empty when nothing matches.
     */
    public ArrayList readExecAttr(String profName,
				                            String type,
                                    String id) throws DirectoryTableException {
    	
	ArrayList alist = new ArrayList();
	ExecAttrObj attrObj = null;
	DirectoryTable etcTable = openExecAttrTable();
	
	try {

	    DirectoryRow execAttrRow = etcTable.getRowInstance();

	    DirectoryRow tempAttrRow = null;
	    
	    execAttrRow.putColumn(nameColNum, profName);
	    execAttrRow.putColumn(idColNum, id);
	    
	    // getNextRow is given the same template as getFirstRow so that it continues the same
	    // search.
	    for (tempAttrRow = etcTable.getFirstRow(execAttrRow);
		        tempAttrRow != null;
		        tempAttrRow = etcTable.getNextRow(execAttrRow)) {
		
		attrObj = new ExecAttrObj(profName);
		attrObj.setPolicy(tempAttrRow.getColumn(policyColNum));
		attrObj.setType(tempAttrRow.getColumn(typeColNum));
        	attrObj.setId(tempAttrRow.getColumn(idColNum));
		
		String attrList = tempAttrRow.getColumn(attrColNum);

		KeyValue.getAttributes(attrList, attrObj.attrSet);

		alist.add(attrObj);

	    }

	} finally {
	    closeExecAttrTable(etcTable);
	}

	return alist;

    }


    /**
     * Returns all rows of the profile, filtered by policy and type (ignoring case) when those
     * arguments are non-null; a null filter keeps the row's own value. With policy solaris, rows
     * whose policy is suser are also accepted, relabeled solaris and held aside in compatObjs.
     */
    public ExecAttrObj[] readExecAttrs(String profName,
				       String type,
				       String policy) throws DirectoryTableException {

	ExecAttrObj attrObj = null;
	DirectoryTable etcTable = openExecAttrTable();
        Vector objs = new Vector();
	Vector compatObjs = new Vector();
	boolean useCompatObjs = false;

	try {

	    DirectoryRow execAttrRow = etcTable.getRowInstance();

	    DirectoryRow tempAttrRow = null;
	    
	    execAttrRow.putColumn(nameColNum, profName);
	    
	    for (tempAttrRow = etcTable.getFirstRow(execAttrRow);
		 tempAttrRow != null;
		 tempAttrRow = etcTable.getNextRow(execAttrRow)) {
		
		// Reset for every row, so only rows matched through the suser case land in compatObjs.
		useCompatObjs = false;

		attrObj = new ExecAttrObj(profName);
		
		String pol = tempAttrRow.getColumn(policyColNum);
		String ty = tempAttrRow.getColumn(typeColNum);

		// Compat filtering
		
		if (policy != null) {

		    if (pol.equalsIgnoreCase(policy)) {
			attrObj.setPolicy(policy);

		    } else if (policy.equalsIgnoreCase("solaris") &&
			       pol.equalsIgnoreCase("suser")) {
			
			// grab the same command of the 'suser' policy
			// but only if it wasn't already found

			useCompatObjs = true;

			attrObj.setPolicy(policy);
			    
		    } else {
			continue;
		    }

		} else {
		    attrObj.setPolicy(pol);
		}

		if (type != null) {
		    if (ty.equalsIgnoreCase(type)) {
			attrObj.setType(type);
		    } else {
			continue;
		    }
		} else {
		    attrObj.setType(ty);
		}

		attrObj.setId(tempAttrRow.getColumn(idColNum));
		
		String attrList = tempAttrRow.getColumn(attrColNum);
		
		KeyValue.getAttributes(attrList, attrObj.attrSet);

		if (useCompatObjs) {
		    compatObjs.addElement(attrObj);
		} else {
		    objs.addElement(attrObj);
		}

	    }

	    
	} finally {
	    closeExecAttrTable(etcTable);
	}

	// Each held-aside suser entry is added only if no directly matched entry has the same id. For
	// example, rows (solaris, cmd, /bin/a), (suser, cmd, /bin/a) and (suser, cmd, /bin/b) with
	// policy solaris give two results: the solaris entry for /bin/a, and the suser entry for
	// /bin/b labeled solaris.
	Enumeration compatObjsEnum = compatObjs.elements();

	while ( compatObjsEnum.hasMoreElements() ) {
	
		boolean matchFound = false;
		ExecAttrObj compatAttrObj = 
			(ExecAttrObj)compatObjsEnum.nextElement();
	    Enumeration objsEnum = objs.elements();

	    while (objsEnum.hasMoreElements() ) {
		
		attrObj = (ExecAttrObj)objsEnum.nextElement();


		// If the same command is mapped to 'suser' and 'solaris' in 
		// the same profile, only the one for 'solaris' will be used.

		if ( compatAttrObj.getId().equals( attrObj.getId() )) {

		    matchFound = true;
		    break;

		}

	    }
	    
	    if ( !matchFound ) {
		objs.addElement(compatAttrObj);
	    }

	}

	ExecAttrObj[] attrList = new ExecAttrObj[ objs.size() ];

	return (ExecAttrObj[])objs.toArray( attrList );

    }


    /**
     * Looks up one command by profile and id, accepting rows of the given type whose policy equals
     * the requested one or is suser. The result is labeled with the requested policy and type
     * rather than the row's.
     */
    public ExecAttrObj readExecAttr(String profName,
				    String type,
				    String id,
				    String policy) throws DirectoryTableException {
	
	ExecAttrObj attrObj = null;

	// Slot 0 holds a direct policy match and slot 1 an suser match. A later match for a slot
	// replaces an earlier one. The loop at the end checks slot 0 first, so the requested policy
	// wins; null means no match.
	ExecAttrObj foundAttrObjs[] = new ExecAttrObj[2];

	DirectoryTable etcTable = openExecAttrTable();
	
	try {

	    DirectoryRow execAttrRow = etcTable.getRowInstance();

	    DirectoryRow tempAttrRow = null;

	    execAttrRow.putColumn(nameColNum, profName);
	    execAttrRow.putColumn(idColNum, id);
	    
	    for (tempAttrRow = etcTable.getFirstRow(execAttrRow);
		        tempAttrRow != null;
		        tempAttrRow = etcTable.getNextRow(execAttrRow)) {

		attrObj = new ExecAttrObj(profName);

		String pol = tempAttrRow.getColumn(policyColNum);
        	String ty = tempAttrRow.getColumn(typeColNum);

		if (ty.equalsIgnoreCase(type) && 
		    (pol.equalsIgnoreCase(policy) || pol.equalsIgnoreCase("suser"))) {
		    
		    attrObj.setPolicy(policy);
        	    attrObj.setType(type);
        	    attrObj.setId(tempAttrRow.getColumn(idColNum));

		    String attrList = tempAttrRow.getColumn(attrColNum);

		    KeyValue.getAttributes(attrList, attrObj.attrSet);
		    
		    if (pol.equals("suser")) {
			foundAttrObjs[1] = attrObj;
		    } else {
			foundAttrObjs[0] = attrObj;
		    }
		}
	    }

	} finally {
	    closeExecAttrTable(etcTable);
	}

	for (int index=0; index<foundAttrObjs.length; index++) {
	    if (foundAttrObjs[index] != null) {
		return foundAttrObjs[index];
	    }
	}

	return null;

    }


    /**
     * Writes one entry keyed by profile and id. If a row with the same name and id also matches
     * the policy and type, its attribute list is merged with the object's attributes by
     * KeyValue.putAttributes and the row is replaced; otherwise a new row is added.
     */
    public void writeExecAttr(ExecAttrObj execAttr) throws DirectoryTableException {
	DirectoryTable etcTable = openExecAttrTable();

	try {
	    DirectoryRow newAttrRow = etcTable.getRowInstance();

	    newAttrRow.putColumn(nameColNum, execAttr.getProfName());
            
            newAttrRow.putColumn(idColNum, execAttr.getId());

		DirectoryRow oldAttrRow;

            // Breaking out leaves oldAttrRow on the matching row. Running off the end leaves it
            // null, which selects addRow below.
            for (oldAttrRow = etcTable.getFirstRow(newAttrRow);
	         oldAttrRow != null;
	         oldAttrRow = etcTable.getNextRow(newAttrRow)) {
		
		String 	pol = oldAttrRow.getColumn(policyColNum);
		String	ty = oldAttrRow.getColumn(typeColNum);
            
		if (pol.equalsIgnoreCase(execAttr.getPolicy()) && 
                    ty.equalsIgnoreCase(execAttr.getType())) {
		    
		    break;
		}
	    }


	    String  attrList = null;

            if  (oldAttrRow != null)  {  
		attrList = oldAttrRow.getColumn(attrColNum);
            }
            
	    // attrList stays null when no existing row matched, and that null is what putAttributes
	    // receives.
	    String attrs = KeyValue.putAttributes(attrList, execAttr.attrSet, false);

	    newAttrRow.putColumn(policyColNum, execAttr.getPolicy());

            newAttrRow.putColumn(typeColNum, execAttr.getType());

            newAttrRow.putColumn(idColNum, execAttr.getId());

            newAttrRow.putColumn(attrColNum, attrs);

            if (oldAttrRow == null)  {
                etcTable.addRow(newAttrRow);
            } else  {
                etcTable.modifyRow(oldAttrRow, newAttrRow);
            }
	    
        } finally  {
            closeExecAttrTable(etcTable);
        }
    }

    
    /**
     * Deletes every row of the profile. After each delete the search restarts from getFirstRow
     * with a freshly built template, because execAttrRow was overwritten by the found row. The
     * loop ends when no row for the profile remains.
     */
    public void removeExecAttr(String profName) throws DirectoryTableException {
	
	DirectoryTable etcTable = openExecAttrTable();
	
	try {
	    DirectoryRow execAttrRow = etcTable.getRowInstance();

	    execAttrRow.putColumn(nameColNum, profName);

	    for (execAttrRow = etcTable.getFirstRow(execAttrRow);
		 execAttrRow != null;
		 execAttrRow = etcTable.getFirstRow(execAttrRow)) {
		etcTable.deleteRow(execAttrRow);
		execAttrRow = etcTable.getRowInstance();
		execAttrRow.putColumn(nameColNum, profName);
	    }

        } finally  {
            closeExecAttrTable(etcTable);
        }

    }

    /**
     * Deletes rows matching the object's profile and id, with type compared ignoring case. When
     * the object's policy is solaris, rows of every policy qualify; otherwise only rows whose
     * policy is suser do. Throws SolServerException EXM_SUS77 when no row qualifies.
     */
    public void removeExecAttr(ExecAttrObj execAttr) throws DirectoryTableException, SolServerException {
	
        DirectoryTable etcTable = openExecAttrTable();

	String profName = execAttr.getProfName();
	String type = execAttr.getType();
	String id = execAttr.getId();
	String policy = execAttr.getPolicy();

	Vector foundRows = new Vector();

	try  {
	    
	    DirectoryRow templateRow = etcTable.getRowInstance();

	    templateRow.putColumn(nameColNum, profName);
	    templateRow.putColumn(idColNum, id);

	    DirectoryRow execAttrRow;

	    for (execAttrRow = etcTable.getFirstRow(templateRow);
		 execAttrRow != null;
		 execAttrRow = etcTable.getNextRow(templateRow)) {

		
		String del_policy = execAttrRow.getColumn(policyColNum);
		String del_type = execAttrRow.getColumn(typeColNum);
		

		if (del_type.equalsIgnoreCase(type) && 
		    (policy.equalsIgnoreCase("solaris") ||
		     del_policy.equalsIgnoreCase("suser"))) {
		    
		    // Matches are collected first and deleted after the search ends, so no row is deleted
		    // while getNextRow is walking the table.
		    foundRows.add(execAttrRow);
		}
	    }
	    
	    if (foundRows.size() == 0) {
		throw new SolServerException("EXM_SUS77", profName, type, id);
	    }

	    int numFoundRows = foundRows.size();

	    for (int index=0; index<numFoundRows; index++) {

		execAttrRow = (DirectoryRow)foundRows.get(index);

		etcTable.deleteRow(execAttrRow);
	    }

	} finally {
	    closeExecAttrTable(etcTable);
	}
    }
    
    
    /**
     * Returns the fixed policy name solaris without touching the table.
     */
    public String getPolicy() throws DirectoryTableException {
	
	return "solaris";
	
    }
	
    
    /**
     * Creates the exec_attr table from its loaded definitions only when opening it reports that it
     * does not exist; an existing table is left as it is. Any other open error closes the
     * instance, if one was obtained, and is rethrown.
     */
    public void createExecAttrTable() throws DirectoryTableException {
 
            DirectoryTable execAttrTable = null;
            boolean exists = true;

            try {

                execAttrTable = DirectoryTableFactory.getDirectoryTableInstance(scope);
                execAttrTable.open(table);

            } catch (DirectoryTableDoesNotExistException e) {
                exists = false;
            } catch (DirectoryTableException e) {
                if (execAttrTable != null) {
                    execAttrTable.close();
                }
               throw e;
            }
    
            TableDefinitions tbldef = null;
    
            try {
                if (!exists) {
                    tbldef = execAttrTable.getTableDefinitionsInstance();
                    tbldef.loadTableDefinitions(table);
                    execAttrTable.create(table);
                }
            } catch (DirectoryTableException e) {
                throw e;
            } finally {
                // Runs on every path, so the table handle is closed whether the table was created,
                // already existed, or creation failed.
                execAttrTable.close();
            }
	
    }
    
    
    /**
     * Opens the table in the configured scope and turns a missing table into
     * DirectoryTableException EXM_TABLE_EMPTY. It then stores the column numbers from the current
     * definitions in the instance fields. Callers must close the returned table afterwards.
     */
    private DirectoryTable openExecAttrTable() throws DirectoryTableException {
	DirectoryTableFactory dtFactory = new DirectoryTableFactory();
    
	DirectoryTable execAttrTable = null;

	execAttrTable = DirectoryTableFactory.getDirectoryTableInstance(scope);
	
	try {
	    execAttrTable.open(table);
	} catch (DirectoryTableDoesNotExistException e) {
	    throw new DirectoryTableException("EXM_TABLE_EMPTY", table);
	}
	
	TableDefinitions tabledefs = execAttrTable.getCurrentTableDefinitions();

        nameColNum = tabledefs.getColumnNumber(nameCol);
        policyColNum = tabledefs.getColumnNumber(policyCol);
        typeColNum = tabledefs.getColumnNumber(typeCol);
        res1ColNum = tabledefs.getColumnNumber(res1Col);
        res2ColNum = tabledefs.getColumnNumber(res2Col);
        idColNum = tabledefs.getColumnNumber(idCol);
        attrColNum = tabledefs.getColumnNumber(attrCol);
	
	return execAttrTable;

    }


    /**
     * Closes the table, then puts the column indexes back to 0.
     */
    private void closeExecAttrTable(DirectoryTable dirTable) {

	dirTable.close();

	// Reset colnums
	
        nameColNum = 0;
        policyColNum = 0;
        typeColNum = 0;
        res1ColNum = 0;
        res2ColNum = 0;
        idColNum = 0;
        attrColNum = 0;

    }


    /**
     * Returns every row of the table as an ExecAttrObj, and throws EXM_TABLE_EMPTY when getAll
     * yields null.
     */
    public ExecAttrObj[] listExecAttributes() throws DirectoryTableException {

	ExecAttrObj[] execArray = null;
	int numRows = 0;
    DirectoryRow execRow = null;
	/* Get table object for exec attributes file */
	DirectoryTable etcTable = openExecAttrTable();
	
	try	{

	    execRow = etcTable.getAll();
	    if (execRow == null)	{
		throw new DirectoryTableException("EXM_TABLE_EMPTY",table); 
	    } else	{
	    	numRows = execRow.getNumberOfRows();
	    	execArray = new ExecAttrObj[numRows];
	    	ExecAttrObj execAttr = null;
	    
            	// getAll's multi-row result is addressed from row 1, so row i fills array slot
            	// i-1; with three rows, slots 0 to 2 are filled.
            	for (int i = 1; i <= numRows; i++) {
		    execAttr = new ExecAttrObj();
		    execAttr.setProfName(execRow.getColumn(nameColNum, i));
	
		    execAttr.setPolicy(execRow.getColumn(policyColNum, i));
		    execAttr.setType(execRow.getColumn(typeColNum, i));
		    execAttr.setId(execRow.getColumn(idColNum, i));

		    String attrList = execRow.getColumn(attrColNum, i);
		    KeyValue.getAttributes(attrList, execAttr.attrSet);

		    execArray[i-1] = execAttr;
	        }
	    }

	} finally {
	    etcTable.close();
	}

	return execArray;
    }
	

    /**
     * Returns the commands listed in the id column of the first row found for the profile, or an
     * empty array when the profile has no row.
     */
    public String[] getProfCommand(String profName) throws DirectoryTableException {

	ExecAttrObj attrObj = null;
	DirectoryTable etcTable = openExecAttrTable();
	
	try  {

	    DirectoryRow execAttrRow = etcTable.getRowInstance();

	    execAttrRow.putColumn(nameColNum, profName);

            execAttrRow = etcTable.getFirstRow(execAttrRow);
	    if (execAttrRow != null) {
		attrObj = new ExecAttrObj(profName);

		attrObj.setId(execAttrRow.getColumn(idColNum));
	    }

	} finally {
	    etcTable.close();
	}

	// No exec entry for this profile
	if (attrObj == null) {
	    return new String[0];
	}

	String cmdId = attrObj.getId();

	// The id is split on commas: "/bin/a,/bin/b" gives ["/bin/a", "/bin/b"], and an empty id gives
	// an empty array.
	StringTokenizer cmdlist = new StringTokenizer(cmdId, ",");

	int num_token = cmdlist.countTokens();

	String[] cmdArray = new String[num_token];
	for (int i=0; i < num_token; i++) {
	    cmdArray[i] = cmdlist.nextToken();
	}

	return cmdArray;

    }
}
