/*
 * Reads and updates the passwd directory table for one scope and converts its rows to and from the
 * user objects LightUserObj, FlatUserObj and UserObj. Each public method opens the table with
 * openPasswdTable, which stores the column numbers in instance fields, then runs its query or
 * update, then calls closePasswdTable in a finally block, which closes the table and sets those
 * numbers back to 0. Single rows are found by filling a blank row instance with the name, and
 * sometimes the uid, and passing it to getFirstRow. Primary groups are translated between names
 * and gids through SolarisGroupTable. Automounted home directories are built from the auto_master
 * table by getAutomountPath.
 */
package com.sun.wbem.solarisprovider.usermgr.users;

import com.sun.wbem.solarisprovider.common.ProviderDirectoryFilter;
import com.sun.wbem.solarisprovider.usermgr.common.AdminCommonTools;
import com.sun.wbem.solarisprovider.usermgr.common.FilterItem;
import com.sun.wbem.solarisprovider.usermgr.common.ListProperties;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerDirTableException;
import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrIDAlreadyInUseException;
import com.sun.wbem.solarisprovider.usermgr.common.UserMgrNameAlreadyInUseException;
import com.sun.wbem.solarisprovider.usermgr.groups.SolGroupAttr;
import com.sun.wbem.solarisprovider.usermgr.groups.SolarisGroupTable;
import com.sun.wbem.utility.directorytable.DirectoryFilter;
import com.sun.wbem.utility.directorytable.DirectoryMask;
import com.sun.wbem.utility.directorytable.DirectoryRow;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableFactory;
import com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException;
import com.sun.wbem.utility.directorytable.DirectoryTableRowNotFoundException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.util.Vector;

public class SolarisPasswdTable {
	private String emptyString = new String("");
	private String fileType = new String("File");
	/**
	 * Column names of the passwd table; openPasswdTable resolves each to a column number through
	 * the table definitions.
	 */
	private String tableName = "passwd";
	private String nameCol = "name";
	private String passwdCol = "passwd";
	private String uidCol = "uid";
	private String gidCol = "gid";
	private String gcosCol = "gcos";
	private String homeCol = "home";
	private String shellCol = "shell";
	/**
	 * Column numbers hold real values only between openPasswdTable and closePasswdTable, so every
	 * read of them must come after an open on the same instance.
	 */
	private int nameColNum = 0;
	private int passwdColNum = 0;
	private int uidColNum = 0;
	private int gidColNum = 0;
	private int gcosColNum = 0;
	private int homeColNum = 0;
	private int shellColNum = 0;
	/**
	 * Written into the password column of every row that addPasswdRow creates.
	 */
	private String xPassword = "x";
	/**
	 * Passed to DirectoryTableFactory and to each SolarisGroupTable, so the passwd, group and
	 * auto_master lookups all use the same scope.
	 */
	private String scope;
	/**
	 * Used as the primary group name when a row's gid column is empty.
	 */
	private static final String DEFAULT_PRIMARY_GROUP_NAME = "staff";
	
	/**
	 * Only stores the scope; no table is opened until a method runs.
	 */
	public SolarisPasswdTable(String scope){
		this.scope = scope;
	}
	
	/**
	 * Callers must pass the returned table to closePasswdTable when they finish, because the
	 * column-number fields stay set until that call.
	 */
	private DirectoryTable openPasswdTable()throws Exception{
		
		try {
			DirectoryTable dirTable =DirectoryTableFactory.getDirectoryTableInstance(scope);
			dirTable.open(tableName);
			// Column numbers come from the definitions of the table that is open, not from fixed
			// positions, so rows are read correctly whatever order the backend uses.
			TableDefinitions tabledefs = dirTable.getCurrentTableDefinitions();
			nameColNum = tabledefs.getColumnNumber(nameCol);
			passwdColNum = tabledefs.getColumnNumber(passwdCol);
			uidColNum = tabledefs.getColumnNumber(uidCol);
			gidColNum = tabledefs.getColumnNumber(gidCol);
			gcosColNum = tabledefs.getColumnNumber(gcosCol);
			homeColNum = tabledefs.getColumnNumber(homeCol);
			shellColNum = tabledefs.getColumnNumber(shellCol);
			return dirTable;
		}catch (com.sun.wbem.utility.directorytable.DirectoryTableException ex) {
			throw ex;
		}catch(Exception ex){
			throw ex;
		}	
		
	}
	
	/**
	 * Zeroing the column numbers means any later use without a new open addresses column 0.
	 */
	private void closePasswdTable(DirectoryTable dirTable){
		dirTable.close();
		nameColNum = 0;
		passwdColNum = 0;
		uidColNum = 0;
		gidColNum = 0;
		gcosColNum = 0;
		homeColNum = 0;
		shellColNum = 0;
	}
	
	/**
	 * Returns one LightUserObj per row, with only name, uid and description filled in; a null
	 * result from the table gives an empty Vector.
	 */
	public Vector getAllLightRows(ProviderDirectoryFilter pdf) throws Exception {
		Vector vUserObjs = null;
		int numRows = 0;
		LightUserObj lUserobj;
		DirectoryRow pwdRow = null;
		DirectoryTable etcTable = null;
		
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		DirectoryFilter df = null;
		// A null provider filter means all rows are read; any failure while converting a non-null
		// filter against the open table is reported as an invalid parameter with the message key
		// EXM_INVALID.
		if(pdf != null){
			try{
				df = pdf.getDirectoryFilter(etcTable);
			}catch(Exception ex){
				throw new DirectoryTableInvalidParameterException("EXM_INVALID");
			}
		}
		try{
			// The mask limits the fetched columns to name, uid and description, the only ones
			// copied below.
			DirectoryMask mask = etcTable.getDirectoryMaskInstance();
			mask.setColumn(nameColNum);
			mask.setColumn(uidColNum);
			mask.setColumn(gcosColNum);

			if(df != null)
				pwdRow = etcTable.getAll(df,mask);
			else
				pwdRow = etcTable.getAll(mask);
			
			if(pwdRow != null){
				numRows = pwdRow.getNumberOfRows();
				// setSize fills the Vector with nulls so that setElementAt can store each object
				// at its index.
				vUserObjs = new Vector(numRows);
				vUserObjs.setSize(numRows);
				// Rows of a DirectoryRow are numbered from 1, so row i is stored at Vector index
				// i-1; with 3 rows, the objects go to indexes 0, 1 and 2.
				for(int i=1;i<=numRows;i++){
					lUserobj = new LightUserObj();
					lUserobj.setUserName(pwdRow.getColumn(nameColNum,i));
					lUserobj.setUserUID(pwdRow.getColumn(uidColNum,i));
					lUserobj.setUserDescr(pwdRow.getColumn(gcosColNum,i));
					vUserObjs.setElementAt(lUserobj,(i-1));
				}
			}else{
				vUserObjs = new Vector();
			}
		}catch (com.sun.wbem.utility.directorytable.DirectoryTableException ex) {
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return vUserObjs;
	}
	
	/**
	 * Returns the same light view as the filtered overload, for every row in the table.
	 */
	public Vector getAllLightRows() throws Exception {
		Vector vUserObjs = null;
		int numRows = 0;
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		LightUserObj lUserobj;
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}

		try{
			DirectoryMask mask = etcTable.getDirectoryMaskInstance();
			mask.setColumn(nameColNum);
			mask.setColumn(uidColNum);
			mask.setColumn(gcosColNum);
			
			// The rows are fetched with getAll() and no mask, so the mask built above does not
			// limit them.
			passwdEntry = etcTable.getAll();

			if(passwdEntry == null){
				vUserObjs = new Vector();
				// Returning here still closes the table, because the finally block runs.
				return vUserObjs;
			}

			numRows = passwdEntry.getNumberOfRows();
			
			vUserObjs = new Vector(numRows);
			vUserObjs.setSize(numRows);
			for(int i=1;i<=numRows;i++){
				lUserobj = new LightUserObj();
				lUserobj.setUserName(passwdEntry.getColumn(nameColNum,i));
				lUserobj.setUserUID(passwdEntry.getColumn(uidColNum,i));
				lUserobj.setUserDescr(passwdEntry.getColumn(gcosColNum,i));
				vUserObjs.setElementAt(lUserobj,(i-1));
			}

		}catch (com.sun.wbem.utility.directorytable.DirectoryTableException ex) {
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return vUserObjs;
	}
	
	/**
	 * Builds FlatUserObj entries but fills only name, uid and description; other fields stay at
	 * the values set by the FlatUserObj constructor.
	 */
	public Vector getAllFlatRows() throws Exception{
		FlatUserObj fUserObj;
		Vector vUserObjs = null;
		int numRows = 0;
		DirectoryTable etcTable = null;
		
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		
		try{
			DirectoryRow passwdEntry = etcTable.getAll();

			if(passwdEntry == null){
				vUserObjs = new Vector();
				return vUserObjs;
			}

			numRows = passwdEntry.getNumberOfRows();
			
			vUserObjs = new Vector(numRows);
			vUserObjs.setSize(numRows);
			for(int i=1;i<=numRows;i++){
				fUserObj = new FlatUserObj();
				fUserObj.setUserName(passwdEntry.getColumn(nameColNum,i));
				fUserObj.setUserUID(passwdEntry.getColumn(uidColNum,i));
				fUserObj.setUserDescr(passwdEntry.getColumn(gcosColNum,i));
				vUserObjs.setElementAt(fUserObj,(i-1));
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return vUserObjs;
	}
	
	/**
	 * Turns the client's filter items into a DirectoryFilter on the passwd columns and returns a
	 * matching UserObj for each row, each with type "Solaris".
	 */
	public Vector getAllPasswdRows(ListProperties listProps) throws SolServerDirTableException,Exception{
		Vector users = null;
		int numRows = 0;
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		
		UserObj solarisUser;
		try{
			etcTable = openPasswdTable();
		}catch(SolServerDirTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}
		
		try{
			Vector vFilterItem = listProps.getFilters();
			// The filter is sized to the number of items; an empty filter list builds an empty
			// DirectoryFilter.
			DirectoryFilter dirFilter = new DirectoryFilter(vFilterItem.size());
			FilterItem clientFilter;
			String attr;
			String filterValue = "";
			int colNumber;
			for(int i=0;i<vFilterItem.size();i++){
				// An attribute that none of the branches below matches leaves the column number at
				// 0.
				colNumber=0;
				clientFilter = (FilterItem)vFilterItem.elementAt(i);
				filterValue = clientFilter.getValue();
				attr = clientFilter.getAttribute();
				if(attr.equals("filter_user_name")){
					colNumber = nameColNum;
				}else if(attr.equals("filter_user_desc")){
					colNumber = gcosColNum;
				}else if(attr.equals("filter_user_id")){
					colNumber = uidColNum;
				}else if(attr.equals("filter_group_id")){
					colNumber = gidColNum;
				}else if(attr.equals("filter_user_group")){
					// Filtering by group name is done by turning the name into a gid with the
					// group table and then matching the gid column.
					SolarisGroupTable tbl = new SolarisGroupTable(scope);
					filterValue = tbl.translateNametoGID(clientFilter.getValue());
					colNumber = gidColNum;
				}
					
				// The boolean and comparison operators are passed through from the client item
				// unchanged.
				dirFilter.add(colNumber, clientFilter.getBooleanOperator(), clientFilter.getOperator(), filterValue);
			}
			
			passwdEntry = etcTable.getAll(dirFilter);

			if(passwdEntry == null){
				users = new Vector();
				return users;
			}

			numRows = passwdEntry.getNumberOfRows();
			
			users = new Vector(numRows);
			users.setSize(numRows);
			
			for(int i=1;i<=numRows;i++){
				// The name is given both to the constructor and to setUserName.
				solarisUser = new UserObj(passwdEntry.getColumn(nameColNum,i));
				solarisUser.setUserName(passwdEntry.getColumn(nameColNum,i));
				solarisUser.setUserID(passwdEntry.getColumn(uidColNum,i));
				solarisUser.setUserDescription(passwdEntry.getColumn(gcosColNum,i));
				solarisUser.setUserType("Solaris");
				users.setElementAt(solarisUser,(i-1));
			}
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException ex){
			throw new SolServerDirTableException("LM_2090"); //invalid parameter
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableAccessException ex){
			throw ex; //access not superuser
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableConnectionException ex){
			throw new SolServerDirTableException("LM_2094"); // conn error
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return users;
	}
	
	
	/**
	 * Finds the lowest uid at or above UserObj.MIN_UID_USER_INTEGER_VALUE that no row uses,
	 * skipping the uids in UMgrWrapper.NOBODY, NOACCESS and NOBODY4. An empty table gives the
	 * minimum itself.
	 */
	public String getNextAvailableUID() throws Exception{
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		long availUID = UserObj.MIN_UID_USER_INTEGER_VALUE, currentUID;
		String stringUID;
		
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		
		try{
			DirectoryMask mask = etcTable.getDirectoryMaskInstance();
			mask.setColumn(uidColNum);
			passwdEntry = etcTable.getAll(mask);

			if(passwdEntry == null)
				return String.valueOf(availUID);
			
			TableDefinitions tabledefs = etcTable.getCurrentTableDefinitions();
			// The scan below expects ascending uids; it sorts by the uid column using the table
			// definitions.
			passwdEntry.sortByColumn(uidColNum,tabledefs);
			currentUID = 0;
			boolean found =false;
			// Worked case with the minimum M and sorted uids M, M+1, M+3: the candidate rises to
			// M+1 and then M+2, and M+3 is larger than M+2, so the loop stops and M+2 is returned.
			// Uids below M match neither branch and are passed over. If every uid matches in turn,
			// the result is one past the largest.
			for(int i=1;i<=passwdEntry.getNumberOfRows() && !found;i++){
					stringUID = passwdEntry.getColumn(uidColNum,i);
					// Empty or null uid cells are skipped; a value that is not a number makes
					// Long.parseLong throw NumberFormatException, which reaches the caller.
					if(stringUID == null || stringUID.trim().length() <= 0)
						continue;
					currentUID = Long.parseLong(stringUID);
					// These reserved uids are skipped, so they neither advance the candidate nor
					// end the search.
					if(currentUID == UMgrWrapper.NOBODY || currentUID == UMgrWrapper.NOACCESS || currentUID == UMgrWrapper.NOBODY4)
						continue;
					if(availUID == currentUID)
						availUID++;
					else if(availUID < currentUID)
						found = true;
			}
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return String.valueOf(availUID);
	}
	
	/**
	 * Deletes the first row whose name matches the object's user name, and throws a plain
	 * Exception if none matches.
	 */
	public void deletePasswdRow(FlatUserObj fUserobj) throws Exception{
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		
		try{
			// A blank row instance with only the name column set acts as the search template for
			// getFirstRow.
			passwdEntry = etcTable.getRowInstance();
			passwdEntry.putColumn(nameColNum,fUserobj.getUserName());
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			if(passwdEntry == null){
				throw new Exception("User does not exist");
			}
			etcTable.deleteRow(passwdEntry);
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
	}
	
	/**
	 * Adds a row for a new user. The uid, name and home path must be non-null, and neither the uid
	 * nor the name may already be in the table.
	 */
	public void addPasswdRow(FlatUserObj fUserObj) throws Exception {
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		try{
			passwdEntry = etcTable.getRowInstance();
			// These checks throw a bare Exception with no message, before any search or write is
			// done.
			if(fUserObj.getUserUID() == null){
				throw new Exception();
			}
			
			if(fUserObj.getUserName() == null){
				throw new Exception();
			}
			
			if(fUserObj.getHomeDirPathName() == null){
				throw new Exception();
			}
			
			// The uid is checked on its own first, so a taken uid is reported as
			// UserMgrIDAlreadyInUseException even when the name is taken too.
			passwdEntry.putColumn(uidColNum, fUserObj.getUserUID());
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			
			if(passwdEntry != null){ // uid exists so exception
				throw new UserMgrIDAlreadyInUseException(null);
			}
			
			// A fresh row instance is needed for each search and for the new row, because the
			// previous variable now holds a search result or null.
			passwdEntry = etcTable.getRowInstance();
			
			passwdEntry.putColumn(nameColNum, fUserObj.getUserName());
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			
			if(passwdEntry != null){ // name exists so exception
				throw new UserMgrNameAlreadyInUseException(null);
			}
			passwdEntry = etcTable.getRowInstance();
			
			passwdEntry.putColumn(nameColNum, fUserObj.getUserName());
			
			if(fUserObj.getUserDescr() != null){
				passwdEntry.putColumn(gcosColNum,fUserObj.getUserDescr());
			}
			
			passwdEntry.putColumn(uidColNum, fUserObj.getUserUID());
			
			// Without a primary group the gid column is left unset in the new row.
			if(fUserObj.getPrimaryGroup() != null){
				SolarisGroupTable tbl = new SolarisGroupTable(scope);
				passwdEntry.putColumn(gidColNum,tbl.translateNametoGID(fUserObj.getPrimaryGroup()));
			}
			
			String pathname = fUserObj.getHomeDirPathName();
			// With automount on, the given home path is replaced by the auto_home mount point plus
			// the user name; for example, a key of /home gives /home/ and then /home/user1.
			if(fUserObj.getAutoMountHomeDir())
			{
				pathname = getAutomountPath("auto_home");
				pathname = pathname.concat( fUserObj.getUserName());
			}
			passwdEntry.putColumn(homeColNum, pathname);
			
			if(fUserObj.getInitialShell() != null){
				passwdEntry.putColumn(shellColNum,fUserObj.getInitialShell());
			}
			
			passwdEntry.putColumn(passwdColNum, xPassword);
			
			etcTable.addRow(passwdEntry);
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableException ex){
			// Directory errors print their stack trace before being rethrown; other exceptions are
			// rethrown without it.
			ex.printStackTrace();
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
	}
	
	/**
	 * Looks the user up by name and copies the uid and description into the given object, which is
	 * also returned. A missing name throws DirectoryTableRowNotFoundException for the passwd
	 * table.
	 */
	public LightUserObj getPasswdRow(LightUserObj lfUserObj) throws Exception {
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		String usrName = lfUserObj.getUserName();
		try{
			
			passwdEntry = etcTable.getRowInstance();
			passwdEntry.putColumn(nameColNum, usrName);
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			if(passwdEntry == null){
				throw new DirectoryTableRowNotFoundException(tableName);
			}
			
			lfUserObj.setUserUID(passwdEntry.getColumn(uidColNum));
			lfUserObj.setUserDescr(passwdEntry.getColumn(gcosColNum));
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return lfUserObj;
	}
	
	/**
	 * Fills the given UserObj from the row that matches its name: id, type "Solaris", description,
	 * primary group name, home path and shell, with the mail server set to an empty string.
	 */
	public UserObj getPasswdRow(UserObj usrObj) throws SolServerException,Exception{
		AdminCommonTools.CMN_Trace3("In getPasswdRow()");
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(SolServerDirTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}
		
		// The group, home directory and services attribute objects are created and attached if
		// they are missing, so the setters below always have a target.
		SolGroupAttr grp = usrObj.getSolGroupAttr();
		if(grp == null){
			grp = new SolGroupAttr();
			usrObj.setSolGroupAttr(grp);
		}
		SolHomedirAttr home = usrObj.getSolHomedirAttr();
		if(home == null){
			home = new SolHomedirAttr();
			usrObj.setSolHomedirAttr(home);
		}
		SolServicesAttr srvs = usrObj.getSolServicesAttr();
		if(srvs == null){
			srvs = new SolServicesAttr();
			usrObj.setSolServicesAttr(srvs);
		}
		
		String usrName = usrObj.getUserName();
		try{
			
			passwdEntry = etcTable.getRowInstance();
			passwdEntry.putColumn(nameColNum, usrName);
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			if(passwdEntry == null){
				// A missing user is reported as SolServerException with key EXM_SUS2; the first
				// catch below lets it through unchanged instead of the generic handler.
				throw new SolServerException("EXM_SUS2", usrName);
			}
			
			usrObj.setUserID(passwdEntry.getColumn(uidColNum));
			usrObj.setUserType("Solaris");
			usrObj.setUserDescription(passwdEntry.getColumn(gcosColNum));
			SolarisGroupTable tbl = new SolarisGroupTable(scope);
			String gid = passwdEntry.getColumn(gidColNum);
			// A gid of length zero falls back to the default group "staff"; otherwise the gid is
			// translated to a group name through the group table.
			if(gid.length() > 0)
			{
				grp.setPrimaryGroup(tbl.translateGIDtoName(gid));
			}
			else
			{
				grp.setPrimaryGroup(DEFAULT_PRIMARY_GROUP_NAME);
			}
			home.setPathname(passwdEntry.getColumn(homeColNum));
			srvs.setInitialShell(passwdEntry.getColumn(shellColNum));
			srvs.setMailServer("");
		}catch(com.sun.wbem.solarisprovider.usermgr.common.SolServerException ex){
			throw ex;
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException ex){
			throw new SolServerDirTableException("LM_2090"); //invalid parameter
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableAccessException ex){
			throw ex; //access not superuser
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableConnectionException ex){
			throw new SolServerDirTableException("LM_2094"); // conn error
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		
		return usrObj;
	}
	
	/**
	 * Does the same lookup as the UserObj overload, but writes into a FlatUserObj and reports a
	 * missing user with DirectoryTableRowNotFoundException.
	 */
	public FlatUserObj getPasswdRow(FlatUserObj fUserObj)throws Exception{
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		String usrName = fUserObj.getUserName();
		try{
			
			passwdEntry = etcTable.getRowInstance();
			passwdEntry.putColumn(nameColNum, usrName);
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			if(passwdEntry == null){
				throw new DirectoryTableRowNotFoundException(tableName);
			}
			
			fUserObj.setUserUID(passwdEntry.getColumn(uidColNum));
			fUserObj.setUserDescr(passwdEntry.getColumn(gcosColNum));
			SolarisGroupTable tbl = new SolarisGroupTable(scope);
			String gid = passwdEntry.getColumn(gidColNum);
			
			if(gid.length() > 0)
			{
				fUserObj.setPrimaryGroup(tbl.translateGIDtoName(gid));
			}
			else
			{
				fUserObj.setPrimaryGroup(DEFAULT_PRIMARY_GROUP_NAME);
			}
				
			fUserObj.setHomeDirPathName(passwdEntry.getColumn(homeColNum));
			fUserObj.setInitialShell(passwdEntry.getColumn(shellColNum));
			fUserObj.setMailServer("");
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		return fUserObj;
	}
	
	/**
	 * Replaces the row matching both the user's id and oldName with values from usrObj. The
	 * object's group, home directory and services attributes must not be null, because they are
	 * read without checks.
	 */
	public void modifyPasswdRow(UserObj usrObj, String oldName) throws SolServerException,Exception{
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(SolServerDirTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}
		
		try{
			passwdEntry = etcTable.getRowInstance();
			// Both the uid and the old name are in the template, so a row is found only when the
			// id and the old name belong to the same entry.
			passwdEntry.putColumn(uidColNum, usrObj.getUserID());
			passwdEntry.putColumn(nameColNum, oldName);
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			
			if(passwdEntry == null){ // user not found so exception
				throw new SolServerException("EXM_SUS2",usrObj.getUserName());
			}
			
			// When the name is kept, the new row starts as a copy of the first match; when it is
			// changed, a blank row is used instead after checking that the new name is free.
			DirectoryRow newEntry = passwdEntry.extractRows(1,1); // copy found object to newEntry
			if(!oldName.equals(usrObj.getUserName())){
				// search for new user name
				newEntry = etcTable.getRowInstance();
				newEntry.putColumn(nameColNum, usrObj.getUserName());
				newEntry = etcTable.getFirstRow(newEntry);
				if(newEntry != null){ // new name exists so exception
					throw new UserMgrNameAlreadyInUseException("EXM_SUS19",usrObj.getUserName());
				}
				newEntry = etcTable.getRowInstance();
			}
			
			SolGroupAttr grp = usrObj.getSolGroupAttr();
			SolHomedirAttr home = usrObj.getSolHomedirAttr();
			SolServicesAttr srvs = usrObj.getSolServicesAttr();
			newEntry.putColumn(nameColNum, usrObj.getUserName());
			newEntry.putColumn(uidColNum, usrObj.getUserID());
			SolarisGroupTable tbl = new SolarisGroupTable(scope);
			// The group name is always translated, so the primary group is written on every
			// modify.
			newEntry.putColumn(gidColNum,tbl.translateNametoGID(grp.getPrimaryGroup()));
			newEntry.putColumn(gcosColNum, usrObj.getUserDescription());
			newEntry.putColumn(shellColNum, srvs.getInitialShell());
			// The existing password column is carried over so that modifying the entry does not
			// change it.
			newEntry.putColumn(passwdColNum,passwdEntry.getColumn(passwdColNum));

			String pathname = home.getPathname();
			// With automount on, the home is set to /home/ plus the new user name; the auto_master
			// lookup is not used in this overload.
			if(home.getAutomount())
			{
				pathname = new String("/home/");
				pathname = pathname.concat(usrObj.getUserName());
			}
			else
			{	
				pathname = home.getPathname();
			}
			newEntry.putColumn(homeColNum,pathname);

			// modifyRow is given the original row as the key and the rebuilt row as its
			// replacement.
			etcTable.modifyRow(passwdEntry, newEntry);
		}catch(com.sun.wbem.solarisprovider.usermgr.common.SolServerException ex){
			throw ex;
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableInvalidParameterException ex){
			throw new SolServerDirTableException("LM_2090"); //invalid parameter
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableAccessException ex){
			throw ex; //access not superuser
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableConnectionException ex){
			throw new SolServerDirTableException("LM_2094"); // conn error
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
		

	}
	
	/**
	 * Renames or updates the row matching the object's uid and current name. Fields left null on
	 * the object keep the values copied from the existing row.
	 */
	public void modifyPasswdRow(FlatUserObj fUserObj) throws Exception{
		DirectoryTable etcTable = null;
		DirectoryRow passwdEntry = null;
		try{
			etcTable = openPasswdTable();
		}catch(Exception ex){
			throw ex;
		}
		
		try{
			passwdEntry = etcTable.getRowInstance();
			if(fUserObj.getUserUID() == null){
				throw new Exception();
			}
			
			if(fUserObj.getUserName() == null){
				throw new Exception();
			}
			
			passwdEntry.putColumn(uidColNum, fUserObj.getUserUID());
			passwdEntry.putColumn(nameColNum,fUserObj.getUserName());
			passwdEntry = etcTable.getFirstRow(passwdEntry);
			
			if(passwdEntry == null){ 
				throw new Exception();
			}
			
			// Every matched row is copied, so columns that are not set below keep their current
			// values.
			DirectoryRow newEntry = passwdEntry.extractRows(1,passwdEntry.getNumberOfRows()); // copy found object to newEntry
			
			String newName = fUserObj.getNewName();
			String oldName = fUserObj.getUserName();
			// The new name is searched only when it differs from the current one, so keeping the
			// same name never counts as a clash with the user's own row.
			if(!oldName.equals(newName)){
				// search for new user name
				DirectoryRow searchEntry = etcTable.getRowInstance();
				searchEntry.putColumn(nameColNum, newName);
				searchEntry = etcTable.getFirstRow(searchEntry);
				if(searchEntry != null){ // newname exists so exception
					throw new UserMgrNameAlreadyInUseException(null);
				}
			}
			
			newEntry.putColumn(nameColNum, newName);
			
			if(fUserObj.getUserDescr() != null){
				newEntry.putColumn(gcosColNum, fUserObj.getUserDescr());
			}
			newEntry.putColumn(uidColNum, fUserObj.getUserUID());
			if(fUserObj.getPrimaryGroup() != null){
				SolarisGroupTable tbl = new SolarisGroupTable(scope);
				newEntry.putColumn(gidColNum,tbl.translateNametoGID(fUserObj.getPrimaryGroup()));
			}
			String pathname = fUserObj.getHomeDirPathName();
			// With automount on, the home path comes from the auto_home entry plus the new name;
			// otherwise the given path is used, and a null path keeps the old column value.
			if(fUserObj.getAutoMountHomeDir())
			{
				pathname = getAutomountPath("auto_home");
				pathname = pathname.concat( newName);
			}
			if(pathname != null)
			{
				newEntry.putColumn(homeColNum,pathname);
			}
			if(fUserObj.getInitialShell() != null){
				newEntry.putColumn(shellColNum, fUserObj.getInitialShell());
			}

			// The current password value is carried over, as in the UserObj overload.
			newEntry.putColumn(passwdColNum,passwdEntry.getColumn(passwdColNum));
			etcTable.modifyRow(passwdEntry, newEntry);
		}catch(com.sun.wbem.utility.directorytable.DirectoryTableException ex){
			throw ex;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(etcTable != null){
				closePasswdTable(etcTable);
			}
		}
	}

	/** 
	* get default/automount path name (e.g., /home) from given map
	* @return path name
	*/
	private String getAutomountPath(String mapName)
	{
		// Any failure, a missing entry or an empty key gives this default, so callers always get a
		// path that ends in a slash.
		DirectoryTable directoryTable = null;
		String defaultAutomountPath = "/home/";
		String automountPath = null;
		try{
			directoryTable = DirectoryTableFactory.getDirectoryTableInstance(scope);
			TableDefinitions tableDefinitions = directoryTable.getTableDefinitionsInstance();
			tableDefinitions.loadTableDefinitions("auto_master");
			directoryTable.open(tableDefinitions);
			DirectoryFilter filter =  new DirectoryFilter(1);
			// Looks in auto_master for the first row whose value column is compared with the map
			// name using the operator codes 1 and 3; the mount point is read from that row's key
			// column.
			filter.add(tableDefinitions.getColumnNumber("value"), 1, 3, mapName);
			DirectoryRow row = directoryTable.getFirstRow(filter);
			if(row == null)
			{
				return defaultAutomountPath;
			}
			automountPath = row.getColumn(tableDefinitions.getColumnNumber("key"));
			if(automountPath == null || automountPath.trim().length() == 0)
			{
				return defaultAutomountPath;
			}
			// The slash is added here because callers append the user name straight after it.
			return automountPath + "/";
		}catch(Exception e)
		{
			return defaultAutomountPath;
		}
		finally
		{
			// auto_master is opened in a separate table object and closed here, so the passwd
			// column-number fields are left untouched.
			if(directoryTable != null)
			{
				directoryTable.close();
			}
		}
	}
}
