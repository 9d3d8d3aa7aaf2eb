package com.xforceplus.ultraman.oqsengine.pojo.dto.entity;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.Relation;

import java.util.Collection;

/**
 * Stand-in for the store's entity class metadata: an entity class with its fields, relations,
 * parent and children.
 */
public interface IEntityClass {

    long id();

    String code();

    /**
     * The class's own fields and those of all its parents.
     */
    Collection<EntityField> fields();

    Collection<Relation> relations();

    IEntityClass extendEntityClass();

    Collection<IEntityClass> childEntityClasses();
}
