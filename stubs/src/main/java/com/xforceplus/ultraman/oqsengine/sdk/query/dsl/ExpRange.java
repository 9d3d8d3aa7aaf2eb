package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

/**
 * Stand-in for the query DSL's page: page numbers start at 1.
 */
public class ExpRange {

    private final int pageNo;

    private final int pageSize;

    public ExpRange(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }
}
