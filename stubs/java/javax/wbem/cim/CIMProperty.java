/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;

/**
 * A named value: a property of an instance or a key of an object path.
 */
public class CIMProperty implements Serializable {

    private String name;
    private CIMValue value;

    /** A property whose name and value are set later. */
    public CIMProperty() {
    }

    /**
     * A property without value.
     * @param name the property name
     */
    public CIMProperty(String name) {
        this(name, null);
    }

    /**
     * A property with its value.
     * @param name the property name
     * @param value the value, may be null
     */
    public CIMProperty(String name, CIMValue value) {
        this.name = name;
        this.value = value;
    }

    /** @return the property name */
    public String getName() {
        return name;
    }

    /** @param name the new property name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the value, may be null */
    public CIMValue getValue() {
        return value;
    }

    /** @param value the new value */
    public void setValue(CIMValue value) {
        this.value = value;
    }

    /**
     * Compares names (ignoring case) and values.
     * @param o another property
     * @return true when both are the same
     */
    public boolean equals(Object o) {
        if (!(o instanceof CIMProperty)) {
            return false;
        }
        CIMProperty p = (CIMProperty) o;
        return name.equalsIgnoreCase(p.name)
            && (value == null ? p.value == null : value.equals(p.value));
    }

    /** @return a hash of the name */
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    /** @return the property as "Name = value" */
    public String toString() {
        return name + " = " + (value == null ? "NULL" : value.toString());
    }
}
