/*
 * Calls the project rule checks directly, without the object manager.
 * ProjCommon.validateAttributes checks resource-control attributes, and a SolarisProjectTable over
 * a scratch /etc/project checks adding, modifying and deleting rows. Each refusal is a
 * ProjectException whose message names the rule that was broken.
 */
package com.sun.wbem.solarisprovider.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.solarisprovider.ScratchRoot;

import org.junit.Before;
import org.junit.Test;

/**
 * ProjCommon's resource-control rules and SolarisProjectTable's add, modify and delete rules.
 */
public class ProjectRulesTest extends ScratchRoot {

    private SolarisProjectTable table;

    @Before
    public void populate() throws Exception {
        write("/etc/project", ProjectTest.PROJECTS);
        table = new SolarisProjectTable("file:host");
    }

    /**
     * Passes only if the single attribute is refused with a message ending in the rule text plus a
     * full stop; the rule strings keep the space that comes before that stop.
     */
    private static void assertBreaks(String attr, String rule) {
        try {
            ProjCommon.validateAttributes(new String[] {attr});
            fail(attr);
        } catch (ProjectException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(rule + "."));
        }
    }

    @Test
    public void resourceControlRules() throws Exception {
        // All five are accepted: known controls with allowed actions, a control the rules don't
        // know, and a bare name without a value.
        ProjCommon.validateAttributes(new String[] {"project.max-lwps=(privileged,100,deny)",
            "process.max-file-size=(basic,100,deny)", "project.cpu-shares=(privileged,1,none)",
            "unknown.control=(x,1,whatever)", "task.final"});
        // An empty value after = is refused for lacking the (privilege,value,action) triple.
        assertBreaks("project.max-lwps=", "a value (privilege,value,action) required");
        assertBreaks("task.max-cpu-time=(privileged,10,deny)", "deny action never allowed ");
        assertBreaks("process.max-core-size=(privileged,10,deny,signal=TERM)",
                     "signal action never allowed ");
    }

    private static ProjectObj project(String name, String id) {
        // The name is both the row key given to the constructor and the project name that gets
        // written.
        ProjectObj p = new ProjectObj(name);
        p.setProjectName(name);
        p.setProjectID(id);
        return p;
    }

    /**
     * add picks addProjectRow, otherwise modifyProjectRow, and the message must match in full.
     */
    private void assertRefused(ProjectObj p, boolean add, String message) throws Exception {
        try {
            if (add) {
                table.addProjectRow(p);
            } else {
                table.modifyProjectRow(p);
            }
            fail(message);
        } catch (ProjectException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void addRules() throws Exception {
        // user. and group. projects skip the ID checks, like IDs shared with them
        table.addProjectRow(project("user.bob", "100"));
        table.addProjectRow(project("group.web", "150"));
        // ops is written with the ID it shares with group.web, as reading its row back shows.
        table.addProjectRow(project("ops", "150"));
        assertEquals("150", table.getProjectRow(new ProjectObj("ops")).getProjectID());
    }

    @Test
    public void modifyAndDeleteRules() throws Exception {
        ProjectObj def = project("default", "4");
        // Modifying default is checked against its fixed ID 3 first; once the ID is right,
        // changing any other field is refused.
        assertRefused(def, false, "The project \"default\" must have the ID 3.");
        def.setProjectID("3");
        def.setProjectDescription("changed");
        assertRefused(def, false, "Only the ID of the project \"default\" may be given.");
        // a missing project is added, and a changed ID is written
        table.modifyProjectRow(project("ops", "300"));
        table.modifyProjectRow(project("ops", "301"));
        assertEquals("301", table.getProjectRow(new ProjectObj("ops")).getProjectID());
        // The second delete of the now missing row doesn't throw, and afterwards the file is back
        // to PROJECTS, so the add, modify and delete left no other trace.
        table.deleteProjectRow(new ProjectObj("ops"));
        table.deleteProjectRow(new ProjectObj("ops"));
        assertEquals(ProjectTest.PROJECTS, read("/etc/project"));
    }
}
