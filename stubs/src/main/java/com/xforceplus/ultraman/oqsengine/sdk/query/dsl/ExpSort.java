package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the query DSL's sort: fields in the order given, each ascending or not.
 */
public class ExpSort {

    private final Map<String, Boolean> sorts = new LinkedHashMap<>();

    public static ExpSort init() {
        return new ExpSort();
    }

    /**
     * @param order "asc" or "desc"
     */
    public ExpSort withSort(String field, String order) {
        sorts.put(field, "asc".equalsIgnoreCase(order));
        return this;
    }

    /**
     * Field to true where ascending.
     */
    public Map<String, Boolean> getSorts() {
        return sorts;
    }
}
