/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An instance of a class: the class name and its properties.
 */
public class CIMInstance implements Serializable {

    private String className;
    private Vector properties = new Vector();

    /** An empty instance whose class is named later, with setClassName. */
    public CIMInstance() {
    }

    /**
     * An empty instance of a class.
     * @param className the class name
     */
    public CIMInstance(String className) {
        this.className = className;
    }

    /** @param className the new class name */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Returns a property, its name matched ignoring case.
     * @param name the property name
     * @return the property, or null when the instance has none of that name
     */
    public CIMProperty getProperty(String name) {
        for (Enumeration e = properties.elements(); e.hasMoreElements();) {
            CIMProperty p = (CIMProperty) e.nextElement();
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Sets the value of a property, adding the property when the instance lacks it.
     * @param name the property name
     * @param value the value, may be null
     */
    public void setProperty(String name, CIMValue value) {
        CIMProperty p = getProperty(name);
        if (p == null) {
            properties.addElement(new CIMProperty(name, value));
        } else {
            p.setValue(value);
        }
    }

    /** @return the properties, a Vector of CIMProperty */
    public Vector getProperties() {
        return properties;
    }

    /** @param properties the new properties, a Vector of CIMProperty */
    public void setProperties(Vector properties) {
        this.properties = properties;
    }

    /**
     * Returns a copy that holds only the properties listed.
     * @param propList the names to keep, or null for all
     * @param includeQualifiers unused: instances here carry no qualifiers
     * @param includeClassOrigin unused: instances here carry no class origin
     * @return the copy
     */
    public CIMInstance filterProperties(String[] propList, boolean includeQualifiers,
                                        boolean includeClassOrigin) {
        CIMInstance ci = new CIMInstance(className);
        for (Enumeration e = properties.elements(); e.hasMoreElements();) {
            CIMProperty p = (CIMProperty) e.nextElement();
            boolean keep = propList == null;
            for (int i = 0; !keep && i < propList.length; i++) {
                keep = p.getName().equalsIgnoreCase(propList[i]);
            }
            if (keep) {
                ci.properties.addElement(new CIMProperty(p.getName(), p.getValue()));
            }
        }
        return ci;
    }

    /**
     * Returns the properties the class itself declares. Classes here have no superclass,
     * so that is every property.
     * @return a copy of this instance
     */
    public CIMInstance localElements() {
        return filterProperties(null, false, false);
    }

    /** @return the instance as MOF: instance of Class { Prop = value; ... }; */
    public String toString() {
        StringBuffer buf = new StringBuffer("instance of " + className + " {\n");
        for (Enumeration e = properties.elements(); e.hasMoreElements();) {
            buf.append("    ").append(e.nextElement()).append(";\n");
        }
        return buf.append("};").toString();
    }
}
