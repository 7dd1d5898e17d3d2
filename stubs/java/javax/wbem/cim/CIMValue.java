/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A value of a property, a key or a method parameter, with its type.
 */
public class CIMValue implements Serializable {

    private Object value;
    private CIMDataType type;

    /**
     * A value whose type follows from the Java object: a String, a number, a Boolean, a
     * CIMDateTime, a CIMObjectPath or a Vector of these.
     * @param value the value, may be null
     */
    public CIMValue(Object value) {
        this(value, null);
    }

    /**
     * A value with the type given.
     * @param value the value, may be null
     * @param type its CIM type
     */
    public CIMValue(Object value, CIMDataType type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Returns the Java object held.
     * @return the value, may be null
     */
    public Object getValue() {
        return value;
    }

    /**
     * Compares the values held.
     * @param o another value
     * @return true when both hold equal objects
     */
    public boolean equals(Object o) {
        if (!(o instanceof CIMValue)) {
            return false;
        }
        Object other = ((CIMValue) o).value;
        return value == null ? other == null : value.equals(other);
    }

    /**
     * Hashes the value held.
     * @return the hash
     */
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * The value as in a MOF text: strings, dates and references in quotes, arrays in braces.
     * @return the text
     */
    public String toString() {
        return format(value);
    }

    private static String format(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Vector) {
            StringBuffer buf = new StringBuffer("{");
            for (Enumeration e = ((Vector) v).elements(); e.hasMoreElements();) {
                buf.append(format(e.nextElement()));
                if (e.hasMoreElements()) {
                    buf.append(", ");
                }
            }
            return buf.append("}").toString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        return quote(v.toString());
    }

    /**
     * Puts a text in double quotes, escaping quotes and backslashes.
     * @param s the text
     * @return the quoted text
     */
    static String quote(String s) {
        StringBuffer buf = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.append('"').toString();
    }
}
