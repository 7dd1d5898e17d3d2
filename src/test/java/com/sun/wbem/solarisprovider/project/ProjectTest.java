/*
 * Drives Solaris_Project through the object manager against a scratch /etc/project holding
 * PROJECTS. It checks instances, writes, refusals, extrinsic methods and rights. Each test starts
 * from the same file, and the write tests compare the file text afterwards to see exactly which
 * line changed. The project and instance helpers build a key path and a full instance, and invoke
 * wraps invokeMethod with one optional string argument.
 */
package com.sun.wbem.solarisprovider.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Collections;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.client.CIMSecurityException;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_Project through the object manager, on a scratch /etc/project.
 */
public class ProjectTest extends ScratchRoot {

    /**
     * A comment line and six projects; the comment line is not an instance, so the enumerations
     * count 6. dev comes last, is the only project with a description, users, a group and an
     * attribute, and holds the highest ID, 100.
     */
    static final String PROJECTS = "# projects\nsystem:0::::\nuser.root:1::::\nnoproject:2::::\n"
        + "default:3::::\ngroup.staff:10::::\n"
        + "dev:100:Developers:alice,bob:staff:project.max-lwps=(privileged,100,deny)\n";
    static final CIMObjectPath CLASS = new CIMObjectPath("Solaris_Project", "root/cimv2");

    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        write("/etc/project", PROJECTS);
        // staff and other exist as groups, for dev's group field and for setProjectGroups.
        write("/etc/group", "staff::10:\nother::20:\n");
        cimom = cimom("admin");
    }

    static CIMObjectPath project(String name) {
        // A project path keyed by ProjectName alone; ProjectGroupTest reuses it.
        CIMObjectPath op = new CIMObjectPath("Solaris_Project", "root/cimv2");
        op.addKey("ProjectName", new CIMValue(name));
        return op;
    }

    private static CIMInstance instance(String name, long id, String comment, String attr) {
        CIMInstance ci = new CIMInstance("Solaris_Project");
        ci.setProperty("ProjectName", new CIMValue(name));
        ci.setProperty("ProjectID", new CIMValue(new UnsignedInt32(id)));
        // A null comment or attr sets the property to a null value rather than leaving it out;
        // setAndDeleteInstance shows such a value keeps the old field.
        ci.setProperty("Description", comment == null ? null : new CIMValue(comment));
        Vector attrs = new Vector();
        attrs.addElement(attr);
        // ProjectAttributes carries its one attribute inside a Vector, the list form the property
        // takes.
        ci.setProperty("ProjectAttributes", attr == null ? null : new CIMValue(attrs));
        return ci;
    }

    private static Object value(CIMInstance ci, String name) {
        return ci.getProperty(name).getValue().getValue();
    }

    private void assertRefused(CIMInstance ci, String message) {
        try {
            cimom.createInstance(CLASS, ci);
            fail();
        } catch (CIMException e) {
            // The refusal text is the first exception parameter, not the message.
            assertEquals(message, e.getParams()[0]);
        }
    }

    @Test
    public void enumerateAndGet() throws Exception {
        assertEquals(6, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        assertEquals(6, Collections.list(cimom.enumerateInstances(CLASS, true, false, false,
                                                                  false, null)).size());
        CIMInstance dev = cimom.getInstance(project("dev"), false, false, false, null);
        assertEquals(new UnsignedInt32(100), value(dev, "ProjectID"));
        assertEquals("Developers", value(dev, "Description"));
        assertEquals(Collections.singletonList("project.max-lwps=(privileged,100,deny)"),
                     value(dev, "ProjectAttributes"));
        // SystemCreationClassName is not a field of the project file, yet it is filled in.
        assertEquals("Solaris_ComputerSystem", value(dev, "SystemCreationClassName"));
        try {
            cimom.getInstance(project("nope"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals("Project nope does not exist.", e.getParams()[0]);
        }
    }

    @Test
    public void createInstanceWritesTheProject() throws Exception {
        // The new line has empty user and group fields and is appended after dev.
        cimom.createInstance(CLASS, instance("web", 101, "Web",
                                             "project.max-lwps=(privileged,100,deny)"));
        assertEquals(PROJECTS + "web:101:Web:::project.max-lwps=(privileged,100,deny)\n",
                     read("/etc/project"));
        assertEquals(7, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
    }

    @Test
    public void createInstanceRefusals() throws Exception {
        // 100 is dev's ID.
        assertRefused(instance("web", 100, "Web", null), "Project ID 100 is used by another project.");
        // 99 lies below the allowed range, which starts at 100.
        assertRefused(instance("web", 99, "Web", null),
                      "Project ID 99 is not valid: it must be a number from 100 to 2147483647.");
        assertRefused(instance("dev", 105, "Web", null), "Project dev exists already.");
        // The none action is refused here because this control always requires deny.
        assertRefused(instance("web", 101, "Web", "process.max-file-descriptor=(basic,10,none)"),
            "The attribute process.max-file-descriptor breaks a resource control rule: "
            + "deny action always required.");
        // None of the four refusals wrote anything.
        assertEquals(PROJECTS, read("/etc/project"));
    }

    @Test
    public void setAndDeleteInstance() throws Exception {
        // Description and attributes are replaced, while users and groups, which the instance
        // doesn't carry, are kept.
        cimom.setInstance(project("dev"), instance("dev", 100, "Builders",
                                                   "project.cpu-shares=(privileged,10,none)"));
        assertTrue(read("/etc/project").endsWith(
            "\ndev:100:Builders:alice,bob:staff:project.cpu-shares=(privileged,10,none)\n"));
        // Null description and attributes keep Builders and the cpu-shares control, so only the ID
        // changes, to 120.
        cimom.setInstance(project("dev"), instance("dev", 120, null, null));
        assertTrue(read("/etc/project").endsWith(
            "\ndev:120:Builders:alice,bob:staff:project.cpu-shares=(privileged,10,none)\n"));
        cimom.deleteInstance(project("dev"));
        // dev is the last line, so removing it leaves PROJECTS cut just before dev:.
        assertEquals(PROJECTS.substring(0, PROJECTS.indexOf("dev:")), read("/etc/project"));
    }

    /**
     * A null name sends the call to the class path rather than to a project, and a null param
     * sends no input argument.
     */
    private CIMValue invoke(String name, String method, String param) throws Exception {
        Vector in = new Vector();
        if (param != null) {
            in.addElement(new CIMValue(param));
        }
        return cimom.invokeMethod(name == null ? CLASS : project(name), method, in, new Vector());
    }

    @Test
    public void invokeMethods() throws Exception {
        assertTrue(((Vector) invoke(null, "getResourceControls", null).getValue())
                   .contains("project.max-lwps"));
        // The highest ID in use is dev's 100, and 101 is expected.
        assertEquals(new UnsignedInt32(101), invoke(null, "getNextProjectID", null).getValue());
        assertEquals("alice,bob", invoke("dev", "getProjectUsers", null).getValue());
        assertEquals("staff", invoke("dev", "getProjectGroups", null).getValue());
        // Users go in space-separated and come back, and are written, comma-separated.
        assertEquals("carol,dave", invoke("dev", "setProjectUsers", "carol dave").getValue());
        assertEquals("other", invoke("dev", "setProjectGroups", "other").getValue());
        assertTrue(read("/etc/project").contains("\ndev:100:Developers:carol,dave:other:"));
        try {
            // A missing argument, a class path for a per-project method and an unknown method each
            // give GENERAL_EXCEPTION.
            invoke("dev", "setProjectUsers", null);
            fail();
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
        }
        try {
            invoke(null, "setProjectUsers", "carol");
            fail();
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
        }
        try {
            invoke("dev", "getProjectOwners", null);
            fail();
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
        }
    }

    @Test
    public void rightsAreChecked() throws Exception {
        // reader may read but not delete, and nobody may not even enumerate; the right that was
        // missing is the first exception parameter.
        Cimom reader = cimom("reader");
        reader.getInstance(project("dev"), false, false, false, null);
        try {
            reader.deleteInstance(project("dev"));
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.project.write", e.getParams()[0]);
        }
        try {
            cimom("nobody").enumerateInstanceNames(CLASS);
            fail();
        } catch (CIMSecurityException e) {
            assertEquals("solaris.project.read", e.getParams()[0]);
        }
        assertEquals(PROJECTS, read("/etc/project"));
    }
}
