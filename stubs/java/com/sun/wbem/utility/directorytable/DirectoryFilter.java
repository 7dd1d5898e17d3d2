/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A row filter of terms "column compare value", joined left to right by AND or OR (the boolean
 * operator of the first term is not used). A term with a null value matches no row.
 * Relational compares work on numbers when both sides are whole numbers, else on text.
 */
public class DirectoryFilter {

    /** Boolean operator: this term and the terms before it must match. */
    public static final int AND = 1;
    /** Boolean operator: this term or the terms before it must match. */
    public static final int OR = 2;

    /** Compare: the column is less than the value. */
    public static final int LESS_THAN = 1;
    /** Compare: the column is less than or equal to the value. */
    public static final int LESS_EQUAL = 2;
    /** Compare: the column equals the value (exact text). */
    public static final int EQUAL = 3;
    /** Compare: the column differs from the value (exact text). */
    public static final int NOT_EQUAL = 4;
    /** Compare: the column equals the value as a number ("010" = "10"), else as text. */
    public static final int NUMERIC_EQUAL = 5;
    /** Compare: the column is greater than or equal to the value. */
    public static final int GREATER_EQUAL = 6;
    /** Compare: the column is greater than the value. */
    public static final int GREATER_THAN = 7;
    /** Compare: the value is a java.util.regex pattern found in the column. */
    public static final int REGEX_MATCH = 9;

    /** One term of the filter. */
    private static class Term {
        int column;
        int boolOp;
        int cmpOp;
        String value;
        Pattern pattern;
    }

    private Vector<Term> terms;

    /**
     * Creates an empty filter.
     *
     * @param numberOfTerms the number of terms that will be added
     */
    public DirectoryFilter(int numberOfTerms) {
        terms = new Vector<Term>(Math.max(numberOfTerms, 1));
    }

    /**
     * Adds a term.
     *
     * @param column the column number, from 1
     * @param boolOp AND or OR
     * @param cmpOp one of the compare constants
     * @param value the value compared with; null matches nothing
     * @exception DirectoryTableException bad column, operator or pattern (InvalidParameter)
     */
    public void add(int column, int boolOp, int cmpOp, String value) throws DirectoryTableException {
        if (column < 1 || (boolOp != AND && boolOp != OR)
            || ((cmpOp < LESS_THAN || cmpOp > GREATER_THAN) && cmpOp != REGEX_MATCH)) {
            throw new DirectoryTableInvalidParameterException("Bad filter term " + column + " " + boolOp + " " + cmpOp);
        }
        Term t = new Term();
        t.column = column;
        t.boolOp = boolOp;
        t.cmpOp = cmpOp;
        t.value = value;
        if (cmpOp == REGEX_MATCH && value != null) {
            try {
                t.pattern = Pattern.compile(value);
            } catch (PatternSyntaxException e) {
                throw new DirectoryTableInvalidParameterException("Bad pattern " + value);
            }
        }
        terms.addElement(t);
    }

    /** Whether a table row passes the filter. */
    boolean accept(String[] row) throws DirectoryTableException {
        boolean result = true;
        for (int i = 0; i < terms.size(); i++) {
            Term t = terms.elementAt(i);
            if (t.column > row.length) {
                throw new DirectoryTableInvalidParameterException("No column " + t.column);
            }
            boolean m = test(row[t.column - 1], t);
            if (i == 0) {
                result = m;
            } else if (t.boolOp == OR) {
                result = result || m;
            } else {
                result = result && m;
            }
        }
        return result;
    }

    private static boolean test(String v, Term t) {
        String value = t.value;
        if (v == null || value == null) {
            return false;
        }
        switch (t.cmpOp) {
        case EQUAL:
            return v.equals(value);
        case NOT_EQUAL:
            return !v.equals(value);
        case REGEX_MATCH:
            return t.pattern.matcher(v).find();
        case NUMERIC_EQUAL:
            return compare(v, value) == 0;
        case LESS_THAN:
            return compare(v, value) < 0;
        case LESS_EQUAL:
            return compare(v, value) <= 0;
        case GREATER_EQUAL:
            return compare(v, value) >= 0;
        default:
            return compare(v, value) > 0;
        }
    }

    private static int compare(String a, String b) {
        try {
            long x = Long.parseLong(a.trim());
            long y = Long.parseLong(b.trim());
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
