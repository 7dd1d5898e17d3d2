/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An unsigned 32-bit integer, 0 to 4294967295.
 */
public class UnsignedInt32 extends Number {

    private long value;

    /**
     * @param value the value, 0 to 4294967295
     */
    public UnsignedInt32(long value) {
        if (value < 0 || value > 4294967295L) {
            throw new NumberFormatException("uint32 out of range: " + value);
        }
        this.value = value;
    }

    /**
     * @param value the value in decimal
     */
    public UnsignedInt32(String value) {
        this(Long.parseLong(value.trim()));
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
     * @return true when both hold the same number
     */
    public boolean equals(Object o) {
        return o instanceof UnsignedInt32 && ((UnsignedInt32) o).value == value;
    }

    /** @return the value */
    public int hashCode() { return (int) value; }
}
