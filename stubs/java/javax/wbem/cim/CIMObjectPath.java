/*
 * Stand-in for the CIM object manager's client API (javax.wbem.cim), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The name of a class or of an instance: namespace, class name and keys.
 * Its text form writes each key as Name=value followed by ':', keys separated by ',',
 * texts and references in quotes: Solaris_PrintJob.JobID="7":,QueuePosition=42:
 */
public class CIMObjectPath implements Serializable {

    private String objectName;
    private String nameSpace;
    private Vector keys = new Vector();

    /**
     * The path of a class.
     * @param objectName the class name
     */
    public CIMObjectPath(String objectName) {
        this(objectName, null);
    }

    /**
     * The path of a class in a namespace.
     * @param objectName the class name
     * @param nameSpace the namespace, e.g. root/cimv2
     */
    public CIMObjectPath(String objectName, String nameSpace) {
        this.objectName = objectName;
        this.nameSpace = nameSpace;
    }

    /** @return the class name */
    public String getObjectName() {
        return objectName;
    }

    /** @return the namespace, may be null */
    public String getNameSpace() {
        return nameSpace;
    }

    /** @param nameSpace the new namespace */
    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    /**
     * Adds a key.
     * @param name the key name
     * @param value its value
     */
    public void addKey(String name, CIMValue value) {
        keys.addElement(new CIMProperty(name, value));
    }

    /** @return the keys, a Vector of CIMProperty */
    public Vector getKeys() {
        return keys;
    }

    /**
     * Compares class names (ignoring case) and keys, whatever their order.
     * @param o another path
     * @return true when both name the same object
     */
    public boolean equals(Object o) {
        if (!(o instanceof CIMObjectPath)) {
            return false;
        }
        CIMObjectPath p = (CIMObjectPath) o;
        return objectName.equalsIgnoreCase(p.objectName) && keys.size() == p.keys.size()
            && keys.containsAll(p.keys);
    }

    /** @return a hash of the class name */
    public int hashCode() {
        return objectName.toLowerCase().hashCode();
    }

    /** @return the text form, as described for this class */
    public String toString() {
        return toString(false);
    }

    /**
     * The text form; typed, a number or boolean key also names its type as the object
     * manager's command line reads it (QueuePosition=uint32:42:), so the text reads back the same.
     * @param typed whether number and boolean keys name their type
     * @return the text
     */
    public String toString(boolean typed) {
        StringBuffer buf = new StringBuffer(objectName);
        for (Enumeration e = keys.elements(); e.hasMoreElements();) {
            CIMProperty key = (CIMProperty) e.nextElement();
            buf.append(buf.length() == objectName.length() ? "." : ",").append(key.getName()).append('=');
            Object v = key.getValue() == null ? null : key.getValue().getValue();
            String name = v == null ? "" : v.getClass().getSimpleName();
            String type = name.startsWith("UnsignedInt") ? "uint" + name.substring(11) + ":"
                : v instanceof Integer ? "sint32:" : v instanceof Boolean ? "boolean:" : "";
            buf.append(v instanceof CIMObjectPath
                ? "ref:" + CIMValue.quote(((CIMObjectPath) v).toString(typed))
                : (typed ? type : "") + String.valueOf(key.getValue())).append(':');
        }
        return buf.toString();
    }
}
