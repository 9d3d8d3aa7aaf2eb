package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

import java.util.Map;

/**
 * Stand-in for the query DSL's factory.
 */
public final class ExpFactory {

    /**
     * A query with no condition, sort or page: every row.
     */
    public static final ExpRel EMPTY = new ExpQuery();

    private ExpFactory() {
    }

    /**
     * A query asking each field of the map to equal its value.
     */
    public static ExpQuery createFrom(Map<String, Object> values) {
        ExpQuery query = new ExpQuery();
        values.forEach((k, v) -> query.filters(ExpCondition.call(ExpOperator.EQUALS, ExpField.field(k), ExpValue.from(v))));
        return query;
    }

    /**
     * Gives the query the range, in place of any it had.
     */
    public static ExpQuery withRange(ExpQuery query, ExpRange range) {
        query.setRange(range);
        return query;
    }
}
