/*
 * Provides the business-level data facade that turns synchronous calls into work on an
 * asynchronous EntityFacade: create, update, replace, delete and query entities by id, by business
 * key, by condition or by relation. Each facade call returns a CompletionStage of a vavr Either,
 * which the private get helper joins. The Right value is then mapped into EntityInstance objects,
 * and the Left value goes to a result handler, a log line or an exception. Entity classes are
 * loaded through the ProfileFetcher's profile, and every data call carries the map from the
 * optional ContextService. The tryLock methods run caller code while holding a RemoteMultiLock
 * over a list of ids, optionally inside a new transaction.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.GeneralRecord;
import com.xforceplus.ultraman.oqsengine.pojo.reader.record.Record;
import com.xforceplus.ultraman.oqsengine.pojo.utils.PropertyHelper;
import com.xforceplus.ultraman.oqsengine.sdk.ChangelogCountResponse;
import com.xforceplus.ultraman.oqsengine.sdk.ChangelogResponse;
import com.xforceplus.ultraman.oqsengine.sdk.exception.OptimizeConflictException;
import com.xforceplus.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.QueryOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.QueryResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.lock.LockConfig;
import com.xforceplus.ultraman.oqsengine.sdk.lock.RemoteMultiLock;
import com.xforceplus.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.xforceplus.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.xforceplus.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.xforceplus.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.xforceplus.ultraman.oqsengine.sdk.transactional.annotation.Propagation;
import com.xforceplus.ultraman.oqsengine.sdk.vo.DataCollection;
import com.xforceplus.xplat.galaxy.framework.context.ContextService;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.ChangeVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityIdVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityKey;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.GeneralEntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.ValueBasedEntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;

import io.opentracing.Tracer;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BusinessFacadeImpl implements BusinessFacade {

    /**
     * Logs under the BusinessFacade interface's name rather than this class's name.
     */
    private Logger logger = LoggerFactory.getLogger(BusinessFacade.class);

    /**
     * May be null because injection is optional; getContext then supplies an empty map.
     */
    private final ContextService contextService;

    private final ProfileFetcher fetcher;

    private final EntityFacade entityFacade;

    private final IEntityClassEngine engine;

    private ExecutionConfig config;

    /**
     * Optional injection; only the tryLock and tryLockGet paths that open a transaction use this,
     * so they need it to be present.
     */
    @Autowired(required = false)
    private OqsTransactionManager transactionManager;

    /**
     * Optional injection shared by every RemoteMultiLock built in the tryLock methods.
     */
    @Autowired(required = false)
    private RemoteMultiLockSynchronizer synchronizer;

    @Autowired
    private Tracer tracer;

    /**
     * Leaves synchronizer and transactionManager to field injection, so locking works only if the
     * container supplies them.
     */
    public BusinessFacadeImpl(EntityFacade entityFacade, IEntityClassEngine engine, ProfileFetcher fetcher,
                              ExecutionConfig config, @Autowired(required = false) ContextService contextService) {
        this.entityFacade = entityFacade;
        this.contextService = contextService;

        this.config = config;
        this.engine = engine;
        this.fetcher = fetcher;
    }

    /**
     * Sets the lock synchronizer and transaction manager directly, for use without field
     * injection.
     */
    public BusinessFacadeImpl(EntityFacade entityFacade, IEntityClassEngine engine, ProfileFetcher fetcher,
                              ExecutionConfig config, @Autowired(required = false) ContextService contextService,
                              RemoteMultiLockSynchronizer synchronizer,
                              OqsTransactionManager transactionManager) {
        this.entityFacade = entityFacade;
        this.contextService = contextService;

        this.config = config;
        this.engine = engine;
        this.fetcher = fetcher;

        this.synchronizer = synchronizer;
        this.transactionManager = transactionManager;
    }

    private Map<String, Object> getContext() {
        // Returns an empty map when no ContextService is present, so every facade call still gets
        // a non-null context.
        return Optional.ofNullable(contextService).map(ContextService::getAll).orElseGet(Collections::emptyMap);
    }

    /**
     * Blocks on the stage. On failure, join wraps the error in a CompletionException, so the cause
     * is rethrown to give callers the error raised by the facade.
     */
    private <T> T get(CompletionStage<T> completionStage) {
        try {
            return completionStage.toCompletableFuture().join();
        } catch (RuntimeException ex) {
            if (ex.getCause() != null) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Picks the entity class from the record's type id. If it equals this class's id or its
     * parent's id, the given class is used. If it equals a child's id, that child class is used. A
     * null id, zero, or an id that matches nothing falls back to a ValueBasedEntityInstance. For
     * example, typeId 5 with parent id 5 still yields an instance typed by the given class, not
     * the parent.
     */
    private EntityInstance toEntityInstance(Record record, IEntityClass iEntityClass) {
        Long typeId = record.getTypeId();
        if (typeId != null && typeId > 0) {
            if (typeId.equals(iEntityClass.id())) {
                return new GeneralEntityInstance(record, iEntityClass, this);
            } else if (iEntityClass.extendEntityClass() != null && typeId.equals(iEntityClass.extendEntityClass().id())) {
                return new GeneralEntityInstance(record, iEntityClass, this);
            } else if (iEntityClass.childEntityClasses() != null && !iEntityClass.childEntityClasses().isEmpty()) {
                Collection<IEntityClass> iEntityClasses = iEntityClass.childEntityClasses();
                Optional<IEntityClass> typeOp = iEntityClasses.stream().filter(entityClass -> typeId.equals(entityClass.id())).findFirst();
                if (typeOp.isPresent()) {
                    return new GeneralEntityInstance(record, typeOp.get(), this);
                }
            }
        }
        return new ValueBasedEntityInstance(record);
    }

    @Override
    public Optional<EntityInstance> toEntityInstance(String code, long id, Map<String, Object> data) {
        IEntityClass targetEntityClass = load(code);
        if (targetEntityClass != null) {
            // Builds the record from the class's fields, fills it from the map and then forces the
            // given id over whatever id the map holds.
            GeneralRecord generalRecord = new GeneralRecord(targetEntityClass.fields(), 0);
            generalRecord.fromMap(data);
            generalRecord.setId(id);
            return Optional.of(new GeneralEntityInstance(generalRecord, targetEntityClass, this));
        }
        return Optional.empty();
    }

    @Override
    public boolean isAssignableFrom(IEntityClass entityClassA, IEntityClass entityClassB) {
        if (entityClassB.id() == entityClassA.id()) {
            return true;
        }
        if (entityClassB.extendEntityClass() != null) {
            if (entityClassB.extendEntityClass().id() == entityClassA.id()) {
                return true;
            } else {
                // check all fathers of the described group
                IEntityClassGroup group = engine.describe(entityClassB, fetcher.getProfile(Collections.emptyMap()));
                return group.getFatherEntityClass().stream().anyMatch(x -> x.id() == entityClassA.id());
            }
        }
        return false;
    }

    @Override
    public EntityFacade entity() {
        return entityFacade;
    }

    @Override
    public IEntityClass load(String code) {
        // Uses the profile for an empty map and throws RuntimeException with the code when no
        // class matches.
        return entityFacade.loadByCode(code, fetcher.getProfile(Collections.emptyMap())).orElseThrow(
            () -> new RuntimeException("entityClass with code [" + code + "] not found"));
    }

    @Override
    public IEntityClass load(Long id) {
        // Looks the class up by the id's string form; a null id throws NullPointerException before
        // the lookup.
        return entityFacade.load(id.toString(), fetcher.getProfile(Collections.emptyMap())).orElseThrow(
            () -> new RuntimeException("entityClass with id [" + id + "] not found"));
    }

    @Override
    public Long create(IEntityClass entityClass, Map<String, Object> body) {

        // The default handler accepts HALF_SUCCESS as success and returns the id carried in the
        // failure result. Every other failure becomes a RuntimeException with the result's
        // message.
        return create(entityClass, body, (x) -> {
            if (x.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                return x.getId();
            }

            throw new RuntimeException(x.getMessage());
        });
    }

    @Override
    public Long create(IEntityClass entityClass, Map<String, Object> body, Function<CreateOneResult, Long> handler) {
        // A Right value is the new id. A Left value is passed to the handler, whose return value
        // becomes the result.
        return get(entityFacade.create(entityClass, body, getContext())).getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Long saveByUniqueKey(EntityKey entityKey, Map<String, Object> value, boolean ignoreIfExists) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        if (oneByKey.isPresent()) {
            if (!ignoreIfExists) {
                replaceById(oneByKey.get().id(), value);
            }
            return oneByKey.get().id().getId();
        } else {
            return create(entityKey.getSchema(), value);
        }
    }

    @Override
    public Integer updateByKey(EntityKey entityKey, Map<String, Object> body) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        // Returns 0 when no entity matches the key, without calling the update.
        return oneByKey.map(x -> updateById(x.id(), body)).orElse(0);
    }

    @Override
    public Integer replaceByKey(EntityKey entityKey, Map<String, Object> body) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        // Returns 0 when no entity matches the key, without calling the replace.
        return oneByKey.map(x -> replaceById(x.id(), body)).orElse(0);
    }

    @Override
    public Integer updateById(EntityId entityId, Map<String, Object> body) {

        logger.info("update {} by id {}", entityId.getiEntityClass().code(), entityId.getId());

        // Maps failures to a count: HALF_SUCCESS counts as one updated row, and NOT_FOUND gives 0.
        // CONFLICT raises OptimizeConflictException so callers can retry. Any other status becomes
        // a RuntimeException.
        return updateById(entityId, body, (x) -> {
            if (x.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                return 1;
            }
            // 剩下两个直接吧结果处理掉先

            if (x.getOriginCause() == ResultStatus.OriginStatus.NOT_FOUND) {
                return 0;
            }
            if (x.getOriginCause() == ResultStatus.OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            }

            throw new RuntimeException(x.getMessage());
        });
    }

    @Override
    public Integer updateById(EntityId entityId, Map<String, Object> body,
                              Function<UpdateOneResult, Integer> handler) {
        logger.info("update {} by id {}", entityId.getiEntityClass().code(), entityId.getId());
        // A Right value is the updated count; a Left value is the handler's return.
        return get(entityFacade.updateById(entityId.getiEntityClass(), entityId.getId(), body, getContext())).getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Integer replaceById(EntityId entityId, Map<String, Object> body) {

        // Uses the same failure mapping as updateById: HALF_SUCCESS gives 1, NOT_FOUND gives 0,
        // CONFLICT throws OptimizeConflictException and anything else throws RuntimeException.
        return replaceById(entityId, body, (x) -> {

            if (x.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                return 1;
            }

            if (x.getOriginCause() == ResultStatus.OriginStatus.NOT_FOUND) {
                return 0;
            }

            if (x.getOriginCause() == ResultStatus.OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            }

            throw new RuntimeException(x.getMessage());
        });
    }

    @Override
    public Integer replaceById(EntityId entityId, Map<String, Object> body, Function<UpdateOneResult, Integer> handler) {
        return get(entityFacade.replaceById(entityId.getiEntityClass(), entityId.getId(), body, getContext())).getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Integer deleteOne(EntityId entityId) {
        // Unlike update, HALF_SUCCESS has no case here, so a HALF_SUCCESS delete ends in a
        // RuntimeException. CONFLICT raises OptimizeConflictException, and NOT_FOUND returns 0.
        return deleteOne(entityId, (x) -> {

            if (x.getOriginCause() == ResultStatus.OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            }

            if (x.getOriginCause() == ResultStatus.OriginStatus.NOT_FOUND) {
                return 0;
            }

            throw new RuntimeException(x.getMessage());
        });
    }

    @Override
    public Integer deleteOne(EntityId entityId, Function<DeleteOneResult, Integer> handler) {
        return get(entityFacade.deleteOne(entityId.getiEntityClass(), entityId.getId(), getContext())).getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Integer deleteByCondition(IEntityClass entityClass, ExpRel expRel) {
        AtomicInteger counter = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);

        findByCondition(entityClass, expRel).getRows().forEach(
            (x) -> {

                try {
                    Integer retValue = deleteOne(x.id());
                    // Adds deleteOne's return, which is 0 for a row already gone, so vanished rows
                    // do not raise the total.
                    counter.addAndGet(retValue);

                } catch (Exception ex) {
                    logger.error("{}", ex);
                    failed.getAndIncrement();
                }
            }
        );

        return counter.get();
    }

    @Override
    public Integer deleteByKey(EntityKey entityKey) {
        // Optional.get throws NoSuchElementException when no entity matches the key, so this never
        // returns 0 for a missing key.
        return deleteOne(findOneByKey(entityKey).get().id());
    }

    @Override
    public Optional<EntityInstance> findOne(EntityId entityId) {

        // A Left value is logged and becomes an empty Optional; a Right value is mapped with the
        // id's own entity class.
        return get(entityFacade.findOneById(entityId.getiEntityClass(), entityId.getId(), getContext()))
            .map(x -> toEntityInstance(x, entityId.getiEntityClass()))
            .peekLeft(x -> logger.error("find one got error {}", x))
            .toJavaOptional();
    }

    @Override
    public Optional<EntityInstance> findOneByKey(EntityKey entityKey) {

        Map<String, Object> businessKey = entityKey.getBusinessKey();

        // Turns the business-key map into query conditions.
        ExpQuery expQuery = ExpFactory.createFrom(businessKey);

        // The schema reader comes from the key's entity class under the current context.
        ExpContext expContext = new ExpContext()
            .setSchema(entityFacade.getReader(entityKey.getSchema(), getContext()))
            .withContext(getContext());

        Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(expContext,
            ExpFactory.withRange(expQuery, new ExpRange(1, 10)), config.getLegacy()));
        // A failed query gives an empty Optional, and so does a result with zero rows.
        return dataCollections.map(x -> {
            Integer rowNum = x.getRowNum();
            // A rowNum above 1 means the key is not unique in the data; for example, rowNum 3 logs
            // a warning and still returns row 0.
            if (rowNum > 1) {
                logger.warn("expected one but return multi on {} with Map[{}]", entityKey.getSchema().code(), businessKey);
            }

            if (rowNum > 0) {
                Record record = x.getRows().get(0);
                return toEntityInstance(record, entityKey.getSchema());
            } else {
                return null;
            }
        }).toJavaOptional();
    }

    private DataCollection<EntityInstance> toEntityInstances(
        Either<QueryResult, DataCollection<Record>> dataCollections, IEntityClass entityClass) {

        List<EntityInstance> result = dataCollections.
            map(x -> x.getRows().stream().map(
                record -> toEntityInstance(record, entityClass)
            ).collect(Collectors.toList())).getOrElseThrow(x -> new RuntimeException(x.getMessage()));

        // Safe to call get here because getOrElseThrow above has already thrown for a Left. The
        // total keeps the query's rowNum, which can differ from the size of the row list.
        return new DataCollection<>(dataCollections.get().getRowNum(), result);
    }

    /**
     * Uses rowNum as the count, so a count query still goes through the normal query call, and a
     * Left becomes a RuntimeException.
     */
    private Long toCount(Either<QueryResult, DataCollection<Record>> dataCollections) {
        return dataCollections.
            map(x -> Long.valueOf(x.getRowNum())).
            getOrElseThrow(x -> new RuntimeException(x.getMessage()));
    }

    @Override
    public DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel expRel, boolean simplify) {
        // The flag goes into a new map holding the context entries, so the simplify key travels
        // only with this query.
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.putAll(getContext());
        contextMap.put("simplify", simplify);

        Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(entityClass,
            expRel, contextMap, config.getLegacy()));

        return toEntityInstances(dataCollections, entityClass);
    }

    @Override
    public DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel expRel) {
        // Passes the configured legacy flag through, the same as every other query in this class.
        Either<QueryResult, DataCollection<Record>> dataCollections =
            get(entityFacade.query(entityClass, expRel, getContext(), config.getLegacy()));

        return toEntityInstances(dataCollections, entityClass);
    }

    @Override
    public Long countAll(IEntityClass entityClass) {
        Either<QueryResult, DataCollection<Record>> dataCollections =
            get(entityFacade.query(entityClass, ExpFactory.EMPTY, getContext(), config.getLegacy()));

        return toCount(dataCollections);
    }

    @Override
    public Iterator<EntityInstance> findAllByRelation(EntityInstance entityInstance, String toManyRelationCode, ExpRel filter) {
        IEntityClass type = entityInstance.type();
        if (type == null) {
            // todo, throw exception
            return Collections.emptyIterator();
        }
        EntityId id = entityInstance.id();
        // Only ONE2MANY relations qualify; a relation with the right name but another type is
        // ignored.
        Optional<Relation> related = type.relations().stream().filter(x ->
            x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName())
                && x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();

        if (related.isPresent()) {

            Optional<IEntityClass> relatedEntityClassOp = entityFacade.getReader(type, getContext()).
                relatedEntityClass(related.get().getName());
            if (relatedEntityClassOp.isPresent()) {
                IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                ExpQuery newQuery = new ExpQuery();
                ExpField expId = ExpField.field("id");
                // Keeps the caller's projections and filters and adds the link condition on the
                // relation's id field. It also adds an id greater than 0 condition marked $id,
                // which the callback rewrites to move to the next page.
                newQuery.project(filter.getProjects()).filters(filter.getFilters()).
                    filters(
                        ExpCondition.call(ExpOperator.EQUALS,
                            ExpField.field(toManyRelationCode + ".id"), ExpValue.from(id.getId()))
                    ).filters(
                    ExpCondition.call("$id", ExpOperator.GREATER_THAN,
                        expId, ExpValue.from(0)))
                    .range(1, 1000);

                // Each time the facade calls back with a record, the $id-marked condition's
                // operands are replaced with the id field and that record's id. The next query
                // therefore asks only for ids greater than it.
                return entityFacade.queryIterate(relatedEntityClass, newQuery, (query, record) -> {
                    // 直接修改
                    query.mutateCondition(cond -> {
                        if ("$id".equals(cond.getMark())) {
                            List<ExpNode> expNodes = cond.getExpNodes();
                            // Clears and refills the operand list in place, so the marked
                            // condition keeps its operator and only its comparison value changes.
                            expNodes.clear();
                            expNodes.add(expId);
                            expNodes.add(ExpValue.fromSingle(record.getId()));
                        }
                    });
                    return query;
                }, (x) -> toEntityInstance(x, relatedEntityClass), getContext()).iterator();
            } else {
                return Collections.emptyIterator();
            }
        }

        return Collections.emptyIterator();
    }

    @Override
    @Deprecated
    public DataCollection<EntityInstance> findAllByRelation(EntityInstance entityInstance, String toManyRelationCode,
                                                            ExpRange page,
                                                            ExpSort sort) {
        // Returns one page of children, or up to 1000 rows when page is null. Unlike the iterator
        // form, an unresolved related class throws RuntimeException here instead of yielding an
        // empty result.
        IEntityClass type = entityInstance.type();
        if (type == null) {
            // todo, throw exception
            return DataCollection.empty();
        }

        EntityId id = entityInstance.id();
        Optional<Relation> related = type.relations().stream().filter(x ->
            x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName())
                && x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();

        if (related.isPresent()) {

            Optional<IEntityClass> relatedEntityClassOp = entityFacade.getReader(type, getContext()).
                relatedEntityClass(related.get().getName());
            if (relatedEntityClassOp.isPresent()) {
                IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                ExpQuery expQuery = new ExpQuery();
                // A null page or a null sort leaves the query's default in place.
                if (page != null) {
                    expQuery.setRange(page);
                }

                if (sort != null) {
                    expQuery.sort(sort);
                }

                expQuery.filters(ExpCondition.call(ExpOperator.EQUALS,
                    ExpField.field(toManyRelationCode + ".id"), ExpValue.from(id.getId())));

                // The range is applied again through withRange, falling back to 1 to 1000 rows
                // when no page was given.
                Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(relatedEntityClass,
                    ExpFactory.withRange(expQuery, page != null ? page : new ExpRange(1, 1000)), getContext(), config.getLegacy()));
                return toEntityInstances(dataCollections, relatedEntityClass);
            } else {
                throw new RuntimeException("Cannot find related entityClass");
            }
        }

        return DataCollection.empty();
    }

    @Override
    public Long countAllByRelation(EntityInstance entityInstance, String toManyRelationCode) {
        IEntityClass type = entityInstance.type();
        if (type == null) {
            // todo, throw exception
            logger.warn("Entity Type is missing or no such relation {}", toManyRelationCode);
            return 0L;
        }

        EntityId id = entityInstance.id();
        Optional<Relation> related = type.relations().stream().filter(x ->
            x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName())
                && x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();

        if (related.isPresent()) {

            Optional<IEntityClass> relatedEntityClassOp = entityFacade.getReader(type, getContext()).
                relatedEntityClass(related.get().getName());
            if (relatedEntityClassOp.isPresent()) {
                IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                ExpQuery expQuery = new ExpQuery();
                // The link field name comes from PropertyHelper from the relation code and id, not
                // from string concatenation as in the find methods.
                expQuery.filters(ExpCondition.call(ExpOperator.EQUALS,
                    ExpField.field(PropertyHelper.generateRelatedFieldName(toManyRelationCode, "id")),
                    ExpValue.from(id.getId())));

                Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(
                    relatedEntityClass,
                    expQuery,
                    getContext(),
                    config.getLegacy()));
                return toCount(dataCollections);
            } else {
                throw new RuntimeException("Cannot find related entityClass");
            }
        } else {
            logger.warn("Entity Type is missing or no such relation {}", toManyRelationCode);
        }

        return 0L;
    }

    @Override
    public EntityInstance findOneByRelation(EntityInstance entityInstance, String toOneRelationCode) {
        IEntityClass type = entityInstance.type();
        if (type == null) {
            // todo, throw exception
            return null;
        }

        Optional<Relation> related = type.relations().stream().filter(x -> (
            x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.MANY2ONE.getName()) ||
                x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2ONE.getName())
        ) && x.getName().equalsIgnoreCase(toOneRelationCode)).findAny();
        if (related.isPresent()) {

            Optional<IEntityClass> relatedEntityClassOp = entityFacade.getReader(type, getContext()).
                relatedEntityClass(related.get().getName());
            if (!relatedEntityClassOp.isPresent()) {
                throw new RuntimeException("Cannot find related entityClass");
            }

            IEntityClass relatedEntityClass = relatedEntityClassOp.get();

            // The foreign id is read as code.id from the instance's own values, so an instance
            // loaded without that field returns null.
            Optional<Object> value = entityInstance.getValue(toOneRelationCode + ".id");

            if (value.isPresent()) {
                Object idObj = value.get();
                Either<QueryOneResult, Record> recordE =
                    get(entityFacade.findOneById(relatedEntityClass, Long.parseLong(idObj.toString()), getContext()));

                // A Left value is logged and gives null instead of an exception.
                return recordE.map(e -> toEntityInstance(e, relatedEntityClass)).getOrElseGet(
                    x -> {
                        logger.error("Got error msg {}", x);
                        return null;
                    });
            }
        }

        return null;
    }

    @Override
    public Long count(IEntityClass entityClass, ExpRel expRel) {

        // Same as countAll, but filtered by the given condition; the count is the query's rowNum.
        return toCount(get(entityFacade.query(entityClass, expRel, getContext(), config.getLegacy())));
    }

    @Override
    public Optional<EntityInstance> replay(EntityIdVersion entityIdVersion, boolean onlySelf) {
        long objId = entityIdVersion.getEntityId().getId();
        long version = entityIdVersion.getVersion();
        IEntityClass entityClass = entityIdVersion.getEntityId().getiEntityClass();
        CompletionStage<Either<ResultStatus, Record>> replay = entityFacade.replay(objId, entityClass, version, onlySelf);
        return get(replay).map(x -> toEntityInstance(x, entityClass))
            .peekLeft(x -> logger.error("replay got error {}", x))
            .toJavaOptional();
    }

    @Override
    public List<ChangeVersion> changelogList(EntityId entityId, boolean onlySelf, int pageNo, int pageSize) {
        long objId = entityId.getId();
        long entityclassId = entityId.getiEntityClass().id();
        CompletionStage<Either<ResultStatus, List<ChangelogResponse>>> changelogList = entityFacade.getChangelogList(objId, entityclassId, onlySelf, pageNo, pageSize);
        return get(changelogList).map(x -> x.stream().map(cp -> {
            ChangeVersion changeVersion = new ChangeVersion();
            changeVersion.setComment(cp.getComment());
            changeVersion.setId(cp.getId());
            changeVersion.setSource(cp.getSource());
            changeVersion.setTimestamp(cp.getTimestamp());
            changeVersion.setUsername(cp.getUsername());
            changeVersion.setVersion(cp.getVersion());
            return changeVersion;
        }).collect(Collectors.toList())).getOrElseGet(x -> Collections.emptyList());
    }

    /**
     * ObjId, VersionCount
     */
    @Override
    public Map<Long, Long> changelogCount(long entityClassId, List<Long> ids) {

        // Counts changelog entries per object id for one entity class in a single call.
        CompletionStage<Either<ResultStatus, ChangelogCountResponse>> changelogCount = entityFacade.getChangelogCount(entityClassId, ids);

        Map<Long, Long> map = new HashMap<>();
        get(changelogCount).forEach(x -> x.getCountList().forEach(single ->
            map.put(single.getObjId(), single.getCount())));

        return map;
    }

    @Override
    public void tryLock(List<Long> ids, Consumer<List<Long>> consumer) {
        // Uses LockConfig.getDefault for the lock settings.
        tryLock(ids, consumer, LockConfig.getDefault());
    }

    /**
     * 尝试锁定目标的ids，执行consumer所包含的函数，结束后解锁.
     */
    @Override
    public void tryLock(List<Long> ids, Consumer<List<Long>> consumer, LockConfig config) {
        // When openTrans is set, lock, work and unlock all run inside a new REQUIRES_NEW
        // transaction, so the lock is released before that transaction completes. Any throwable,
        // including a RuntimeException from the consumer, comes back wrapped in a new
        // RuntimeException.
        if (config.getOpenTrans()) {
            try {
                transactionManager.transactionExecution(Propagation.REQUIRES_NEW, -1, "lock multi",
                    new Class[0], new Class[]{Exception.class}, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // A new lock object is built per call over the same id list that is
                            // handed to the consumer.
                            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
                            try {
                                lock.lock();
                                consumer.accept(ids);
                            } finally {
                                // Unlocking in finally releases the ids even when lock or the
                                // consumer throws.
                                lock.unlock();
                            }
                            return null;
                        }
                    });
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        } else {
            // Without a transaction, exceptions from the consumer propagate unwrapped, unlike the
            // transactional branch.
            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
            try {
                lock.lock();
                consumer.accept(ids);
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public <T> T tryLockGet(List<Long> ids, Function<List<Long>, T> mapper, LockConfig config) {
        // Same flow as tryLock, but the mapper's return value is passed back through the
        // transaction call. In this branch failures arrive wrapped in RuntimeException.
        if (config.getOpenTrans()) {
            try {
                return transactionManager.transactionExecution(Propagation.REQUIRES_NEW, -1, "lock multi",
                    new Class[0], new Class[]{Exception.class}, new Callable<T>() {
                        @Override
                        public T call() throws Exception {
                            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
                            try {
                                lock.lock();
                                return mapper.apply(ids);
                            } finally {
                                lock.unlock();
                            }
                        }
                    });
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        } else {
            // Without a transaction, the mapper's exceptions propagate as thrown, after the lock
            // is released in finally.
            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
            try {
                lock.lock();
                return mapper.apply(ids);
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public <T> T tryLockGet(List<Long> ids, Function<List<Long>, T> mapper) {
        // Uses LockConfig.getDefault for the lock settings.
        return tryLockGet(ids, mapper, LockConfig.getDefault());
    }
}
