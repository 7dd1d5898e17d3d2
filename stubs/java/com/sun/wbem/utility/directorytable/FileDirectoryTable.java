/*
 * Stand-in for the outside name-service table library (com.sun.wbem.utility.directorytable),
 * written for this project. It serves the local files scope only; every absolute path is
 * resolved under the directory named by the system property solaris.root (default "/"), but
 * the file of a crontab table, used at its real path as the project lists crontabs itself.
 */
package com.sun.wbem.utility.directorytable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * A table of the local files scope, kept in one text file under solaris.root (a crontab table's
 * file at its real path). The file is read on open; each change rewrites it (temporary file,
 * then rename), keeping comment lines, blank lines, lines that are not rows and untouched rows as
 * they were, and the file's owner, group and mode unless the definitions set them.
 */
class FileDirectoryTable implements DirectoryTable {

    /** The longest line this table writes. */
    static final int MAX_ROW_LENGTH = 8192;

    /** One entry of the file: a row (cols set) or a line kept as it is (cols null). */
    private static class Entry {
        String[] cols;
        String text;

        Entry(String[] cols, String text) {
            this.cols = cols;
            this.text = text;
        }
    }

    private TableDefinitions defs;
    private File file;
    private Vector<Entry> entries;
    private int cursor;

    public void open(String tableName) throws DirectoryTableException {
        TableDefinitions d = new TableDefinitions();
        d.loadTableDefinitions(tableName);
        open(d);
    }

    public void open(TableDefinitions tableDefs) throws DirectoryTableException {
        close();
        File f = resolve(tableDefs);
        if (!f.exists()) {
            throw new DirectoryTableDoesNotExistException(tableDefs.mappedTableName);
        }
        Vector<Entry> read = new Vector<Entry>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                Entry e = parse(line, tableDefs, read);
                if (e != null) {
                    read.addElement(e);
                }
            }
        } catch (FileNotFoundException e) {
            throw new DirectoryTableAccessException(tableDefs.mappedTableName);
        } catch (IOException e) {
            throw new DirectoryTableException("Cannot read " + f, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // nothing more to read
            }
        }
        defs = tableDefs;
        file = f;
        entries = read;
    }

    public void create(String tableName) throws DirectoryTableException {
        TableDefinitions d = new TableDefinitions();
        d.loadTableDefinitions(tableName);
        create(d);
    }

    public void create(TableDefinitions tableDefs) throws DirectoryTableException {
        close();
        File f = resolve(tableDefs);
        if (f.exists()) {
            throw new DirectoryTableException("Table {0} already exists", tableDefs.mappedTableName);
        }
        File dir = f.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DirectoryTableAccessException(tableDefs.mappedTableName);
        }
        Vector<Entry> none = new Vector<Entry>();
        write(f, none, tableDefs);
        defs = tableDefs;
        file = f;
        entries = none;
    }

    public void close() {
        defs = null;
        file = null;
        entries = null;
        cursor = 0;
    }

    public TableDefinitions getCurrentTableDefinitions() throws DirectoryTableException {
        checkOpen();
        return defs;
    }

    public TableDefinitions getTableDefinitionsInstance() {
        return new TableDefinitions();
    }

    public DirectoryRow getRowInstance() throws DirectoryTableException {
        checkOpen();
        return new DirectoryRow(defs.getNumberOfColumns());
    }

    public DirectoryMask getDirectoryMaskInstance() throws DirectoryTableException {
        checkOpen();
        return new DirectoryMask(defs.getNumberOfColumns());
    }

    public DirectoryRow getAll() throws DirectoryTableException {
        return getAll(null, null);
    }

    public DirectoryRow getAll(DirectoryFilter filter) throws DirectoryTableException {
        return getAll(filter, null);
    }

    public DirectoryRow getAll(DirectoryMask mask) throws DirectoryTableException {
        return getAll(null, mask);
    }

    public DirectoryRow getAll(DirectoryFilter filter, DirectoryMask mask) throws DirectoryTableException {
        checkOpen();
        Vector<String[]> rows = new Vector<String[]>();
        for (int i = 0; i < entries.size(); i++) {
            String[] c = entries.elementAt(i).cols;
            if (c != null && (filter == null || filter.accept(c))) {
                String[] copy = c.clone();
                for (int j = 0; mask != null && j < copy.length; j++) {
                    if (!mask.isSelected(j + 1)) {
                        copy[j] = null;
                    }
                }
                rows.addElement(copy);
            }
        }
        return rows.isEmpty() ? null : new DirectoryRow(defs.getNumberOfColumns(), rows);
    }

    public DirectoryRow getFirstRow() throws DirectoryTableException {
        cursor = 0;
        return getNextRow();
    }

    public DirectoryRow getNextRow() throws DirectoryTableException {
        return scan(null, null);
    }

    public DirectoryRow getFirstRow(DirectoryRow template) throws DirectoryTableException {
        cursor = 0;
        return getNextRow(template);
    }

    public DirectoryRow getNextRow(DirectoryRow template) throws DirectoryTableException {
        if (template == null) {
            throw new DirectoryTableInvalidParameterException("No template row");
        }
        return scan(template, null);
    }

    public DirectoryRow getFirstRow(DirectoryFilter filter) throws DirectoryTableException {
        cursor = 0;
        return scan(null, filter);
    }

    public DirectoryRow getFirstRow(SearchTemplate template) throws DirectoryTableException {
        checkOpen();
        if (template == null) {
            throw new DirectoryTableInvalidParameterException("No search template");
        }
        DirectoryRow t = template.getTemplateAsRow(defs);
        for (int i = 0; i < entries.size(); i++) {
            String[] c = entries.elementAt(i).cols;
            if (c != null && (t == null || t.matches(c))) {
                DirectoryRow one = single(c);
                if (template.matchRow(one, defs)) {
                    cursor = i + 1;
                    return one;
                }
            }
        }
        return null;
    }

    /** The next row from the cursor on that matches the template or filter given, if any. */
    private DirectoryRow scan(DirectoryRow template, DirectoryFilter filter) throws DirectoryTableException {
        checkOpen();
        while (cursor < entries.size()) {
            String[] c = entries.elementAt(cursor++).cols;
            if (c != null && (template == null || template.matches(c))
                && (filter == null || filter.accept(c))) {
                return single(c);
            }
        }
        return null;
    }

    public void addRow(DirectoryRow row) throws DirectoryTableException {
        checkOpen();
        if (row == null || row.getNumberOfRows() < 1) {
            throw new DirectoryTableInvalidParameterException("No row");
        }
        String[] c = new String[defs.getNumberOfColumns()];
        for (int i = 0; i < c.length; i++) {
            String v = (i < row.getNumberOfColumns()) ? row.row(0)[i] : null;
            c[i] = (v == null) ? "" : v;
        }
        String text = format(c);
        checkKey(c, -1);
        Vector<Entry> next = copy();
        next.addElement(new Entry(c, text));
        save(next);
    }

    public void deleteRow(DirectoryRow row) throws DirectoryTableException {
        int i = find(row);
        Vector<Entry> next = copy();
        next.removeElementAt(i);
        save(next);
        if (i < cursor) {
            cursor--;
        }
    }

    public void modifyRow(DirectoryRow oldRow, DirectoryRow newRow) throws DirectoryTableException {
        int i = find(oldRow);
        if (newRow == null || newRow.getNumberOfRows() < 1) {
            throw new DirectoryTableInvalidParameterException("No new row");
        }
        String[] c = entries.elementAt(i).cols.clone();
        String[] n = newRow.row(0);
        for (int j = 0; j < c.length && j < n.length; j++) {
            if (n[j] != null) {
                c[j] = n[j];
            }
        }
        String text = format(c);
        checkKey(c, i);
        Vector<Entry> next = copy();
        next.setElementAt(new Entry(c, text), i);
        save(next);
    }

    private void checkOpen() throws DirectoryTableException {
        if (entries == null) {
            throw new DirectoryTableException("Table is not open", (String) null);
        }
    }

    /** The index of the first row matching a template; RowNotFound when none. */
    private int find(DirectoryRow template) throws DirectoryTableException {
        checkOpen();
        for (int i = 0; template != null && template.getNumberOfRows() > 0 && i < entries.size(); i++) {
            String[] c = entries.elementAt(i).cols;
            if (c != null && template.matches(c)) {
                return i;
            }
        }
        throw new DirectoryTableRowNotFoundException(defs.mappedTableName);
    }

    /** Throws RowNotUnique when another row (not index skip) has the key of row c. */
    private void checkKey(String[] c, int skip) throws DirectoryTableException {
        int k = defs.keyColumn - 1;
        if (k < 0) {
            return;
        }
        if (c[k].length() == 0) {
            throw new DirectoryTableInvalidParameterException("Empty key in table " + defs.name);
        }
        for (int i = 0; i < entries.size(); i++) {
            String[] o = entries.elementAt(i).cols;
            if (i != skip && o != null && o[k].equals(c[k])) {
                throw new DirectoryTableRowNotUniqueException();
            }
        }
    }

    private Vector<Entry> copy() {
        return new Vector<Entry>(entries);
    }

    private void save(Vector<Entry> next) throws DirectoryTableException {
        write(file, next, defs);
        entries = next;
    }

    private DirectoryRow single(String[] c) {
        Vector<String[]> one = new Vector<String[]>();
        one.addElement(c.clone());
        return new DirectoryRow(c.length, one);
    }

    /** The file of the definitions, under solaris.root; a crontab's at its real path. */
    private static File resolve(TableDefinitions d) throws DirectoryTableException {
        if (d == null || d.columns == null) {
            throw new DirectoryTableInvalidParameterException("Table definitions not loaded");
        }
        if (d.mappedTableName == null || d.mappedTableName.length() == 0) {
            throw new DirectoryTableInvalidParameterException("No file mapped for table " + d.name);
        }
        if (d.format == TableDefinitions.CRONTAB) {
            return new File(d.mappedTableName);
        }
        String root = System.getProperty("solaris.root", "/");
        return new File((root.length() == 0) ? "/" : root, d.mappedTableName);
    }

    /**
     * Parses one line into an entry. An aliases continuation line is joined to the row before
     * it, and null is returned for it.
     */
    private static Entry parse(String line, TableDefinitions d, Vector<Entry> before) {
        String t = line.trim();
        if (d.format == TableDefinitions.LINE) {
            return new Entry(new String[] {line}, line);
        }
        if (t.length() == 0 || t.startsWith("#")) {
            return new Entry(null, line);
        }
        String[] c = null;
        switch (d.format) {
        case TableDefinitions.SEPARATED:
            c = new String[d.columns.length];
            int start = 0;
            for (int i = 0; i < c.length; i++) {
                int end = (i == c.length - 1) ? -1 : line.indexOf(':', start);
                c[i] = (start > line.length()) ? "" : line.substring(start, (end < 0) ? line.length() : end);
                start = (end < 0) ? line.length() + 1 : end + 1;
            }
            break;
        case TableDefinitions.KEY_VALUE:
            int eq = line.indexOf('=');
            if (eq > 0) {
                c = new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()};
            }
            break;
        case TableDefinitions.WHITESPACE:
            c = words(line, d.columns.length - 1);
            break;
        case TableDefinitions.CRONTAB:
            String[] w = words(line, 5);
            if (w[5].length() > 0) {
                int h = 0;
                while (h < w[5].length()
                    && !(w[5].charAt(h) == '#' && (h == 0 || Character.isWhitespace(w[5].charAt(h - 1))))) {
                    h++;
                }
                c = new String[7];
                System.arraycopy(w, 0, c, 0, 5);
                c[5] = w[5].substring(0, h).trim();
                c[6] = (h < w[5].length()) ? w[5].substring(h + 1).trim() : "";
            }
            break;
        default:
            Entry last = before.isEmpty() ? null : before.lastElement();
            if (Character.isWhitespace(line.charAt(0)) && last != null && last.cols != null) {
                String e = last.cols[1];
                last.cols[1] = (e.length() == 0 || e.endsWith(",")) ? e + t : e + " " + t;
                last.text = last.text + "\n" + line;
                return null;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                c = new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()};
            }
            break;
        }
        return new Entry(c, line);
    }

    /** The first n white-space separated words of a line, then the rest of it, trimmed. */
    private static String[] words(String line, int n) {
        String[] w = new String[n + 1];
        int pos = 0;
        for (int i = 0; i < n; i++) {
            while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
            int start = pos;
            while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
            w[i] = line.substring(start, pos);
        }
        w[n] = line.substring(pos).trim();
        return w;
    }

    /** The file line of a row; checks that the file format can hold the values. */
    private String format(String[] c) throws DirectoryTableException {
        int f = defs.format;
        for (int i = 0; i < c.length; i++) {
            boolean last = i == c.length - 1;
            String v = c[i];
            if (v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0
                || (f == TableDefinitions.SEPARATED && !last && v.indexOf(':') >= 0)
                || (f == TableDefinitions.KEY_VALUE && i == 0 && v.indexOf('=') >= 0)
                || (f == TableDefinitions.ALIASES && i == 0 && v.indexOf(':') >= 0)
                || (f == TableDefinitions.WHITESPACE && !last && hasSpace(v))
                || (f == TableDefinitions.CRONTAB && i < 5 && (hasSpace(v) || v.length() == 0))) {
                throw new DirectoryTableInvalidParameterException("Value not allowed in table " + defs.name + ": " + v);
            }
        }
        StringBuffer b = new StringBuffer();
        switch (f) {
        case TableDefinitions.SEPARATED:
        case TableDefinitions.WHITESPACE:
            String sep = (f == TableDefinitions.SEPARATED) ? ":" : "\t";
            int n = c.length;
            while (f == TableDefinitions.WHITESPACE && n > 1 && c[n - 1].length() == 0) {
                n--;
            }
            for (int i = 0; i < n; i++) {
                b.append((i > 0) ? sep : "").append(c[i]);
            }
            break;
        case TableDefinitions.KEY_VALUE:
            b.append(c[0]).append('=').append(c[1]);
            break;
        case TableDefinitions.CRONTAB:
            for (int i = 0; i < 6; i++) {
                b.append(c[i]).append((i < 5) ? " " : "");
            }
            if (c[6].length() > 0) {
                b.append((c[5].length() == 0 || hasSpace(c[5].substring(c[5].length() - 1))) ? "" : " ");
                b.append('#').append(c[6]);
            }
            break;
        case TableDefinitions.ALIASES:
            b.append(c[0]).append(": ").append(c[1]);
            break;
        default:
            b.append(c[0]);
            break;
        }
        String line = b.toString();
        String t = line.trim();
        if (f != TableDefinitions.LINE && (t.length() == 0 || t.startsWith("#")
            || (f == TableDefinitions.ALIASES && Character.isWhitespace(line.charAt(0))))) {
            throw new DirectoryTableInvalidParameterException("Row would not read back in table " + defs.name);
        }
        if (line.length() > MAX_ROW_LENGTH) {
            throw new DirectoryTableRowSizeException(defs.mappedTableName);
        }
        return line;
    }

    private static boolean hasSpace(String v) {
        for (int i = 0; i < v.length(); i++) {
            if (Character.isWhitespace(v.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the entries to a temporary file beside f, gives it f's owner, group and mode (or
     * those of the definitions) and renames it onto f.
     */
    private static void write(File f, Vector<Entry> list, TableDefinitions d) throws DirectoryTableException {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            b.append(list.elementAt(i).text).append('\n');
        }
        File dir = f.getAbsoluteFile().getParentFile();
        File tmp = null;
        try {
            tmp = File.createTempFile("." + f.getName() + ".", ".tmp", dir);
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(b.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            Path p = tmp.toPath();
            String[] attrs = {"unix:uid", "unix:gid", "unix:mode"};
            int[] wanted = {d.user, d.group, d.unixMode()};
            for (int i = 0; i < attrs.length; i++) {
                try {
                    Object v = (wanted[i] >= 0) ? Integer.valueOf(wanted[i])
                        : (f.exists() ? Files.getAttribute(f.toPath(), attrs[i]) : null);
                    if (v != null) {
                        Files.setAttribute(p, attrs[i], (i == 2) ? Integer.valueOf(((Integer) v).intValue() & 07777) : v);
                    }
                } catch (IOException e) {
                    // not allowed (not root): the file keeps what it has
                } catch (RuntimeException e) {
                    // no unix attribute view here
                }
            }
            try {
                Files.move(p, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(p, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            tmp = null;
        } catch (IOException e) {
            if (e instanceof AccessDeniedException || !dir.canWrite()) {
                throw new DirectoryTableAccessException(d.mappedTableName);
            }
            throw new DirectoryTableException("Cannot write " + f, e);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
