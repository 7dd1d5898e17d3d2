/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * One or more rows of a table. Rows and columns are numbered from 1. Columns read from a file
 * are never null (an empty field is ""); a null column is one that is not set, which in a
 * template means "any value" and in a new or modifying row means "keep / leave empty".
 */
public class DirectoryRow {

    private int numberOfColumns;
    private Vector<String[]> rows;

    /**
     * Creates one row with every column unset.
     *
     * @param numberOfColumns the number of columns
     */
    public DirectoryRow(int numberOfColumns) {
        this.numberOfColumns = Math.max(numberOfColumns, 0);
        rows = new Vector<String[]>();
        rows.addElement(new String[this.numberOfColumns]);
    }

    DirectoryRow(int numberOfColumns, Vector<String[]> rows) {
        this.numberOfColumns = numberOfColumns;
        this.rows = rows;
    }

    /**
     * Returns a column of row 1.
     *
     * @param column the column number, from 1
     * @return the value; null when unset
     * @exception DirectoryTableException no such column (InvalidParameter)
     */
    public String getColumn(int column) throws DirectoryTableException {
        return getColumn(column, 1);
    }

    /**
     * Returns a column of a row.
     *
     * @param column the column number, from 1
     * @param row the row number, from 1
     * @return the value; null when unset
     * @exception DirectoryTableException no such row or column (InvalidParameter)
     */
    public String getColumn(int column, int row) throws DirectoryTableException {
        return cells(column, row)[column - 1];
    }

    /**
     * Sets a column of row 1.
     *
     * @param column the column number, from 1
     * @param value the value; null unsets the column
     * @exception DirectoryTableException no such column (InvalidParameter)
     */
    public void putColumn(int column, String value) throws DirectoryTableException {
        cells(column, 1)[column - 1] = value;
    }

    private String[] cells(int column, int row) throws DirectoryTableException {
        if (row < 1 || row > rows.size() || column < 1 || column > numberOfColumns) {
            throw new DirectoryTableInvalidParameterException("No column " + column + " in row " + row);
        }
        return rows.elementAt(row - 1);
    }

    /**
     * Returns the number of rows.
     *
     * @return the number of rows
     */
    public int getNumberOfRows() {
        return rows.size();
    }

    /**
     * Returns the number of columns.
     *
     * @return the number of columns
     */
    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    /**
     * Returns a copy of some rows.
     *
     * @param from the first row, from 1
     * @param to the last row, included
     * @return the copy
     * @exception DirectoryTableException the range is outside the rows (InvalidParameter)
     */
    public DirectoryRow extractRows(int from, int to) throws DirectoryTableException {
        if (from < 1 || to < from || to > rows.size()) {
            throw new DirectoryTableInvalidParameterException("No rows " + from + " to " + to);
        }
        Vector<String[]> copy = new Vector<String[]>();
        for (int i = from; i <= to; i++) {
            copy.addElement(rows.elementAt(i - 1).clone());
        }
        return new DirectoryRow(numberOfColumns, copy);
    }

    /**
     * Returns the number of the first row whose columns equal every set column of a template.
     *
     * @param template the template row (row 1 is used)
     * @param tableDefs the definitions of the table the rows come from
     * @return the row number, from 1
     * @exception DirectoryTableException no row matches (RowNotFound), or no template
     */
    public int getFirstRow(DirectoryRow template, TableDefinitions tableDefs) throws DirectoryTableException {
        if (template == null) {
            throw new DirectoryTableInvalidParameterException("No template row");
        }
        for (int i = 0; i < rows.size(); i++) {
            if (template.matches(rows.elementAt(i))) {
                return i + 1;
            }
        }
        throw new DirectoryTableRowNotFoundException((tableDefs == null) ? null
            : ((tableDefs.mappedTableName != null) ? tableDefs.mappedTableName : tableDefs.name));
    }

    /**
     * Sorts the rows by one column: as numbers for a numeric column of the table (uid, gid, id,
     * ...), else as text. Values that are not numbers sort before numbers.
     *
     * @param column the column number, from 1
     * @param tableDefs the definitions of the table the rows come from
     * @exception DirectoryTableException no such column (InvalidParameter)
     */
    public void sortByColumn(int column, TableDefinitions tableDefs) throws DirectoryTableException {
        if (column < 1 || column > numberOfColumns) {
            throw new DirectoryTableInvalidParameterException("No column " + column);
        }
        final int c = column - 1;
        final boolean numeric = tableDefs != null && tableDefs.isNumeric(column);
        Collections.sort(rows, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                String x = (a[c] == null) ? "" : a[c];
                String y = (b[c] == null) ? "" : b[c];
                if (!numeric) {
                    return x.compareTo(y);
                }
                Long nx = number(x);
                Long ny = number(y);
                if (nx == null || ny == null) {
                    return (nx == null && ny == null) ? x.compareTo(y) : ((nx == null) ? -1 : 1);
                }
                return nx.compareTo(ny);
            }
        });
    }

    private static Long number(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Row i (from 0) as stored. */
    String[] row(int i) {
        return rows.elementAt(i);
    }

    /** Whether a table row equals every set column of row 1 of this template. */
    boolean matches(String[] tableRow) {
        String[] t = rows.isEmpty() ? new String[0] : rows.elementAt(0);
        for (int i = 0; i < t.length; i++) {
            if (t[i] != null && (i >= tableRow.length || !t[i].equals(tableRow[i]))) {
                return false;
            }
        }
        return true;
    }
}
