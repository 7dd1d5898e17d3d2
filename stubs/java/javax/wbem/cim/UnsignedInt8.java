/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An unsigned 8-bit integer, 0 to 255.
 */
public class UnsignedInt8 extends Number {

    private short value;

    /**
     * @param value the value, 0 to 255
     */
    public UnsignedInt8(short value) {
        if (value < 0 || value > 255) {
            throw new NumberFormatException("uint8 out of range: " + value);
        }
        this.value = value;
    }

    /**
     * @param value the value in decimal
     */
    public UnsignedInt8(String value) {
        this(Short.parseShort(value.trim()));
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
        return o instanceof UnsignedInt8 && ((UnsignedInt8) o).value == value;
    }

    /** @return the value */
    public int hashCode() { return value; }
}
