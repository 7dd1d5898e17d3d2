/*
 * Stand-in for the CIM object manager's query API (javax.wbem.query), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.query;

import javax.wbem.cim.CIMInstance;

/**
 * The SELECT list of a query: * or property names.
 */
public class SelectList {

    private String[] names;

    /**
     * @param names the property names, or null for *
     */
    SelectList(String[] names) {
        this.names = names;
    }

    /**
     * Returns the property names listed, as written in the query.
     * @return the names, or null for *
     */
    public String[] getPropertyNames() {
        return names == null ? null : names.clone();
    }

    /**
     * Returns a copy of an instance reduced to the properties listed, names matched
     * ignoring case; a listed property the instance lacks is left out.
     * @param ci the instance
     * @return the copy, with every property for *
     */
    public CIMInstance apply(CIMInstance ci) {
        return ci.filterProperties(names, false, false);
    }
}
