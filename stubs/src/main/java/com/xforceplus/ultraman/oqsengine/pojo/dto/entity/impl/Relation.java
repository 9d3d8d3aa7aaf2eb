package com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;

/**
 * Stand-in for the store's relation metadata: a named relation of a kind, leading to the class
 * with the given id.
 */
public class Relation {

    private final String name;

    private final FieldLikeRelationType relationType;

    private final long entityClassId;

    public Relation(String name, FieldLikeRelationType relationType, long entityClassId) {
        this.name = name;
        this.relationType = relationType;
        this.entityClassId = entityClassId;
    }

    public String getName() {
        return name;
    }

    public String getRelationType() {
        return relationType.getName();
    }

    public long getEntityClassId() {
        return entityClassId;
    }
}
