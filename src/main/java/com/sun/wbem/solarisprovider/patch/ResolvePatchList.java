/*
 * Resolves a Vector of patch identifiers through the inherited resolve step and keeps the outcome
 * as a flat property Vector converted by PatchServices. Calls go in this order: initialize, then
 * resolvePatchList, then the getters, because props stays null until a resolve succeeds. main runs
 * this sequence for one command-line argument and prints each property.
 */
package com.sun.wbem.solarisprovider.patch;

import com.sun.patchpro.cli.PatchServices;
import com.sun.patchpro.patch.PatchList;
import com.sun.wbem.solarisprovider.common.ProviderUtility;

import java.util.Enumeration;
import java.util.Vector;

public class ResolvePatchList extends PPro {
    
    Vector props;

    public ResolvePatchList(ProviderUtility provUtil) {
	this.provUtil = provUtil;
    }

    public void initialize() throws PatchException {
	init();
    }

    /**
     * A PatchException passes through unchanged, while any other failure is wrapped with the key
     * EXM_RESOLVE_FAILED; on failure props keeps its previous value.
     */
    public void resolvePatchList(Vector list) throws PatchException {
	try {
	    PatchList pl = resolve(list);
	    props = PatchServices.convertPatchList(pl);
	} catch (PatchException pex) {
	    throw pex;
	} catch (Exception ex) {
	    throw new PatchException("EXM_RESOLVE_FAILED", ex);
	}
	return;
    }

    public Vector getPatchIds() {
	return PatchServices.getAllPropsWithTag(props, "id");
    }

    public Vector getSynopsis() {
	return PatchServices.getAllPropsWithTag(props, "syn");
    }

    public Vector getProperties() {
	return props;
    }

    public static void main(String[] args) {
        ResolvePatchList rpl = new ResolvePatchList(null);
        Vector input =  new Vector();
        input.add(args[0]);

	try {
            rpl.initialize();
            rpl.resolvePatchList(input);
            Vector props = rpl.getProperties();
            Enumeration e = props.elements();
            while (e.hasMoreElements()) {
                String element = (String)e.nextElement();
                System.out.println(element);
            }
            // Reached only when no PatchException was thrown.
            rpl.cleanup();
	} catch (PatchException pe) {
            pe.printStackTrace();
	} 
    }

}
