/*
 * Runs every association row of ASSOCIATIONS through the object manager against a scratch registry
 * file, with admin as the usual caller. populate rewrites the registry and the user_attr rights
 * before each test. Each test loops over ASSOCIATIONS, so one row supplies the class, the roles
 * and every expected result for its association. The helpers value, names and relations turn
 * enumerated paths or instances into parent>child strings, which are compared with the row's
 * expected relations. Tests whose requests are refused end by checking that the registry text is
 * unchanged.
 */
package com.sun.wbem.solarisprovider.productregistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.wbem.cimom.Cimom;
import com.sun.wbem.solarisprovider.ScratchRoot;

import java.util.Enumeration;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;

import org.junit.Before;
import org.junit.Test;

/**
 * The eight product registry associations through the object manager, each job run on every
 * provider, on a scratch registry of three products, three features and four elements.
 */
public class ProductRegistryTest extends ScratchRoot {

    /**
     * The registry path the tests write REGISTRY to, and read back to see what deleteInstance
     * changed.
     */
    static final String REGISTRY_FILE = "/var/sadm/install/productregistry";
    static final String REGISTRY =
        "1001:webserver:product:2001,2002,3001,3002,3003::1002,1003,2003,2002\n"
        + "1002:mailserver:product:2003,3004:1001,2001,2002:\n"
        + "1003:dbserver:product::1001:\n"
        + "2001:webcore:feature:3001,3002::1002,3003,3002\n"
        + "2002:webdocs:feature:3003:1001:1002\n"
        + "2003:mailcore:feature:3004:1001,3001,3002:\n"
        + "3001:httpd:element:::2003\n"
        + "3002:httpd-modules:element::2001:2003\n"
        + "3003:httpd-doc:element::2001:\n"
        + "3004:mta:element:::\n";

    /**
     * Per association: its class, the parent's and the child's roles, the relations it shows
     * (parent>child;...), those it shows once its first name is deleted, and the registry line
     * that delete changes.
     */
    static final String[][] ASSOCIATIONS = {
        {"Solaris_ProductSoftwareElements", "Product", "Package",
         "webserver>httpd;webserver>httpd-modules;webserver>httpd-doc;mailserver>mta",
         "webserver>httpd-modules;webserver>httpd-doc;mailserver>mta",
         "1001:webserver:product:2001,2002,3002,3003::1002,1003,2003,2002"},
        {"Solaris_ProductProductDependency", "RequiredProduct", "DependentProduct",
         "webserver>mailserver;webserver>dbserver", "webserver>dbserver",
         "1001:webserver:product:2001,2002,3001,3002,3003::1003,2003,2002"},
        {"Solaris_ProductSoftwareFeatureDependency", "DependentProduct", "RequiredFeature",
         "mailserver>webcore;mailserver>webdocs", "mailserver>webdocs",
         "1002:mailserver:product:2003,3004:1001,2002:"},
        {"Solaris_ProductSoftwareFeatures", "Product", "Feature",
         "webserver>webcore;webserver>webdocs;mailserver>mailcore",
         "webserver>webdocs;mailserver>mailcore",
         "1001:webserver:product:2002,3001,3002,3003::1002,1003,2003,2002"},
        {"Solaris_SoftwareElementSoftwareFeatureDependency", "RequiredFeature",
         "DependentElement", "webcore>httpd-doc;webcore>httpd-modules", "webcore>httpd-modules",
         "2001:webcore:feature:3001,3002::1002,3002"},
        {"Solaris_SoftwareFeatureProductDependency", "RequiredProduct", "DependentFeature",
         "webserver>mailcore;webserver>webdocs", "webserver>webdocs",
         "1001:webserver:product:2001,2002,3001,3002,3003::1002,1003,2002"},
        {"Solaris_SoftwareFeatureSoftwareElementDependency", "DependentFeature",
         "RequiredElement", "mailcore>httpd;mailcore>httpd-modules", "mailcore>httpd-modules",
         "2003:mailcore:feature:3004:1001,3002:"},
        {"Solaris_SoftwareFeatureSoftwareElements", "Feature", "Package",
         "webcore>httpd;webcore>httpd-modules;webdocs>httpd-doc;mailcore>mta",
         "webcore>httpd-modules;webdocs>httpd-doc;mailcore>mta",
         "2001:webcore:feature:3002::1002,3003,3002"},
    };

    /**
     * Object manager for admin, whose user_attr line grants solaris.*; it is made afresh in
     * populate.
     */
    private Cimom cimom;

    /**
     * Runs before every test, so a delete in one test never carries over to the next; the registry
     * and the rights file are written before the object manager is obtained.
     */
    @Before
    public void populate() throws Exception {
        write(REGISTRY_FILE, REGISTRY);
        // admin gets every solaris right, and reader gets only the product registry read right,
        // which shows that delete needs more; nobody has no line at all.
        write("/etc/user_attr", "admin::::auths=solaris.*\n"
              + "reader::::auths=solaris.admin.prodreg.read\n");
        cimom = cimom("admin");
    }

    /**
     * Keyless class path built from the row's first column, so it names the whole association
     * class rather than one instance.
     */
    private static CIMObjectPath path(String[] a) {
        return new CIMObjectPath(a[0], "root/cimv2");
    }

    /** The value of a key of a path, or of a property of an instance. */
    private static Object value(Object o, String name) {
        // An instance holds a role reference as a property, so its value is read directly.
        if (o instanceof CIMInstance) {
            return ((CIMInstance) o).getProperty(name).getValue().getValue();
        }
        // A path holds the same reference among its keys, found here by scanning the keys by name.
        for (Enumeration e = ((CIMObjectPath) o).getKeys().elements(); e.hasMoreElements();) {
            CIMProperty key = (CIMProperty) e.nextElement();
            if (key.getName().equals(name)) {
                return key.getValue().getValue();
            }
        }
        // No key of that name gives null.
        return null;
    }

    /** The Name keys of a reference, joined with ",". */
    private static String names(Object ref) {
        StringBuffer buf = new StringBuffer();
        for (Enumeration e = ((CIMObjectPath) ref).getKeys().elements(); e.hasMoreElements();) {
            CIMProperty key = (CIMProperty) e.nextElement();
            // Keys with other names are skipped, so the result holds only registry names such as
            // webserver.
            if (key.getName().equals("Name")) {
                // A comma goes before every name but the first, so a single Name key gives that
                // name alone.
                buf.append(buf.length() == 0 ? "" : ",").append(key.getValue().getValue());
            }
        }
        return buf.toString();
    }

    /** The relations of association paths or instances, as parent>child;... */
    private static String relations(Enumeration e, String[] a) {
        StringBuffer buf = new StringBuffer();
        // Works on paths and instances alike because value reads the role either way, so both
        // enumeration calls are compared with the same string; the order follows the enumeration,
        // so the expected strings also fix the order the provider returns.
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            buf.append(buf.length() == 0 ? "" : ";").append(names(value(o, a[1]))).append('>')
                .append(names(value(o, a[2])));
        }
        return buf.toString();
    }

    @Test
    public void enumerationsGiveTheRelationsInTheRegistry() throws Exception {
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            String[] a = ASSOCIATIONS[i];
            // Both the names and the full instances must give exactly the row's fourth column, in
            // its order; for the first row that is
            // webserver>httpd;webserver>httpd-modules;webserver>httpd-doc;mailserver>mta.
            assertEquals(a[0], a[3], relations(cimom.enumerateInstanceNames(path(a)), a));
            assertEquals(a[0], a[3], relations(cimom.enumerateInstances(path(a), true, false,
                                                                        false, false, null), a));
        }
    }

    @Test
    public void getInstanceAnswersForAnEnumeratedPair() throws Exception {
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            String[] a = ASSOCIATIONS[i];
            // The first enumerated name is fetched back, and the instance must carry the same two
            // role references as the name's keys, compared as whole values, not just by their Name
            // keys.
            CIMObjectPath name = (CIMObjectPath) cimom.enumerateInstanceNames(path(a))
                .nextElement();
            CIMInstance ci = cimom.getInstance(name, false, false, false, null);
            assertEquals(a[0], value(name, a[1]), value(ci, a[1]));
            assertEquals(a[0], value(name, a[2]), value(ci, a[2]));
        }
    }

    @Test
    public void execQueryFiltersTheRelations() throws Exception {
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            String[] a = ASSOCIATIONS[i];
            Object parent = value(cimom.enumerateInstanceNames(path(a)).nextElement(), a[1]);
            // The parent reference enters the WHERE clause through its text form, as string
            // concatenation gives it.
            String where = " FROM " + a[0] + " WHERE " + a[1] + " = '" + parent + "'";
            // the relations of the first parent
            String first = a[3].substring(0, a[3].indexOf('>') + 1);
            // The regex removes every ;-led relation that doesn't start with the first parent. For
            // the first row, first is webserver>, so only ;mailserver>mta is removed and the three
            // webserver relations remain. The leading relation is never removed, which holds
            // because it is the first enumerated one.
            assertEquals(a[0], a[3].replaceAll(";(?!" + first + ")[^;]*", ""),
                         relations(cimom.execQuery(path(a), "SELECT *" + where, "WQL"), a));
            // Selecting only the child role must yield an instance with that single property, so
            // the select list is applied and not just the WHERE clause.
            CIMInstance ci = (CIMInstance) cimom.execQuery(path(a), "SELECT " + a[2] + where,
                                                           "WQL").nextElement();
            assertEquals(a[0], 1, ci.getProperties().size());
        }
    }

    @Test
    public void deleteInstanceRemovesTheRelationFromTheRegistry() throws Exception {
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            String[] a = ASSOCIATIONS[i];
            // Rewritten on each pass, so every association deletes from the full registry and the
            // sixth column differs from REGISTRY by one change only.
            write(REGISTRY_FILE, REGISTRY);
            CIMObjectPath name = (CIMObjectPath) cimom.enumerateInstanceNames(path(a))
                .nextElement();
            cimom.deleteInstance(name);
            assertEquals(a[0], a[4], relations(cimom.enumerateInstanceNames(path(a)), a));
            String registry = read(REGISTRY_FILE);
            // Padding with a newline lets the first line match too, and the closing newline
            // demands the whole line rather than a prefix of a longer one.
            assertTrue(a[0], ("\n" + registry).contains("\n" + a[5] + "\n"));
            try {
                // Deleting the same name again must fail with CIM_ERR_NOT_FOUND and leave the file
                // exactly as the first delete left it.
                cimom.deleteInstance(name);
                fail(a[0]);
            } catch (CIMException e) {
                assertEquals(a[0], CIMException.CIM_ERR_NOT_FOUND, e.getID());
            }
            assertEquals(a[0], registry, read(REGISTRY_FILE));
        }
    }

    @Test
    public void createAndSetAreNotSupported() throws Exception {
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            String[] a = ASSOCIATIONS[i];
            CIMObjectPath name = (CIMObjectPath) cimom.enumerateInstanceNames(path(a))
                .nextElement();
            CIMInstance ci = cimom.getInstance(name, false, false, false, null);
            try {
                // The fetched instance is passed back unchanged, so the refusal comes from the
                // operation and not from bad data.
                cimom.createInstance(path(a), ci);
                fail(a[0]);
            } catch (CIMException e) {
                assertEquals(a[0], CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
            }
            try {
                cimom.setInstance(name, ci);
                fail(a[0]);
            } catch (CIMException e) {
                assertEquals(a[0], CIMException.CIM_ERR_NOT_SUPPORTED, e.getID());
            }
        }
        // populate ran once for this whole test, so this single check covers all eight passes.
        assertEquals(REGISTRY, read(REGISTRY_FILE));
    }

    @Test
    public void callersWithoutTheRightAreRefused() throws Exception {
        for (int i = 0; i < ASSOCIATIONS.length; i++) {
            String[] a = ASSOCIATIONS[i];
            try {
                // nobody has no user_attr line, so even listing is refused, and the first
                // exception parameter names the missing read right.
                cimom("nobody").enumerateInstanceNames(path(a));
                fail(a[0]);
            } catch (CIMException e) {
                assertEquals(a[0], "solaris.admin.prodreg.read", e.getParams()[0]);
            }
            // reader may list, so getting a name works, but deleting it needs the delete right.
            Cimom reader = cimom("reader");
            CIMObjectPath name = (CIMObjectPath) reader.enumerateInstanceNames(path(a))
                .nextElement();
            try {
                reader.deleteInstance(name);
                fail(a[0]);
            } catch (CIMException e) {
                assertEquals(a[0], "solaris.admin.prodreg.delete", e.getParams()[0]);
            }
        }
        assertEquals(REGISTRY, read(REGISTRY_FILE));
    }
}
