/*
 * Decides which analysis models may be upgraded and records upgrade requests in
 * faf_modelupgraderecord, with one header per analysis system and one entry row per model.
 * getCurrentEnableUpgradeModelIds starts from the non-v1 models and removes those whose entry rows
 * are waiting, running or succeeded. preExecuteUpgradeModel checks a requested system-to-models
 * map against that result, then creates or resets the entry rows in a single save.
 * cancelModelUpgrade first uses assertModelUpgradeStatus to confirm that every matching entry is
 * waiting or running, then marks the chosen entries cancelled. Records are keyed by system id, so
 * callers pass model ids grouped by system.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.ModelUpgradeStatusEnum;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.mservice.ModelCommonServiceHelper;

public class ModelUpgradeHelper {
    /**
     * 获取当前系统可升级的模型id
     *
     * @return key 系统id, value 可升级的模型id集合
     */
    public static Map<Long, List<Long>> getCurrentEnableUpgradeModelIds() {
        // 构建返回值Hashmap,系统和当前可升级模型
        Map<Long, List<Long>> ToUpgradeModelIdsGroupedBySystem = new HashMap<>();
        // 查询模型库中版本不为v1,存在租户表编码的分析模型
        QFilter versionFilter = new QFilter("version", "!=", "1");
        // Only models passing both this filter and the version filter are candidates.
        // getToBeUpgradedModelDys repeats the same pair, so validation and record creation work
        // from the same candidate set.
        QFilter tableNumberFilter = new QFilter("tablenumber", "!=", " ");

        // Each result row carries one model id and its system id, so a system with several models
        // appears once per model.
        DynamicObjectCollection oldVersionModelDys = QueryServiceHelper.query("pa_analysismodel", "id,analysis_system"
                , new QFilter[]{versionFilter, tableNumberFilter});
        // With no candidate models the record table is not queried at all, and the caller gets an
        // empty map.
        if (CollectionUtils.isEmpty(oldVersionModelDys)) {
            return ToUpgradeModelIdsGroupedBySystem;
        }
        // 这些模型默认都是可升级的，后续会根据目前正在升级的数据做减法,得到最终的模型
        // key 系统id  value 模型Ids
        Map<Long, List<Long>> oldVersionModelIdsGroupedBySystem = oldVersionModelDys.stream().collect(Collectors.groupingBy(
                dy -> dy.getLong("analysis_system"), Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList())));

        // 查询模型升级记录情况,取出所有状态(新增、进行中、成功)的模型,这些状态的模型不能重复升级
        QFilter statusFilter = new QFilter("entryentity.upgradestatus", "in"
                , new String[]{ModelUpgradeStatusEnum.TO_UPGRADE.getCode()
                , ModelUpgradeStatusEnum.UPGRADING.getCode()
                , ModelUpgradeStatusEnum.SUCCESS.getCode()});
        // Selecting an entry field returns one row per matching entry, not per header. A system
        // with three occupied models gives three rows that share the same anasystem.
        DynamicObjectCollection underUpgradingModelRecords = QueryServiceHelper.query("faf_modelupgraderecord"
                , "id,anasystem,entryentity.anamodel", statusFilter.toArray());
        // 遍历正在临时占用升级的模型数据,每个系统返回自身的可升级模型
        if (CollectionUtils.isEmpty(underUpgradingModelRecords)) { //如果模型升级记录中没有占用的数据,直接返回所有的即可
            ToUpgradeModelIdsGroupedBySystem.putAll(oldVersionModelIdsGroupedBySystem);
        } else {
            // Groups those entry rows by system, so each system's occupied model ids can be
            // collected together below.
            Map<Long, List<DynamicObject>> modelUnderUpgradingBySystem = underUpgradingModelRecords.stream().collect(Collectors.groupingBy(record -> record.getLong("anasystem")));

            // Only systems that have old-version models are visited. A system that appears only in
            // upgrade records never shows up in the result.
            for (Map.Entry<Long, List<Long>> oldVersionModelIdsEntry : oldVersionModelIdsGroupedBySystem.entrySet()) {
                Long systemId = oldVersionModelIdsEntry.getKey();
                List<Long> oldVersionModels = oldVersionModelIdsEntry.getValue();
                List<DynamicObject> modelOfCurrentSystem = modelUnderUpgradingBySystem.get(systemId);
                if (!CollectionUtils.isEmpty(modelOfCurrentSystem)) {
                    // Example: system 10 has old models [1,2,3] and occupied entries for 2 and 5;
                    // removing {2,5} leaves [1,3]. The list is edited in place inside
                    // oldVersionModelIdsGroupedBySystem.
                    Set<Long> unableUpgradeModelIds = modelOfCurrentSystem.stream().map(dy -> dy.getLong("entryentity.anamodel")).collect(Collectors.toSet());
                    oldVersionModels.removeAll(unableUpgradeModelIds);
                }
                // A system whose models are all occupied is still put, with an empty list.
                // validateUpgradeModel treats that empty list as having nothing left to upgrade.
                ToUpgradeModelIdsGroupedBySystem.put(systemId, oldVersionModels);
            }
        }
        return ToUpgradeModelIdsGroupedBySystem;
    }


    /**
     * 通过系统id获取系统下模型升级记录
     *
     * @param anaSystemIds
     * @return 升级记录
     */
    public static DynamicObject[] loadModelUpgradeRecordsByAnaSystemIds(Set<Long> anaSystemIds) {
        // Loads full entities with every header and entry field the upgrade flow reads or resets,
        // so createOrUpdateModelUpgradeRecords can edit them and save them back.
        return BusinessDataServiceHelper.load("faf_modelupgraderecord",
                "id,anasystem,lastedtaskid,entryentity.anamodel,entryentity.upgradestatus,entryentity.summarytablenumber,entryentity.detailtablenumber," +
                        "entryentity.upgradecountinpurpose,entryentity.upgradecountinfact,entryentity.taskid,entryentity.errormessage," +
                        "entryentity.starttime,entryentity.endtime",
                new QFilter("anasystem", "in", anaSystemIds).toArray()
        );
    }

    /**
     * Uses the same field list as the batch loader but is filtered to one system.
     * cancelModelUpgrade edits the returned object and saves it.
     */
    public static DynamicObject loadModelUpgradeRecordsByAnaSystemId(Long anaSystemId) {
        return BusinessDataServiceHelper.loadSingle("faf_modelupgraderecord",
                "id,anasystem,lastedtaskid,entryentity.anamodel,entryentity.upgradestatus,entryentity.summarytablenumber,entryentity.detailtablenumber," +
                        "entryentity.upgradecountinpurpose,entryentity.upgradecountinfact,entryentity.taskid,entryentity.errormessage," +
                        "entryentity.starttime,entryentity.endtime",
                new QFilter("anasystem", "=", anaSystemId).toArray()
        );
    }


    /**
     * 用于取消模型升级任务
     * 1.数据校验，取消的系统升级记录下的模型升级记录中状态必须为 待升级 或 升级中
     * 2.将系统下的对应模型升级记录状态置为 已取消
     * 3.将系统下的对应模型升级记录的明细表名置为空
     *
     * @param systemId 分析系统id
     * @param modelIds 取消升级的模型集合
     * @return 是否成功及失败提示
     */
    public static Tuple<Boolean, String> cancelModelUpgrade(Long systemId, List<Long> modelIds) {
//        查询模型升级记录中状态，检查状态必须为待升级或升级中
        boolean isTrue = assertModelUpgradeStatus(systemId, modelIds, modelUpgradeStatusEnum -> ModelUpgradeStatusEnum.TO_UPGRADE == modelUpgradeStatusEnum || ModelUpgradeStatusEnum.UPGRADING == modelUpgradeStatusEnum);
        // The status check runs before anything is loaded for editing. A rejected request leaves
        // every record untouched and returns false with a localized message.
        if (!isTrue) {
            return new Tuple<>(false, ResManager.loadKDString("\u4ec5\u5141\u8bb8\u53d6\u6d88\u5347\u7ea7\u72b6\u6001\u4e3a\u201c\u65b0\u589e\u201d\u6216\u201c\u8fdb\u884c\u4e2d\u201d\u7684\u4efb\u52a1\u3002", "ModelUpgradeHelper_0", "macc-faf-common"));
        }
//        将对应模型记录的状态改为已取消
        DynamicObject upgradeRecordDy = loadModelUpgradeRecordsByAnaSystemId(systemId);
        // Only entries whose model id is in modelIds are changed; other entries keep their status
        // and table names. anamodel_id reads the referenced model's id from the loaded entry.
        for (DynamicObject modelUpgradeRecord : upgradeRecordDy.getDynamicObjectCollection("entryentity")) {
            long modelId = modelUpgradeRecord.getLong("anamodel_id");
            if (modelIds.contains(modelId)) {
                modelUpgradeRecord.set("upgradestatus", ModelUpgradeStatusEnum.CANCEL_UPGRADE.getCode());
                modelUpgradeRecord.set("detailtablenumber", "");
            }
        }
        // update writes the changed entries of this already existing record back. The summary
        // table name is left as it was.
        SaveServiceHelper.update(upgradeRecordDy);
        return new Tuple<>(true, "");
    }


    /**
     * @param anaSystemId        分析系统id
     * @param toBeExecuteModelId 待校验的模型id
     * @param predicate          升级状态校验条件
     * @return 所有升级记录的状态是否都满足校验条件
     */
    private static boolean assertModelUpgradeStatus(Long anaSystemId, List<Long> toBeExecuteModelId, Predicate<ModelUpgradeStatusEnum> predicate) {
//        根据升级状态检查升级记录中状态是否满足,满足校验传递的状态
        QFilter systemFilter = new QFilter("anasystem", "=", anaSystemId);
        // Together with the system filter, this returns only entry rows of this system whose model
        // is in the list, one row per entry.
        QFilter modelFilter = new QFilter("entryentity.anamodel", "in", toBeExecuteModelId);

        try (DataSet modelUpgradeRecord = QueryServiceHelper
                .queryDataSet(ModelUpgradeHelper.class.getName()
                        , "faf_modelupgraderecord"
                        , "id,entryentity.upgradestatus",
                        new QFilter[]{systemFilter, modelFilter}, null)) {
            // Returns false at the first entry that fails the predicate, and true when no entry
            // fails, including when nothing matches. The try-with-resources closes the DataSet on
            // both return paths.
            for (Row row : modelUpgradeRecord) {
                String code = row.getString("entryentity.upgradestatus");
                ModelUpgradeStatusEnum statusEnum = ModelUpgradeStatusEnum.getEnumByCode(code);
                boolean test = predicate.test(statusEnum);
                if (!test) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 模型升级前置操作
     * 1.数据校验,升级的模型是否具备升级的条件
     * 2.将模型升级记录创建/更新
     *
     * @param toUpgradeSystemModelsMap 待升级的系统模型数据
     */
    public static void preExecuteUpgradeModel(Map<Long, List<Long>> toUpgradeSystemModelsMap) {
        //校验要升级的模型是否满足
        boolean isVaild = validateUpgradeModel(toUpgradeSystemModelsMap);
        // Validation happens before any record is written. An invalid selection throws
        // ModelUpgradeException and nothing is saved.
        if (!isVaild) {
            throw new ModelUpgradeException(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u9009\u62e9\u5347\u7ea7\u72b6\u6001\u4e3a\u201c\u65b0\u589e\u201d\u3001\u201c\u8fdb\u884c\u4e2d\u201d\u6216\u201c\u6210\u529f\u201d\u7684\u6a21\u578b\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6a21\u578b\u8fdb\u884c\u5347\u7ea7\u3002", "ModelUpgradeHelper_1", "macc-faf-common"));
        }
        createOrUpdateModelUpgradeRecords(toUpgradeSystemModelsMap);
    }


    /**
     * 校验升级的模型是否和可用升级的模型相符合
     *
     * @param returnData
     * @return 是否合法
     */
    private static boolean validateUpgradeModel(Map<Long, List<Long>> returnData) {
        // Availability is recomputed from the database at call time, so models that became
        // occupied after the user picked them are caught here.
        Map<Long, List<Long>> currentEnableUpgradeModelIdsOfSystem = ModelUpgradeHelper.getCurrentEnableUpgradeModelIds();
        // A single failing system rejects the whole map. Example: requesting {10:[1,4]} when
        // system 10 can upgrade [1,3] leaves [4] after removal, so the result is false. A system
        // requested with an empty list passes as long as it still has upgradable models.
        for (Map.Entry<Long, List<Long>> currentToUpgradeModelEntry : returnData.entrySet()) {
            Long systemId = currentToUpgradeModelEntry.getKey();
            List<Long> toUpgradeModelIds = currentToUpgradeModelEntry.getValue();
            List<Long> enableUpgradeModelIds = currentEnableUpgradeModelIdsOfSystem.get(systemId);
            // 当前系统已没有可升级的模型
            if (CollectionUtils.isEmpty(enableUpgradeModelIds)) {
                return false;
            }
            // 重新创建一个集合用于此次校验,避免修改传入的集合
            List<Long> validateModelIds = new ArrayList<>(toUpgradeModelIds);
            // 用于校验当前选择的模型，是否在可升级的集合中
            validateModelIds.removeAll(enableUpgradeModelIds);
            // 只要该集合中还剩下数据表示其中有一些模型不可进行升级了
            if (!CollectionUtils.isEmpty(validateModelIds)) {
                // 模型已不可升级
                return false;
            }
        }
        return true;
    }

    /**
     * 创建或者更新模型升级记录
     * 如果是已经创建过升级记录的系统,已经存在模型升级记录的模型需要重置状态,并且重置使用的汇总表和明细表
     *
     * @param toUpgradeSystemModelsMap 当前待升级的模型
     */
    private static void createOrUpdateModelUpgradeRecords(Map<Long, List<Long>> toUpgradeSystemModelsMap) {
        /**
         * 如果已经有升级记录的系统,需要更新对应的模型升级状态,并且清空升级计数,开始结束时间,错误信息,任务id等字段
         */
        Map<Long, DynamicObject> modelUpgradeRecordSystemMap = Stream.of(ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemIds(toUpgradeSystemModelsMap.keySet()))
                .collect(Collectors.toMap(dy -> dy.getLong("anasystem_id"), dy -> dy));
        /**
         * 防止个别系统存在重复模型
         */
        Map<Object, DynamicObject> toBeUpgradedModelDyIdsMap = getToBeUpgradedModelDys(toUpgradeSystemModelsMap.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));

        //将方法中要用到的主键id都预先生成好，使用时从队头取出
        Queue<Long> systemPkIds = Arrays.stream(DB.genGlobalLongIds(toUpgradeSystemModelsMap.size()))
                .boxed().collect(Collectors.toCollection(LinkedList::new));
        // Primary keys are generated in one batch per kind, one per requested system and one per
        // distinct model. A system id is consumed only when a new header is built, and an entry id
        // only when a new entry is added. Example: systems {10,20} with models {1,2,3} generate 2
        // header ids and 3 entry ids up front.
        Queue<Long> modelPkIds = Arrays.stream(DB.genGlobalLongIds(toBeUpgradedModelDyIdsMap.size()))
                .boxed().collect(Collectors.toCollection(LinkedList::new));
        //系统对象集合，用于统一保存
        List<DynamicObject> systemModelUpgradeRecords = new ArrayList<>(toUpgradeSystemModelsMap.size());

        // Each requested system adds exactly one header to the save list, either the loaded record
        // or a new one. The loaded records were mapped by anasystem_id with Collectors.toMap,
        // which throws if two records share a system.
        for (Map.Entry<Long, List<Long>> systemIdAndModelIdsEntry : toUpgradeSystemModelsMap.entrySet()) {
            Long systemId = systemIdAndModelIdsEntry.getKey();
            List<Long> modelIdsGroupedSystem = systemIdAndModelIdsEntry.getValue();
            //如果找不到对应升级记录，新创建
            DynamicObject modelUpgradeRecordOfSystem = modelUpgradeRecordSystemMap.get(systemId);
            if (modelUpgradeRecordOfSystem == null) {
                // A new header takes its id from systemPkIds and starts with an empty entry
                // collection, which the loop below fills.
                modelUpgradeRecordOfSystem = new DynamicObject(EntityMetadataCache.getDataEntityType("faf_modelupgraderecord"));
                modelUpgradeRecordOfSystem.set("id", systemPkIds.poll());
                modelUpgradeRecordOfSystem.set("anasystem", systemId);
            }
            DynamicObjectCollection entryEntity = modelUpgradeRecordOfSystem.getDynamicObjectCollection("entryentity");
            for (Long modelId : modelIdsGroupedSystem) {
                // The model object comes from the map built by getToBeUpgradedModelDys and feeds
                // the table-name helpers below. A model id that was filtered out there, such as a
                // version 1 model, has no entry in that map.
                DynamicObject model = toBeUpgradedModelDyIdsMap.get(modelId);
                //找到对应升级记录中是否存在此模型
                Optional<DynamicObject> any = entryEntity.stream().filter(dy -> modelId == dy.getLong("anamodel_id")).findAny();
                // Entries are matched by unboxed model id against anamodel_id. An entry left over
                // from an earlier cancelled or failed run is therefore reused and reset, not
                // duplicated.
                if (any.isPresent()) { //如果存在更新数据
                    DynamicObject modelRecordEntry = any.get();
                    modelRecordEntry.set("upgradestatus", ModelUpgradeStatusEnum.TO_UPGRADE.getCode());
                    modelRecordEntry.set("upgradecountinpurpose", 0);
                    modelRecordEntry.set("upgradecountinfact", 0);
                    String tableNumber = ModelCommonServiceHelper.getTableNumber(model);
                    String tableNumber_d = ModelCommonServiceHelper.getTableNumber_d(model);
                    // Both stored table names are the helper's result with a "t_" prefix, the same
                    // as in the new-entry branch.
                    modelRecordEntry.set("summarytablenumber", "t_" + tableNumber);
                    modelRecordEntry.set("detailtablenumber", "t_" + tableNumber_d);
                    modelRecordEntry.set("errormessage", "");
                    modelRecordEntry.set("taskid", 0L);
                    modelRecordEntry.set("starttime", null);
                    modelRecordEntry.set("endtime", null);
                    //不存在新增模型即可
                } else {
                    // A new entry takes its type from the collection and its id from modelPkIds.
                    // Only the model, the status and the two table names are set; counts, times,
                    // error and task id keep the type's defaults.
                    DynamicObject modelRecordEntry = new DynamicObject(entryEntity.getDynamicObjectType());
                    modelRecordEntry.set("id", modelPkIds.poll());
                    modelRecordEntry.set("anamodel", modelId);
                    modelRecordEntry.set("upgradestatus", ModelUpgradeStatusEnum.TO_UPGRADE.getCode());
                    String tableNumber = ModelCommonServiceHelper.getTableNumber(model);
                    String tableNumber_d = ModelCommonServiceHelper.getTableNumber_d(model);
                    modelRecordEntry.set("summarytablenumber", "t_" + tableNumber);
                    modelRecordEntry.set("detailtablenumber", "t_" + tableNumber_d);
                    entryEntity.add(modelRecordEntry);
                }
            }
            // Headers are collected rather than saved one by one, so the save below writes every
            // system in a single call.
            systemModelUpgradeRecords.add(modelUpgradeRecordOfSystem);
        }
        // 统一保存系统升级记录
        SaveServiceHelper.save(systemModelUpgradeRecords.toArray(new DynamicObject[toUpgradeSystemModelsMap.size()]));
    }


    /**
     * 通过模型id获取模型,本质还是查询模型库
     *
     * @param anaModelIds
     */
    private static Map<Object, DynamicObject> getToBeUpgradedModelDys(Set<Long> anaModelIds) {
        // 模型id正常情况下,不会有null或者size为0
        if (CollectionUtils.isEmpty(anaModelIds)) {
            // An empty id set throws before any query. An empty request map, or one holding only
            // empty lists, passes validateUpgradeModel but fails here.
            throw new ModelUpgradeException(ResManager.loadKDString("\u672a\u67e5\u627e\u5230\u5bf9\u5e94\u5f85\u5347\u7ea7\u7684\u5206\u6790\u6a21\u578b\u3002", "ModelUpgradeHelper_2", "macc-faf-common"));
        }
        QFilter idFilter = new QFilter("id", "in", anaModelIds);
        QFilter versionFilter = new QFilter("version", "!=", "1");
        QFilter tableNumberFilter = new QFilter("tablenumber", "!=", " ");

        // Returns only models that still pass the same version and tablenumber filters as
        // getCurrentEnableUpgradeModelIds. The loop looks them up in this map by model id.
        return BusinessDataServiceHelper.loadFromCache("pa_analysismodel",
                new QFilter[]{
                        idFilter, versionFilter, tableNumberFilter});
    }

}
