/*
 * Every answer here is computed in memory while the object's monitor is held and comes back in a
 * future that is already completed, whereas the library's client asks the remote engine, and its
 * futures complete only when the engine replies.
 */
package com.xforceplus.ultraman.oqsengine.sdk.facade;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.xforceplus.ultraman.oqsengine.pojo.reader.EntityClassReader;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.GeneralRecord;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.Record;
import com.xforceplus.ultraman.oqsengine.sdk.ChangelogCountResponse;
import com.xforceplus.ultraman.oqsengine.sdk.ChangelogResponse;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.QueryOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.QueryResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.ResultStatus.OriginStatus;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.xforceplus.ultraman.oqsengine.sdk.vo.DataCollection;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the entity store's client, with the store inside it: the instances of the classes
 * it is made with (their children included) live in memory, each write is kept in a changelog.
 * Reads of a class also see the instances of its child classes; rows come in id order where no
 * sort is given. Of the call context it reads "username" and "source" into the changelog and
 * {@link #EXPECTED_VERSION}, which where present must equal the version of the instance written,
 * else the write answers CONFLICT. Profiles and the legacy flag change nothing here.
 */
public class EntityFacade {

    /**
     * Context key of the version that a write expects the instance to be at.
     */
    public static final String EXPECTED_VERSION = "expectedVersion";

    private static final String BUS_DOWN = "written, but the message bus is unavailable";

    private final Map<Long, IEntityClass> classes = new HashMap<>();

    private final TreeMap<Long, GeneralRecord> rows = new TreeMap<>();

    private final List<Tuple2<ChangelogResponse, GeneralRecord>> changes = new ArrayList<>();

    private long lastId;

    private boolean busAvailable = true;

    public EntityFacade(IEntityClass... entityClasses) {
        register(Arrays.asList(entityClasses));
    }

    private void register(Collection<IEntityClass> entityClasses) {
        for (IEntityClass entityClass : entityClasses) {
            classes.put(entityClass.id(), entityClass);
            register(entityClass.childEntityClasses());
        }
    }

    /**
     * Models the store's message bus: while it is unavailable, writes still land but answer
     * HALF_SUCCESS.
     */
    public synchronized void setBusAvailable(boolean busAvailable) {
        this.busAvailable = busAvailable;
    }

    public Optional<IEntityClass> loadByCode(String code, String profile) {
        return classes.values().stream().filter(c -> c.code().equals(code)).findFirst();
    }

    public Optional<IEntityClass> load(String id, String profile) {
        return Optional.ofNullable(classes.get(Long.valueOf(id)));
    }

    public EntityClassReader getReader(IEntityClass entityClass, Map<String, Object> context) {
        return new EntityClassReader(entityClass, classes);
    }

    public synchronized CompletionStage<Either<CreateOneResult, Long>> create(IEntityClass entityClass,
                                                                           Map<String, Object> body,
                                                                           Map<String, Object> context) {
        Optional<String> unknown = unknownField(entityClass, body.keySet());
        if (unknown.isPresent()) {
            return done(Either.left(new CreateOneResult(OriginStatus.FAILED, unknown.get(), null)));
        }
        long id = ++lastId;
        rows.put(id, log(record(entityClass, id, 1, body), context, "create"));
        return done(busAvailable ? Either.right(id) : Either.left(new CreateOneResult(OriginStatus.HALF_SUCCESS, BUS_DOWN, id)));
    }

    /**
     * Changes the given fields and keeps the others.
     */
    public synchronized CompletionStage<Either<UpdateOneResult, Integer>> updateById(IEntityClass entityClass, long id,
                                                                                  Map<String, Object> body,
                                                                                  Map<String, Object> context) {
        return write(entityClass, id, body, context, "update", UpdateOneResult::new);
    }

    /**
     * Replaces all fields: those not given are left empty.
     */
    public synchronized CompletionStage<Either<UpdateOneResult, Integer>> replaceById(IEntityClass entityClass, long id,
                                                                                   Map<String, Object> body,
                                                                                   Map<String, Object> context) {
        return write(entityClass, id, body, context, "replace", UpdateOneResult::new);
    }

    public synchronized CompletionStage<Either<DeleteOneResult, Integer>> deleteOne(IEntityClass entityClass, long id,
                                                                                 Map<String, Object> context) {
        return write(entityClass, id, Collections.emptyMap(), context, "delete", DeleteOneResult::new);
    }

    public synchronized CompletionStage<Either<QueryOneResult, Record>> findOneById(IEntityClass entityClass, long id,
                                                                                 Map<String, Object> context) {
        GeneralRecord record = find(entityClass, id);
        return done(record != null ? Either.right(record)
            : Either.left(new QueryOneResult(OriginStatus.NOT_FOUND, notFound(entityClass, id))));
    }

    /**
     * The rows of the class that meet every condition, sorted and paged as the query says (all of
     * them where it has no range), with the count of all that meet them. A condition on a field the
     * class does not have answers FAILED.
     */
    public synchronized CompletionStage<Either<QueryResult, DataCollection<Record>>> query(IEntityClass entityClass,
                                                                                        ExpRel query,
                                                                                        Map<String, Object> context) {
        return done(select(entityClass, query));
    }

    public CompletionStage<Either<QueryResult, DataCollection<Record>>> query(IEntityClass entityClass, ExpRel query,
                                                                           Map<String, Object> context, boolean legacy) {
        return query(entityClass, query, context);
    }

    public CompletionStage<Either<QueryResult, DataCollection<Record>>> query(ExpContext context, ExpRel query) {
        return query(context.getSchema().getEntityClass(), query, context.getContext());
    }

    public CompletionStage<Either<QueryResult, DataCollection<Record>>> query(ExpContext context, ExpRel query,
                                                                           boolean legacy) {
        return query(context, query);
    }

    /**
     * Runs the query and maps its rows; after each full page, asks next for the query of the next
     * page, handing it that page's last record, until a page comes back short.
     */
    public synchronized <T> Iterable<T> queryIterate(IEntityClass entityClass, ExpQuery query,
                                                     BiFunction<ExpQuery, Record, ExpQuery> next,
                                                     Function<Record, T> mapper, Map<String, Object> context) {
        List<T> all = new ArrayList<>();
        ExpQuery current = query;
        while (true) {
            List<Record> page = select(entityClass, current)
                .getOrElseThrow(failure -> new IllegalArgumentException(failure.getMessage())).getRows();
            page.forEach(record -> all.add(mapper.apply(record)));
            if (current.getRange() == null || page.size() < current.getRange().getPageSize()) {
                return all;
            }
            current = next.apply(current, page.get(page.size() - 1));
        }
    }

    /**
     * The instance as the changelog holds it at that version.
     */
    public synchronized CompletionStage<Either<ResultStatus, Record>> replay(long objId, IEntityClass entityClass,
                                                                          long version, boolean onlySelf) {
        return done(changes.stream().map(Tuple2::_2)
            .filter(r -> r.getId() == objId && r.getVersion() == version && isOf(r, entityClass)).findFirst()
            .<Either<ResultStatus, Record>>map(Either::right).orElseGet(() -> Either.left(
                new ResultStatus(OriginStatus.NOT_FOUND, "no version [" + version + "] of [" + objId + "]"))));
    }

    public CompletionStage<Either<ResultStatus, Record>> replay(long objId, IEntityClassGroup group, long version,
                                                             boolean onlySelf) {
        return replay(objId, group.getEntityClass(), version, onlySelf);
    }

    /**
     * One page of an instance's changelog, oldest first, or newest first where reversed. Ids are
     * unique across classes, so the class id narrows nothing.
     */
    public synchronized CompletionStage<Either<ResultStatus, List<ChangelogResponse>>> getChangelogList(
        long objId, long entityClassId, boolean reverse, int pageNo, int pageSize) {
        List<ChangelogResponse> list = changes.stream().filter(c -> c._2.getId() == objId).map(Tuple2::_1)
            .collect(Collectors.toList());
        if (reverse) {
            Collections.reverse(list);
        }
        return done(Either.right(page(list, new ExpRange(pageNo, pageSize))));
    }

    public synchronized CompletionStage<Either<ResultStatus, ChangelogCountResponse>> getChangelogCount(
        long entityClassId, List<Long> ids) {
        return done(Either.right(new ChangelogCountResponse(ids.stream().map(id -> new ChangelogCountResponse.Count(id,
            changes.stream().filter(c -> c._2.getId() == id).count())).collect(Collectors.toList()))));
    }

    private <R> CompletionStage<Either<R, Integer>> write(IEntityClass entityClass, long id, Map<String, Object> body,
                                                          Map<String, Object> context, String operation,
                                                          BiFunction<OriginStatus, String, R> failure) {
        GeneralRecord old = find(entityClass, id);
        if (old == null) {
            return done(Either.left(failure.apply(OriginStatus.NOT_FOUND, notFound(entityClass, id))));
        }
        Object expected = context.get(EXPECTED_VERSION);
        if (expected != null && ((Number) expected).longValue() != old.getVersion()) {
            return done(Either.left(failure.apply(OriginStatus.CONFLICT,
                "[" + id + "] is at version " + old.getVersion() + ", not " + expected)));
        }
        IEntityClass type = classes.get(old.getTypeId());
        Optional<String> unknown = unknownField(type, body.keySet());
        if (unknown.isPresent()) {
            return done(Either.left(failure.apply(OriginStatus.FAILED, unknown.get())));
        }
        Map<String, Object> values = new HashMap<>("replace".equals(operation) ? Collections.emptyMap() : old.toMap());
        values.putAll(body);
        GeneralRecord record = log(record(type, id, old.getVersion() + 1, values), context, operation);
        if ("delete".equals(operation)) {
            rows.remove(id);
        } else {
            rows.put(id, record);
        }
        return done(busAvailable ? Either.right(1) : Either.left(failure.apply(OriginStatus.HALF_SUCCESS, BUS_DOWN)));
    }

    private Either<QueryResult, DataCollection<Record>> select(IEntityClass entityClass, ExpRel query) {
        Optional<String> unknown = unknownField(entityClass, query.getFilters().stream()
            .map(c -> ((ExpField) c.getExpNodes().get(0)).getName()).filter(name -> !"id".equals(name))
            .collect(Collectors.toList()));
        if (unknown.isPresent()) {
            return Either.left(new QueryResult(OriginStatus.FAILED, unknown.get()));
        }
        Comparator<Record> order = (a, b) -> 0;
        if (query.getSort() != null) {
            for (Map.Entry<String, Boolean> sort : query.getSort().getSorts().entrySet()) {
                Comparator<Record> byField = (a, b) -> compare(a.get(sort.getKey()).orElse(null), b.get(sort.getKey()).orElse(null));
                order = order.thenComparing(sort.getValue() ? byField : byField.reversed());
            }
        }
        List<Record> matches = rows.values().stream()
            .filter(r -> isOf(r, entityClass) && query.getFilters().stream().allMatch(c -> meets(r, c)))
            .sorted(order).collect(Collectors.toList());
        return Either.right(new DataCollection<>(matches.size(),
            query.getRange() == null ? matches : page(matches, query.getRange())));
    }

    private static boolean meets(Record record, ExpCondition condition) {
        Object value = record.get(((ExpField) condition.getExpNodes().get(0)).getName()).orElse(null);
        if (value == null) {
            return false;
        }
        int compared = compare(value, ((ExpValue) condition.getExpNodes().get(1)).getValue());
        return condition.getOperator() == ExpOperator.EQUALS ? compared == 0 : compared > 0;
    }

    /**
     * Numbers compare as numbers, anything else as text; null comes first.
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static <T> List<T> page(List<T> all, ExpRange range) {
        return all.stream().skip((long) (range.getPageNo() - 1) * range.getPageSize()).limit(range.getPageSize())
            .collect(Collectors.toList());
    }

    private GeneralRecord find(IEntityClass entityClass, long id) {
        GeneralRecord record = rows.get(id);
        return record != null && isOf(record, entityClass) ? record : null;
    }

    /**
     * Whether the record's class is the given class or one of its descendants.
     */
    private boolean isOf(Record record, IEntityClass entityClass) {
        for (IEntityClass type = classes.get(record.getTypeId()); type != null; type = type.extendEntityClass()) {
            if (type.id() == entityClass.id()) {
                return true;
            }
        }
        return false;
    }

    private static Optional<String> unknownField(IEntityClass entityClass, Collection<String> names) {
        Set<String> known = entityClass.fields().stream().map(EntityField::name).collect(Collectors.toSet());
        return names.stream().filter(name -> !known.contains(name)).findFirst()
            .map(name -> "no field [" + name + "] in [" + entityClass.code() + "]");
    }

    private static String notFound(IEntityClass entityClass, long id) {
        return "no [" + entityClass.code() + "] with id [" + id + "]";
    }

    private static GeneralRecord record(IEntityClass type, long id, int version, Map<String, Object> values) {
        GeneralRecord record = new GeneralRecord(type.fields(), version);
        record.fromMap(values);
        record.setId(id);
        record.setTypeId(type.id());
        return record;
    }

    private GeneralRecord log(GeneralRecord snapshot, Map<String, Object> context, String operation) {
        changes.add(Tuple.of(new ChangelogResponse(changes.size() + 1, snapshot.getVersion(), System.currentTimeMillis(),
            Objects.toString(context.get("username"), null), Objects.toString(context.get("source"), null), operation),
            snapshot));
        return snapshot;
    }

    private static <T> CompletionStage<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }
}
