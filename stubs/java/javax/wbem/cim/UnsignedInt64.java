/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.math.BigInteger;

/**
 * An unsigned 64-bit integer.
 */
public class UnsignedInt64 extends Number {

    private static final BigInteger MAX = new BigInteger("18446744073709551615");
    private BigInteger value;

    /**
     * @param value the value in decimal, 0 to 2^64-1
     */
    public UnsignedInt64(String value) {
        this.value = new BigInteger(value.trim());
        if (this.value.signum() < 0 || this.value.compareTo(MAX) > 0) {
            throw new NumberFormatException("uint64 out of range: " + value);
        }
    }

    /** @return the low 32 bits */
    public int intValue() { return value.intValue(); }
    /** @return the low 64 bits */
    public long longValue() { return value.longValue(); }
    /** @return the value */
    public float floatValue() { return value.floatValue(); }
    /** @return the value */
    public double doubleValue() { return value.doubleValue(); }
    /** @return the value in decimal */
    public String toString() { return value.toString(); }

    /**
     * @param o another value
     * @return true when both hold the same number
     */
    public boolean equals(Object o) {
        return o instanceof UnsignedInt64 && ((UnsignedInt64) o).value.equals(value);
    }

    /** @return the hash of the value */
    public int hashCode() { return value.hashCode(); }
}
