/*
 * Stand-in for the CIM object manager's query API (javax.wbem.query), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.query;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Reads a WQL query, a recursive descent over this grammar (keywords in any case):
 * <pre>
 * query      := SELECT ( "*" | name { "," name } ) FROM name [ WHERE orExp ] [ ";" ]
 * orExp      := andExp { OR andExp }
 * andExp     := notExp { AND notExp }
 * notExp     := NOT notExp | "(" orExp ")" | operand ( compare operand | IS [ NOT ] NULL )
 * compare    := "=" | "&lt;&gt;" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;="
 * operand    := name | 'text' | "text" | number | TRUE | FALSE | NULL
 * </pre>
 * A name is a property (or, after FROM, a class); in a quoted text a backslash takes the
 * next character as it is. A number is a decimal with an optional sign and fraction.
 */
public class WQLParser {

    private static final int END = 0;
    private static final int WORD = 1;
    private static final int TEXT = 2;
    private static final int NUMBER = 3;
    private static final int SYMBOL = 4;

    private static final String[] RESERVED = {
        "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IS"
    };

    private InputStream in;
    private String text;
    private int pos;
    // the current token: its kind, its text (the value of a quoted text) and where it starts
    private int type;
    private String token;
    private int start;

    /**
     * A parser of the query a stream holds, read in the platform's default charset.
     * @param in the query text
     */
    public WQLParser(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the whole query.
     * @return the query
     * @throws ParseException when the text is not a query of the grammar above
     */
    public SelectExp querySpecification() throws ParseException {
        text = read();
        pos = 0;
        next();
        expectWord("SELECT");
        SelectList list = selectList();
        expectWord("FROM");
        // The class name is checked here and then dropped, because this stub's NonJoinExp keeps
        // nothing of it.
        name();
        QueryExp where = null;
        if (isWord("WHERE")) {
            next();
            where = orExp();
        }
        if (isSymbol(";")) {
            next();
        }
        if (type != END) {
            throw error("the end of the query");
        }
        return new SelectExp(list, new NonJoinExp(), where);
    }

    private String read() throws ParseException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray());
        } catch (IOException e) {
            throw new ParseException("Cannot read the query: " + e.getMessage());
        }
    }

    private SelectList selectList() throws ParseException {
        if (isSymbol("*")) {
            next();
            return new SelectList(null);
        }
        Vector names = new Vector();
        names.addElement(name());
        while (isSymbol(",")) {
            next();
            names.addElement(name());
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        return new SelectList(list);
    }

    private QueryExp orExp() throws ParseException {
        QueryExp e = andExp();
        while (isWord("OR")) {
            next();
            e = QueryExp.logical(QueryExp.OR, e, andExp());
        }
        return e;
    }

    private QueryExp andExp() throws ParseException {
        QueryExp e = notExp();
        while (isWord("AND")) {
            next();
            e = QueryExp.logical(QueryExp.AND, e, notExp());
        }
        return e;
    }

    private QueryExp notExp() throws ParseException {
        if (isWord("NOT")) {
            next();
            return QueryExp.logical(QueryExp.NOT, notExp(), null);
        }
        if (isSymbol("(")) {
            next();
            QueryExp e = orExp();
            if (!isSymbol(")")) {
                throw error("\")\"");
            }
            next();
            return e;
        }
        Object first = operand();
        if (isWord("IS")) {
            next();
            int op = QueryExp.IS_NULL;
            if (isWord("NOT")) {
                next();
                op = QueryExp.IS_NOT_NULL;
            }
            expectWord("NULL");
            return QueryExp.comparison(op, first, null);
        }
        int op = compareOp();
        next();
        Object second = operand();
        if (op == QueryExp.EQ || op == QueryExp.NE) {
            // "= NULL" and "<> NULL" test for a missing value, as IS [NOT] NULL does
            int nullOp = op == QueryExp.EQ ? QueryExp.IS_NULL : QueryExp.IS_NOT_NULL;
            if (second == null) {
                return QueryExp.comparison(nullOp, first, null);
            }
            if (first == null) {
                return QueryExp.comparison(nullOp, second, null);
            }
        }
        return QueryExp.comparison(op, first, second);
    }

    private int compareOp() throws ParseException {
        if (type == SYMBOL) {
            if (token.equals("=")) {
                return QueryExp.EQ;
            } else if (token.equals("<>") || token.equals("!=")) {
                return QueryExp.NE;
            } else if (token.equals("<")) {
                return QueryExp.LT;
            } else if (token.equals("<=")) {
                return QueryExp.LE;
            } else if (token.equals(">")) {
                return QueryExp.GT;
            } else if (token.equals(">=")) {
                return QueryExp.GE;
            }
        }
        throw error("a comparison operator");
    }

    private Object operand() throws ParseException {
        Object value;
        if (type == TEXT) {
            value = token;
        } else if (type == NUMBER) {
            value = new BigDecimal(token);
        } else if (isWord("NULL")) {
            value = null;
        } else if (isWord("TRUE")) {
            value = Boolean.TRUE;
        } else if (isWord("FALSE")) {
            value = Boolean.FALSE;
        } else {
            return new QueryExp.Property(name());
        }
        next();
        return value;
    }

    /** Reads a property or class name. */
    private String name() throws ParseException {
        boolean reserved = false;
        for (int i = 0; i < RESERVED.length; i++) {
            reserved = reserved || isWord(RESERVED[i]);
        }
        if (type != WORD || reserved) {
            throw error("a name");
        }
        String name = token;
        next();
        return name;
    }

    private boolean isWord(String word) {
        return type == WORD && token.equalsIgnoreCase(word);
    }

    private boolean isSymbol(String symbol) {
        return type == SYMBOL && token.equals(symbol);
    }

    private void expectWord(String word) throws ParseException {
        if (!isWord(word)) {
            throw error(word);
        }
        next();
    }

    private ParseException error(String expected) {
        String found = type == END ? "the end of the query"
            : "\"" + text.substring(start, pos) + "\"";
        return new ParseException("Expected " + expected + " at position " + (start + 1)
            + " but found " + found + " in: " + text);
    }

    /** Moves to the next token. */
    private void next() throws ParseException {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        start = pos;
        if (pos >= text.length()) {
            type = END;
            token = "";
            return;
        }
        char c = text.charAt(pos);
        if (Character.isLetter(c) || c == '_') {
            while (pos < text.length()
                   && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            type = WORD;
            token = text.substring(start, pos);
        } else if (Character.isDigit(c)
                   || (c == '-' && pos + 1 < text.length()
                       && Character.isDigit(text.charAt(pos + 1)))) {
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            if (pos + 1 < text.length() && text.charAt(pos) == '.'
                && Character.isDigit(text.charAt(pos + 1))) {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
            }
            type = NUMBER;
            token = text.substring(start, pos);
        } else if (c == '\'' || c == '"') {
            StringBuffer buf = new StringBuffer();
            pos++;
            while (pos < text.length() && text.charAt(pos) != c) {
                if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                    pos++;
                }
                buf.append(text.charAt(pos));
                pos++;
            }
            if (pos >= text.length()) {
                throw new ParseException("Unterminated text at position " + (start + 1)
                    + " in: " + text);
            }
            pos++;
            type = TEXT;
            token = buf.toString();
        } else {
            String two = text.substring(pos, Math.min(pos + 2, text.length()));
            if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=")) {
                pos += 2;
            } else if ("=<>(),*;".indexOf(c) >= 0) {
                pos++;
            } else {
                throw new ParseException("Unexpected character '" + c + "' at position "
                    + (start + 1) + " in: " + text);
            }
            type = SYMBOL;
            token = text.substring(start, pos);
        }
    }
}
