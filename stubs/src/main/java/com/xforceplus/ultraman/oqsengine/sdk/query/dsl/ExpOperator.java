package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

/**
 * Stand-in for the query DSL's operators.
 */
public enum ExpOperator {
    EQUALS, GREATER_THAN
}
