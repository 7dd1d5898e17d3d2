package com.sun.wbem.solarisprovider.common;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.query.ParseException;
import javax.wbem.query.QueryExp;
import javax.wbem.query.SelectExp;
import javax.wbem.query.SelectList;
import javax.wbem.query.WQLParser;

/**
 * A WQL query that a provider runs itself over the instances it builds: the WHERE clause
 * picks the instances and the SELECT list trims them. Used by the user manager providers,
 * which first try to hand the WHERE clause to the name-service table
 * (ProviderDirectoryFilter) and else filter each instance with {@link #apply}.
 */
public class ProviderFilter {

    private SelectList selectList;
    private QueryExp where;

    /**
     * Parses a query.
     * @param cc the class the query runs on; the FROM clause is not checked against it
     * @param wqlQuery the WQL text, e.g. SELECT * FROM Solaris_UserAccount WHERE Name = 'x'
     * @throws CIMException CIM_ERR_INVALID_QUERY when the text is not a query
     */
    public ProviderFilter(CIMClass cc, String wqlQuery) throws CIMException {
        if (wqlQuery == null) {
            throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY);
        }
        // The query text is turned into bytes in the platform's default encoding, which the parser
        // reads.
        WQLParser parser = new WQLParser(new ByteArrayInputStream(wqlQuery.getBytes()));
        try {
            // Only one SELECT is parsed; its FROM class is not compared with cc.
            SelectExp q = parser.querySpecification();
            selectList = q.getSelectList();
            where = q.getWhereClause();
        } catch (ParseException e) {
            // Every parse error is reported as an invalid query, with the parser's message.
            throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY, e.getMessage());
        }
    }

    /**
     * Tells whether an instance meets the WHERE clause.
     * @param ci the instance
     * @return true when it does or when the query has no WHERE clause
     */
    public boolean apply(CIMInstance ci) {
        // With no WHERE clause, every instance passes.
        return where == null || where.apply(ci);
    }

    /**
     * Trims an instance to the SELECT list.
     * @param ci the instance
     * @return a copy holding only the selected properties (all of them for *)
     */
    public CIMInstance project(CIMInstance ci) {
        // Call this only after apply: the projection may drop the properties that the WHERE clause
        // tests.
        return selectList.apply(ci);
    }

    /**
     * Returns the WHERE clause, for ProviderDirectoryFilter.
     * @return the condition, or null when the query has none
     */
    QueryExp getWhereClause() {
        return where;
    }

    /**
     * Returns the properties an instance needs for the query: the SELECT list and the
     * properties the WHERE clause tests, so that {@link #apply} can test them before
     * {@link #project} trims the instance.
     * @return the property names as written in the query, or null for *
     */
    public String[] getPropertiesList() {
        String[] selected = selectList.getPropertyNames();
        // For *, every property is needed already, so the WHERE properties need not be added.
        if (selected == null) {
            return null;
        }
        Vector names = new Vector(Arrays.asList(selected));
        // Names already listed are not repeated; the match is case-sensitive, so "name" and "Name"
        // are both kept.
        addPropertyNames(where, names);
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Walks the left side, then the right, then the node itself, so the names come out in the
     * order they appear in the query.
     */
    private static void addPropertyNames(QueryExp e, Vector names) {
        if (e != null) {
            addPropertyNames(e.getLeft(), names);
            addPropertyNames(e.getRight(), names);
            if (e.getPropertyName() != null && !names.contains(e.getPropertyName())) {
                names.addElement(e.getPropertyName());
            }
        }
    }
}
