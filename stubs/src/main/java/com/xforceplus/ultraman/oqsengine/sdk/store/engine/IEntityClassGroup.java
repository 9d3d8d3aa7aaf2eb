package com.xforceplus.ultraman.oqsengine.sdk.store.engine;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;

/**
 * Stand-in for the store client's class group: a class with all its fathers and children.
 */
public interface IEntityClassGroup {

    IEntityClass getEntityClass();

    List<IEntityClass> getFatherEntityClass();

    List<IEntityClass> getChildrenEntityClass();
}
