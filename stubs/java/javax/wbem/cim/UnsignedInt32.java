/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

/**
 * An unsigned 32-bit integer, 0 to 4294967295.
 */
public class UnsignedInt32 extends UnsignedInteger {

    /**
     * @param value the value, 0 to 4294967295
     */
    public UnsignedInt32(long value) {
        super(value, 4294967295L, "uint32");
    }

    /**
     * @param value the value in decimal
     */
    public UnsignedInt32(String value) {
        this(Long.parseLong(value.trim()));
    }
}
