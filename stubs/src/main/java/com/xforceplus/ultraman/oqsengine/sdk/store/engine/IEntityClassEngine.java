package com.xforceplus.ultraman.oqsengine.sdk.store.engine;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

/**
 * Stand-in for the store client's class engine.
 */
public interface IEntityClassEngine {

    IEntityClassGroup describe(IEntityClass entityClass, String profile);
}
