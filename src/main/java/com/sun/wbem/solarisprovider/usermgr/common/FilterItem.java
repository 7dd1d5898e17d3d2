package com.sun.wbem.solarisprovider.usermgr.common;

/**
 * One term of a table filter: an attribute compared with a value, joined to the terms before
 * it by a boolean operator. The operator codes are those of the name-service table filter.
 */
public class FilterItem {

    /**
     * The values are fixed by the constructor; the codes are stored with no check of their range.
     */
    private String attribute;
    private int operator;
    private String value;
    private int booleanOperator;

    /**
     * @param attribute the attribute, e.g. filter_group_id
     * @param operator the compare code, e.g. 5 for a numeric equal
     * @param value the value compared with
     * @param booleanOperator 1 for AND, 2 for OR
     */
    public FilterItem(String attribute, int operator, String value, int booleanOperator) {
        // The attribute is stored as given and not checked against any table column.
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
        this.booleanOperator = booleanOperator;
    }

    /** @return the attribute */
    public String getAttribute() {
        return attribute;
    }

    /** @return the compare code */
    public int getOperator() {
        return operator;
    }

    /** @return the value compared with */
    public String getValue() {
        return value;
    }

    /** @return the boolean operator code */
    public int getBooleanOperator() {
        return booleanOperator;
    }
}
