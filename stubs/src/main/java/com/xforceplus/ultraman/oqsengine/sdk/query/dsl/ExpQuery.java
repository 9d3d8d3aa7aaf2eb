package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the query DSL's query builder.
 */
public class ExpQuery implements ExpRel {

    private final List<ExpField> projects = new ArrayList<>();

    private final List<ExpCondition> filters = new ArrayList<>();

    private ExpSort sort;

    private ExpRange range;

    public ExpQuery project(List<ExpField> fields) {
        projects.addAll(fields);
        return this;
    }

    public ExpQuery filters(ExpCondition condition) {
        filters.add(condition);
        return this;
    }

    public ExpQuery filters(List<ExpCondition> conditions) {
        filters.addAll(conditions);
        return this;
    }

    public ExpQuery sort(ExpSort sort) {
        this.sort = sort;
        return this;
    }

    public ExpQuery range(int pageNo, int pageSize) {
        setRange(new ExpRange(pageNo, pageSize));
        return this;
    }

    public void setRange(ExpRange range) {
        this.range = range;
    }

    /**
     * Hands every condition of this query to the mutator, which may change it in place.
     */
    public void mutateCondition(Consumer<ExpCondition> mutator) {
        filters.forEach(mutator);
    }

    @Override
    public List<ExpField> getProjects() {
        return projects;
    }

    @Override
    public List<ExpCondition> getFilters() {
        return filters;
    }

    @Override
    public ExpSort getSort() {
        return sort;
    }

    @Override
    public ExpRange getRange() {
        return range;
    }
}
