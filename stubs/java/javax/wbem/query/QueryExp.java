/*
 * Stand-in for the CIM object manager's query API (javax.wbem.query), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.query;

import java.math.BigDecimal;

import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;

/**
 * A WHERE condition: AND, OR and NOT of comparisons between properties and literals.
 * A comparison with a missing or null property value is false (NOT of it is true), except
 * IS NULL / IS NOT NULL, which "= NULL" and "&lt;&gt; NULL" also mean. Numbers compare by
 * value, also against a string literal that reads as a number; two strings compare
 * case-sensitively; other values compare by their text.
 */
public class QueryExp {

    public static final int AND = 1;
    public static final int OR = 2;
    public static final int NOT = 3;
    public static final int EQ = 4;
    public static final int NE = 5;
    public static final int LT = 6;
    public static final int LE = 7;
    public static final int GT = 8;
    public static final int GE = 9;
    public static final int IS_NULL = 10;
    public static final int IS_NOT_NULL = 11;

    /** A property named in a comparison, as opposed to a literal value. */
    static class Property {
        String name;

        Property(String name) {
            this.name = name;
        }
    }

    private int op;
    // AND, OR, NOT (left only)
    private QueryExp left;
    private QueryExp right;
    // comparisons: a Property, or a literal (String, BigDecimal, Boolean; null for NULL)
    private Object first;
    private Object second;

    private QueryExp(int op) {
        this.op = op;
    }

    static QueryExp logical(int op, QueryExp left, QueryExp right) {
        QueryExp e = new QueryExp(op);
        e.left = left;
        e.right = right;
        return e;
    }

    static QueryExp comparison(int op, Object first, Object second) {
        QueryExp e = new QueryExp(op);
        e.first = first;
        e.second = second;
        return e;
    }

    /**
     * @return the operator: AND, OR, NOT, or a comparison (EQ ... IS_NOT_NULL)
     */
    public int getOperator() {
        return op;
    }

    /**
     * @return the first condition of AND, OR and NOT, null for a comparison
     */
    public QueryExp getLeft() {
        return left;
    }

    /**
     * @return the second condition of AND and OR, null otherwise
     */
    public QueryExp getRight() {
        return right;
    }

    /**
     * @return the property a comparison names first, or null when its first operand is a literal
     */
    public String getPropertyName() {
        return first instanceof Property ? ((Property) first).name : null;
    }

    /**
     * @return the second operand of a comparison when it is a literal (String, BigDecimal,
     * Boolean), else null
     */
    public Object getLiteral() {
        return second instanceof Property ? null : second;
    }

    /**
     * Tells whether an instance meets the condition. Property names match ignoring case.
     * @param ci the instance
     * @return true when it does
     */
    public boolean apply(CIMInstance ci) {
        switch (op) {
        case AND:
            return left.apply(ci) && right.apply(ci);
        case OR:
            return left.apply(ci) || right.apply(ci);
        case NOT:
            return !left.apply(ci);
        case IS_NULL:
            return valueOf(first, ci) == null;
        case IS_NOT_NULL:
            return valueOf(first, ci) != null;
        default:
            Object a = valueOf(first, ci);
            Object b = valueOf(second, ci);
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            switch (op) {
            case EQ: return c == 0;
            case NE: return c != 0;
            case LT: return c < 0;
            case LE: return c <= 0;
            case GT: return c > 0;
            default: return c >= 0;
            }
        }
    }

    private static Object valueOf(Object operand, CIMInstance ci) {
        if (!(operand instanceof Property)) {
            return operand;
        }
        CIMProperty p = ci.getProperty(((Property) operand).name);
        CIMValue v = p == null ? null : p.getValue();
        return v == null ? null : v.getValue();
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toNumber(Object o) {
        if (!(o instanceof Number) && !(o instanceof String)) {
            return null;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
