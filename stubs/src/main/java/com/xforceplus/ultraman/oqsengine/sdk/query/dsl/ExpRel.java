package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

import java.util.List;

/**
 * Stand-in for the query DSL's query: projected fields, conditions joined by AND, a sort and a
 * page, each of the last two possibly null.
 */
public interface ExpRel {

    List<ExpField> getProjects();

    List<ExpCondition> getFilters();

    ExpSort getSort();

    ExpRange getRange();
}
