/*
 * Declares the operations on exec_attr entries, which callers use without naming an
 * implementation. Entries are read by profile name, type, id and policy, written, and removed one
 * by one or for a whole profile. The table can also be created, listed in full, or asked for a
 * profile's commands. Only removing a single entry may also throw SolServerException.
 */
package com.sun.wbem.solarisprovider.usermgr.execs;

import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;

import java.util.ArrayList;

/**
 * The methods that read and write execution attributes in the exec_attr table.
 * SolarisExecAttrTable is the default implementation.
 */
public interface ExecAttrTable {

    /**
     * Without a policy argument, the result is an ArrayList rather than a single entry.
     */
    public ArrayList readExecAttr(String profName, String type, String id)
	throws DirectoryTableException;

    public ExecAttrObj[] readExecAttrs(String profName, String type, String policy)
	throws DirectoryTableException;

    /**
     * Adds policy to the key of the three-argument read and returns one entry.
     */
    public ExecAttrObj readExecAttr(String profName, String type, String id, String policy)
	throws DirectoryTableException;

    public void writeExecAttr(ExecAttrObj execAttr) throws DirectoryTableException;

    /**
     * Keyed by profile name alone, unlike the overload that takes an entry.
     */
    public void removeExecAttr(String profName) throws DirectoryTableException;

    public void removeExecAttr(ExecAttrObj execAttr)
	throws DirectoryTableException, SolServerException;

    public String getPolicy() throws DirectoryTableException;

    public void createExecAttrTable() throws DirectoryTableException;

    public ExecAttrObj[] listExecAttributes() throws DirectoryTableException;

    public String[] getProfCommand(String profName) throws DirectoryTableException;
}
