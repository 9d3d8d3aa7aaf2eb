package com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the store's entity class. A class made with a parent joins that parent's children.
 */
public class EntityClass implements IEntityClass {

    private final long id;

    private final String code;

    private final IEntityClass parent;

    private final List<Relation> relations;

    private final List<EntityField> fields;

    private final List<IEntityClass> children = new ArrayList<>();

    public EntityClass(long id, String code, EntityClass parent, List<Relation> relations, String... fieldNames) {
        this.id = id;
        this.code = code;
        this.parent = parent;
        this.relations = relations;
        this.fields = Stream.of(fieldNames).map(EntityField::new).collect(Collectors.toList());
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public String code() {
        return code;
    }

    @Override
    public Collection<EntityField> fields() {
        List<EntityField> all = new ArrayList<>(fields);
        if (parent != null) {
            all.addAll(parent.fields());
        }
        return all;
    }

    @Override
    public Collection<Relation> relations() {
        return relations;
    }

    @Override
    public IEntityClass extendEntityClass() {
        return parent;
    }

    @Override
    public Collection<IEntityClass> childEntityClasses() {
        return children;
    }
}
