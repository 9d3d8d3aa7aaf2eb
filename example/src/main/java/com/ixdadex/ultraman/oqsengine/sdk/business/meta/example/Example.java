/*
 * Builds two linked entity classes, wires a BusinessFacadeImpl with every collaborator passed in,
 * then runs one fixed script against it. The script creates two orders and two lines, then updates
 * an order and looks it up by id and by key. It then counts, walks the "order" relation in both
 * directions, reads the changelog and a replay, does a locked update and deletes an order twice.
 * Later steps reuse ids returned by the creates, so the order of calls matters.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.example;

import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityIdVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityKey;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl.BusinessFacadeImpl;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.xforceplus.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.xforceplus.ultraman.oqsengine.sdk.lock.LockConfig;
import com.xforceplus.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.xforceplus.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.EntityClassEngine;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.xforceplus.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.xforceplus.xplat.galaxy.framework.context.ContextService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a few jobs of the impl module's BusinessFacadeImpl over the stand-in store in stubs/, and
 * prints what each returns: orders with lines, joined by the relation "order".
 */
public class Example {

    public static void main(String[] args) {
        // countAllByRelation and findAllByRelation only follow a ONE2MANY relation with the given
        // name, so this relation type is what lets those calls find the lines.
        EntityClass order = new EntityClass(1, "order", null,
            List.of(new Relation("order", FieldLikeRelationType.ONE2MANY, 2)), "name", "amount");
        // findOneByRelation only accepts MANY2ONE or ONE2ONE relations, and it reads the parent id
        // from the "order.id" value, which the line creates below fill in.
        EntityClass line = new EntityClass(2, "line", null,
            List.of(new Relation("order", FieldLikeRelationType.MANY2ONE, 1)), "sku", "qty", "order.id");
        Map<String, Object> context = new HashMap<>(Map.of("username", "example"));
        // The seven-argument constructor sets transactionManager and synchronizer directly;
        // tryLockGet needs them, and field injection only happens inside a container.
        BusinessFacade facade = new BusinessFacadeImpl(new EntityFacade(order, line), new EntityClassEngine(),
            new ProfileFetcher("default"), new ExecutionConfig(false), new ContextService(context),
            new RemoteMultiLockSynchronizer(), new OqsTransactionManager());

        // create returns the new id. Any failure other than HALF_SUCCESS throws, so a failed
        // create stops the script here.
        long first = facade.create(order, Map.of("name", "first", "amount", 100));
        long second = facade.create(order, Map.of("name", "second", "amount", 250));
        long pen = facade.create(line, Map.of("sku", "pen", "qty", 3, "order.id", first));
        facade.create(line, Map.of("sku", "ink", "qty", 1, "order.id", first));
        System.out.println("create: orders " + first + " and " + second + ", lines of order " + first);

        // A NOT_FOUND result prints 0 here, and CONFLICT throws OptimizeConflictException.
        System.out.println("updateById(second, amount 300): " + facade.updateById(new EntityId(order, second), Map.of("amount", 300)));
        // findOne turns failures into an empty Optional, so get() throws NoSuchElementException if
        // the order can't be read.
        EntityInstance firstOrder = facade.findOne(new EntityId(order, first)).get();
        System.out.println("findOne(first): name " + firstOrder.getValue("name").get());
        System.out.println("findOneByKey(name second): id "
            + facade.findOneByKey(new EntityKey(order, Map.of("name", "second"))).get().id().getId());
        // After the update the amounts are 100 and 300, so only the second order passes amount >
        // 200. countAll applies no filter and covers both orders.
        ExpQuery over200 = new ExpQuery().filters(ExpCondition.call(ExpOperator.GREATER_THAN, ExpField.field("amount"), ExpValue.from(200)));
        System.out.println("count(amount > 200): " + facade.count(order, over200) + " of " + facade.countAll(order));

        // The count filters lines on order.id equal to first, so it takes in both the pen and ink
        // lines.
        System.out.println("countAllByRelation(first, order): " + facade.countAllByRelation(firstOrder, "order"));
        // The iterator fetches up to 1000 lines per query. Each later query continues from id
        // greater than the last record passed to the callback.
        facade.findAllByRelation(firstOrder, "order", ExpFactory.EMPTY).forEachRemaining(x ->
            System.out.println("findAllByRelation(first, order): line " + x.id().getId() + " sku " + x.getValue("sku").get()));
        EntityInstance penLine = facade.findOne(new EntityId(line, pen)).get();
        // The pen line's order.id is first, so the first order's name prints. A null result here
        // would throw NullPointerException.
        System.out.println("findOneByRelation(pen, order): " + facade.findOneByRelation(penLine, "order").getValue("name").get());

        // A failed call returns an empty list, so nothing prints.
        facade.changelogList(new EntityId(order, second), false, 1, 10).forEach(x ->
            System.out.println("changelogList(second): version " + x.getVersion() + " " + x.getComment() + " by " + x.getUsername()));
        System.out.println("replay(second, version 1): amount "
            + facade.replay(new EntityIdVersion(new EntityId(order, second), 1), false).get().getValue("amount").get());

        // The mapper updates ids.get(1), the second order, while both ids are locked. Its update
        // count is the printed value.
        System.out.println("tryLockGet(first, second) in a transaction: " + facade.<Integer>tryLockGet(List.of(first, second),
            ids -> facade.updateById(new EntityId(order, ids.get(1)), Map.of("name", "locked")), new LockConfig(true, 1000)));
        System.out.println("deleteOne(second): " + facade.deleteOne(new EntityId(order, second)));
        // The order is already deleted, so a NOT_FOUND result makes deleteOne return 0 instead of
        // throwing.
        System.out.println("deleteOne(second) again: " + facade.deleteOne(new EntityId(order, second)));
    }
}
