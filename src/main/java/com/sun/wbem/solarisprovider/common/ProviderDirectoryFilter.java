package com.sun.wbem.solarisprovider.common;

import com.sun.wbem.utility.directorytable.DirectoryFilter;
import com.sun.wbem.utility.directorytable.DirectoryTable;
import com.sun.wbem.utility.directorytable.DirectoryTableException;
import com.sun.wbem.utility.directorytable.TableDefinitions;

import java.math.BigDecimal;
import java.util.Vector;

import javax.wbem.query.QueryExp;

/**
 * The WHERE clause of a query turned into a filter of a name-service table, so that the table
 * returns only the rows that meet it. A subclass maps the class's properties onto the table's
 * columns. A clause the filter cannot express exactly (a property with no column, NOT, NULL
 * tests, a literal before the property, or an AND/OR group on the right of another) is refused
 * with a ProviderException, and the caller filters its instances itself.
 */
public abstract class ProviderDirectoryFilter {

    /** Compare codes of DirectoryFilter, indexed by the QueryExp comparison operators. */
    private static final int[] COMPARE = {0, 0, 0, 0, DirectoryFilter.EQUAL,
        DirectoryFilter.NOT_EQUAL, DirectoryFilter.LESS_THAN, DirectoryFilter.LESS_EQUAL,
        DirectoryFilter.GREATER_THAN, DirectoryFilter.GREATER_EQUAL};

    private String tableName;
    /** The terms in order, each {column name, boolean op, compare op, value}. */
    private Vector terms = new Vector();

    /**
     * Maps the WHERE clause of a query onto the columns of a table.
     * @param filter the query
     * @param tableName the table, e.g. "group"
     * @exception ProviderException when the clause cannot be expressed as a table filter
     */
    public ProviderDirectoryFilter(ProviderFilter filter, String tableName)
        throws ProviderException {
        // The table filter joins its terms strictly left to right, so the first term of the WHERE
        // clause is given AND.
        this.tableName = tableName;
        if (filter.getWhereClause() != null) {
            addTerms(filter.getWhereClause(), DirectoryFilter.AND);
        }
    }

    /**
     * Maps a property of the class onto a column of the table.
     * @param propName the property name
     * @return the column name, or null when the property has no column
     */
    public abstract String mapPropertyToColumnName(String propName);

    /** Adds the terms of a condition, left to right, as the table filter joins them. */
    private void addTerms(QueryExp e, int boolOp) throws ProviderException {
        int op = e.getOperator();
        if (op == QueryExp.AND || op == QueryExp.OR) {
            // The left side may itself be a group, because the terms added for it are joined
            // before the right side is.
            addTerms(e.getLeft(), boolOp);
            QueryExp right = e.getRight();
            // A group on the right cannot be flattened: "a OR (b AND c)" would be read as "(a OR
            // b) AND c", so it is refused.
            if (right.getOperator() == QueryExp.AND || right.getOperator() == QueryExp.OR) {
                throw refusal("grouped condition");
            }
            // The right term carries the group's operator, which joins it to all the terms before
            // it; e.g. "a = 1 AND b = 2 OR c = 3" gives a (AND), b (AND), c (OR).
            addTerms(right, op == QueryExp.AND ? DirectoryFilter.AND : DirectoryFilter.OR);
            return;
        }
        String column = mapPropertyToColumnName(e.getPropertyName());
        Object value = e.getLiteral();
        // Only operators from EQ to GE have a compare code in COMPARE; any other operator, a
        // property with no column, or a condition with no literal is refused.
        if (op < QueryExp.EQ || op > QueryExp.GE || column == null || value == null) {
            throw refusal(e.getPropertyName());
        }
        // Plain text keeps exponents out of the value: a BigDecimal of 1E+3 becomes "1000", not
        // "1E+3".
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
            : value.toString();
        terms.addElement(new Object[] {column, new Integer(boolOp), new Integer(COMPARE[op]),
                                       text});
    }

    private ProviderException refusal(String what) {
        // The text doubles as the message key; where the bundle has no such key,
        // getLocalizedMessage returns the text as written.
        return new ProviderException("Query on " + what + " cannot filter table " + tableName) {
            protected String getBundleName() {
                return "com.sun.wbem.solarisprovider.common.resources.Exceptions";
            }
        };
    }

    /**
     * Returns the filter for an open table.
     * @param table the table, open
     * @return the filter; one with no terms passes every row
     * @exception DirectoryTableException when the table lacks a mapped column
     */
    public DirectoryFilter getDirectoryFilter(DirectoryTable table)
        throws DirectoryTableException {
        // Column numbers are looked up against the open table, not when the terms are built, so
        // the same terms serve any table with these column names.
        TableDefinitions defs = table.getCurrentTableDefinitions();
        DirectoryFilter df = new DirectoryFilter(terms.size());
        for (int i = 0; i < terms.size(); i++) {
            Object[] t = (Object[]) terms.elementAt(i);
            df.add(defs.getColumnNumber((String) t[0]), ((Integer) t[1]).intValue(),
                   ((Integer) t[2]).intValue(), (String) t[3]);
        }
        return df;
    }
}
