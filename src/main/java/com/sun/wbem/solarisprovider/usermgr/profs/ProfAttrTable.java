package com.sun.wbem.solarisprovider.usermgr.profs;

import com.sun.wbem.solarisprovider.usermgr.common.SolServerException;
import com.sun.wbem.utility.directorytable.DirectoryTableException;

import java.util.Vector;

/**
 * The methods that create, read, modify and remove profiles in the prof_attr table.
 * SolarisProfAttrTable is the default implementation.
 */
public interface ProfAttrTable {

    public ProfAttrObj readProfAttr(String profName) throws DirectoryTableException;

    public void writeProfAttr(ProfAttrObj profAttr) throws DirectoryTableException;

    /**
     * Both removals may throw SolServerException. A write throws only DirectoryTableException.
     */
    public void removeProfAttr(String profName)
	throws DirectoryTableException, SolServerException;

    public void removeProfAttr(ProfAttrObj profAttr)
	throws DirectoryTableException, SolServerException;

    public void createProfAttrTable() throws DirectoryTableException;

    public Vector listProfAttributes() throws DirectoryTableException;

    /**
     * Returns an array, while listProfAttributes returns a Vector.
     */
    public String[] getProfilesList() throws DirectoryTableException;
}
