package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.Optional;

/**
 * 业务实例：一条数据及其所属的元数据
 */
public interface EntityInstance {

    EntityId id();

    /**
     * The instance's entity class, or null where it has none.
     */
    IEntityClass type();

    Optional<Object> getValue(String fieldName);
}
