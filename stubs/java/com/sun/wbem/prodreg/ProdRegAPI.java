/*
 * Stand-in for the system's product registry library (com.sun.wbem.prodreg), written for this
 * project. The registry is one text file, /var/sadm/install/productregistry below the directory
 * in the system property solaris.root (default /), one component a line:
 *
 *     id:unique name:type:child ids:required ids:dependent ids
 *
 * type is product, feature or element; each id list is separated by commas and may be empty.
 */
package com.sun.wbem.prodreg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The product registry: its components, their relations, and the changes to them.
 */
public class ProdRegAPI {

    /** The registry file, below the root. */
    public static final String REGISTRY = "/var/sadm/install/productregistry";

    private File file;
    private Vector components = new Vector();
    private Hashtable byID = new Hashtable();

    /**
     * The registry of a system.
     * @param root the system's root directory, or null for the one in solaris.root
     */
    public ProdRegAPI(String root) {
        file = new File(root != null ? root : System.getProperty("solaris.root", "/"), REGISTRY);
    }

    /**
     * Reads the registry.
     * @return every component, in the order of the file
     * @exception IOException when the file cannot be read or holds a line of another form
     */
    public RegistryComponent[] getAll() throws IOException {
        components.clear();
        byID.clear();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() == 0) {
                    continue;
                }
                String[] f = line.split(":", -1);
                if (f.length != 6) {
                    throw new IOException(file + ": not a registry line: " + line);
                }
                RegistryComponent rc;
                if (f[2].equals("product")) {
                    rc = new SoftwareProduct(f[0], f[1]);
                } else if (f[2].equals("feature")) {
                    rc = new SoftwareFeature(f[0], f[1]);
                } else if (f[2].equals("element")) {
                    rc = new SoftwareElement(f[0], f[1]);
                } else {
                    throw new IOException(file + ": unknown component type " + f[2]);
                }
                ids(rc.children, f[3]);
                ids(rc.required, f[4]);
                ids(rc.dependents, f[5]);
                components.addElement(rc);
                byID.put(rc.id, rc);
            }
        } finally {
            in.close();
        }
        return (RegistryComponent[]) components.toArray(new RegistryComponent[0]);
    }

    private static void ids(Vector v, String list) {
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken().trim());
        }
    }

    /** The components of a list of ids, or null when it is empty. */
    private RegistryComponent[] resolve(Vector ids) {
        Vector v = new Vector();
        for (Enumeration e = ids.elements(); e.hasMoreElements();) {
            Object rc = byID.get(e.nextElement());
            if (rc != null) {
                v.addElement(rc);
            }
        }
        return v.isEmpty() ? null : (RegistryComponent[]) v.toArray(new RegistryComponent[0]);
    }

    /**
     * @param rc a component that getAll returned
     * @return its children, or null when it has none
     */
    public RegistryComponent[] getChildComponents(RegistryComponent rc) {
        return resolve(rc.children);
    }

    /**
     * @param rc a component that getAll returned
     * @return the components it requires, or null when it requires none
     */
    public RegistryComponent[] getRequiredComponents(RegistryComponent rc) {
        return resolve(rc.required);
    }

    /**
     * @param rc a component that getAll returned
     * @return the components that require it, or null when none does
     */
    public RegistryComponent[] getDependentComponents(RegistryComponent rc) {
        return resolve(rc.dependents);
    }

    /**
     * Takes a child from a component; register writes the change.
     * @param parent the component
     * @param child one of its children
     * @return 1 when it was a child, else 0
     */
    public int removeChildComponent(RegistryComponent parent, RegistryComponent child) {
        return parent.children.remove(child.id) ? 1 : 0;
    }

    /**
     * Takes a requirement from a component, and the component from the other's dependents;
     * register writes the change.
     * @param rc the component
     * @param req a component it requires
     * @return 1 when rc required it, else 0
     */
    public int removeRequiredComponent(RegistryComponent rc, RegistryComponent req) {
        req.dependents.remove(rc.id);
        return rc.required.remove(req.id) ? 1 : 0;
    }

    /**
     * Takes a dependent from a component, and the component from the dependent's
     * requirements; register writes the change.
     * @param rc the component
     * @param dep a component that requires it
     * @return 1 when it was a dependent, else 0
     */
    public int removeDependentComponent(RegistryComponent rc, RegistryComponent dep) {
        dep.required.remove(rc.id);
        return rc.dependents.remove(dep.id) ? 1 : 0;
    }

    /**
     * Writes a component, as changed, into the registry file, with the other components
     * that getAll read (the file holds them all).
     * @param rc the component
     * @return 1 when the file was written, else 0
     */
    public int register(RegistryComponent rc) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            for (Enumeration e = components.elements(); e.hasMoreElements();) {
                RegistryComponent c = (RegistryComponent) e.nextElement();
                out.println(c.id + ":" + c.uniqueName + ":" + c.type + ":"
                            + String.join(",", c.children) + ":" + String.join(",", c.required)
                            + ":" + String.join(",", c.dependents));
            }
            out.close();
            return out.checkError() ? 0 : 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
