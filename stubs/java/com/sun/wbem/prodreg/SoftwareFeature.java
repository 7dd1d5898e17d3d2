/*
 * Stand-in for the system's product registry library (com.sun.wbem.prodreg), written for this
 * project. The registry is one text file under solaris.root; ProdRegAPI reads and writes it.
 */
package com.sun.wbem.prodreg;

/**
 * A feature: a part of a product that is installed as a whole.
 */
public class SoftwareFeature extends RegistryComponent {

    SoftwareFeature(String id, String uniqueName) {
        super("feature", id, uniqueName);
    }
}
