/*
 * Declares a metadata-aware facade over entity data. It loads entity classes by code or id and
 * creates, updates, replaces, deletes, counts and queries instances by id, business key or
 * condition. It also walks relations, replays versions and reads changelogs. Targets are named by
 * an IEntityClass, EntityId or EntityKey, and results come back as counts, ids, EntityInstance
 * values or DataCollection pages. Several write methods have overloads taking a Function from the
 * raw result type (CreateOneResult, UpdateOneResult, DeleteOneResult) to the method's own return
 * type.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta.service;

import com.xforceplus.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.xforceplus.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.xforceplus.ultraman.oqsengine.sdk.lock.LockConfig;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.xforceplus.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.xforceplus.ultraman.oqsengine.sdk.vo.DataCollection;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.ChangeVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityIdVersion;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.ixdadex.ultraman.oqsengine.sdk.business.meta.EntityKey;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 对元数据操作的封装
 */
public interface BusinessFacade {

    /**
     * id is a primitive long, so it can never be null.
     */
    Optional<EntityInstance> toEntityInstance(String objectName, long id, Map<String, Object> instanceMap);

    /**
     * 等同于代码中instance of
     */
    boolean isAssignableFrom(IEntityClass parent, IEntityClass child);

    /**
     * Exposes an EntityFacade alongside the wrapped methods declared here.
     */
    EntityFacade entity();

    /**
     * 加载元数据
     */
    IEntityClass load(String code);

    /**
     * Overload of load keyed by a boxed Long id instead of a code, so a null argument compiles
     * here.
     */
    IEntityClass load(Long id);

    /**
     * The created instance's id is returned as a boxed Long.
     */
    Long create(IEntityClass entityClass, Map<String, Object> instanceValues);

    /**
     * afterCreate maps a CreateOneResult to a Long, the same type this method returns.
     */
    Long create(IEntityClass entityClass, Map<String, Object> instanceValues, Function<CreateOneResult, Long> afterCreate);

    /**
     * 按照业务主键进行保存
     */
    Long saveByUniqueKey(EntityKey entityKey, Map<String, Object> instanceValues, boolean ignoreIfExists);

    /**
     * 业务键更新实例
     */
    Integer updateByKey(EntityKey entityKey, Map<String, Object> instanceValues);

    /**
     * 修改数据，采用元组形式，多的不改，少的不管
     * @param entityId 元数据标识
     * @param instanceValues 要修改的实例字段
     * @return 成功修改的数据行数，一般都是1
     */
    Integer updateById(EntityId entityId, Map<String, Object> instanceValues);

    /**
     * Same as the partial update above, with afterUpdate mapping an UpdateOneResult to the Integer
     * return type.
     */
    Integer updateById(EntityId entityId, Map<String, Object> instanceValues, Function<UpdateOneResult, Integer> afterUpdate);

    /**
     * 修改数据，采用全量替换形式
     * @param entityId 元数据标识
     * @param instanceValues 要修改的实例字段
     * @return 成功修改的数据行数，一般都是1
     */
    Integer replaceById(EntityId entityId, Map<String, Object> instanceValues);

    /**
     * 业务key方式全量替换逻辑
     */
    Integer replaceByKey(EntityKey entityKey, Map<String, Object> instanceValues);

    /**
     * Full-replace counterpart of the update overload, with the same afterUpdate shape.
     */
    Integer replaceById(EntityId entityId, Map<String, Object> instanceValues, Function<UpdateOneResult, Integer> afterUpdate);

    /**
     * 删除数据，带实走实，不带实走空气
     * @param entityId 元数据标识
     * @return 成功删除的数据行数，一般都1行
     */
    Integer deleteOne(EntityId entityId);

    /**
     * afterRemove maps a DeleteOneResult to the Integer return type.
     */
    Integer deleteOne(EntityId entityId, Function<DeleteOneResult, Integer> afterRemove);

    /**
     * Deletes by an ExpRel condition over a whole entity class rather than by a single id or key.
     */
    Integer deleteByCondition(IEntityClass entityClass, ExpRel expr);

    /**
     * 删除数据
     * @param entityKey 业务主键
     * @return 成功删除的数据行数，一般都1行
     */
    Integer deleteByKey(EntityKey entityKey);

    /**
     * 查询数据
     * @param entityId 元数据标识
     * @return 实例本身
     */
    Optional<EntityInstance> findOne(EntityId entityId);

    /**
     * 根据业务key来查询
     */
    Optional<EntityInstance> findOneByKey(EntityKey entityKey);

    /**
     * 无分页条件，一般用于加载映射关系的条件,目前还是分页方式实现
     * @param entityClass 类
     * @param expr 条件
     * @return 结果集合
     */
    DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel expr, boolean doTotal);

    /**
     * Overload of findByCondition without the doTotal flag.
     */
    DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel expr);

    /**
     * Counts instances of a class with no filter; count below takes an ExpRel condition.
     */
    Long countAll(IEntityClass entityClass);

    /**
     * 按照主实体和查询条件寻找从实体
     * @param entityInstance 主实体实例
     * @return EntityInstances
     */
    Iterator<EntityInstance> findAllByRelation(EntityInstance entityInstance, String relation, ExpRel expr);

    /**
     * Returns a DataCollection page bounded by ExpRange and ordered by ExpSort, instead of an
     * Iterator filtered by ExpRel.
     */
    DataCollection<EntityInstance> findAllByRelation(EntityInstance entityInstance, String relation, ExpRange range, ExpSort sort);

    /**
     * Counts related instances for the named relation, with no condition argument.
     */
    Long countAllByRelation(EntityInstance entityInstance, String relation);


    /**
     * Returns a bare EntityInstance rather than an Optional, unlike findOne and findOneByKey.
     */
    EntityInstance findOneByRelation(EntityInstance entityInstance, String relation);

    /**
     * Counts instances of a class that match the ExpRel condition.
     */
    Long count(IEntityClass entityClass, ExpRel expr);

    /**
     * 业务数据重放功能（只获取entityInstance可以屏蔽元数据变化）
     * @param phantom 是否回溯已经物理删除或者主数据已经不存在的历史数据
     */
    Optional<EntityInstance> replay(EntityIdVersion entityIdVersion, boolean phantom);

    /**
     * Lists ChangeVersion entries for one entity, one page at a time via page and pageSize, plus a
     * reverse flag.
     */
    List<ChangeVersion> changelogList(EntityId entityId, boolean reverse, int page, int pageSize);

    /**
     * Returns a Long-to-Long map for a batch of ids under one entity class id, passed as a
     * primitive long.
     */
    Map<Long, Long> changelogCount(long entityClassId, List<Long> ids);

    /**
     * 这种加锁需要参数顺序，随时有死锁风险
     */
    @Deprecated
    void tryLock(List<Long> ids, Consumer<List<Long>> action);

    /**
     * Overload of tryLock that also takes a LockConfig.
     */
    @Deprecated
    void tryLock(List<Long> ids, Consumer<List<Long>> action, LockConfig config);

    /**
     * Like tryLock, but the action is a Function and its T value is the return type.
     */
    @Deprecated
    <T> T tryLockGet(List<Long> ids, Function<List<Long>, T> action, LockConfig config);

    /**
     * Overload of tryLockGet without a LockConfig.
     */
    @Deprecated
    <T> T tryLockGet(List<Long> ids, Function<List<Long>, T> action);
}
