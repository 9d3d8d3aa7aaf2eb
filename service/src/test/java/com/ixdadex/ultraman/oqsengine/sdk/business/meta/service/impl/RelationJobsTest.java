/*
 * Checks the facade's relation lookups from an order to its lines and from a line back to its
 * order. It covers the iterator over all related rows, the paged and sorted listing with its
 * total, the count alone, the single related instance, the same calls on a facade made with null,
 * and the empty answers for an unknown relation or for an instance without a class. Lines point at
 * their order through the "order.id" value that newLine fills in.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityKey;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.ValueBasedEntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.GeneralRecord;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.xforceplus.ultraman.oqsengine.sdk.vo.DataCollection;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class RelationJobsTest extends FacadeFixture {

    private long newLine(long orderId, String sku, int qty) {
        return facade.create(line, Map.of("sku", sku, "qty", qty, "order.id", orderId));
    }

    private EntityInstance find(EntityId id) {
        // Assumes the instance exists; get fails on an empty result.
        return facade.findOne(id).get();
    }

    @Test
    void findAllByRelationYieldsEveryRelatedRowOnceOverSeveralPages() {
        long first = newOrder("a", 1);
        // A line of a second order, which must never show up among the first order's related rows.
        newLine(newOrder("b", 1), "x", 1);
        Set<Long> lines = new HashSet<>();
        // 1001 lines for one order, enough to span several pages of the iterator.
        for (int i = 0; i < 1001; i++) {
            lines.add(newLine(first, "x", i));
        }
        long other = newLine(first, "y", 1);
        lines.add(other);
        List<Long> seen = new ArrayList<>();
        facade.findAllByRelation(find(orderId(first)), "order", ExpFactory.EMPTY).forEachRemaining(x -> {
            assertSame(line, x.type());
            seen.add(x.id().getId());
        });
        // Size and set equality together show that each of the 1002 lines came back exactly once,
        // with no repeats across pages.
        assertEquals(1002, seen.size());
        assertEquals(lines, new HashSet<>(seen));
        // A filter on sku narrows the related rows to the single line with sku y.
        Iterator<EntityInstance> filtered = facade.findAllByRelation(find(orderId(first)), "order",
            ExpFactory.createFrom(Map.of("sku", "y")));
        assertEquals(other, filtered.next().id().getId());
        assertFalse(filtered.hasNext());
    }

    @Test
    void pagedFindAllByRelationTakesThePageAndTheSort() {
        long first = newOrder("a", 1);
        long a = newLine(first, "a", 1);
        long b = newLine(first, "b", 3);
        long c = newLine(first, "c", 2);
        newLine(newOrder("b", 1), "d", 9);
        EntityInstance instance = find(orderId(first));
        ExpSort byQty = ExpSort.init().withSort("qty", "desc");
        // Sorted by qty descending the lines are b (3), c (2), a (1), so page 1 of size 2 gives b
        // and c; the row count is still all 3 related lines, and the other order's line is
        // excluded.
        DataCollection<EntityInstance> page = facade.findAllByRelation(instance, "order", new ExpRange(1, 2), byQty);
        assertEquals(3, page.getRowNum());
        assertEquals(List.of(b, c), ids(page));
        assertEquals(List.of(a), ids(facade.findAllByRelation(instance, "order", new ExpRange(2, 2), byQty)));
        // With no range and no sort, all three come back in creation order.
        assertEquals(List.of(a, b, c), ids(facade.findAllByRelation(instance, "order", null, null)));
    }

    @Test
    void countAllByRelationCountsTheRelatedRows() {
        long first = newOrder("a", 1);
        newLine(first, "a", 1);
        newLine(first, "b", 1);
        newLine(newOrder("b", 1), "c", 1);
        assertEquals(2, facade.countAllByRelation(find(orderId(first)), "order"));
    }

    @Test
    void findOneByRelationFollowsTheRelatedId() {
        long first = newOrder("a", 1);
        EntityInstance withOrder = find(new EntityId(line, newLine(first, "a", 1)));
        EntityInstance found = facade.findOneByRelation(withOrder, "order");
        assertEquals(first, found.id().getId());
        assertSame(order, found.type());
        // A line created without order.id has no order to follow.
        assertNull(facade.findOneByRelation(find(new EntityId(line, facade.create(line, Map.of("sku", "b")))), "order"));
        // Asked from the order instance, the same relation gives null.
        assertNull(facade.findOneByRelation(find(orderId(first)), "order"));
        // Once the order is deleted, the line still names its id but the lookup gives null.
        facade.deleteOne(orderId(first));
        assertNull(facade.findOneByRelation(withOrder, "order"));
    }

    @Test
    void keyAndRelationLookupsWorkWithoutAContextService() {
        // The facade made with null must still answer every lookup below.
        BusinessFacade bare = facadeWith(null);
        long first = newOrder("a", 1);
        long a = newLine(first, "a", 1);
        EntityInstance instance = find(orderId(first));
        assertEquals(first, bare.findOneByKey(new EntityKey(order, Map.of("name", "a"))).get().id().getId());
        assertEquals(a, bare.findAllByRelation(instance, "order", ExpFactory.EMPTY).next().id().getId());
        assertEquals(List.of(a), ids(bare.findAllByRelation(instance, "order", null, null)));
        assertEquals(1, bare.countAllByRelation(instance, "order"));
        assertEquals(first, bare.findOneByRelation(find(new EntityId(line, a)), "order").id().getId());
    }

    @Test
    void noSuchRelationOrNoClassGivesNothing() {
        long first = newOrder("a", 1);
        newLine(first, "a", 1);
        assertNothingRelated(find(orderId(first)), "none");
        // A record with an id but no type id, wrapped directly, so the instance has no class to
        // take a relation from.
        GeneralRecord record = new GeneralRecord(order.fields(), 0);
        record.setId(first);
        assertNothingRelated(new ValueBasedEntityInstance(record), "order");
    }

    /**
     * All four relation lookups must give their empty answer: no rows, a zero row count, a zero
     * count and null.
     */
    private void assertNothingRelated(EntityInstance instance, String relation) {
        assertFalse(facade.findAllByRelation(instance, relation, ExpFactory.EMPTY).hasNext());
        assertEquals(0, facade.findAllByRelation(instance, relation, null, null).getRowNum());
        assertEquals(0, facade.countAllByRelation(instance, relation));
        assertNull(facade.findOneByRelation(instance, relation));
    }
}
