/*
 * Implements business-level entity operations over EntityFacade: create, update, replace and
 * delete by id or business key, condition and relation queries, counts, replay, changelogs and
 * multi-id locks. Each remote call returns a CompletionStage of an Either. get blocks on it, and a
 * Left goes to a per-call handler that maps its status to a count, an id or an exception. Returned
 * records become EntityInstance objects by matching their type id against the class group that
 * IEntityClassEngine describes, falling back to ValueBasedEntityInstance. Key-based writes look
 * the row up first and then act on its id.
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

/**
 * Business-level facade over EntityFacade. It blocks on each async call and turns Either failures
 * into return codes or exceptions through per-call handlers.
 */
public class BusinessFacadeImpl implements BusinessFacade {


    /**
     * Logs under the BusinessFacade interface name, not under this class.
     */
    private Logger logger = LoggerFactory.getLogger(BusinessFacade.class);

    /**
     * May be null, because injection is optional. getContext covers that case.
     */
    private final ContextService contextService;

    /**
     * Builds the profile passed to the engine and to class loading. The load methods and
     * isAssignableFrom use an empty context, while the query paths use the caller's context.
     */
    private final ProfileFetcher fetcher;

    private final EntityFacade entityFacade;

    /**
     * Describes a class together with its fathers and children. toEntityInstance uses that group
     * to pick the class each record gets.
     */
    private final IEntityClassEngine engine;

    private ExecutionConfig config;

    /**
     * Field-injected and optional. It is read only by tryLock and tryLockGet when the lock config
     * has openTrans set.
     */
    @Autowired(required = false)
    private OqsTransactionManager transactionManager;

    /**
     * Optional. Only the lock methods use it, and it is passed straight into RemoteMultiLock.
     */
    @Autowired(required = false)
    private RemoteMultiLockSynchronizer synchronizer;

    @Autowired
    private Tracer tracer;


    /**
     * Leaves synchronizer and transactionManager to field injection. contextService may be null,
     * and getContext then yields an empty map.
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
     * Sets every collaborator directly, including the two lock-related ones that the first
     * constructor leaves to field injection.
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

    /**
     * Reads the context again on every call, so a single operation such as findOne fetches it more
     * than once.
     */
    private Map<String, Object> getContext() {
        // With no ContextService, every call gets an immutable empty map.
        return Optional.ofNullable(contextService).map(ContextService::getAll).orElseGet(
                () -> Collections.emptyMap());
    }

    /**
     * join() wraps a failure in a CompletionException. Rethrowing its cause gives callers the
     * exception the facade actually raised. A failure with no cause is rethrown as it is.
     */
    private <T> T get(CompletionStage<T> completionStage) {
        try {
            // join blocks the calling thread until the facade's future completes.
            return completionStage.toCompletableFuture().join();
        } catch (RuntimeException ex) {
            if (ex.getCause() != null) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw ex;
            }
        }
    }


    //  根据entityClass制作GeneralEntityInstance
    /**
     *   当Master结构不适应的时候，新增的保护区域。
     *   GeneralEntityInstance的取值会依赖于EntityClass。
     *   当EntityClass是Value-based的时候，此处会产生Exception，需要使用EntityInstance实现，来提供不完全的实体。
     */
    private EntityInstance toEntityInstance(Record record, IEntityClassGroup group) {
        // The record's type id decides which class in the group the instance is typed by. The root
        // is checked first, then the fathers, then the children.
        Long typeId = record.getTypeId();
        // A null, zero or negative type id skips all matching and yields a value-based instance.
        if (typeId != null && typeId > 0) {
            //  这里需要检测具体的typeid 是 当前ClassGroup的哪一个层级。
            //  EntityClassGroup为使用IQL时候的一个包装对象，存储了所有可能存在的schema。
            if (typeId.equals(group.getEntityClass().id())) {
                //  根级直接返回，即使其是一个空对象。
                return new GeneralEntityInstance(record, group.getEntityClass(), this);
            }
            //  如果有父级，且能够找到对应父集
            if (!group.getFatherEntityClass().isEmpty() && group.getFatherEntityClass().stream().anyMatch(parent -> typeId.equals(parent.id()))) {
                // anyMatch has just confirmed a match, so get() on the found parent cannot be
                // empty.
                Optional<IEntityClass> firstParent = group.getFatherEntityClass().stream().filter(parent -> typeId.equals(parent.id())).findFirst();
                return new GeneralEntityInstance(record, firstParent.get(), this);
            }
            //  如果有子集，且能够找到对应的子集
            if (!group.getChildrenEntityClass().isEmpty() && group.getChildrenEntityClass().stream().anyMatch(child -> typeId.equals(child.id()))) {
                Optional<IEntityClass> firstChild = group.getChildrenEntityClass().stream().filter(child -> typeId.equals(child.id())).findFirst();
                // Children are checked last. For example, if type id 12 is neither the root nor a
                // father but is a child, the instance gets that child class. Any other id falls
                // through to the value-based instance.
                return new GeneralEntityInstance(record, firstChild.get(), this);
            }
        }
        //  未发现则按照 ValueBasedEntityInstance实现
        return new ValueBasedEntityInstance(record);
    }

    /**
     * Builds the instance locally from the map over the loaded class's fields, with no remote
     * fetch of the row. load throws when the code is unknown.
     */
    @Override
    public Optional<EntityInstance> toEntityInstance(String code, long id, Map<String, Object> data) {
        //   TODO throw exception
        IEntityClass targetEntityClass = load(code);
        if (targetEntityClass != null) {
            GeneralRecord generalRecord = new GeneralRecord(targetEntityClass.fields(), 0);
            generalRecord.fromMap(data);
            // setId runs after fromMap, so the id argument wins over any id present in data.
            generalRecord.setId(id);
            return Optional.of(new GeneralEntityInstance(generalRecord,
                targetEntityClass, this));
        }
        return Optional.empty();
    }

    /**
     * B counts as assignable to A when the ids are equal, when B's direct extend class has A's id,
     * or when A's id appears among the father classes of B's described group. For example, with A
     * id 7 and B id 9 extending class 8, the first two checks fail, and the answer rests on
     * whether 7 is among those fathers.
     */
    @Override
    public boolean isAssignableFrom(IEntityClass entityClassA, IEntityClass entityClassB) {

        if (entityClassB.id() == entityClassA.id()) {
            return true;
        }

        if (entityClassB.extendEntityClass() != null) {
            if (entityClassB.extendEntityClass().id() == entityClassA.id()) {
                return true;
            }

            // The profile is built from an empty context, not the caller's context.
            IEntityClassGroup group = engine.describe(entityClassB, fetcher.getProfile(Collections.emptyMap()));

            //  检索所有的parent id是否除AB
            return group.getFatherEntityClass().stream().anyMatch(x -> x.id() == entityClassA.id());
        } else {
            // With no extend class, only identical ids are assignable.
            return false;
        }
    }

    //entity method
    @Override
    public EntityFacade entity() {
        // Exposes the wrapped EntityFacade directly, so calls made through it skip the handlers
        // used here.
        return this.entityFacade;
    }

    @Override
    public IEntityClass load(String code) {
        // Looks the class up by code under an empty-context profile and throws instead of
        // returning empty when nothing matches.
        return entityFacade.loadByCode(code, fetcher.getProfile(Collections.emptyMap())).orElseThrow(
            () -> new RuntimeException("entityClass with code [" + code + "] not found"));
    }

    @Override
    public IEntityClass load(Long id) {
        // Same lookup, keyed by the id's decimal string. A null id fails at toString.
        return entityFacade.load(id.toString(), fetcher.getProfile(Collections.emptyMap())).orElseThrow(
            () -> new RuntimeException("entityClass with id [" + id + "] not found"));
    }

    @Override
    public Long create(IEntityClass entityClass,
                       Map<String, Object> body) {
        // Default handler: a Left whose origin cause is HALF_SUCCESS still yields the id it
        // carries. Any other failure throws with the result's message.
        return create(entityClass, body, x -> {
            //  此处有RPC层的细节问题，Ultraman因为存在消息总线的原因，可能出现不一致状态的情况。
            if (x.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                return x.getId();
            } else {
                throw new RuntimeException(x.getMessage());
            }
        });
    }

    @Override
    public Long create(IEntityClass entityClass,
                       Map<String, Object> body,
                       Function<CreateOneResult, Long> handler) {
        // A Right holds the new id. The handler runs only on a Left, and its return value becomes
        // the result, so a handler can either accept a failure or throw.
        return get(entityFacade.create(entityClass,
            body,
            getContext()))
            .getOrElseGet(x -> handler.apply(x));
    }


    @Override
    public Long saveByUniqueKey(EntityKey entityKey,
                                Map<String, Object> value,
                                boolean ignoreIfExists) {
        // The lookup and the write are two separate remote calls.
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        if (oneByKey.isPresent()) {
            //  存在，则执行update或者ignore。
            if (!ignoreIfExists) {
                // Overwrites the whole row with value. The count returned by replace is discarded.
                replaceById(oneByKey.get().id(), value);
            }
            // The id comes from the lookup, so it is returned even when replace reported 0.
            return oneByKey.get().id().getId();
            //  不存在，则走create
        } else {
            // Only value is sent on create. The key map is not merged into it.
            return create(entityKey.getSchema(), value);
        }
    }

    @Override
    public Integer updateByKey(EntityKey entityKey, Map<String, Object> body) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        // Returns 0 when the key matches no row, and otherwise the count from the default
        // updateById status mapping.
        return oneByKey.map(x -> updateById(x.id(), body)).orElse(0);
    }

    @Override
    public Integer replaceByKey(EntityKey entityKey, Map<String, Object> body) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        // Same shape as updateByKey, but the matched row is replaced instead of patched.
        return oneByKey.map(x -> replaceById(x.id(), body)).orElse(0);
    }


    @Override
    public Integer updateById(EntityId entityId, Map<String, Object> body) {
        // The class on the id must be non-null here, since its code is logged. The handler
        // overload logs the same line again, so each default update writes it twice.
        logger.info("update {} by id {}", entityId.getiEntityClass().code(), entityId.getId());
        // Status mapping: HALF_SUCCESS counts as 1, NOT_FOUND as 0, CONFLICT throws
        // OptimizeConflictException, and anything else throws RuntimeException.
        return updateById(entityId, body, x -> {
            //  此处有RPC层的细节问题，Ultraman因为存在消息总线的原因，可能出现不一致状态的情况。
            if (x.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                return 1;
            } else if (x.getOriginCause() == ResultStatus.OriginStatus.NOT_FOUND) {
                return 0;
            } else if (x.getOriginCause() == ResultStatus.OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            } else {
                throw new RuntimeException(x.getMessage());
            }
        });
    }

    @Override
    public Integer updateById(EntityId entityId,
                              Map<String, Object> body,
                              Function<UpdateOneResult, Integer> handler) {
        logger.info("update {} by id {}", entityId.getiEntityClass().code(), entityId.getId());
        // A Right holds the updated count. On a Left the handler decides.
        return get(entityFacade.updateById(entityId.getiEntityClass(),
            entityId.getId(),
            body,
            getContext()))
            .getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Integer replaceById(EntityId entityId, Map<String, Object> body) {
        // Same status mapping as updateById, without the logging.
        return replaceById(entityId, body, (x) -> {
            //  此处有RPC层的细节问题，Ultraman因为存在消息总线的原因，可能出现不一致状态的情况。
            if (x.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                return 1;
            } else if (x.getOriginCause() == ResultStatus.OriginStatus.NOT_FOUND) {
                return 0;
            } else if (x.getOriginCause() == ResultStatus.OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            } else {
                throw new RuntimeException(x.getMessage());
            }
        });
    }

    @Override
    public Integer replaceById(EntityId entityId, Map<String, Object> body, Function<UpdateOneResult, Integer> handler) {

        // Calls the facade's replace, not update. On a Left the handler decides the result.
        return get(entityFacade.replaceById(entityId.getiEntityClass(),
            entityId.getId(),
            body,
            getContext()))
            .getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Integer deleteOne(EntityId entityId) {
        return deleteOne(entityId, (x) -> {
            // Unlike update and replace, HALF_SUCCESS is not accepted here. It falls through to
            // the RuntimeException branch.
            if (x.getOriginCause() == ResultStatus.OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            } else if (x.getOriginCause() == ResultStatus.OriginStatus.NOT_FOUND) {
                // A missing row counts as zero deleted and does not throw.
                return 0;
            } else {
                throw new RuntimeException(x.getMessage());
            }
        });
    }

    @Override
    public Integer deleteOne(EntityId entityId, Function<DeleteOneResult, Integer> handler) {
        // A Right holds the deleted count. On a Left the handler decides.
        return get(entityFacade.deleteOne(entityId.getiEntityClass(),
            entityId.getId(),
            getContext()))
            .getOrElseGet(x -> handler.apply(x));
    }

    @Override
    public Integer deleteByCondition(IEntityClass entityClass, ExpRel expRel) {
        AtomicInteger counter = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        // Deletes one row at a time, only over the rows that a single findByCondition call
        // returns. Each delete runs on its own, and one that throws is logged and skipped without
        // stopping the rest.
        findByCondition(entityClass, expRel).getRows().forEach(x -> {
            try {
                Integer retValue = deleteOne(x.id());
                counter.addAndGet(retValue);
            } catch (Exception ex) {
                logger.error("{}", ex);
                failed.getAndIncrement();
            }
        });
        // The result is the sum of the per-row counts. For example, with 5 rows where one delete
        // throws and one reports NOT_FOUND, the result is 3.
        return counter.get();
    }

    @Override
    public Integer deleteByKey(EntityKey entityKey) {
        // Throws NoSuchElementException from Optional.get when no row matches the key.
        return deleteOne(findOneByKey(entityKey).get().id());
    }

    @Override
    public Optional<EntityInstance> findOne(EntityId entityId) {
        // The group is described first so that the fetched record can be typed as the root, a
        // father or a child class.
        IEntityClassGroup group = engine.describe(entityId.getiEntityClass(), fetcher.getProfile(getContext()));
        // A Left is logged and becomes an empty Optional.
        return get(entityFacade.findOneById(entityId.getiEntityClass(), entityId.getId(), getContext())).map(x -> toEntityInstance(x, group)).
            peekLeft(x -> logger.error("find one got error {}", x)).toJavaOptional();
    }

    @Override
    public Optional<EntityInstance> findOneByKey(EntityKey entityKey) {
        Map<String, Object> businessKey = entityKey.getBusinessKey();
        // Each key entry becomes a field condition in the query.
        ExpQuery expQuery = ExpFactory.createFrom(businessKey);
        ExpContext expContext = new ExpContext().setSchema(
            entityFacade.getReader(entityKey.getSchema(), getContext())).withContext(getContext());
        //  TODO 尝试检索多个，提升性能
        Either<QueryResult, DataCollection<Record>> dataCollections =
            get(entityFacade.query(expContext, ExpFactory.withRange(expQuery, new ExpRange(1, 10))));
        IEntityClassGroup group = engine.describe(entityKey.getSchema(), fetcher.getProfile(getContext()));

        return dataCollections.map(
            x -> {
                Integer rowNum = x.getRowNum();
                // rowNum is the reported total, so a key that matches 12 rows logs this warning
                // and still returns a row.
                if (rowNum > 1) {
                    logger.warn("expected one but return multi on {} with Map[{}]", entityKey.getSchema().code(), businessKey);
                }
                if (rowNum > 0) {
                    // No sort is set on this query, so with duplicates the row taken is whichever
                    // the query returns first.
                    Record record = x.getRows().get(0);
                    return toEntityInstance(record, group);
                }
                // Returns null for zero rows. toJavaOptional turns that into an empty Optional,
                // the same result as a failed query.
                return null;
            }
        ).toJavaOptional();
    }

    private DataCollection<EntityInstance> toEntityInstances(Either<QueryResult, DataCollection<Record>> dataCollections, IEntityClass entityClass) {
        // Describes the group under the caller's context, then types each row against it.
        IEntityClassGroup group = engine.describe(entityClass, fetcher.getProfile(getContext()));

        // A Left throws with its message before any row is converted.
        List<EntityInstance> result = dataCollections.map(
            x -> x.getRows().stream().map(record -> toEntityInstance(record, group)).collect(Collectors.toList())).getOrElseThrow(
            x -> new RuntimeException(x.getMessage()));
        // The row count comes from the query result, not from result.size(), so it can exceed the
        // rows on this page.
        return new DataCollection<>(dataCollections.get().getRowNum(), result);
    }

    private Long toCount(Either<QueryResult, DataCollection<Record>> dataCollections) {
        // The count is the query's reported row number. A Left becomes a RuntimeException carrying
        // its message.
        return dataCollections.map(
            x -> new Long(x.getRowNum())).getOrElseThrow(x -> new RuntimeException(x.getMessage()));
    }

    @Override
    public DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel expRel, boolean simplify) {
        // Copies the context into a new map before adding the flag, because getContext can return
        // an immutable empty map.
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.putAll(getContext());
        contextMap.put("simplify", simplify);
        Either<QueryResult, DataCollection<Record>> dataCollections =
            get(entityFacade.query(entityClass, expRel, contextMap));
        return toEntityInstances(dataCollections, entityClass);
    }

    @Override
    public DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel expRel) {

        // Passes the context unchanged, so no simplify entry is added.
        Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(entityClass, expRel, getContext()));
        return toEntityInstances(dataCollections, entityClass);
    }

    @Override
    public Long countAll(IEntityClass entityClass) {
        // Counts with ExpFactory.EMPTY as the condition, taking the total from the reported row
        // count.
        Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(entityClass, ExpFactory.EMPTY, getContext()));
        return toCount(dataCollections);
    }

    @Override
    public Iterator<EntityInstance> findAllByRelation(EntityInstance entityInstance, String toManyRelationCode, ExpRel filter) {
        // Returns an empty iterator when the instance has no type, when no ONE2MANY relation
        // matches the code case-insensitively, or when the related class cannot be resolved.
        IEntityClass type = entityInstance.type();
        if (type != null) {
            EntityId id = entityInstance.id();
            Optional<Relation> related = type.relations().stream().filter(x ->
                x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName()) &&
                    x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();

            if (related.isPresent()) {
                Optional<IEntityClass> relatedEntityClassOp = entityFacade
                    .getReader(type, getContext())
                    .relatedEntityClass(related.get().getName());
                if (relatedEntityClassOp.isPresent()) {
                    IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                    // Rows of the related class are typed against this group as the iterator
                    // yields them.
                    IEntityClassGroup group = engine.describe(relatedEntityClass, fetcher.getProfile(getContext()));
                    //  设计一个递归检索
                    ExpQuery newQuery = new ExpQuery();
                    // Keyset paging: every page asks for id > cursor, sorted by id ascending, at
                    // most 1000 rows. The cursor starts at 0 and moves forward to each record
                    // handed back. The "$id" mark is how the callback finds that one condition
                    // again, so the mark, the ascending id sort and this shared field node must
                    // stay together.
                    ExpField expId = ExpField.field("id");
                    //  将过滤和排序都继续下推
                    newQuery.project(filter.getProjects())
                        .filters(filter.getFilters())
                        .filters(ExpCondition.call(ExpOperator.EQUALS,
                            ExpField.field(toManyRelationCode + ".id"),
                            ExpValue.from(id.getId()))
                        ).filters(ExpCondition.call("$id", ExpOperator.GREATER_THAN,
                        expId,
                        ExpValue.from(0))
                    ).sort(ExpSort.init().withSort("id", "asc"))
                        .range(1, 1000);

                    // Only the filter's projections and conditions are carried into newQuery,
                    // together with the parent-id equality on "<code>.id". For example, relation
                    // "lines" on parent 42 filters lines.id = 42. The id sort and 1000-row range
                    // set above are the only ones applied.
                    return entityFacade.queryIterate(relatedEntityClass,
                        newQuery,
                        (query, record) -> {
                            if (record != null) {
                                // Rewrites the "$id" condition in place so the next page starts
                                // after this record. For example, if a page ends at id 5321, the
                                // next query uses id > 5321. The node order must stay field first,
                                // value second.
                                query.mutateCondition(cond -> {
                                    if ("$id".equals(cond.getMark())) {
                                        List<ExpNode> expNodes = cond.getExpNodes();
                                        //  第一个元素为field，第二个元素是value
                                        expNodes.clear();
                                        expNodes.add(expId);
                                        expNodes.add(ExpValue.fromSingle(record.getId()));
                                    }
                                });
                            }
                            // For a null record the query goes back unchanged.
                            return query;
                        }, x -> toEntityInstance(x, group), getContext()).iterator();
                } else {
                    return Collections.emptyIterator();
                }
            }
        }
        return Collections.emptyIterator();
    }

    @Override
    @Deprecated
    public DataCollection<EntityInstance> findAllByRelation(EntityInstance entityInstance,
                                                            String toManyRelationCode,
                                                            ExpRange page,
                                                            ExpSort sort) {
        IEntityClass type = entityInstance.type();
        // Unlike the iterator variant, an unresolved related class throws here instead of
        // returning empty.
        if (type != null) {
            EntityId id = entityInstance.id();
            Optional<Relation> related = type.relations().stream().filter(x ->
                x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName()) &&
                    x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();

            if (related.isPresent()) {
                Optional<IEntityClass> relatedEntityClassOp = entityFacade
                    .getReader(type, getContext())
                    .relatedEntityClass(related.get().getName());
                if (relatedEntityClassOp.isPresent()) {
                    IEntityClass relatedEntityClass = relatedEntityClassOp.get();

                    //  TODO 是否暂时无需分页？
                    ExpQuery expQuery = new ExpQuery();

                    // A null page leaves the range unset here, but the query call below then
                    // applies (1, 1000).
                    if (page != null) {
                        expQuery.setRange(page);
                    }

                    // A null sort leaves the related rows in query order.
                    if (sort != null) {
                        expQuery.sort(sort);
                    }
                    //  RelationField的filter。 主子结构下走ID
                    expQuery.filters(ExpCondition.call(ExpOperator.EQUALS,
                        ExpField.field(toManyRelationCode + ".id"),
                        ExpValue.from(id.getId())));

                    Either<QueryResult, DataCollection<Record>> dataCollections =
                        get(entityFacade.query(
                            relatedEntityClass,
                            ExpFactory.withRange(expQuery, page != null ? page : new ExpRange(1, 1000)),
                            getContext()));

                    // A failed query throws, and the row count is the query's reported total.
                    return toEntityInstances(dataCollections, relatedEntityClass);
                } else {
                    throw new RuntimeException("Cannot find related entityClass");
                }
            }
        }
        return DataCollection.empty();
    }

    @Override
    public Long countAllByRelation(EntityInstance entityInstance, String toManyRelationCode) {
        // Counts related rows with the same relation lookup as findAllByRelation, but builds the
        // field name through PropertyHelper instead of concatenating ".id".
        IEntityClass type = entityInstance.type();
        if (type != null) {
            EntityId id = entityInstance.id();
            Optional<Relation> related = type.relations().stream().filter(x ->
                x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName()) &&
                    x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();

            if (related.isPresent()) {
                Optional<IEntityClass> relatedEntityClassOp = entityFacade
                    .getReader(type, getContext())
                    .relatedEntityClass(related.get().getName());
                if (relatedEntityClassOp.isPresent()) {
                    IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                    ExpQuery expQuery = new ExpQuery();
                    //  RelationField的filter。 主子结构下走ID
                    expQuery.filters(ExpCondition.call(ExpOperator.EQUALS,
                        ExpField.field(PropertyHelper.generateRelatedFieldName(toManyRelationCode, "id")),
                        ExpValue.from(id.getId())));

                    Either<QueryResult, DataCollection<Record>> dataCollections = get(entityFacade.query(relatedEntityClass,
                        expQuery, getContext()));
                    // The count is the reported row number of an unranged query, and a Left
                    // throws.
                    return toCount(dataCollections);
                } else {
                    throw new RuntimeException("Cannot find related entityClass");
                }
            }
        }
        // A missing type or relation returns 0, while an unresolved related class throws above.
        logger.warn("Entity Type is missing or no such relation {}", toManyRelationCode);
        return 0L;
    }


    /**
     * Follows a MANY2ONE or ONE2ONE relation through the "<code>.id" value held on this instance.
     * Returns null, not an empty Optional, when the type, relation or value is missing, or when
     * the lookup fails. A missing related class throws.
     */
    @Override
    public EntityInstance findOneByRelation(EntityInstance entityInstance, String toOneRelationCode) {
        IEntityClass type = entityInstance.type();
        if (type != null) {
            Optional<Relation> related = type.relations().stream().filter(x ->
                (x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.MANY2ONE.getName()) ||
                    x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2ONE.getName())) &&
                    x.getName().equalsIgnoreCase(toOneRelationCode)).findAny();

            //  获取相关的类结构
            if (related.isPresent()) {
                Optional<IEntityClass> relatedEntityClassOp = entityFacade
                    .getReader(type, getContext())
                    .relatedEntityClass(related.get().getName());
                if (!relatedEntityClassOp.isPresent()) {
                    throw new RuntimeException("Cannot find related entityClass");
                }
                IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                //  尝试获取一个关联的id，得到后通过findOne获取EntityInstance

                Optional<Object> value = entityInstance.getValue(toOneRelationCode + ".id");
                // The group is described before the value check, so it is built even when the
                // instance holds no related id.
                IEntityClassGroup relatedGroup = engine.describe(relatedEntityClass, fetcher.getProfile(getContext()));

                if (value.isPresent()) {
                    // The id is parsed from the value's string form, so a non-numeric value throws
                    // NumberFormatException.
                    Object idObj = value.get();
                    Either<QueryOneResult, Record> recordE =
                        get(entityFacade.findOneById(relatedEntityClass, Long.parseLong(idObj.toString()), getContext()));
                    return recordE.map(e -> toEntityInstance(e, relatedGroup)).getOrElseGet(x -> {
                        logger.error("Got error msg {}", x);
                        return null;
                    });
                }
            }
        }
        return null;
    }

    @Override
    public Long count(IEntityClass entityClass, ExpRel expRel) {
        // Reported row count of the condition query. A Left throws with its message.
        return toCount(get(entityFacade.query(entityClass, expRel, getContext())));
    }

    @Override
    public Optional<EntityInstance> replay(EntityIdVersion entityIdVersion, boolean onlySelf) {
        // Rebuilds the instance as of the given version. onlySelf is passed straight through to
        // the facade.
        long objId = entityIdVersion.getEntityId().getId();
        long version = entityIdVersion.getVersion();
        IEntityClass entityClass = entityIdVersion.getEntityId().getiEntityClass();

        IEntityClassGroup group = engine.describe(entityClass, fetcher.getProfile(getContext()));
        // Unlike the query paths, this call sends no context map.
        CompletionStage<Either<ResultStatus, Record>> replay = entityFacade.replay(objId, group, version, onlySelf);
        // The replayed record is typed against the group of the id's class. A Left is logged and
        // becomes an empty Optional.
        return get(replay).map(x -> toEntityInstance(x, group)).
            peekLeft(x -> logger.error("replay got error {}", x)).toJavaOptional();
    }

    @Override
    public List<ChangeVersion> changelogList(EntityId entityId,
                                             boolean onlySelf,
                                             int pageNo,
                                             int pageSize) {
        long objId = entityId.getId();
        // The id's class must be non-null, since its id is sent as the class filter.
        long entityclassId = entityId.getiEntityClass().id();

        // pageNo and pageSize go to the facade unchanged.
        CompletionStage<Either<ResultStatus, List<ChangelogResponse>>> changelogList =
            entityFacade.getChangelogList(objId,
                entityclassId,
                onlySelf,
                pageNo,
                pageSize);

        // A failed changelog fetch yields an empty list, the same as an entity with no changes.
        return get(changelogList).map(
            x -> x.stream().map(cp -> {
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

    @Override
    public Map<Long, Long> changelogCount(long entityClassId, List<Long> ids) {
        CompletionStage<Either<ResultStatus, ChangelogCountResponse>> changelogCount =
            entityFacade.getChangelogCount(entityClassId, ids);
        // Keyed by object id. A duplicate object id keeps the last count put.
        Map<Long, Long> map = new HashMap<>();
        get(changelogCount).forEach(x ->
            x.getCountList().forEach(single ->
                map.put(single.getObjId(), single.getCount())));
        return map;
    }

    @Override
    public void tryLock(List<Long> ids, Consumer<List<Long>> consumer) {
        // Delegates with LockConfig.getDefault(). Whether a transaction opens depends on that
        // default's openTrans.
        this.tryLock(ids, consumer, LockConfig.getDefault());
    }

    /**
     * With openTrans, the lock is taken and released inside a new REQUIRES_NEW transaction that
     * rolls back on any Exception. transactionManager is optionally injected, so it must be
     * present when openTrans is set. Anything thrown, checked or not, reaches the caller wrapped
     * in a RuntimeException. Without openTrans, the lock is taken directly and exceptions from the
     * consumer propagate unwrapped.
     */
    @Override
    public void tryLock(List<Long> ids, Consumer<List<Long>> consumer, LockConfig config) {
        if (config.getOpenTrans()) {
            try {
                transactionManager.transactionExecution(Propagation.REQUIRES_NEW, -1, "lock multi",
                    new Class[0], new Class[]{Exception.class}, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // unlock sits in finally, so the lock is released before the
                            // transaction callback returns, whether or not the consumer throws.
                            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
                            try {
                                lock.lock();
                                consumer.accept(ids);
                            } finally {
                                lock.unlock();
                            }
                            return null;
                        }
                    });
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        } else {
            // A new lock object is made for each call. The finally block runs unlock even when
            // lock() itself throws.
            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
            try {
                lock.lock();
                consumer.accept(ids);
            } finally {
                lock.unlock();
            }
        }
    }


    /**
     * Same locking and transaction rules as tryLock, but it returns the mapper's result. In the
     * transactional branch that value passes back out through transactionExecution.
     */
    @Override
    public <T> T tryLockGet(List<Long> ids, Function<List<Long>, T> mapper, LockConfig config) {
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
                // Wraps every Throwable, including errors and unchecked exceptions, in a new
                // RuntimeException.
                throw new RuntimeException(throwable);
            }
        } else {
            RemoteMultiLock lock = new RemoteMultiLock(ids, synchronizer, config);
            try {
                lock.lock();
                // Without openTrans, exceptions from the mapper reach the caller unwrapped after
                // unlock runs.
                return mapper.apply(ids);
            } finally {
                lock.unlock();
            }
        }

    }

    @Override
    public <T> T tryLockGet(List<Long> ids, Function<List<Long>, T> mapper) {
        // Delegates with LockConfig.getDefault().
        return this.tryLockGet(ids, mapper, LockConfig.getDefault());
    }
}
