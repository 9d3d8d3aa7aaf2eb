package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

import com.xforceplus.ultraman.oqsengine.pojo.reader.EntityClassReader;

import java.util.Map;

/**
 * Stand-in for the query DSL's context: the class a query reads and the caller's context.
 */
public class ExpContext {

    private EntityClassReader schema;

    private Map<String, Object> context;

    public ExpContext setSchema(EntityClassReader schema) {
        this.schema = schema;
        return this;
    }

    public ExpContext withContext(Map<String, Object> context) {
        this.context = context;
        return this;
    }

    public EntityClassReader getSchema() {
        return schema;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
