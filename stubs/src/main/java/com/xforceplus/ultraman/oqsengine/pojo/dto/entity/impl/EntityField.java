package com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl;

/**
 * Stand-in for the store's field metadata: a field known by its name.
 */
public class EntityField {

    private final String name;

    public EntityField(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
