/*
 * Stand-in for the system's product registry library (com.sun.wbem.prodreg), written for this
 * project. The registry is one text file under solaris.root; ProdRegAPI reads and writes it.
 */
package com.sun.wbem.prodreg;

import java.util.Vector;

/**
 * A component of the product registry: its id, unique name, and the ids of its child,
 * required and dependent components.
 */
public class RegistryComponent {

    String type;
    String id;
    String uniqueName;
    Vector children = new Vector();
    Vector required = new Vector();
    Vector dependents = new Vector();

    RegistryComponent(String type, String id, String uniqueName) {
        this.type = type;
        this.id = id;
        this.uniqueName = uniqueName;
    }

    /** @return the component's id */
    public String getID() {
        return id;
    }

    /** @return the component's unique name */
    public String getUniqueName() {
        return uniqueName;
    }
}
