/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An unsigned 8-bit integer, 0 to 255.
 */
public class UnsignedInt8 extends UnsignedInteger {

    /**
     * @param value the value, 0 to 255
     */
    public UnsignedInt8(short value) {
        super(value, 255L, "uint8");
    }

    /**
     * @param value the value in decimal
     */
    public UnsignedInt8(String value) {
        this(Short.parseShort(value.trim()));
    }
}
