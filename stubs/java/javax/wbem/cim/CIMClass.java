/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;

/**
 * A class, known here by its name alone.
 */
public class CIMClass implements Serializable {

    private String name;

    /**
     * @param name the class name
     */
    public CIMClass(String name) {
        this.name = name;
    }

    /** @return the class name */
    public String getName() {
        return name;
    }

    /** @return an empty instance of this class */
    public CIMInstance newInstance() {
        return new CIMInstance(name);
    }

    /**
     * Returns the class with only the properties listed; a class here holds none.
     * @param propList the names to keep, or null for all
     * @param includeQualifiers unused
     * @param includeClassOrigin unused
     * @return this class
     */
    public CIMClass filterProperties(String[] propList, boolean includeQualifiers,
                                     boolean includeClassOrigin) {
        return this;
    }

    /** @return this class: it has no superclass */
    public CIMClass localElements() {
        return this;
    }
}
