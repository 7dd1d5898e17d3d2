/*
 * Stand-in for the system's product registry library (com.sun.wbem.prodreg), written for this
 * project. The registry is one text file under solaris.root; ProdRegAPI reads and writes it.
 */
package com.sun.wbem.prodreg;

/**
 * A product: the top of a registry tree.
 */
public class SoftwareProduct extends RegistryComponent {

    SoftwareProduct(String id, String uniqueName) {
        super("product", id, uniqueName);
    }
}
