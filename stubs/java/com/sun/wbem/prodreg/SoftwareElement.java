/*
 * Stand-in for the system's product registry library (com.sun.wbem.prodreg), written for this
 * project. The registry is one text file under solaris.root; ProdRegAPI reads and writes it.
 */
package com.sun.wbem.prodreg;

/**
 * An element: a package.
 */
public class SoftwareElement extends RegistryComponent {

    SoftwareElement(String id, String uniqueName) {
        super("element", id, uniqueName);
    }
}
