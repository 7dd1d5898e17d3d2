/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * The common part of the unsigned integer types: a value from 0 to a maximum.
 */
public abstract class UnsignedInteger extends Number {

    private long value;

    UnsignedInteger(long value, long max, String type) {
        if (value < 0 || value > max) {
            throw new NumberFormatException(type + " out of range: " + value);
        }
        this.value = value;
    }

    /** @return the value */
    public int intValue() { return (int) value; }
    /** @return the value */
    public long longValue() { return value; }
    /** @return the value */
    public float floatValue() { return value; }
    /** @return the value */
    public double doubleValue() { return value; }
    /** @return the value in decimal */
    public String toString() { return String.valueOf(value); }

    /**
     * @param o another value
     * @return true when both are of the same type and hold the same number
     */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedInteger) o).value == value;
    }

    /** @return the value */
    public int hashCode() { return (int) value; }
}
