/*
 * Immutable pairing of an EntityId with a version number. replay reads the id, the class and the
 * version from it to rebuild that instance's state.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

/**
 * An instance at one of its versions.
 */
public class EntityIdVersion {

    private final EntityId entityId;

    private final long version;

    public EntityIdVersion(EntityId entityId, long version) {
        this.entityId = entityId;
        this.version = version;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public long getVersion() {
        return version;
    }
}
