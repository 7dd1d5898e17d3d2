/*
 * Stand-in for the CIM object manager's query API (javax.wbem.query), written for this
 * project so that the providers build and run without the host program.
 */
package javax.wbem.query;

/**
 * A parsed query: SELECT list FROM class [WHERE condition].
 */
public class SelectExp {

    private SelectList selectList;
    private NonJoinExp fromClause;
    private QueryExp whereClause;

    SelectExp(SelectList selectList, NonJoinExp fromClause, QueryExp whereClause) {
        this.selectList = selectList;
        this.fromClause = fromClause;
        this.whereClause = whereClause;
    }

    /** @return the SELECT list */
    public SelectList getSelectList() {
        return selectList;
    }

    /** @return the FROM clause */
    public NonJoinExp getFromClause() {
        return fromClause;
    }

    /** @return the WHERE condition, or null when the query has none */
    public QueryExp getWhereClause() {
        return whereClause;
    }
}
