/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An unsigned 16-bit integer, 0 to 65535.
 */
public class UnsignedInt16 extends UnsignedInteger {

    /**
     * @param value the value, 0 to 65535
     */
    public UnsignedInt16(int value) {
        super(value, 65535L, "uint16");
    }

    /**
     * @param value the value in decimal
     */
    public UnsignedInt16(String value) {
        this(Integer.parseInt(value.trim()));
    }
}
