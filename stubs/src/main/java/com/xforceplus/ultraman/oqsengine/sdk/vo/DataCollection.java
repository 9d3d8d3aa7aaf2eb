package com.xforceplus.ultraman.oqsengine.sdk.vo;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the store client's query page: the rows of a page and the count of all matches.
 */
public class DataCollection<T> {

    private final Integer rowNum;

    private final List<T> rows;

    public DataCollection(Integer rowNum, List<T> rows) {
        this.rowNum = rowNum;
        this.rows = rows;
    }

    public static <T> DataCollection<T> empty() {
        return new DataCollection<>(0, Collections.emptyList());
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public List<T> getRows() {
        return rows;
    }
}
