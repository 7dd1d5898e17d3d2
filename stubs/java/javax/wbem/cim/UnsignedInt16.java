/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An unsigned 16-bit integer, 0 to 65535.
 */
public class UnsignedInt16 extends Number {

    private int value;

    /**
     * @param value the value, 0 to 65535
     */
    public UnsignedInt16(int value) {
        if (value < 0 || value > 65535) {
            throw new NumberFormatException("uint16 out of range: " + value);
        }
        this.value = value;
    }

    /**
     * @param value the value in decimal
     */
    public UnsignedInt16(String value) {
        this(Integer.parseInt(value.trim()));
    }

    /** @return the value */
    public int intValue() { return value; }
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
        return o instanceof UnsignedInt16 && ((UnsignedInt16) o).value == value;
    }

    /** @return the value */
    public int hashCode() { return value; }
}
