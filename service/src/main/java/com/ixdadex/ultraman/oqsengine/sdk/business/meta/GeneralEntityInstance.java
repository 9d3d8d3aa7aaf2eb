/*
 * Binds a record to the entity class it was resolved to, so type() and therefore id() carry that
 * class instead of null. Field values still come straight from the record. BusinessFacadeImpl
 * creates one when a record's type id matches a class in the described group, or when an instance
 * is built from a map by class code.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

import com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.Record;

/**
 * An instance typed by its entity class.
 */
public class GeneralEntityInstance extends ValueBasedEntityInstance {

    private final IEntityClass entityClass;

    private final BusinessFacade businessFacade;

    public GeneralEntityInstance(Record record, IEntityClass entityClass, BusinessFacade businessFacade) {
        super(record);
        this.entityClass = entityClass;
        this.businessFacade = businessFacade;
    }

    @Override
    public IEntityClass type() {
        return entityClass;
    }
}
