/*
 * Stand-in for the CIM object manager (the host program that loads the providers), written
 * for this project. It plays the host's part and no more: it reads the provider registration
 * com/sun/wbem/solarisprovider/providers.properties, loads and initializes the provider of the
 * class a request names, runs the request, and keeps the instances of the classes no provider
 * here serves in its own store, saved in the file named by the system property
 * cimom.repository (default cimom.repository in the working directory).
 *
 * Command line: Cimom [-u user] [-n namespace] [-e indication] OPERATION PATH [ARGS...]
 */
package com.sun.wbem.cimom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;
import javax.wbem.client.ProviderCIMOMHandle;
import javax.wbem.provider.AssociatorProvider;
import javax.wbem.provider.EventProvider;
import javax.wbem.provider.InstanceProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.Provider;
import javax.wbem.query.ParseException;
import javax.wbem.query.SelectExp;
import javax.wbem.query.WQLParser;

/**
 * The object manager: the operations of its clients, and the handle its providers call.
 */
public class Cimom implements ProviderCIMOMHandle {

    /** Where the provider registration is found on the class path. */
    public static final String REGISTRATION = "com/sun/wbem/solarisprovider/providers.properties";

    private static String callerName = System.getProperty("user.name");

    private String user;
    private Properties registration = new Properties();
    private Hashtable providers = new Hashtable();
    private Vector filters = new Vector();
    private Repository repository;

    /**
     * An object manager whose requests run on behalf of a user.
     * @param user the caller's user name, whose rights the providers check
     * @exception IOException when the registration or the store cannot be read
     */
    public Cimom(String user) throws IOException {
        this.user = user;
        this.repository = new Repository();
        InputStream in = Cimom.class.getClassLoader().getResourceAsStream(REGISTRATION);
        if (in != null) {
            registration.load(in);
            in.close();
        }
    }

    /**
     * Returns the user on whose behalf the running request is served.
     * @return the user name
     */
    public static String getCallerName() {
        return callerName;
    }

    /**
     * Returns the provider registered for a class, loaded and initialized on first use.
     * @param className the class name, matched ignoring case
     * @return the provider, or null when none is registered
     * @exception CIMException when the provider cannot be loaded or initialized
     */
    private Provider provider(String className) throws CIMException {
        callerName = user;
        for (Enumeration e = registration.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.equalsIgnoreCase(className)) {
                Provider p = (Provider) providers.get(name);
                if (p == null) {
                    try {
                        p = (Provider) Class.forName(registration.getProperty(name).trim())
                            .newInstance();
                    } catch (Exception ex) {
                        throw new CIMException(CIMException.CIM_ERR_FAILED, ex);
                    }
                    p.initialize(this);
                    providers.put(name, p);
                }
                return p;
            }
        }
        return null;
    }

    private InstanceProvider instanceProvider(CIMObjectPath op) throws CIMException {
        Provider p = provider(op.getObjectName());
        if (p == null) {
            return repository;
        }
        if (!(p instanceof InstanceProvider)) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
        }
        return (InstanceProvider) p;
    }

    /**
     * Returns a class: the object manager knows a class by its name alone.
     * @param op the class path
     * @param localOnly unused
     * @param includeQualifiers unused
     * @param includeClassOrigin unused
     * @param propertyList unused
     * @return the class
     */
    public CIMClass getClass(CIMObjectPath op, boolean localOnly, boolean includeQualifiers,
                             boolean includeClassOrigin, String[] propertyList) {
        // This gives an empty class of the asked name for any name and ignores the flags, unlike a
        // real object manager, which returns the class definition stored in its repository, with
        // its properties and qualifiers, and fails on a class it does not know.
        return new CIMClass(op.getObjectName());
    }

    /**
     * Returns the names of the instances of a class, from its provider or the store.
     * @param op the class path
     * @return an Enumeration of CIMObjectPath
     * @exception CIMException from the provider
     */
    public Enumeration enumerateInstanceNames(CIMObjectPath op) throws CIMException {
        return elements(instanceProvider(op).enumerateInstanceNames(op, getClass(op, false,
            false, false, null)));
    }

    /**
     * Returns the instances of a class, from its provider or the store.
     * @param op the class path
     * @param deep unused: classes here have no subclasses
     * @param localOnly only the class's own properties
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return an Enumeration of CIMInstance
     * @exception CIMException from the provider
     */
    public Enumeration enumerateInstances(CIMObjectPath op, boolean deep, boolean localOnly,
                                          boolean includeQualifiers, boolean includeClassOrigin,
                                          String[] propertyList) throws CIMException {
        return elements(instanceProvider(op).enumerateInstances(op, localOnly, includeQualifiers,
            includeClassOrigin, propertyList, getClass(op, false, false, false, null)));
    }

    /**
     * Returns one instance, from its class's provider or the store.
     * @param op the instance name
     * @param localOnly only the class's own properties
     * @param includeQualifiers with qualifiers
     * @param includeClassOrigin with class origins
     * @param propertyList the properties wanted, or null for all
     * @return the instance
     * @exception CIMException from the provider
     */
    public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                   boolean includeQualifiers, boolean includeClassOrigin,
                                   String[] propertyList) throws CIMException {
        return instanceProvider(op).getInstance(op, localOnly, includeQualifiers,
            includeClassOrigin, propertyList, getClass(op, false, false, false, null));
    }

    /**
     * Creates an instance through its class's provider, or in the store.
     * @param op the class or instance path
     * @param ci the new instance
     * @return the name of the new instance
     * @exception CIMException from the provider
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
        return instanceProvider(op).createInstance(op, ci);
    }

    /**
     * Changes an instance through its class's provider, or in the store.
     * @param op the instance name
     * @param ci the new values
     * @exception CIMException from the provider
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
        instanceProvider(op).setInstance(op, ci);
    }

    /**
     * Deletes an instance through its class's provider, or from the store.
     * @param op the instance name
     * @exception CIMException from the provider
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException {
        instanceProvider(op).deleteInstance(op);
    }

    /**
     * Runs a WQL query through the class's provider, or on the store.
     * @param op the class path
     * @param query the query text
     * @param ql the query language, "WQL"
     * @return an Enumeration of CIMInstance
     * @exception CIMException from the provider
     */
    public Enumeration execQuery(CIMObjectPath op, String query, String ql)
        throws CIMException {
        return elements(instanceProvider(op).execQuery(op, query, ql, getClass(op, false, false,
            false, null)));
    }

    /**
     * Runs a method through the class's provider.
     * @param op the instance or class the method runs on
     * @param methodName the method name
     * @param inParams the in-parameters, a Vector of CIMValue
     * @param outParams where the out-parameters are added
     * @return the return value
     * @exception CIMException from the provider, or CIM_ERR_NOT_SUPPORTED when the class has
     * no method provider
     */
    public CIMValue invokeMethod(CIMObjectPath op, String methodName, Vector inParams,
                                 Vector outParams) throws CIMException {
        Provider p = provider(op.getObjectName());
        if (!(p instanceof MethodProvider)) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
        }
        return ((MethodProvider) p).invokeMethod(op, methodName, inParams, outParams);
    }

    private AssociatorProvider associatorProvider(CIMObjectPath assocName) throws CIMException {
        Provider p = provider(assocName.getObjectName());
        if (!(p instanceof AssociatorProvider)) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED,
                                   assocName.getObjectName());
        }
        return (AssociatorProvider) p;
    }

    /**
     * Returns the objects associated with an object through an association class.
     * @param assocName the association class path
     * @param objectName the object
     * @param resultClass the class of the objects wanted, or null
     * @param role the object's role, or null
     * @param resultRole the role of the objects wanted, or null
     * @return a Vector of CIMInstance
     * @exception CIMException from the provider
     */
    public Vector associators(CIMObjectPath assocName, CIMObjectPath objectName,
                              String resultClass, String role, String resultRole)
        throws CIMException {
        return associatorProvider(assocName).associators(assocName, objectName, resultClass,
            role, resultRole, false, false, null);
    }

    /**
     * Returns the names of the objects associated with an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param resultClass the class of the objects wanted, or null
     * @param role the object's role, or null
     * @param resultRole the role of the objects wanted, or null
     * @return the names
     * @exception CIMException from the provider
     */
    public CIMObjectPath[] associatorNames(CIMObjectPath assocName, CIMObjectPath objectName,
                                          String resultClass, String role, String resultRole)
        throws CIMException {
        return associatorProvider(assocName).associatorNames(assocName, objectName,
            resultClass, role, resultRole);
    }

    /**
     * Returns the associations that refer to an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param role the object's role, or null
     * @return a Vector of CIMInstance
     * @exception CIMException from the provider
     */
    public Vector references(CIMObjectPath assocName, CIMObjectPath objectName, String role)
        throws CIMException {
        return associatorProvider(assocName).references(assocName, objectName, role, false,
            false, null);
    }

    /**
     * Returns the names of the associations that refer to an object.
     * @param assocName the association class path
     * @param objectName the object
     * @param role the object's role, or null
     * @return the names
     * @exception CIMException from the provider
     */
    public CIMObjectPath[] referenceNames(CIMObjectPath assocName, CIMObjectPath objectName,
                                          String role) throws CIMException {
        return associatorProvider(assocName).referenceNames(assocName, objectName, role);
    }

    /**
     * Subscribes a filter "SELECT * FROM indication" for the instances of a class: the class's
     * provider is told that the filter is active, as on a client's subscription.
     * @param op the class whose events are wanted
     * @param indication the indication class, such as CIM_InstCreation, handed on in lower case
     * @exception CIMException from the provider, or CIM_ERR_NOT_SUPPORTED when the class has no
     * event provider
     */
    public void activateFilter(CIMObjectPath op, String indication) throws CIMException {
        Provider p = provider(op.getObjectName());
        if (!(p instanceof EventProvider)) {
            throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, op.getObjectName());
        }
        String type = indication.toLowerCase();
        try {
            SelectExp filter = new WQLParser(new ByteArrayInputStream(
                ("SELECT * FROM " + type).getBytes())).querySpecification();
            ((EventProvider) p).activateFilter(filter, type, new CIMObjectPath(
                op.getObjectName(), op.getNameSpace()), !filters.contains(type));
        } catch (ParseException e) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY, e.getMessage());
        }
        filters.addElement(type);
    }

    /**
     * Prints an indication.
     * @param nameSpace the namespace of the event
     * @param indication the indication
     */
    public void deliverEvent(String nameSpace, CIMInstance indication) {
        // This only prints the indication, unlike a real object manager, which hands it to the
        // handlers of the subscriptions whose filters match it.
        System.out.println("event in " + nameSpace + ": " + indication);
    }

    /**
     * Returns the object manager's own instance store.
     * @return the store
     */
    public InstanceProvider getInternalProvider() {
        return repository;
    }

    private static Enumeration elements(Object[] a) {
        Vector v = new Vector();
        for (int i = 0; a != null && i < a.length; i++) {
            v.addElement(a[i]);
        }
        return v.elements();
    }

    /**
     * The object manager's own store of instances, for the classes no provider serves.
     * An instance is named by the keys of the path it was created with, or, when that path
     * has none, by all its properties.
     */
    static class Repository implements InstanceProvider {

        private File file = new File(System.getProperty("cimom.repository", "cimom.repository"));
        private Vector names = new Vector();
        private Vector instances = new Vector();

        /** Reads the store saved by earlier runs. */
        Repository() throws IOException {
            if (!file.exists()) {
                return;
            }
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                names = (Vector) in.readObject();
                instances = (Vector) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public void initialize(javax.wbem.client.CIMOMHandle cimomhandle) {
        }

        public void cleanup() {
        }

        private void save() throws CIMException {
            try {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
                out.writeObject(names);
                out.writeObject(instances);
                out.close();
            } catch (IOException e) {
                throw new CIMException(CIMException.CIM_ERR_FAILED, e);
            }
        }

        private int find(CIMObjectPath op) throws CIMException {
            CIMObjectPath name = new CIMObjectPath(op.getObjectName());
            name.getKeys().addAll(op.getKeys());
            int i = names.indexOf(name);
            // An instance created without keys is named by all its properties: a path that
            // names some of them finds it.
            for (int j = 0; i < 0 && !name.getKeys().isEmpty() && j < names.size(); j++) {
                CIMObjectPath n = (CIMObjectPath) names.elementAt(j);
                if (n.getObjectName().equalsIgnoreCase(name.getObjectName())
                    && n.getKeys().containsAll(name.getKeys())) {
                    i = j;
                }
            }
            if (i < 0) {
                throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, op);
            }
            return i;
        }

        public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci)
            throws CIMException {
            CIMObjectPath name = new CIMObjectPath(op.getObjectName());
            name.getKeys().addAll(op.getKeys().isEmpty() ? ci.getProperties() : op.getKeys());
            if (names.contains(name)) {
                throw new CIMException(CIMException.CIM_ERR_ALREADY_EXISTS, name);
            }
            CIMInstance stored = ci.filterProperties(null, false, false);
            stored.setClassName(op.getObjectName());
            for (Enumeration e = name.getKeys().elements(); e.hasMoreElements();) {
                CIMProperty key = (CIMProperty) e.nextElement();
                stored.setProperty(key.getName(), key.getValue());
            }
            names.addElement(name);
            instances.addElement(stored);
            save();
            return name;
        }

        public CIMInstance getInstance(CIMObjectPath op, boolean localOnly,
                                       boolean includeQualifiers, boolean includeClassOrigin,
                                       String[] propertyList, CIMClass cc) throws CIMException {
            return ((CIMInstance) instances.elementAt(find(op))).filterProperties(propertyList,
                includeQualifiers, includeClassOrigin);
        }

        public CIMInstance[] enumerateInstances(CIMObjectPath op, boolean localOnly,
                                                boolean includeQualifiers,
                                                boolean includeClassOrigin,
                                                String[] propertyList, CIMClass cc)
            throws CIMException {
            Vector v = new Vector();
            for (int i = 0; i < names.size(); i++) {
                if (((CIMObjectPath) names.elementAt(i)).getObjectName()
                    .equalsIgnoreCase(op.getObjectName())) {
                    v.addElement(((CIMInstance) instances.elementAt(i)).filterProperties(
                        propertyList, includeQualifiers, includeClassOrigin));
                }
            }
            return (CIMInstance[]) v.toArray(new CIMInstance[v.size()]);
        }

        public CIMObjectPath[] enumerateInstanceNames(CIMObjectPath op, CIMClass cc)
            throws CIMException {
            Vector v = new Vector();
            for (int i = 0; i < names.size(); i++) {
                CIMObjectPath name = (CIMObjectPath) names.elementAt(i);
                if (name.getObjectName().equalsIgnoreCase(op.getObjectName())) {
                    name.setNameSpace(op.getNameSpace());
                    v.addElement(name);
                }
            }
            return (CIMObjectPath[]) v.toArray(new CIMObjectPath[v.size()]);
        }

        public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException {
            CIMInstance stored = (CIMInstance) instances.elementAt(find(op));
            for (Enumeration e = ci.getProperties().elements(); e.hasMoreElements();) {
                CIMProperty p = (CIMProperty) e.nextElement();
                stored.setProperty(p.getName(), p.getValue());
            }
            save();
        }

        public void deleteInstance(CIMObjectPath op) throws CIMException {
            int i = find(op);
            names.removeElementAt(i);
            instances.removeElementAt(i);
            save();
        }

        public CIMInstance[] execQuery(CIMObjectPath op, String query, String ql, CIMClass cc)
            throws CIMException {
            CIMInstance[] all = enumerateInstances(op, false, false, false, null, cc);
            Vector v = new Vector();
            try {
                SelectExp q = (SelectExp) new WQLParser(
                    new ByteArrayInputStream(query.getBytes())).querySpecification();
                for (int i = 0; i < all.length; i++) {
                    if (q.getWhereClause() == null || q.getWhereClause().apply(all[i])) {
                        v.addElement(q.getSelectList().apply(all[i]));
                    }
                }
            } catch (Exception e) {
                throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY, e.getMessage());
            }
            return (CIMInstance[]) v.toArray(new CIMInstance[v.size()]);
        }
    }

    /**
     * Reads a path: Class, Class.Key=value,Key=value, or the text form CIMObjectPath prints.
     * @param text the path text
     * @param nameSpace the namespace to give it
     * @return the path
     */
    public static CIMObjectPath parsePath(String text, String nameSpace) {
        int dot = text.indexOf('.');
        CIMObjectPath op = new CIMObjectPath(dot < 0 ? text : text.substring(0, dot), nameSpace);
        Vector keys = split(dot < 0 ? "" : text.substring(dot + 1));
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            int eq = key.indexOf('=');
            String v = key.substring(eq + 1);
            CIMValue value;
            if (v.startsWith("\"")) {
                value = new CIMValue(unquote(v));
            } else if (v.startsWith("ref:\"")) {
                value = new CIMValue(parsePath(unquote(v.substring(4)), nameSpace));
            } else {
                value = parseValue(v.endsWith(":") ? v.substring(0, v.length() - 1) : v,
                                   nameSpace);
            }
            op.addKey(key.substring(0, eq), value);
        }
        return op;
    }

    /** Splits at the commas that are outside quotes. */
    private static Vector split(String text) {
        Vector parts = new Vector();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        return parts;
    }

    /** The text between the leading quote and its closing quote, escapes undone. */
    private static String unquote(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i < text.length() && text.charAt(i) != '"'; i++) {
            if (text.charAt(i) == '\\') {
                i++;
            }
            buf.append(text.charAt(i));
        }
        return buf.toString();
    }

    /**
     * Reads a value: text, unless typed as uint8: uint16: uint32: uint64: sint32: boolean:
     * datetime: ref:PATH string[]:a,b,c or uint16[]:1,2 (an element with commas in quotes).
     * @param text the value text
     * @param nameSpace the namespace of a reference
     * @return the value
     */
    public static CIMValue parseValue(String text, String nameSpace) {
        int colon = text.indexOf(':');
        String type = colon < 0 ? "" : text.substring(0, colon);
        String v = text.substring(colon + 1);
        if (type.equals("uint8")) {
            return new CIMValue(new UnsignedInt8(v), new CIMDataType(CIMDataType.UINT8));
        } else if (type.equals("uint16")) {
            return new CIMValue(new UnsignedInt16(v), new CIMDataType(CIMDataType.UINT16));
        } else if (type.equals("uint32")) {
            return new CIMValue(new UnsignedInt32(v), new CIMDataType(CIMDataType.UINT32));
        } else if (type.equals("uint64")) {
            return new CIMValue(new UnsignedInt64(v), new CIMDataType(CIMDataType.UINT64));
        } else if (type.equals("sint32")) {
            return new CIMValue(Integer.valueOf(v), new CIMDataType(CIMDataType.SINT32));
        } else if (type.equals("boolean")) {
            return new CIMValue(Boolean.valueOf(v), new CIMDataType(CIMDataType.BOOLEAN));
        } else if (type.equals("datetime")) {
            return new CIMValue(new CIMDateTime(v), new CIMDataType(CIMDataType.DATETIME));
        } else if (type.equals("ref")) {
            return new CIMValue(parsePath(v.startsWith("\"") ? unquote(v) : v, nameSpace),
                                new CIMDataType(CIMDataType.REFERENCE));
        } else if (type.equals("string[]") || type.equals("uint16[]")) {
            Vector elements = split(v);
            for (int i = 0; i < elements.size(); i++) {
                String s = (String) elements.elementAt(i);
                s = s.startsWith("\"") ? unquote(s) : s;
                elements.setElementAt(type.equals("string[]") ? (Object) s : new UnsignedInt16(s),
                                      i);
            }
            return new CIMValue(elements, new CIMDataType(type.equals("string[]")
                ? CIMDataType.STRING_ARRAY : CIMDataType.UINT16_ARRAY));
        }
        return new CIMValue(text);
    }

    /**
     * Runs one request from the command line and prints its result.
     * @param args [-u user] [-n namespace] [-e indication] OPERATION PATH [ARGS...]
     * @param out where the result goes
     * @exception Exception a CIMException of the request, or a wrong command line
     */
    public static void run(String[] args, PrintStream out) throws Exception {
        String user = System.getProperty("user.name");
        String ns = "root/cimv2";
        Vector indications = new Vector();
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
            if (args[i].equals("-u")) {
                user = args[i + 1];
            } else if (args[i].equals("-n")) {
                ns = args[i + 1];
            } else if (args[i].equals("-e")) {
                indications.addElement(args[i + 1]);
            }
        }
        if (args.length < i + 2) {
            throw new IllegalArgumentException(
                "usage: Cimom [-u user] [-n namespace] [-e indication] OPERATION PATH [ARGS...]");
        }
        String operation = args[i];
        CIMObjectPath op = parsePath(args[i + 1], ns);
        String[] rest = new String[args.length - i - 2];
        System.arraycopy(args, i + 2, rest, 0, rest.length);
        Cimom cimom = new Cimom(user);
        for (int j = 0; j < indications.size(); j++) {
            cimom.activateFilter(op, (String) indications.elementAt(j));
        }
        if (operation.equals("enumerateInstanceNames")) {
            print(out, cimom.enumerateInstanceNames(op));
        } else if (operation.equals("enumerateInstances")) {
            print(out, cimom.enumerateInstances(op, true, false, false, false,
                                                 rest.length > 0 ? rest[0].split(",") : null));
        } else if (operation.equals("getInstance")) {
            out.println(cimom.getInstance(op, false, false, false, null));
        } else if (operation.equals("createInstance")) {
            print(out, elements(new Object[] {cimom.createInstance(op, instance(op, rest, ns))}));
        } else if (operation.equals("setInstance")) {
            cimom.setInstance(op, instance(op, rest, ns));
        } else if (operation.equals("deleteInstance")) {
            cimom.deleteInstance(op);
        } else if (operation.equals("execQuery")) {
            print(out, cimom.execQuery(op, rest[0], "WQL"));
        } else if (operation.equals("invokeMethod")) {
            Vector in = new Vector();
            Vector outParams = new Vector();
            for (int j = 1; j < rest.length; j++) {
                in.addElement(parseValue(rest[j], ns));
            }
            out.println(cimom.invokeMethod(op, rest[0], in, outParams));
            print(out, outParams.elements());
        } else if (operation.equals("associators")) {
            print(out, cimom.associators(parsePath(rest[0], ns), op, arg(rest, 1), arg(rest, 2),
                                         arg(rest, 3)).elements());
        } else if (operation.equals("associatorNames")) {
            print(out, elements(cimom.associatorNames(parsePath(rest[0], ns), op, arg(rest, 1),
                                                      arg(rest, 2), arg(rest, 3))));
        } else if (operation.equals("references")) {
            print(out, cimom.references(parsePath(rest[0], ns), op, arg(rest, 1)).elements());
        } else if (operation.equals("referenceNames")) {
            print(out, elements(cimom.referenceNames(parsePath(rest[0], ns), op,
                                                     arg(rest, 1))));
        } else {
            throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    private static String arg(String[] args, int i) {
        return i < args.length ? args[i] : null;
    }

    /**
     * An instance of the path's class with the properties given as Prop=value, or as Prop
     * alone for a NULL value.
     */
    private static CIMInstance instance(CIMObjectPath op, String[] props, String ns) {
        CIMInstance ci = new CIMInstance(op.getObjectName());
        for (int i = 0; i < props.length; i++) {
            int eq = props[i].indexOf('=');
            ci.setProperty(eq < 0 ? props[i] : props[i].substring(0, eq),
                           eq < 0 ? null : parseValue(props[i].substring(eq + 1), ns));
        }
        return ci;
    }

    private static void print(PrintStream out, Enumeration e) {
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            out.println(o instanceof CIMObjectPath ? ((CIMObjectPath) o).toString(true) : o);
        }
    }

    /**
     * The start: runs one request. A CIMException prints its id and text and exits with 1.
     * @param args [-u user] [-n namespace] [-e indication] OPERATION PATH [ARGS...]
     */
    public static void main(String[] args) {
        try {
            run(args, System.out);
        } catch (CIMException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(2);
        }
    }
}
