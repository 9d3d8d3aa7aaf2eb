/*
 * Immutable holder of a schema and a field-to-value map. findOneByKey turns the map into an
 * equality query on the schema, and saveByUniqueKey creates under the schema when nothing matches.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.Map;

/**
 * 业务主键：类与其业务字段的值
 */
public class EntityKey {

    private final IEntityClass schema;

    private final Map<String, Object> businessKey;

    public EntityKey(IEntityClass schema, Map<String, Object> businessKey) {
        this.schema = schema;
        this.businessKey = businessKey;
    }

    public IEntityClass getSchema() {
        return schema;
    }

    public Map<String, Object> getBusinessKey() {
        return businessKey;
    }
}
