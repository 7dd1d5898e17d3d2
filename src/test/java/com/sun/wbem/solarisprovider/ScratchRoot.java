package com.sun.wbem.solarisprovider;

import com.sun.wbem.cimom.Cimom;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the provider tests: a scratch solaris.root, object manager store and log for each
 * test, and an object manager whose caller "admin" holds every solaris.* right.
 */
public abstract class ScratchRoot {

    protected File root;

    @Before
    public void makeRoot() throws IOException {
        // A new directory for each test, so files written by one test never show up in another.
        root = Files.createTempDirectory("solaris.root").toFile();
        // Set again by every test, so each object manager built in a test uses that test's own
        // root, store and logs.
        System.setProperty("solaris.root", root.getPath());
        System.setProperty("cimom.repository", new File(root, "cimom.repository").getPath());
        System.setProperty("cimom.log", new File(root, "cimom.log").getPath());
        System.setProperty("audit.log", new File(root, "audit.log").getPath());
        // Every test starts with "admin" holding solaris.* and "reader" holding only
        // solaris.project.read. A test that writes /etc/user_attr again replaces both rows.
        write("/etc/user_attr", "admin::::auths=solaris.*\nreader::::auths=solaris.project.read\n");
    }

    @After
    public void removeRoot() {
        delete(root);
    }

    protected static void delete(File f) {
        File[] children = f.listFiles();
        // Children are removed first because File.delete fails on a non-empty directory. listFiles
        // gives null for a plain file, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Writes a file below the scratch root. */
    protected File write(String path, String text) throws IOException {
        File f = new File(root, path);
        // Parent directories are made so that a path like "/etc/security/prof_attr" works on an
        // empty root.
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
        return f;
    }

    /** Reads a file below the scratch root. */
    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()));
    }

    /**
     * A class loaded anew from target/classes by a loader of its own, in which the native
     * library fails to load, as a missing one does, once this loader has loaded it.
     */
    protected static Class reloaded(Class c) throws Exception {
        // With a null parent, classes come only from target/classes and the bootstrap loader, so
        // their static state starts fresh. The JVM lets only one class loader load a given native
        // library, which is why the library fails to load here.
        return new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, null)
            .loadClass(c.getName());
    }

    /** An object manager serving requests of a user. */
    protected Cimom cimom(String user) throws IOException {
        return new Cimom(user);
    }
}
