/*
 * Exercises Solaris_Patch's analysis, download and policy-install methods along with the
 * configuration classes. They run against a patch source of four jars built in makeSource and a
 * patchpro.properties that points to that source and uses the scratch root as its cache directory.
 * The invoke helper wraps arguments as CIMValues, asserts a zero return and unwraps every
 * out-parameter, and tagged picks key=value lines out of the analysis output. installByPolicy
 * installs patches under /var/sadm/patch, which removeInstalled deletes after each test before
 * PatchTree removes its own tree. Rights are tested with a Cimom for the reader account.
 */
package com.sun.wbem.solarisprovider.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMSecurityException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Solaris_Patch's patch-tool methods, Solaris_PatchConfig and Solaris_PatchConfigSchema through
 * the object manager, on the tree of PatchTree and a patch source of four jars: 100005-01
 * requires 100006-01, and 100008-01 is for a package that is not installed.
 */
public class PatchToolTest extends PatchTree {

    /**
     * Keyless class paths; named copies one and adds a Name key, so these shared constants are
     * never changed.
     */
    static final CIMObjectPath PATCH = new CIMObjectPath("Solaris_Patch", "root/cimv2");
    static final CIMObjectPath CONFIG = new CIMObjectPath("Solaris_PatchConfig", "root/cimv2");
    static final CIMObjectPath SCHEMA = new CIMObjectPath("Solaris_PatchConfigSchema", "root/cimv2");

    private Cimom cimom;

    @Before
    public void makeSource() throws Exception {
        // 100006-01 requires the installed 100001-01, and 100005-01 requires 100006-01, which
        // gives the analysis a chain; 100008-01 patches TSTnone, which is not installed.
        File src = new File(root, "src");
        File source = new File(root, "source");
        source.mkdir();
        jar(source, patch(src, "100005-01", "TSTutil", "100006-01", ""));
        jar(source, patch(src, "100006-01", "TSTcore", "100001-01", ""));
        jar(source, patch(src, "100007-01", "TSTdoc", "", ""));
        jar(source, patch(src, "100008-01", "TSTnone", "", ""));
        // Empty download target for the download and install tests.
        new File(root, "jars").mkdir();
        // The cache directory is the scratch root itself, which writeAndReadCache and the Value
        // query in config rely on.
        write("/etc/patch/patchpro.properties", "patchpro.patch.source=" + source + "\n"
              + "patchpro.cache.directory=" + root + "\n");
        cimom = cimom("admin");
    }

    /** Removes the patches that installByPolicy adds. */
    @After
    public void removeInstalled() {
        // Deleted whether or not the test installed them, because PatchTree's removeTree only
        // covers 100001-01 through 100004-01.
        delete(new File(SADM, "patch/100005-01"));
        delete(new File(SADM, "patch/100006-01"));
    }

    private static Vector strings(String... s) {
        return new Vector(Arrays.asList(s));
    }

    /** Runs a method of Solaris_Patch and returns its out-parameters' values. */
    private Vector invoke(Cimom c, String method, Object... in) throws CIMException {
        Vector inParams = new Vector();
        for (Object o : in) {
            inParams.addElement(new CIMValue(o));
        }
        Vector out = new Vector();
        // A nonzero return fails the test; methods that fail outright throw CIMException, which
        // some tests catch.
        assertEquals(0, c.invokeMethod(PATCH, method, inParams, out).getValue());
        Vector values = new Vector();
        for (Object o : out) {
            values.addElement(((CIMValue) o).getValue());
        }
        return values;
    }

    /**
     * Collects, in order, the text after "tag=" from a Vector of strings; with tag "id",
     * "id=100007-01" gives "100007-01", and a line such as "idx=1" is skipped because the match
     * includes the equals sign.
     */
    private static Vector tagged(Object props, String tag) {
        Vector v = new Vector();
        for (Object line : (Vector) props) {
            if (((String) line).startsWith(tag + "=")) {
                v.addElement(((String) line).substring(tag.length() + 1));
            }
        }
        return v;
    }

    private static CIMObjectPath named(CIMObjectPath cls, String name) {
        CIMObjectPath op = new CIMObjectPath(cls.getObjectName(), cls.getNameSpace());
        op.addKey("Name", new CIMValue(name));
        return op;
    }

    /**
     * Fetches the named instance with every getInstance flag false and unwraps one property; the
     * instance must have that property set.
     */
    private Object value(Cimom c, CIMObjectPath cls, String name, String property) throws Exception {
        CIMInstance ci = c.getInstance(named(cls, name), false, false, false, null);
        return ci.getProperty(property).getValue().getValue();
    }

    /**
     * Name/Value pair for createInstance or setInstance on Solaris_PatchConfig.
     */
    private static CIMInstance config(String name, String value) {
        CIMInstance ci = new CIMInstance("Solaris_PatchConfig");
        ci.setProperty("Name", new CIMValue(name));
        ci.setProperty("Value", new CIMValue(value));
        return ci;
    }

    @Test
    public void assessAnalyzeAndResolve() throws Exception {
        // Needed patches come in install order, with 100006-01 before 100005-01, which requires
        // it; 100008-01 is left out because its package is missing, and the second out-parameter
        // gives each synopsis in the same order.
        Vector out = invoke(cimom, "AssessNeededPatches");
        assertEquals(strings("100006-01", "100005-01", "100007-01"), out.get(0));
        assertEquals(strings("TSTcore fixes", "TSTutil fixes", "TSTdoc fixes"),
                     out.get(1));
        // Analyze takes property lines; asking for 100005-01 yields it and its prerequisite, and
        // the req lines line up with the id lines: 100006-01 needs 100001-01, 100005-01 needs
        // 100006-01.
        out = invoke(cimom, "Analyze", strings("patchpro.patches.provided=100005-01"));
        assertEquals(strings("100006-01", "100005-01"), tagged(out.get(0), "id"));
        assertEquals(strings("100001-01", "100006-01"), tagged(out.get(0), "req"));
        // Resolve returns the requested ids even though 100012-01 is in no jar.
        out = invoke(cimom, "Resolve", new Vector(), strings("100007-01", "100012-01"));
        assertEquals(strings("100007-01", "100012-01"), tagged(out.get(0), "id"));
    }

    @Test
    public void writeAndReadCache() throws Exception {
        // The analysis goes to patchpro.analysis.cache in the scratch root, and ReadCache returns
        // the same first value plus a non-null second one.
        Vector written = invoke(cimom, "AnalyzeAndWriteCache");
        assertTrue(read("/patchpro.analysis.cache").contains("\nid=100007-01\nsyn=TSTdoc fixes\n"));
        Vector out = invoke(cimom, "ReadCache");
        assertEquals(written.get(0), out.get(0));
        assertNotNull(out.get(1));
        // With the cache directory pointed at a missing folder, ReadCache returns an empty list
        // and null, and AnalyzeAndWriteCache fails with the cache file's path in its first
        // parameter.
        write("/etc/patch/patchpro.properties", "patchpro.patch.source=" + root + "/source\n"
              + "patchpro.cache.directory=" + root + "/missing\n");
        assertEquals(Arrays.asList(new Vector(), null), invoke(cimom, "ReadCache"));
        try {
            invoke(cimom, "AnalyzeAndWriteCache");
            fail("a cache that cannot be written is reported");
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().contains("missing/patchpro.analysis.cache"));
        }
    }

    @Test
    public void download() throws Exception {
        String dir = root + "/jars";
        // Downloading 100005-01 also fetches its prerequisite 100006-01, each unpacked into a
        // folder of its own, and the second list is empty; the jars folder holds just those two
        // entries and nothing below it stays open.
        Vector out = invoke(cimom, "DownloadPatches", strings("100005-01"), dir);
        assertEquals(Arrays.asList(strings("100006-01", "100005-01"), new Vector()), out);
        assertTrue(new File(dir, "100006-01/README.100006-01").isFile());
        assertTrue(new File(dir, "100005-01/TSTutil/pkginfo").isFile());
        assertEquals(2, new File(dir).list().length);
        assertFalse(opened(new File(dir)));
        // In jar form the unknown 100012-01 still appears in the first result, and the second
        // result holds a message naming the source.
        out = invoke(cimom, "DownloadPatchesInJarFormat", strings("100007-01", "100012-01"), dir);
        assertEquals(strings("100007-01", "100012-01"), out.get(0));
        assertEquals(strings("Patch 100012-01 is not in the patch source " + root + "/source"),
                     out.get(1));
        assertTrue(new File(dir, "100007-01.jar").isFile());
        // Setting authenticate to false through Solaris_PatchConfig makes DownloadPatches fail,
        // with that key in the exception's first parameter.
        cimom.setInstance(CONFIG, config("patchpro.patch.download.authenticate", "false"));
        try {
            invoke(cimom, "DownloadPatches", strings("100007-01"), dir);
            fail("unauthenticated download");
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().contains("patchpro.patch.download.authenticate"));
        }
    }

    @Test
    public void installByPolicy() throws Exception {
        String jars = root + "/jars";
        // Only these two jars are downloaded; 100012-01 is requested below without ever being
        // fetched.
        invoke(cimom, "DownloadPatchesInJarFormat", strings("100005-01", "100008-01"), jars);
        Vector out = invoke(cimom, "InstallPatchesByPolicy",
                            strings("100005-01", "100008-01", "100012-01"), jars);
        // Tilde-tagged lines: a version line, the prerequisites added, the requests not found, the
        // errors, then each patch installed or sequestered; 100008-01 fails because TSTnone is
        // missing, and its jar moves to patchproSequester.
        assertEquals(Arrays.asList("~VERSION~1", "~ADDED~100006-01", "~NOTFOUND~100012-01",
            "~ERROR~ Patch 100008-01 was not installed: Package TSTnone patched by 100008-01 is not installed.",
            "~ERROR~ Patch 100012-01 is not in " + jars, "~INSTALLED~100005-01",
            "~INSTALLED~100006-01", "~SEQUESTERED~100008-01"), out.get(0));
        assertTrue(new File(jars, "patchproSequester/100008-01.jar").isFile());
        // After the install, only 100007-01 is still needed.
        assertEquals(strings("100007-01"), invoke(cimom, "AssessNeededPatches").get(0));
    }

    @Test
    public void config() throws Exception {
        // Six config keys; createInstance overrides the authenticate default of true and
        // deleteInstance restores it, each read back through a new admin Cimom.
        List names = Collections.list(cimom.enumerateInstanceNames(CONFIG));
        assertTrue(names.contains(named(CONFIG, "patchpro.patch.source")));
        assertEquals(6, names.size());
        String key = "patchpro.patch.download.authenticate";
        assertEquals("true", value(cimom, CONFIG, key, "Value"));
        cimom.createInstance(CONFIG, config(key, "false"));
        assertEquals("false", value(cimom("admin"), CONFIG, key, "Value"));
        cimom.deleteInstance(named(CONFIG, key));
        assertEquals("true", value(cimom("admin"), CONFIG, key, "Value"));
        // A WQL match on Value finds the only key whose value is the scratch root, the cache
        // directory.
        List found = Collections.list(cimom.execQuery(CONFIG,
            "SELECT * FROM Solaris_PatchConfig WHERE Value = \"" + root + "\"", "WQL"));
        assertEquals("patchpro.cache.directory",
                     ((CIMInstance) found.get(0)).getProperty("Name").getValue().getValue());
        // An empty Name is rejected as an invalid parameter.
        try {
            cimom.createInstance(CONFIG, config("", "x"));
            fail("empty name");
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_INVALID_PARAMETER, e.getID());
        }
    }

    @Test
    public void schema() throws Exception {
        // Of the seven schema keys only patchpro.patches.provided is not public, which is why the
        // Public query returns six.
        assertEquals(7, Collections.list(cimom.enumerateInstanceNames(SCHEMA)).size());
        String key = "patchpro.patches.provided";
        assertEquals("", value(cimom, SCHEMA, key, "Default"));
        assertEquals(Boolean.FALSE, value(cimom, SCHEMA, key, "Public"));
        List found = Collections.list(cimom.execQuery(SCHEMA,
            "SELECT * FROM Solaris_PatchConfigSchema WHERE Public = true", "WQL"));
        assertEquals(6, found.size());
        // The fourth public entry in query order has default true and is not secret, so this check
        // depends on the order the query returns.
        CIMInstance auth = (CIMInstance) found.get(3);
        assertEquals("true", auth.getProperty("Default").getValue().getValue());
        assertEquals(Boolean.FALSE, auth.getProperty("Secret").getValue().getValue());
    }

    @Test
    public void rightsAndMissingSource() throws Exception {
        // The reader account gets CIMSecurityException for the analysis and cache methods and for
        // reading the schema.
        Cimom reader = cimom("reader");
        for (String method : new String[] {"AssessNeededPatches", "ReadCache"}) {
            try {
                invoke(reader, method);
                fail(method);
            } catch (CIMSecurityException e) {
            }
        }
        try {
            reader.getInstance(named(SCHEMA, "patchpro.patch.source"), false, false, false, null);
            fail("schema read");
        } catch (CIMSecurityException e) {
        }
        // With a patch source folder that does not exist, assessment fails as a general exception
        // saying the analysis failed.
        write("/etc/patch/patchpro.properties", "patchpro.patch.source=" + root + "/none\n");
        try {
            invoke(cimom, "AssessNeededPatches");
            fail("no patch source");
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
            assertTrue(e.getMessage(), e.getMessage().contains("The patch analysis failed"));
        }
    }
}
