package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.Record;

import java.util.Optional;

/**
 * An instance read from its record alone, with no entity class: type() is null, and so is the
 * class of its id.
 */
public class ValueBasedEntityInstance implements EntityInstance {

    private final Record record;

    public ValueBasedEntityInstance(Record record) {
        this.record = record;
    }

    @Override
    public EntityId id() {
        return new EntityId(type(), record.getId());
    }

    @Override
    public IEntityClass type() {
        return null;
    }

    @Override
    public Optional<Object> getValue(String fieldName) {
        return record.get(fieldName);
    }
}
