package com.xforceplus.ultraman.oqsengine.pojo.dto.entity;

/**
 * Stand-in for the store's relation kinds.
 */
public enum FieldLikeRelationType {
    ONE2MANY, MANY2ONE, ONE2ONE;

    public String getName() {
        return name();
    }
}
