package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

/**
 * Stand-in for the query DSL's value node.
 */
public class ExpValue implements ExpNode {

    private final Object value;

    private ExpValue(Object value) {
        this.value = value;
    }

    public static ExpValue from(Object value) {
        return new ExpValue(value);
    }

    public static ExpValue fromSingle(Object value) {
        return new ExpValue(value);
    }

    public Object getValue() {
        return value;
    }
}
