package com.xforceplus.ultraman.oqsengine.sdk.store.engine;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the store client's class engine: describes a class from its own links, the same
 * for every profile.
 */
public class EntityClassEngine implements IEntityClassEngine {

    @Override
    public IEntityClassGroup describe(IEntityClass entityClass, String profile) {
        List<IEntityClass> fathers = new ArrayList<>();
        for (IEntityClass father = entityClass.extendEntityClass(); father != null; father = father.extendEntityClass()) {
            fathers.add(father);
        }
        List<IEntityClass> children = new ArrayList<>();
        addChildren(entityClass.childEntityClasses(), children);
        return new IEntityClassGroup() {
            @Override
            public IEntityClass getEntityClass() {
                return entityClass;
            }

            @Override
            public List<IEntityClass> getFatherEntityClass() {
                return fathers;
            }

            @Override
            public List<IEntityClass> getChildrenEntityClass() {
                return children;
            }
        };
    }

    private void addChildren(Collection<IEntityClass> from, List<IEntityClass> to) {
        for (IEntityClass child : from) {
            to.add(child);
            addChildren(child.childEntityClasses(), to);
        }
    }
}
