/*
 * Exercises BusinessFacadeImpl, built by FacadeFixture, through its public operations: class
 * lookup, instance building, writes by id and by key, optimistic version checks, behaviour when
 * the store's bus is off, rejection of unknown fields, paged queries, counts and deletes by
 * condition. Each test writes through facade and then reads back through findOne, findByCondition
 * or countAll to check what was actually stored. JUnit builds a new test instance per method, so
 * each test starts with fresh fixture fields and an empty context.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityKey;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.xforceplus.ultraman.oqsengine.sdk.exception.OptimizeConflictException;
import com.xforceplus.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.xforceplus.ultraman.oqsengine.sdk.vo.DataCollection;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BusinessFacadeImplTest extends FacadeFixture {

    /**
     * Builds a query whose only filter is amount greater than the given value, so amountOver(6)
     * matches amounts 10 and 20 but not 5; callers chain range(...) onto it for paging.
     */
    private ExpQuery amountOver(int amount) {
        return new ExpQuery().filters(ExpCondition.call(ExpOperator.GREATER_THAN, ExpField.field("amount"), ExpValue.from(amount)));
    }

    @Test
    void loadFindsClassesByCodeAndIdAndRejectsUnknownCodes() {
        // Lookup works by code and by numeric id: line has id 2 in the fixture, so load(2L) must
        // return that exact object.
        assertSame(vipOrder, facade.load("vipOrder"));
        assertSame(line, facade.load(2L));
        // An unknown code throws, with the code quoted in brackets in the message.
        assertEquals("entityClass with code [none] not found",
            assertThrows(RuntimeException.class, () -> facade.load("none")).getMessage());
        // entity() hands back the same EntityFacade the facade was built with.
        assertSame(store, facade.entity());
    }

    @Test
    void toEntityInstanceBuildsFromTheMapWithTheGivenId() {
        // The explicit id 7 wins over the map's "id" entry of 99, and "x", which order does not
        // declare, is dropped rather than rejected.
        EntityInstance instance = facade.toEntityInstance("order", 7, Map.of("name", "a", "id", 99, "x", 1)).get();
        assertEquals(7, instance.id().getId());
        assertSame(order, instance.type());
        assertEquals("a", instance.getValue("name").get());
        assertFalse(instance.getValue("x").isPresent());
        // Building an instance writes nothing, so the store stays empty.
        assertEquals(0, facade.countAll(order));
    }

    @Test
    void isAssignableFromSeesItselfItsParentAndAllFathers() {
        // goldOrder is built locally with vipOrder as its parent, which gives a two-step chain up
        // to order.
        EntityClass goldOrder = new EntityClass(4, "goldOrder", vipOrder, List.of());
        assertTrue(facade.isAssignableFrom(order, order));
        assertTrue(facade.isAssignableFrom(order, vipOrder));
        assertTrue(facade.isAssignableFrom(order, goldOrder));
        // Assignability runs one way, from ancestor to descendant, and unrelated classes give
        // false.
        assertFalse(facade.isAssignableFrom(vipOrder, order));
        assertFalse(facade.isAssignableFrom(line, goldOrder));
    }

    @Test
    void createdInstancesAreFoundByIdWithTheirOwnClass() {
        long id = newOrder("a", 5);
        // vipOrder is created directly, yet below it is found through an order id and comes back
        // typed with its own class.
        long vipId = facade.create(vipOrder, Map.of("name", "v", "level", 2));
        assertEquals("a", value(facade.findOne(orderId(id)), "name"));
        assertSame(vipOrder, facade.findOne(orderId(vipId)).get().type());
        // The same numeric id under the wrong class finds nothing, so lookups are keyed by class
        // as well as by id.
        assertFalse(facade.findOne(new EntityId(line, id)).isPresent());
    }

    @Test
    void updateByIdChangesOnlyTheGivenFields() {
        long id = newOrder("a", 5);
        // updateById merges: it reports one changed instance, and the untouched name survives.
        assertEquals(1, facade.updateById(orderId(id), Map.of("amount", 6)));
        assertEquals("a", value(facade.findOne(orderId(id)), "name"));
        assertEquals(6, value(facade.findOne(orderId(id)), "amount"));
    }

    @Test
    void replaceByIdReplacesAllFields() {
        long id = newOrder("a", 5);
        // replaceById overwrites the whole record, so name, which is absent from the new map,
        // reads back as null.
        assertEquals(1, facade.replaceById(orderId(id), Map.of("amount", 6)));
        assertNull(value(facade.findOne(orderId(id)), "name"));
        assertEquals(6, value(facade.findOne(orderId(id)), "amount"));
    }

    @Test
    void deleteOneRemovesTheInstance() {
        long id = newOrder("a", 5);
        assertEquals(1, facade.deleteOne(orderId(id)));
        assertFalse(facade.findOne(orderId(id)).isPresent());
    }

    @Test
    void aMissingIdOrKeyGivesZeroOrEmpty() {
        // A key whose name matches no stored instance.
        EntityKey none = new EntityKey(order, Map.of("name", "none"));
        // Id 9 is never created in this test, so id and key writes report 0 and finds report empty
        // instead of throwing.
        assertEquals(0, facade.updateById(orderId(9), Map.of("amount", 1)));
        assertEquals(0, facade.replaceById(orderId(9), Map.of("amount", 1)));
        assertEquals(0, facade.deleteOne(orderId(9)));
        assertFalse(facade.findOne(orderId(9)).isPresent());
        assertEquals(0, facade.updateByKey(none, Map.of("amount", 1)));
        assertEquals(0, facade.replaceByKey(none, Map.of("amount", 1)));
        assertFalse(facade.findOneByKey(none).isPresent());
        // deleteByKey differs: a missing key surfaces as NoSuchElementException rather than 0.
        assertThrows(NoSuchElementException.class, () -> facade.deleteByKey(none));
    }

    @Test
    void aStaleVersionThrowsOptimizeConflict() {
        long id = newOrder("a", 5);
        // EXPECTED_VERSION in the context applies to every following write until it is changed; a
        // freshly created instance is at version 1, so 0 is stale.
        context.put(EntityFacade.EXPECTED_VERSION, 0);
        assertThrows(OptimizeConflictException.class, () -> facade.updateById(orderId(id), Map.of("amount", 6)));
        assertThrows(OptimizeConflictException.class, () -> facade.replaceById(orderId(id), Map.of("amount", 6)));
        assertThrows(OptimizeConflictException.class, () -> facade.deleteOne(orderId(id)));
        context.put(EntityFacade.EXPECTED_VERSION, 1);
        // Once the expected version matches the stored one, the same update succeeds.
        assertEquals(1, facade.updateById(orderId(id), Map.of("amount", 6)));
    }

    @Test
    void halfSuccessCountsAsDoneExceptForDelete() {
        // With the bus turned off, create, update and replace still return normally and their data
        // is readable, while delete throws.
        store.setBusAvailable(false);
        long id = newOrder("a", 5);
        assertEquals("a", value(facade.findOne(orderId(id)), "name"));
        assertEquals(1, facade.updateById(orderId(id), Map.of("amount", 6)));
        assertEquals(1, facade.replaceById(orderId(id), Map.of("amount", 7)));
        assertThrows(RuntimeException.class, () -> facade.deleteOne(orderId(id)));
        // The delete still took effect in the store despite the exception.
        assertFalse(facade.findOne(orderId(id)).isPresent());
    }

    @Test
    void aFailedWriteOrQueryThrowsItsMessage() {
        long id = newOrder("a", 5);
        // The message for an undeclared field passes through unchanged from create, update and
        // query alike; level belongs to vipOrder, not to order.
        assertEquals("no field [level] in [order]",
            assertThrows(RuntimeException.class, () -> facade.create(order, Map.of("level", 1))).getMessage());
        assertEquals("no field [level] in [order]",
            assertThrows(RuntimeException.class, () -> facade.updateById(orderId(id), Map.of("level", 1))).getMessage());
        assertEquals("no field [level] in [order]", assertThrows(RuntimeException.class, () -> facade.findByCondition(order,
            ExpFactory.createFrom(Map.of("level", 1)))).getMessage());
    }

    @Test
    void findOneByKeyGivesTheMatchingInstance() {
        newOrder("a", 5);
        long id = newOrder("b", 5);
        // Both instances share amount 5, so the name in the key decides which one is returned.
        assertEquals(id, facade.findOneByKey(new EntityKey(order, Map.of("name", "b", "amount", 5))).get().id().getId());
    }

    @Test
    void saveByUniqueKeyCreatesReplacesOrIgnores() {
        EntityKey key = new EntityKey(order, Map.of("name", "a"));
        // No instance has name a yet, so one is created with amount 1 and its id is returned.
        long id = facade.saveByUniqueKey(key, Map.of("name", "a", "amount", 1), false);
        // With true, the existing match is left as it is: the same id comes back and amount stays
        // 1.
        assertEquals(id, facade.saveByUniqueKey(key, Map.of("name", "a", "amount", 2), true));
        assertEquals(1, value(facade.findOne(orderId(id)), "amount"));
        // With false, the match is replaced wholesale, so amount, missing from the map, becomes
        // null, and no second instance appears.
        assertEquals(id, facade.saveByUniqueKey(key, Map.of("name", "a"), false));
        assertNull(value(facade.findOne(orderId(id)), "amount"));
        assertEquals(1, facade.countAll(order));
    }

    @Test
    void keyJobsActOnTheInstanceWithTheKey() {
        long id = newOrder("a", 5);
        EntityKey key = new EntityKey(order, Map.of("name", "a"));
        // Key jobs first locate the instance by name a and then act on it the way the id jobs do:
        // merge, full replace, delete.
        assertEquals(1, facade.updateByKey(key, Map.of("amount", 6)));
        assertEquals(6, value(facade.findOne(orderId(id)), "amount"));
        assertEquals(1, facade.replaceByKey(key, Map.of("name", "a")));
        assertNull(value(facade.findOne(orderId(id)), "amount"));
        assertEquals(1, facade.deleteByKey(key));
        assertEquals(0, facade.countAll(order));
    }

    @Test
    void findByConditionGivesAPageWithTheCountOfAllMatches() {
        newOrder("a", 5);
        long b = newOrder("b", 10);
        long vip = facade.create(vipOrder, Map.of("name", "v", "amount", 20));
        // Amounts over 6 match b (10) and the vipOrder instance (20); range(2, 1) yields only the
        // second match, while getRowNum still reports both.
        DataCollection<EntityInstance> page = facade.findByCondition(order, amountOver(6).range(2, 1));
        assertEquals(2, page.getRowNum());
        assertEquals(vip, page.getRows().get(0).id().getId());
        // Rows carry their concrete class, so a child instance found through the parent class is
        // typed vipOrder.
        assertSame(vipOrder, page.getRows().get(0).type());
        // The boolean overload without a range returns both matches, in creation order.
        assertEquals(List.of(b, vip), ids(facade.findByCondition(order, amountOver(6), true)));
    }

    @Test
    void countAndCountAllCountTheMatches() {
        newOrder("a", 5);
        newOrder("b", 10);
        facade.create(vipOrder, Map.of("name", "v", "amount", 20));
        // count ignores the range and counts every match; counting order includes its vipOrder
        // child, while counting vipOrder sees only its own instance.
        assertEquals(2, facade.count(order, amountOver(6).range(1, 1)));
        assertEquals(3, facade.countAll(order));
        assertEquals(1, facade.countAll(vipOrder));
    }

    @Test
    void deleteByConditionDeletesEachMatch() {
        long a = newOrder("a", 5);
        newOrder("b", 10);
        newOrder("c", 20);
        // Amounts 10 and 20 match, so two deletions are reported and only a remains;
        // ExpFactory.EMPTY matches everything.
        assertEquals(2, facade.deleteByCondition(order, amountOver(6)));
        assertEquals(List.of(a), ids(facade.findByCondition(order, ExpFactory.EMPTY)));
    }
}
