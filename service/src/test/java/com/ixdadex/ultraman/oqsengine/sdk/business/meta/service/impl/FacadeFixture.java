/*
 * Builds the shared setup that each test class extends: three entity classes, an EntityFacade
 * store registered with order and line, a context map handed to the facade through ContextService,
 * and a BusinessFacadeImpl wired to them. Tests steer behaviour by writing into context or calling
 * methods on store, and the facade sees those changes because it holds the same objects. The
 * helpers shorten creating orders and reading back ids and field values.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.xforceplus.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.xforceplus.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;
import com.xforceplus.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.EntityClassEngine;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.xforceplus.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.xforceplus.ultraman.oqsengine.sdk.vo.DataCollection;
import com.xforceplus.xplat.galaxy.framework.context.ContextService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * What the tests run on: the part's BusinessFacadeImpl over the stand-in store, with an order
 * class, its vipOrder child, and a line class, joined by the relation "order" (ONE2MANY from
 * order, MANY2ONE from line through the line's "order.id" field). Shared by both parts.
 */
abstract class FacadeFixture {

    /**
     * order has id 1, declares name and amount, and points at class id 2 through its ONE2MANY
     * relation.
     */
    final EntityClass order = new EntityClass(1, "order", null,
        List.of(new Relation("order", FieldLikeRelationType.ONE2MANY, 2)), "name", "amount");

    /**
     * vipOrder adds level on top of order's fields; it is not passed to the store, yet tests
     * create and find instances of it.
     */
    final EntityClass vipOrder = new EntityClass(3, "vipOrder", order, List.of(), "level");

    final EntityClass line = new EntityClass(2, "line", null,
        List.of(new Relation("order", FieldLikeRelationType.MANY2ONE, 1)), "sku", "qty", "order.id");

    /**
     * Mutable, so tests can set EXPECTED_VERSION or username before a call.
     */
    final Map<String, Object> context = new HashMap<>();

    final EntityFacade store = new EntityFacade(order, line);

    final BusinessFacade facade = facadeWith(new ContextService(context));

    /**
     * Builds a facade over store with the given context; every other collaborator is a new
     * instance, with ExecutionConfig built from false.
     */
    BusinessFacade facadeWith(ContextService contextService) {
        return new BusinessFacadeImpl(store, new EntityClassEngine(), new ProfileFetcher("default"),
            new ExecutionConfig(false), contextService, new RemoteMultiLockSynchronizer(), new OqsTransactionManager());
    }

    long newOrder(String name, int amount) {
        return facade.create(order, Map.of("name", name, "amount", amount));
    }

    EntityId orderId(long id) {
        return new EntityId(order, id);
    }

    static List<Long> ids(DataCollection<EntityInstance> page) {
        return page.getRows().stream().map(x -> x.id().getId()).collect(Collectors.toList());
    }

    static Object value(Optional<EntityInstance> instance, String field) {
        // A missing field reads as null, but an empty Optional throws NoSuchElementException from
        // get.
        return instance.get().getValue(field).orElse(null);
    }
}
