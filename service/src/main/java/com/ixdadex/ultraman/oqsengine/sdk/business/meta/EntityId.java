/*
 * Immutable pair of an entity class and a row id that addresses one instance.
 * ValueBasedEntityInstance builds it with a null class.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

/**
 * 元数据标识：实例的类与id
 */
public class EntityId {

    private final IEntityClass iEntityClass;

    private final long id;

    public EntityId(IEntityClass iEntityClass, long id) {
        this.iEntityClass = iEntityClass;
        this.id = id;
    }

    public IEntityClass getiEntityClass() {
        return iEntityClass;
    }

    public long getId() {
        return id;
    }
}
