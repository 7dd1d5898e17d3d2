/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

/**
 * The columns a getAll call fills; the other columns of the result stay null.
 * Handed out by DirectoryTable.getDirectoryMaskInstance.
 */
public class DirectoryMask {

    private boolean[] selected;

    DirectoryMask(int numberOfColumns) {
        selected = new boolean[numberOfColumns + 1];
    }

    /**
     * Selects a column.
     *
     * @param column the column number, from 1
     * @exception DirectoryTableException no such column (InvalidParameter)
     */
    public void setColumn(int column) throws DirectoryTableException {
        if (column < 1 || column >= selected.length) {
            throw new DirectoryTableInvalidParameterException("Column " + column + " out of range");
        }
        selected[column] = true;
    }

    boolean isSelected(int column) {
        return column > 0 && column < selected.length && selected[column];
    }
}
