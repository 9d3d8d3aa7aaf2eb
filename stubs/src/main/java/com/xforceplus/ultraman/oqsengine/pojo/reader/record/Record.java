package com.xforceplus.ultraman.oqsengine.pojo.reader.record;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the store's record: one instance's id, type and field values.
 */
public interface Record {

    long getId();

    /**
     * The id of the instance's own entity class.
     */
    Long getTypeId();

    /**
     * A field's value; "id" gives the record's id.
     */
    Optional<Object> get(String name);

    Map<String, Object> toMap();
}
