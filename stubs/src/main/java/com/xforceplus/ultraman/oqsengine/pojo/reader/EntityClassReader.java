package com.xforceplus.ultraman.oqsengine.pojo.reader;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the store's class reader: one class, read against the classes a store knows.
 */
public class EntityClassReader {

    private final IEntityClass entityClass;

    private final Map<Long, IEntityClass> classes;

    public EntityClassReader(IEntityClass entityClass, Map<Long, IEntityClass> classes) {
        this.entityClass = entityClass;
        this.classes = classes;
    }

    public IEntityClass getEntityClass() {
        return entityClass;
    }

    /**
     * The class that the named relation of this class leads to.
     */
    public Optional<IEntityClass> relatedEntityClass(String relationName) {
        return entityClass.relations().stream().filter(r -> r.getName().equalsIgnoreCase(relationName))
            .findFirst().map(r -> classes.get(r.getEntityClassId()));
    }
}
