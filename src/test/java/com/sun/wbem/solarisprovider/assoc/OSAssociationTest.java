/*
 * Creates one operating system, one computer system and two processes in the scratch object
 * manager store before each test, then checks the association instances the object manager returns
 * for them. Solaris_OSProcess is expected to give one instance per process, with the operating
 * system as GroupComponent. Solaris_RunningOS is expected to give a single instance linking the
 * operating system to the computer system. Each test also fetches an instance by an enumerated
 * name and compares its references with the enumerated ones, so names and instances must come back
 * in the same order.
 */
package com.sun.wbem.solarisprovider.assoc;

import static org.junit.Assert.assertEquals;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Collections;
import java.util.List;

import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_OSProcess and Solaris_RunningOS over the instances held in the object manager's
 * store.
 */
public class OSAssociationTest extends ScratchRoot {

    private Cimom cimom;
    private CIMObjectPath os;
    private CIMObjectPath system;
    private CIMObjectPath process42;

    /**
     * Keys the path in root/cimv2 by CreationClassName and one other key, and returns the path
     * that createInstance answers; the tests compare association references against these returned
     * paths.
     */
    private CIMObjectPath create(String cls, String key, String value) throws Exception {
        CIMObjectPath op = new CIMObjectPath(cls, "root/cimv2");
        op.addKey("CreationClassName", new CIMValue(cls));
        op.addKey(key, new CIMValue(value));
        return cimom.createInstance(op, new CIMInstance(cls));
    }

    @Before
    public void populate() throws Exception {
        // The caller is admin, whose user_attr row written by ScratchRoot holds auths=solaris.*.
        cimom = cimom("admin");
        os = create("Solaris_OperatingSystem", "Name", "SunOS");
        system = create("Solaris_ComputerSystem", "Name", "host1");
        // The process with Handle 1 is not kept; only process42 is checked later, as the
        // PartComponent of the second instance.
        create("Solaris_Process", "Handle", "1");
        process42 = create("Solaris_Process", "Handle", "42");
    }

    /**
     * Unwraps twice, first the property's CIMValue and then its content, which is an object path
     * for these reference properties.
     */
    private static Object ref(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    @Test
    public void osProcessPairsTheSystemWithEachProcess() throws Exception {
        CIMObjectPath cls = new CIMObjectPath("Solaris_OSProcess", "root/cimv2");
        List names = Collections.list(cimom.enumerateInstanceNames(cls));
        List instances = Collections.list(cimom.enumerateInstances(cls, true, false, false,
                                                                   false, null));
        // Two processes give two names and two instances, and the assertions below expect them in
        // the order the processes were created.
        assertEquals(2, names.size());
        assertEquals(2, instances.size());
        CIMInstance first = (CIMInstance) instances.get(0);
        assertEquals(os, ref(first, "GroupComponent"));
        assertEquals(process42, ref((CIMInstance) instances.get(1), "PartComponent"));

        // Fetching the first name must yield the PartComponent of the first enumerated instance.
        CIMInstance got = cimom.getInstance((CIMObjectPath) names.get(0), false, false, false,
                                            null);
        assertEquals(ref(first, "PartComponent"), ref(got, "PartComponent"));
    }

    @Test
    public void runningOSPairsEachSystemWithTheComputer() throws Exception {
        CIMObjectPath cls = new CIMObjectPath("Solaris_RunningOS", "root/cimv2");
        List instances = Collections.list(cimom.enumerateInstances(cls, true, false, false,
                                                                   false, null));
        // One operating system and one computer system give exactly one pairing.
        assertEquals(1, instances.size());
        assertEquals(os, ref((CIMInstance) instances.get(0), "Antecedent"));
        assertEquals(system, ref((CIMInstance) instances.get(0), "Dependent"));

        CIMObjectPath name = (CIMObjectPath) cimom.enumerateInstanceNames(cls).nextElement();
        CIMInstance got = cimom.getInstance(name, false, false, false, null);
        assertEquals(system, ref(got, "Dependent"));
    }
}
