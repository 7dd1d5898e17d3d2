/*
 * Checks the Solaris_ProjectGroup association through the object manager, pairing projects in a
 * scratch /etc/project with groups in a scratch /etc/group. In PROJECTS only dev lists a group,
 * staff, so the association starts with exactly one pair. The tests enumerate and fetch pairs, add
 * and remove groups in dev's group field, and follow the association from a group to its projects.
 * The group and pair helpers build the key paths that getInstance, createInstance, deleteInstance
 * and the associator calls take.
 */
package com.sun.wbem.solarisprovider.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;

import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_ProjectGroup through the object manager; the Solaris_UserGroup names come from the
 * groups provider, on a scratch /etc/group.
 */
public class ProjectGroupTest extends ScratchRoot {

    private static final CIMObjectPath CLASS =
        new CIMObjectPath("Solaris_ProjectGroup", "root/cimv2");
    /**
     * Tail of the Group reference's text form, holding staff's keys. The ID 10 is not among the
     * keys group builds, so a match shows it was filled from /etc/group.
     */
    private static final String STAFF = ",GroupName=\"staff\":,GroupID=\"10\":";
    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        write("/etc/project", ProjectTest.PROJECTS);
        cimom = cimom("admin");
        // The group file gives staff ID 10 and other ID 20; other belongs to no project at first.
        write("/etc/group", "staff::10:\nother::20:\n");
    }

    private static CIMObjectPath group(String name) {
        // A Solaris_UserGroup path keyed by GroupName alone.
        CIMObjectPath op = new CIMObjectPath("Solaris_UserGroup", "root/cimv2");
        op.addKey("GroupName", new CIMValue(name));
        return op;
    }

    private static CIMObjectPath pair(String project, String group) {
        // Both keys of a pair are themselves paths, one to a project and one to a group.
        CIMObjectPath op = new CIMObjectPath("Solaris_ProjectGroup", "root/cimv2");
        op.addKey("Project", new CIMValue(ProjectTest.project(project)));
        op.addKey("Group", new CIMValue(group(group)));
        return op;
    }

    private static String projectName(Object op) {
        // Takes the path's last key in text form; for a path built by ProjectTest.project that key
        // is ProjectName, giving ProjectName = "dev".
        Vector keys = ((CIMObjectPath) op).getKeys();
        return keys.lastElement().toString();
    }

    @Test
    public void enumerationsPairProjectsWithTheirGroups() throws Exception {
        List names = Collections.list(cimom.enumerateInstanceNames(CLASS));
        assertEquals(1, names.size());
        CIMInstance ci = (CIMInstance) cimom.enumerateInstances(CLASS, true, false, false, false,
                                                                null).nextElement();
        assertTrue(ci.getProperty("Group").getValue().getValue().toString().endsWith(STAFF));
        assertEquals("ProjectName = \"dev\"",
                     projectName(ci.getProperty("Project").getValue().getValue()));
        CIMInstance got = cimom.getInstance((CIMObjectPath) names.get(0), false, false, false,
                                            null);
        assertTrue(got.getProperty("Group").getValue().getValue().toString().endsWith(STAFF));
        try {
            // other is a real group but is not in dev's group field, so the pair is not found.
            cimom.getInstance(pair("dev", "other"), false, false, false, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }
    }

    @Test
    public void createAndDeleteChangeTheGroupList() throws Exception {
        // The instance is null, so the create takes the pair from the path's keys; other is
        // appended after staff, and dev's users and description are left alone.
        cimom.createInstance(pair("dev", "other"), null);
        assertTrue(read("/etc/project").contains("\ndev:100:Developers:alice,bob:staff,other:"));
        assertEquals(2, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
        // Removing staff leaves other alone in the field, and one pair remains.
        cimom.deleteInstance(pair("dev", "staff"));
        assertTrue(read("/etc/project").contains("\ndev:100:Developers:alice,bob:other:"));
        assertEquals(1, Collections.list(cimom.enumerateInstanceNames(CLASS)).size());
    }

    @Test
    public void associatorsOfAGroup() throws Exception {
        // With no role given, staff reaches dev, the only project that lists it.
        CIMObjectPath[] names = cimom.associatorNames(CLASS, group("staff"), null, null, null);
        assertEquals(1, names.length);
        assertEquals("ProjectName = \"dev\"", projectName(names[0]));
        // With the role Group, full project instances come back; here that is dev, with its
        // description.
        Vector projects = cimom.associators(CLASS, group("staff"), null, "Group", null);
        assertEquals("Developers",
                     ((CIMInstance) projects.elementAt(0)).getProperty("Description").getValue()
                     .getValue());
        assertEquals(0, cimom.associators(CLASS, group("other"), null, null, null).size());
        // Naming the role Project for a group path finds nothing, since staff only plays the Group
        // role.
        assertEquals(0, cimom.associatorNames(CLASS, group("staff"), null, "Project", null).length);
        try {
            // A project path given as the object is not found, rather than answered with the
            // project's groups.
            cimom.associators(CLASS, ProjectTest.project("dev"), null, null, null);
            fail();
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_NOT_FOUND, e.getID());
        }
    }

    @Test
    public void writesNeedTheWriteRight() throws Exception {
        try {
            // reader lacks the write right, and after the refused create /etc/project must be as
            // written.
            cimom("reader").createInstance(pair("dev", "other"), null);
            fail();
        } catch (CIMException e) {
            assertEquals("CIM_ERR_ACCESS_DENIED", e.getID());
        }
        assertEquals(ProjectTest.PROJECTS, read("/etc/project"));
    }
}
