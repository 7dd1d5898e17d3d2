package com.sun.wbem.solarisprovider.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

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
 * the object manager. The host is the real /var/sadm (three packages, patch 100001-01
 * installed); the patch source is a scratch folder of four jars: 100003-01 requires
 * 100004-01, and 100006-01 is for a package that is not installed.
 */
public class PatchToolTest extends ScratchRoot {

    static final CIMObjectPath PATCH = new CIMObjectPath("Solaris_Patch", "root/cimv2");
    static final CIMObjectPath CONFIG = new CIMObjectPath("Solaris_PatchConfig", "root/cimv2");
    static final CIMObjectPath SCHEMA = new CIMObjectPath("Solaris_PatchConfigSchema", "root/cimv2");
    static final String[] PACKAGES = {"TSTcore", "TSTutil", "TSTdoc"};
    static final String[] PATCHES = {"100001-01", "100003-01", "100004-01", "100005-01", "100006-01"};

    private File sadm = new File("/var/sadm");
    private List<File> made = new Vector<File>();
    private Cimom cimom;

    @Before
    public void populate() throws Exception {
        for (String dir : new String[] {"/var/sadm", "/var/sadm/pkg", "/var/sadm/patch"}) {
            if (new File(dir).mkdir()) {
                made.add(0, new File(dir));
            }
        }
        for (String pkg : PACKAGES) {
            File info = new File("/var/sadm/pkg/" + pkg + "/pkginfo");
            assertTrue(info.getParentFile().mkdir());
            made.add(0, info.getParentFile());
            write(info, "PKG=" + pkg + "\nARCH=i386\nVERSION=1.0\n" + (pkg.equals("TSTcore")
                ? "PATCHLIST=100001-01\nPATCH_INFO_100001-01=Installed: now Obsoletes:  "
                  + "Requires:  Incompatibles: \n" : ""));
        }
        for (String id : PATCHES) {
            made.add(0, new File("/var/sadm/patch/" + id));
        }
        jar("100003-01", "TSTutil", "Utilities fix", "100004-01");
        jar("100004-01", "TSTcore", "Core security fix", "100001-01");
        jar("100005-01", "TSTdoc", "Documentation update", "");
        jar("100006-01", "TSTnone", "Fix for a package that is not installed", "");
        new File(root, "spool").mkdir();
        write("/etc/patch/patchpro.properties", "patchpro.patch.source=" + root + "/source\n"
              + "patchpro.cache.directory=" + root + "\n");
        cimom = cimom("admin");
    }

    /** Removes what the test put under /var/sadm, and /var/sadm itself where it made it. */
    @After
    public void removeSadm() {
        for (File f : made) {
            delete(f);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    private static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
    }

    /** A patch jar in the scratch patch source. */
    private void jar(String id, String pkg, String synopsis, String requires) throws IOException {
        File f = new File(root, "source/" + id + ".jar");
        f.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(f));
        String[][] entries = {{id + "/.diPatch", ""}, {id + "/" + pkg + "/pkginfo", "PKG=" + pkg + "\n"},
            {id + "/README." + id, "Synopsis: " + synopsis + "\nDate: Jan/05/03\n"
             + "Patches required with this patch: " + requires + "\n"}};
        for (String[] e : entries) {
            out.putNextEntry(new ZipEntry(e[0]));
            out.write(e[1].getBytes());
        }
        out.close();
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
        assertEquals(0, c.invokeMethod(PATCH, method, inParams, out).getValue());
        Vector values = new Vector();
        for (Object o : out) {
            values.addElement(((CIMValue) o).getValue());
        }
        return values;
    }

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

    private Object value(Cimom c, CIMObjectPath cls, String name, String property) throws Exception {
        CIMInstance ci = c.getInstance(named(cls, name), false, false, false, null);
        return ci.getProperty(property).getValue().getValue();
    }

    private static CIMInstance config(String name, String value) {
        CIMInstance ci = new CIMInstance("Solaris_PatchConfig");
        ci.setProperty("Name", new CIMValue(name));
        ci.setProperty("Value", new CIMValue(value));
        return ci;
    }

    @Test
    public void assessAnalyzeAndResolve() throws Exception {
        Vector out = invoke(cimom, "AssessNeededPatches");
        assertEquals(strings("100004-01", "100003-01", "100005-01"), out.get(0));
        assertEquals(strings("Core security fix", "Utilities fix", "Documentation update"),
                     out.get(1));
        out = invoke(cimom, "Analyze", strings("patchpro.patches.provided=100003-01"));
        assertEquals(strings("100004-01", "100003-01"), tagged(out.get(0), "id"));
        assertEquals(strings("100001-01", "100004-01"), tagged(out.get(0), "req"));
        out = invoke(cimom, "Resolve", new Vector(), strings("100005-01", "100009-01"));
        assertEquals(strings("100005-01", "100009-01"), tagged(out.get(0), "id"));
    }

    @Test
    public void writeAndReadCache() throws Exception {
        Vector written = invoke(cimom, "AnalyzeAndWriteCache");
        assertTrue(read("/patchpro.analysis.cache").contains("\nid=100005-01\nsyn=Documentation update\n"));
        Vector out = invoke(cimom, "ReadCache");
        assertEquals(written.get(0), out.get(0));
        assertNotNull(out.get(1));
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
        String dir = root + "/spool";
        Vector out = invoke(cimom, "DownloadPatches", strings("100003-01"), dir);
        assertEquals(Arrays.asList(strings("100004-01", "100003-01"), new Vector()), out);
        assertTrue(new File(dir, "100004-01/README.100004-01").isFile());
        assertTrue(new File(dir, "100003-01/TSTutil/pkginfo").isFile());
        assertEquals(2, new File(dir).list().length);
        out = invoke(cimom, "DownloadPatchesInJarFormat", strings("100005-01", "100009-01"), dir);
        assertEquals(strings("100005-01", "100009-01"), out.get(0));
        assertEquals(strings("Patch 100009-01 is not in the patch source " + root + "/source"),
                     out.get(1));
        assertTrue(new File(dir, "100005-01.jar").isFile());
        cimom.setInstance(CONFIG, config("patchpro.patch.download.authenticate", "false"));
        try {
            invoke(cimom, "DownloadPatches", strings("100005-01"), dir);
            fail("unauthenticated download");
        } catch (CIMException e) {
            assertTrue(e.getParams()[0].toString().contains("patchpro.patch.download.authenticate"));
        }
    }

    @Test
    public void installByPolicy() throws Exception {
        String spool = root + "/spool";
        invoke(cimom, "DownloadPatchesInJarFormat", strings("100003-01", "100006-01"), spool);
        Vector out = invoke(cimom, "InstallPatchesByPolicy",
                            strings("100003-01", "100006-01", "100009-01"), spool);
        assertEquals(Arrays.asList("~VERSION~1", "~ADDED~100004-01", "~NOTFOUND~100009-01",
            "~ERROR~ Patch 100006-01 was not installed: Package TSTnone patched by 100006-01 is not installed.",
            "~ERROR~ Patch 100009-01 is not in " + spool, "~INSTALLED~100003-01",
            "~INSTALLED~100004-01", "~SEQUESTERED~100006-01"), out.get(0));
        assertTrue(new File(spool, "patchproSequester/100006-01.jar").isFile());
        assertEquals(strings("100005-01"), invoke(cimom, "AssessNeededPatches").get(0));
    }

    @Test
    public void config() throws Exception {
        List names = Collections.list(cimom.enumerateInstanceNames(CONFIG));
        assertTrue(names.contains(named(CONFIG, "patchpro.patch.source")));
        assertEquals(6, names.size());
        String key = "patchpro.patch.download.authenticate";
        assertEquals("true", value(cimom, CONFIG, key, "Value"));
        cimom.createInstance(CONFIG, config(key, "false"));
        assertEquals("false", value(cimom("admin"), CONFIG, key, "Value"));
        cimom.deleteInstance(named(CONFIG, key));
        assertEquals("true", value(cimom("admin"), CONFIG, key, "Value"));
        List found = Collections.list(cimom.execQuery(CONFIG,
            "SELECT * FROM Solaris_PatchConfig WHERE Value = \"" + root + "\"", "WQL"));
        assertEquals("patchpro.cache.directory",
                     ((CIMInstance) found.get(0)).getProperty("Name").getValue().getValue());
        try {
            cimom.createInstance(CONFIG, config("", "x"));
            fail("empty name");
        } catch (CIMException e) {
            assertEquals(CIMException.CIM_ERR_INVALID_PARAMETER, e.getID());
        }
    }

    @Test
    public void schema() throws Exception {
        assertEquals(7, Collections.list(cimom.enumerateInstanceNames(SCHEMA)).size());
        String key = "patchpro.patches.provided";
        assertEquals("", value(cimom, SCHEMA, key, "Default"));
        assertEquals(Boolean.FALSE, value(cimom, SCHEMA, key, "Public"));
        List found = Collections.list(cimom.execQuery(SCHEMA,
            "SELECT * FROM Solaris_PatchConfigSchema WHERE Public = true", "WQL"));
        assertEquals(6, found.size());
        CIMInstance auth = (CIMInstance) found.get(3);
        assertEquals("true", auth.getProperty("Default").getValue().getValue());
        assertEquals(Boolean.FALSE, auth.getProperty("Secret").getValue().getValue());
    }

    @Test
    public void rightsAndMissingSource() throws Exception {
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
        write("/etc/patch/patchpro.properties", "patchpro.patch.source=" + root + "/none\n");
        try {
            invoke(cimom, "AssessNeededPatches");
            fail("no patch source");
        } catch (CIMException e) {
            assertEquals("GENERAL_EXCEPTION", e.getID());
        }
    }
}
