/*
 * Checks the facade's history operations: the changelog list with paging and ordering, change
 * counts per id, and replay of an instance at a past version. Each write through the fixture's
 * facade is expected to add one numbered version, starting at 1 on create. Each version is
 * commented with the kind of write and tagged with the username taken from the context.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.ixdadex.ultraman.oqsengine.sdk.business.meta.ChangeVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityIdVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class HistoryJobsTest extends FacadeFixture {

    /**
     * Projects one field out of each change, so a whole sequence can be compared in one
     * assertEquals.
     */
    private static <T> List<T> each(List<ChangeVersion> changes, Function<ChangeVersion, T> field) {
        return changes.stream().map(field).collect(Collectors.toList());
    }

    @Test
    void changelogListGivesTheChangesPaged() {
        // The username is read from the context at write time and stored with each change.
        context.put("username", "ann");
        long id = newOrder("a", 1);
        facade.updateById(orderId(id), Map.of("amount", 2));
        facade.replaceById(orderId(id), Map.of("name", "b"));
        // A second order adds changes under another id, and the list for id must not include them.
        newOrder("c", 1);
        List<ChangeVersion> all = facade.changelogList(orderId(id), false, 1, 10);
        assertEquals(List.of(1L, 2L, 3L), each(all, ChangeVersion::getVersion));
        assertEquals(List.of("create", "update", "replace"), each(all, ChangeVersion::getComment));
        assertEquals("ann", all.get(2).getUsername());
        // Page 2 of size 2 over three versions holds only the third, and true reverses the order
        // to newest first.
        assertEquals(List.of(3L), each(facade.changelogList(orderId(id), false, 2, 2), ChangeVersion::getVersion));
        assertEquals(List.of(3L, 2L, 1L), each(facade.changelogList(orderId(id), true, 1, 10), ChangeVersion::getVersion));
    }

    @Test
    void changelogCountCountsTheChangesOfEachId() {
        long a = newOrder("a", 1);
        long b = newOrder("b", 1);
        facade.updateById(orderId(a), Map.of("amount", 2));
        facade.deleteOne(orderId(a));
        // The delete counts as a change, so a has create, update and delete for 3, while b has
        // only its create.
        assertEquals(Map.of(a, 3L, b, 1L), facade.changelogCount(order.id(), List.of(a, b)));
    }

    @Test
    void replayGivesTheInstanceAsItWasAtAVersion() {
        long id = newOrder("a", 1);
        facade.updateById(orderId(id), Map.of("amount", 2));
        facade.deleteOne(orderId(id));
        // Replay still works after the delete, and version 1 holds the amount set on create.
        Optional<EntityInstance> first = facade.replay(new EntityIdVersion(orderId(id), 1), false);
        assertEquals(1, value(first, "amount"));
        assertSame(order, first.get().type());
        assertEquals(2, value(facade.replay(new EntityIdVersion(orderId(id), 2), false), "amount"));
        // A version that was never written gives an empty result.
        assertFalse(facade.replay(new EntityIdVersion(orderId(id), 9), false).isPresent());
    }
}
