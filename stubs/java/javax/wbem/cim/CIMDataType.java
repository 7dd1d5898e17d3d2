/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;

/**
 * The type of a CIM value.
 */
public class CIMDataType implements Serializable {

    /** Unsigned 8-bit integer. */
    public static final int UINT8 = 0;
    /** Signed 8-bit integer. */
    public static final int SINT8 = 1;
    /** Unsigned 16-bit integer. */
    public static final int UINT16 = 2;
    /** Unsigned 32-bit integer. */
    public static final int UINT32 = 4;
    /** Signed 32-bit integer. */
    public static final int SINT32 = 5;
    /** Unsigned 64-bit integer. */
    public static final int UINT64 = 6;
    /** True or false. */
    public static final int BOOLEAN = 9;
    /** A date and time or an interval. */
    public static final int DATETIME = 12;
    /** An array of unsigned 16-bit integers. */
    public static final int UINT16_ARRAY = 16;
    /** An array of texts. */
    public static final int STRING_ARRAY = 22;
    /** A reference to an object path. */
    public static final int REFERENCE = 30;

    private int type;

    /**
     * A type by its number.
     * @param type one of the constants of this class
     */
    public CIMDataType(int type) {
        this.type = type;
    }

    /**
     * Returns the shared instance of a predefined type.
     * @param type one of the constants of this class
     * @return the type
     */
    public static CIMDataType getPredefinedType(int type) {
        // This stub returns a new object on every call, not the shared instance that the real API
        // returns.
        return new CIMDataType(type);
    }
}
