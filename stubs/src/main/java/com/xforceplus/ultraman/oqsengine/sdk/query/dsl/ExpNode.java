package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

/**
 * Stand-in for the query DSL's node: a field or a value in a condition.
 */
public interface ExpNode {
}
