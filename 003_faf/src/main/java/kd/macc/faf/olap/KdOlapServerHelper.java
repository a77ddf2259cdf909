/*
 * Opens connections to an OLAP server chosen by data-source type and cube or dataset number, runs
 * select commands through them, and turns the returned readers into member sets, statistics or row
 * counts. The higher-level query methods run inside one of the two consume methods, which open the
 * connection, hand it to a callback and close it in a finally block, so callers never hold a
 * connection themselves. On top of that sit member checks: existence, intersection with the cube,
 * and a parallel per-dimension version that reports progress to a task status cache. The remaining
 * methods check mappings and stored records without touching the server: organization and period
 * mappings against the requested ids, and the budget and consolidation records that data sources
 * refer to. No instance state exists; every method is static.
 */
package kd.macc.faf.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsTask;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

/**
 * KdOlapServerHelper
 * 分析模型数据同步服务公共类
 */
public class KdOlapServerHelper {

    /**
     * Shared by all methods; records failures while closing a connection and failures raised
     * during a query before they are rethrown.
     */
    private static final Log logger = LogFactory.getLog(KdOlapServerHelper.class);

    /**
     * Private and empty so the class is used only through its static methods.
     */
    private KdOlapServerHelper() {};

    /**
     * 获取Olap数据连接
     *
     * @param cubeCatelog 连接对应的数据集/立方编号
     * @return Olap 数据连接
     */
    public static OlapConnection getOlapConnection(String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum) {
        // The callback receives the request parameter for this source type and must return it. The
        // cube number is set as a numeric dataset id on EPM parameters and as a catalog string on
        // BCM parameters, so an EPM caller must pass text that Long.parseLong accepts, such as
        // "1024", or a NumberFormatException escapes.
        OlapConnectionInformation connectInfo = RequestFactoryBuilder.getOlapConnectionInformation(dataSourceTypeEnum, olapRequestParam -> {
            if (olapRequestParam instanceof EpmOlapRequestParam) {
                ((EpmOlapRequestParam) olapRequestParam).setDatasetId(Long.parseLong(cubeCatelog));
            } else if (olapRequestParam instanceof BcmOlapRequestParam) {
                ((BcmOlapRequestParam) olapRequestParam).setCubeCatelog(cubeCatelog);
            }
            return olapRequestParam;
        });
        // The connection is only configured here, not opened; consumOlapServerConnection opens and
        // closes it.
        OlapConnection conn = new OlapConnection(connectInfo.getConnectSerial());
        conn.setUserName(connectInfo.getUsername());
        conn.setPassword(connectInfo.getPassword());
        return conn;
    }

    /**
     * 获取Olap数据连接，并对该连接进行数据处理。
     *
     * @param cubeCatelog 连接对应的数据集/立方编号
     * @param olapConnectionConsumer 数据连接数据处理操作
     * @param <T> 数据类型
     * @return 处理结果结果对象
     */
    public static <T> T consumOlapServerConnection(String cubeCatelog, Function<OlapConnection, T> olapConnectionConsumer, OlapFromServiceEnum dataSourceTypeEnum) {
        // Rejected before any connection is built, so a missing callback never leaves an open
        // connection behind.
        if (olapConnectionConsumer == null) {
            throw new KDBizException(ResManager.loadKDString("无效的OLAP数据连接处理器。",
                    "KdOlapServerHelper_0", "macc-faf-common"));
        }

        OlapConnection olapConnection = null;
        try {
            olapConnection = getOlapConnection(cubeCatelog, dataSourceTypeEnum);
            if (olapConnection == null) {
                return null;
            }
            // Open must come before the callback, which receives a live connection; the callback's
            // return value becomes this method's result.
            olapConnection.Open();
            return olapConnectionConsumer.apply(olapConnection);
        } catch (Exception ex) {
            // Any failure is wrapped again with the cube number in the message, including a
            // KDBizException thrown by the callback. Callers therefore see one exception type that
            // carries the original as its cause.
            throw new KDBizException(ex, new ErrorCode("", String.format(
                    ResManager.loadKDString("使用OLAP数据连接中发生异常：%1$s，CubeCatelog=%2$s。",
                            "KdOlapServerHelper_1", "macc-faf-common"), ex.getMessage(), cubeCatelog)));
        } finally {
            if (olapConnection != null) {
                try {
                    // Closing runs on success and on failure alike. A failure to close is only
                    // logged, so it cannot replace the result or an exception already in flight.
                    olapConnection.Close();
                } catch (Exception ex) {
                    logger.error(String.format("Close OLAP Server[%1$s] Error: %2$s", cubeCatelog, ex.getMessage()), ex);
                }
            }
        }
    }

    /**
     * Same open, apply and close sequence as consumOlapServerConnection, typed to statistics
     * results, with the same error handling and message keys.
     */
    public static FAFOlapDataStatisticsInfo consumOlapServerConnectionOlapStatistics(String cubeCatelog, Function<OlapConnection, FAFOlapDataStatisticsInfo> olapConnectionConsumer, OlapFromServiceEnum dataSourceTypeEnum) {
        if (olapConnectionConsumer == null) {
            throw new KDBizException(ResManager.loadKDString("无效的OLAP数据连接处理器。",
                    "KdOlapServerHelper_0", "macc-faf-common"));
        }

        OlapConnection olapConnection = null;
        try {
            olapConnection = getOlapConnection(cubeCatelog, dataSourceTypeEnum);
            if (olapConnection == null) {
                return null;
            }
            olapConnection.Open();
            return olapConnectionConsumer.apply(olapConnection);
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("", String.format(
                    ResManager.loadKDString("使用OLAP数据连接中发生异常：%1$s，CubeCatelog=%2$s。",
                            "KdOlapServerHelper_1", "macc-faf-common"), ex.getMessage(), cubeCatelog)));
        } finally {
            if (olapConnection != null) {
                try {
                    olapConnection.Close();
                } catch (Exception ex) {
                    logger.error(String.format("Close OLAP Server[%s] Error: %s", cubeCatelog, ex.getMessage()), ex);
                }
            }
        }
    }

    /**
     * OLAP数据查询
     *
     * @param sqlBuilder OLAP数据查询构建器, 根据数据源类型动态匹配。
     * @param outputDynEntity 同步数据的输出模型
     * @throws KDBizException 查询信息无效或查询中发生异常时抛出。
     * @return 提取数据的记录数
     */
    public static long queryDataToReader(OlapSQLBuilder sqlBuilder, MainEntityType outputDynEntity,
                                  BiFunction<SelectCommandInfo, OlapDataReader, Long> dataConsumer) {
        // Checked before connecting, so a missing consumer fails without touching the server.
        if (dataConsumer == null) {
            throw new KDBizException(ResManager.loadKDString("无效的OLAP数据处理器。",
                    "KdOlapServerHelper_2", "macc-faf-common"));
        }
        // A null builder or one whose validate() is false is refused before any connection opens;
        // the builder's toString goes into the message to show what was rejected, or null when
        // there was no builder.
        if (sqlBuilder == null || !sqlBuilder.validate()) {
            String info = sqlBuilder != null ? sqlBuilder.toString() : null;
            throw new KDBizException(String.format(ResManager.loadKDString("无效的OLAP 查询信息：%1$s",
                    "KdOlapServerHelper_3", "macc-faf-common"), info));
        }
        // The select command is built inside the callback, after the connection is open, and the
        // Long the consumer returns is unboxed into the record count.
        return consumOlapServerConnection(sqlBuilder.getCubeCatalog(), olapConnection -> queryOlapDataToReader(
                olapConnection, sqlBuilder.buildSelectCommandInfo(), dataConsumer), sqlBuilder.getDataSourceTypeEnum());
    }

    public static <T> T queryOlapDataToReader(OlapConnection olapConnection, SelectCommandInfo queryInfo,
                                              BiFunction<SelectCommandInfo, OlapDataReader, T> dataConsumer) {
        try {
            // The reader goes straight to the consumer, which decides how far to read; this method
            // does not close the reader itself.
            OlapCommand olapCommand = new OlapCommand(olapConnection, queryInfo);
            OlapDataReader dataReader = olapCommand.executeReader(StringMetadataBuilder.INSTANCE);
            return dataConsumer.apply(queryInfo, dataReader);
        } catch (Exception ex) {
            // Logged here with the query text and then wrapped; when the call comes from a consume
            // method, that method's wrapper adds the cube number around this one.
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, new ErrorCode("", String.format(ResManager.loadKDString(
                    "OLAP 查询中发生异常：%1$s，SelectCommandInfo=%2$s。", "KdOlapServerHelper_4", "macc-faf-common"),
                    ex.getMessage(), queryInfo)));
        }
    }
    /**
     * Same command execution and error wrapping as queryOlapDataToReader, with the consumer typed
     * to return statistics.
     */
    public static FAFOlapDataStatisticsInfo queryOlapDataToReaderOlapStatistics(OlapConnection olapConnection, SelectCommandInfo queryInfo,
                                              BiFunction<SelectCommandInfo, OlapDataReader, FAFOlapDataStatisticsInfo> dataConsumer) {
        try {
            OlapCommand olapCommand = new OlapCommand(olapConnection, queryInfo);
            OlapDataReader dataReader = olapCommand.executeReader(StringMetadataBuilder.INSTANCE);
            return dataConsumer.apply(queryInfo, dataReader);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, new ErrorCode("", String.format(ResManager.loadKDString(
                    "OLAP 查询中发生异常：%1$s，SelectCommandInfo=%2$s。", "KdOlapServerHelper_4", "macc-faf-common"),
                    ex.getMessage(), queryInfo)));
        }
    }

    /**
     * Check if selected dimension members exist in EPM data sources.
     *
     * @param cubeCatelog    数据集號
     * @param dimNumber      维度号码
     * @param dataSourceTypeEnum 数据源类型
     * @param dimMembers     成员号码
     * @return result of validating dimension members.
     */
    public static boolean isDimMemberExisted(String cubeCatelog, String dimNumber, OlapFromServiceEnum dataSourceTypeEnum, String... dimMembers) {
        try {
            // A distinct select on the one dimension, filtered to the requested members when any
            // are given; with none, the query covers every member of that dimension.
            DistinctSelectCommandInfo queryInfo = new DistinctSelectCommandInfo();
            queryInfo.addDims(dimNumber);
            if (dimMembers != null && dimMembers.length > 0) {
                queryInfo.addFilter(dimNumber, dimMembers);
            }
            // Only the first row is advanced and its value is discarded. The result depends on
            // whether connecting, executing and that first read finish without an exception.
            consumOlapServerConnection(cubeCatelog, olapConnection -> queryOlapDataToReader(olapConnection, queryInfo, (selectCommandInfo, dataReader) -> {
                    dataReader.next();
                    return 0L;
            }), dataSourceTypeEnum);
            // Reached whenever the call above returns normally; any exception, including a failure
            // to connect, makes the method answer false.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 获取维度成员统计数据
     *
     * @param cubeCatelog   从数服务接入处获取到的数据集或立方编号
     * @param mainDimNumber 主维度编号
     * @param splitDimNumber 拆分维度编号
     * @param queryDimFilters 其它维度要参与统计的维度成员信息
     * @param ignoreMeasureNull 是否忽略度量值为0或空的维度统计信息
     * @param dataSourceTypeEnum 数据源类型
     * @return 主维度或维度组合成员（ 例如: {"主要维度成员": {"拆分维度成员": 2}, "其它维度成员": {}} ）和更新日志统计信息。
     */
    public static FAFOlapDataStatisticsInfo queryDimMemComboStatistics(String cubeCatelog, String mainDimNumber,
                                                                       String splitDimNumber,
                                                                       Map<String, Set<String>> queryDimFilters, boolean ignoreMeasureNull, OlapFromServiceEnum dataSourceTypeEnum) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(mainDimNumber);
        queryInfo.addMeasures("FMONEY");
        // Index 1 marks the main dimension, and the money measure FMONEY is the only value read; a
        // split dimension, when given, is added to the select after the main one with index 2.
        IDataMapEntry mainDim = new IDataMapEntry(mainDimNumber, 1);
        FAFOlapDataStatisticsTask statisticsTask;
        if (splitDimNumber != null) {
            queryInfo.addDims(splitDimNumber);
            IDataMapEntry splitDim = new IDataMapEntry(splitDimNumber, 2);
            // 维度的顺序决定了拆分统计的先后顺序
            statisticsTask = new FAFOlapDataStatisticsTask(ignoreMeasureNull, mainDim, splitDim);
        } else {
            statisticsTask = new FAFOlapDataStatisticsTask(ignoreMeasureNull, mainDim);
        }
        // queryDimFilters is iterated without a null check, so callers must pass a map, empty when
        // there are no filters; each set becomes the member filter array for its dimension.
        for (Map.Entry<String, Set<String>> filterEntry : queryDimFilters.entrySet()) {
            queryInfo.addFilter(filterEntry.getKey(), filterEntry.getValue().toArray(new String[] {}));
        }
        // The reader is handed to the statistics task built above, and its result is returned
        // unchanged through the statistics-typed consume path; the cast gives the lambda its exact
        // target type.
        return consumOlapServerConnectionOlapStatistics(cubeCatelog, olapConnection -> queryOlapDataToReaderOlapStatistics(
                olapConnection, queryInfo, (BiFunction<SelectCommandInfo, OlapDataReader, FAFOlapDataStatisticsInfo>) (selectCommandInfo, dataReader) ->
                        statisticsTask.processOlapQueryReader(selectCommandInfo, dataReader)),
                dataSourceTypeEnum);
    }

    /**
     * Get members of a given dimension. They are from EPM data sources.
     *
     * @param cubeCatelog    数据集號
     * @param dimNumber      维度编号
     * @param queryDimFilters 除了要查询的static维度外，其他维度的成员过滤
     * @param dataSourceTypeEnum 数据源类型
     * @return all dimension member set.
     */
    public static Set<String> queryDimMember(String cubeCatelog, String dimNumber, Map<String, Set<String>> queryDimFilters, OlapFromServiceEnum dataSourceTypeEnum) {
        // Only this dimension is selected, so each row carries one value; filters on other
        // dimensions narrow which members appear, and a null map adds no filter.
        DistinctSelectCommandInfo queryInfo = new DistinctSelectCommandInfo();
        queryInfo.addDims(dimNumber);
        if (queryDimFilters != null) {
            for (Map.Entry<String, Set<String>> filterEntry : queryDimFilters.entrySet()) {
                queryInfo.addFilter(filterEntry.getKey(), filterEntry.getValue().toArray(new String[] {}));
            }
        }
        return consumOlapServerConnection(cubeCatelog,
                olapConnection -> queryOlapDataToReader(olapConnection, queryInfo, (selectCommandInfo, dataReader) -> {
                         Set<String> dimMembers = new HashSet<>(50);
                         // A one-slot buffer is refilled for every row, matching the single
                         // selected dimension; each value is stored by its toString, and repeated
                         // values collapse in the set.
                         Object[] rowBuffer = new Object[1];
                         while (dataReader.next()) {
                                dataReader.getValues(rowBuffer);
                                dimMembers.add(rowBuffer[0].toString());
                         }
                         return dimMembers;
                })
                , dataSourceTypeEnum);
    }

    /**
     * Obtain the subset of selected dimensional members contained in EPM data source.
     *
     * @param cubeCatelog     数据集號
     * @param dimNumber       the number about dimension.
     * @param memeberValBuf   selected dimensional member.
     * @param dataSourceTypeEnum 数据源类型
     * @param queryDimFilters 其它维度的成员过滤，当前未参与查询
     * @return the subset of selected dimensional member contained in selected data source.
     */
    public static Set<String> getValidDimMemberSet(String cubeCatelog, String dimNumber, String[] memeberValBuf,
                                                   OlapFromServiceEnum dataSourceTypeEnum, Map<String, Set<String>> queryDimFilters) {
        // A null array means no members were chosen, so every member the cube holds for the
        // dimension is returned.
        if (memeberValBuf == null) {
            return queryDimMember(cubeCatelog, dimNumber, null, dataSourceTypeEnum);
        }
        // Built from the array so duplicates in the request collapse before any intersection.
        Set<String> dimMemberSet = new HashSet<>(Arrays.asList(memeberValBuf));
        // The cheap filtered query is tried first. If it succeeds, the requested set is returned
        // as given; otherwise the full member list is fetched and the request is cut down to what
        // exists. For example, a request of {A, B, X} against cube members {A, B, C} gives {A, B},
        // and when nothing matches the result is empty.
        if (!isDimMemberExisted(cubeCatelog, dimNumber, dataSourceTypeEnum, memeberValBuf)) {
            Set<String> olapDimMembers = queryDimMember(cubeCatelog, dimNumber, null, dataSourceTypeEnum);
            dimMemberSet.retainAll(olapDimMembers);
        }
        return dimMemberSet;
    }

    /**
     * Check the validity of selected members in dimension during sync schema.
     * @param dimensionFilters member selection.
     * @param taskId cached key
     * @param cubeNumber cube/dataset catalog
     * @param dataSourceTypeEnum 数据源类型
     * @return result of validation.
     */
    public static Map<String, Set<String>> validateDimMemTasks(Map<String, Set<String>> dimensionFilters, Long taskId, String cubeNumber, OlapFromServiceEnum dataSourceTypeEnum) {
        // Progress messages for taskId are written through this consumer, both from the worker
        // tasks and from the collecting loop below.
        FAFWorkTaskStatusConsumer statusConsumer = FAFWorkTaskStatusConsumer.getInstance();
        // 成员校验任务分派
        List<Future<Object>> validateDimMemTasks = new LinkedList<>();
        // Incremented inside each task when it starts, so the progress text shows how many
        // validations have begun, not how many were submitted.
        AtomicInteger validateDimMemTaskCnt = new AtomicInteger(0);
        for (Map.Entry<String, Set<String>> dimMemberEntry : dimensionFilters.entrySet()) {
            final String verifyDimNumber = dimMemberEntry.getKey();
            // One task per dimension. Each returns a single-entry map so the collector can tell
            // which dimension a result belongs to; the dimension number is held in a final local
            // for the lambda.
            validateDimMemTasks.add(IDataWorkTaskManager.getInstance().submit(() -> {
                int taskCnt = validateDimMemTaskCnt.incrementAndGet();
                statusConsumer.updateCachedWorkTaskStatusEvent(taskId, String.format(ResManager.loadKDString(
                        "启动成员的有效性校验中。（验证任务数：%1$s；已完成验证数：%2$s）",
                        "KdOlapServerHelper_5", "macc-faf-common"), taskCnt, 0));
                // No extra filters are passed, so each dimension is checked on its own against the
                // cube.
                Set<String> validDimMemberSet = getValidDimMemberSet(cubeNumber, verifyDimNumber,
                        dimMemberEntry.getValue().toArray(new String[]{}), dataSourceTypeEnum, null);
                Map<String, Set<String>> resultMap = new HashMap<>(1);
                resultMap.put(verifyDimNumber, validDimMemberSet);
                return resultMap;
            }, true));
        }
        // 取成员校验结果
        Map<String, Set<String>> qualifyDimFilterMap = new HashMap<>(dimensionFilters.size());
        int i = 0;
        StringBuilder invalidDimensions = new StringBuilder();
        // Futures are read in submission order and get() blocks until each finishes, so the loop
        // ends only after every task has finished or one has failed.
        for (Future<Object> f : validateDimMemTasks) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Set<String>> dimFilters = (Map<String, Set<String>>) f.get();
                // Each result map holds exactly the one entry its task put in.
                Map.Entry<String, Set<String>> dimFilterEntry = dimFilters.entrySet().iterator().next();
                // An empty set means none of the chosen members exist in the cube. The dimension
                // is noted and left out instead of failing at once, so the final error can list
                // every such dimension.
                if (dimFilterEntry.getValue().isEmpty()) {
                    invalidDimensions.append(dimFilterEntry.getKey()).append(", ");
                } else {
                    qualifyDimFilterMap.putAll(dimFilters);
                    // i counts only dimensions that passed, so the completed number can stay below
                    // the task count when some dimensions are invalid.
                    statusConsumer.updateCachedWorkTaskStatusEvent(taskId, String.format(ResManager.loadKDString(
                            "等待成员的有效性校验完成。（验证任务数：%1$s；已完成验证数：%2$s）",
                            "KdOlapServerHelper_6", "macc-faf-common"), validateDimMemTaskCnt.get(), ++i));
                }
            } catch (Exception e) {
                // An execution or interruption failure in any task aborts the whole validation,
                // and results already gathered are dropped.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        statusConsumer.updateCachedWorkTaskStatusEvent(taskId, ResManager.loadKDString("获取维度成员映射。",
                "KdOlapServerHelper_7", "macc-faf-common"));
        // Each name was appended with a trailing ", ", so the last two characters are cut: for
        // dimensions A and B the buffer holds "A, B, " and the message shows "A, B".
        if (!invalidDimensions.toString().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "维度（%s）所选择的成员均无效，请重新选择。", "KdOlapServerHelper_8",
                    "macc-faf-common"), invalidDimensions.substring(0, invalidDimensions.length() - 2)));
        }
        // Holds only dimensions with at least one valid member, each mapped to its checked subset.
        return qualifyDimFilterMap;
    }

    /**
     * Concurrently query members of all static dimensions used in main dimension combination.
     *
     * @param dimNumbers 主维度获取到的所有静态维或辅助度量的静态维编码
     * @param dimensionFilters 筛选成员最后得出的成员(已经做过有效性校验)。EPM只要筛选内容，不要将其中一个维度的一个成员的完整信息，因为后面查询数据会过滤
     * @param cubeNumber 从数服务中获取到的立方或数据集
     * @param dataSourceTypeEnum 数据源类型
     * @return 该主维度组合的维度成员（例如：{"主维度成员"：{"其它维度成员"{}}}）
     */
    public static Map<String, Set<String>> acquireUsedDimMemTasks(Set<String> dimNumbers, Map<String, Set<String>> dimensionFilters,
                                                                  String cubeNumber, OlapFromServiceEnum dataSourceTypeEnum) {
        // 维度拆分到单独的线程中
        List<Future<Object>> usedDimMemTasks = new LinkedList<>();
        // Sized to the dimension count, since each task adds one key.
        Map<String, Set<String>> usedDimMemberMap = new HashMap<>(dimNumbers.size());
        for (String dimNumber : dimNumbers) {
            usedDimMemTasks.add(IDataWorkTaskManager.getInstance().submit(() -> {
                // 获取该静态维度的成员
                Set<String> usedDimMemberSet = getValidDimMemberSet(cubeNumber, dimNumber,null, dataSourceTypeEnum, dimensionFilters);
                Map<String, Set<String>> resultMap = new HashMap<>(1);
                resultMap.put(dimNumber, usedDimMemberSet);
                return resultMap;
            }, true));
        }
        // Results are merged in submission order. Dimension numbers come from a set, so no key
        // overwrites another, and any task failure aborts with a KDBizException.
        for (Future<Object> f : usedDimMemTasks) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Set<String>> dimFilters = (Map<String, Set<String>>) f.get();
                usedDimMemberMap.putAll(dimFilters);
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        return usedDimMemberMap;
    }

    /**
     * OLAP数据是否能执行提取到金蝶分析模型
     * @param extractingDTO OLAP数据提取信息
     * @param dto 数据提取的DTO类
     * @return 组织和期间均存在维度映射时为true，否则为false
     */
    public static boolean checkExtractingOlapData(OlapDataExtractingDTO extractingDTO, DataExtractingDTO dto){
        // Both flags start false and are set once any mapped id matches; a mapping list with no
        // organization or period entry therefore yields false.
        boolean existOrg = false;
        boolean existPeriod = false;
        // 分析模型的组织和期间数据源的是否在建立的维度关系中
        List<MappingRelationShipDTO> mappingRelationShipDTOs = extractingDTO.getMappingRelationShipDTOs();
        for (MappingRelationShipDTO mappingRelationShipDTO : mappingRelationShipDTOs) {
            // Null entries in the mapping list are skipped.
            if(mappingRelationShipDTO == null){
                continue;
            }
            if(dto.getOrgDimNumber().equals(mappingRelationShipDTO.getTargetDimensionNumber())){
                // Mapped ids may arrive as Integer or Long. An Integer is converted to Long before
                // the lookup, because a set of Long never contains an Integer of the same value;
                // values of other types are ignored.
                Collection<Object> orgIds = mappingRelationShipDTO.getDimMembersIdMapping().values();
                for (Object orgId : orgIds) {
                    if((orgId instanceof Long && dto.getOrgIdSet().contains(orgId))||(orgId instanceof Integer && dto.getOrgIdSet().contains(Long.parseLong(orgId.toString())))){
                        existOrg = true;
                    }
                }
            } else if(dto.getPeriodDimNumber().equals(mappingRelationShipDTO.getTargetDimensionNumber())){
                Collection<Object> periodIds = mappingRelationShipDTO.getDimMembersIdMapping().values();
                for (Object periodId : periodIds) {
                    // Same Integer-to-Long conversion as the organization check, here tested
                    // against the requested period ids.
                    if((periodId instanceof Long && dto.getPeriodIdSet().contains(periodId))||(periodId instanceof Integer && dto.getPeriodIdSet().contains(Long.parseLong(periodId.toString())))){
                        existPeriod = true;
                    }
                }
            }
        }
        return existOrg && existPeriod;
    }

    /**
     * 验证当前组织、期间与OLAP数据源是否存在维度定义关系
     * @param dataExtDTO 数据提取的DTO类
     * @param dataSchemeDynColl 数据提取方案
     * @return 提取方案中维度定义与组织、期间不存在维度定义关系的提示信息
     */
    @SuppressWarnings("unchecked")
    public static String checkValidateOlapQuery(DataExtractingDTO dataExtDTO, DynamicObjectCollection dataSchemeDynColl) {
        StringBuilder tips = new StringBuilder();
        for (DynamicObject schemeObj : dataSchemeDynColl) {
            // Only EPM and BCM schemes are checked; schemes with other source types add nothing.
            DataSourceTypeEnum entityType = DataSourceTypeEnum.getEnum(schemeObj.getString("datasource.datasource_type"));
            if (DataSourceTypeEnum.EPM != entityType && DataSourceTypeEnum.BCM != entityType) {
                continue;
            }
            OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(schemeObj.getLong("id"),  dataExtDTO.getOrgIdSet(), dataExtDTO.getPeriodIdSet());
            // When no DTO comes back for a scheme, that scheme adds no tip.
            if(extractingDTO != null){
                extractingDTO.buildExtractingValues();
                String unRelationParamTips = checkUnRelationParamTips(extractingDTO,  dataExtDTO);
                if(StringUtils.isNotEmpty(unRelationParamTips)) {
                    tips.append(unRelationParamTips);
                }
            }
        }

        // Returns null rather than an empty string when every scheme has full mappings, so callers
        // must test for null.
        return tips.length()==0?null:tips.toString();
    }

    /**
     * 获取数据提取时不存在维度定义关系的组织、期间提示信息
     * @param extractingDTO OLAP数据提取信息
     * @param dto 数据提取的DTO类
     * @return 提取序列中不存在维度关系的组织、期间提示信息
     */
    public static String checkUnRelationParamTips(OlapDataExtractingDTO extractingDTO, DataExtractingDTO dto){
        // Organization and period tips are collected separately and joined at the end with the
        // organization text first, whatever the order of the mapping entries.
        StringBuilder orgTips = new StringBuilder();
        StringBuilder periodTips = new StringBuilder();
        List<MappingRelationShipDTO> relationShipDTOS = extractingDTO.getMappingRelationShipDTOs();
        for (MappingRelationShipDTO relationShipDTO : relationShipDTOS) {
            if(relationShipDTO == null){
                continue;
            }
            String targetDimensionNumber = relationShipDTO.getTargetDimensionNumber();
            if(targetDimensionNumber.equals(dto.getOrgDimNumber())){
                Collection<Object> relationOrgSet = relationShipDTO.getDimMembersIdMapping().values();
                // Copied so that removing mapped ids leaves the caller's set unchanged; what
                // remains are the requested organizations with no mapping.
                Set<Long> orgIdSet = new HashSet<>(dto.getOrgIdSet());
                Set<Long> relationOrgLongIdSet = new HashSet<>(orgIdSet.size());
                for (Object orgId : relationOrgSet) {
                    if (orgId instanceof Integer) {
                        relationOrgLongIdSet.add(Long.parseLong(orgId.toString()));
                    } else if (orgId instanceof Long) {
                        relationOrgLongIdSet.add((Long) orgId);
                    }
                }
                // For example, requested ids {1, 2, 3} with mapped values {2, 3} leave {1}, which
                // is then looked up for its name.
                orgIdSet.removeAll(relationOrgLongIdSet);
                if(!orgIdSet.isEmpty()) {
                    // Names are loaded by id from the organization base data; only the ids the
                    // cache load returns appear in the tip.
                    Map<Object, DynamicObject> orgEntity = BusinessDataServiceHelper.loadFromCache(orgIdSet.toArray(), "bos_org");
                    orgTips.append(ResManager.loadKDString("组织：", "KdOlapServerHelper_9",
                            "macc-faf-common"));
                    int i = 0;
                    for (DynamicObject value : orgEntity.values()) {
                        // The last name ends with a full stop and the others with an enumeration
                        // comma, so three organizations A, B and C read as A、B、C。.
                        if(i == orgEntity.size() -1){
                            orgTips.append(value.getString("name")).append("。");
                        } else {
                            orgTips.append(value.getString("name")).append("、");
                        }
                        i ++;
                    }
                    orgTips.append("\n\r");
                }
            } else if(targetDimensionNumber.equals(dto.getPeriodDimNumber())) {
                Collection<Object> relationPeriodSet = relationShipDTO.getDimMembersIdMapping().values();
                // Integer values are converted to Long, as in the organization branch, so that
                // removeAll matches on value.
                Set<Long> relationPeriodLongIdSet = new HashSet<>(relationPeriodSet.size());
                for (Object periodId : relationPeriodSet) {
                    if (periodId instanceof Integer) {
                        relationPeriodLongIdSet.add(Long.parseLong(periodId.toString()));
                    } else if (periodId instanceof Long) {
                        relationPeriodLongIdSet.add((Long) periodId);
                    }
                }
                // Copied before the mapped ids are removed, as in the organization branch; the
                // remainder are requested periods with no mapping.
                Set<Long> periodIdSet = new HashSet<>(dto.getPeriodIdSet());
                periodIdSet.removeAll(relationPeriodLongIdSet);
                if(!periodIdSet.isEmpty()) {
                    periodTips.append(ResManager.loadKDString("期间：", "KdOlapServerHelper_10",
                            "macc-faf-common"));
                    // Period names come from the base data entity the DTO names, not from a fixed
                    // entity.
                    Map<Object, DynamicObject> periodEntity = BusinessDataServiceHelper.loadFromCache(periodIdSet.toArray(), dto.getPeriodBaseData());
                    int i = 0;
                    for (DynamicObject value : periodEntity.values()) {
                        if(i == periodEntity.size() -1){
                            periodTips.append(value.getString("name")).append("。");
                        } else {
                            periodTips.append(value.getString("name")).append("、");
                        }
                        i ++;
                    }
                    periodTips.append("\n\r");
                }
            }
        }
        // An empty string comes back when every requested organization and period is mapped.
        return orgTips.append(periodTips).toString();
    }
    /**
     * 验证同步方案中使用 EPM,BCM 类型的数据源参数是否可用。
     *
     * @see DataSourceConfigModel#getOlapRequestParam()
     * @see EpmOlapRequestParam#getModuleId()
     * @see BcmOlapRequestParam#getModuleId()
     *
     * @param analysisModelId 分析模型的id
     *
     * @see DynamicObject#getId()
     *
     * @exception KDBizException 存在系统不支持的数据源类型时。
     *
     * @return 任一参数不可用信息，该信息包含 EPM/BCM 中的预算体系、业务模型、数据集或合并体系不存在的提示；均可用时返回空串。
     */
    public static String validateSyncSchemaInTypeOfEpmOrBcm(Long analysisModelId) {
        // Only enabled EPM or BCM schemes of this model are checked; when there are none,
        // validation passes with an empty string.
        Collection<DynamicObject> syncSchemasInTypeOfEpmOrBcm = getSyncSchemasInTypeOfEpmOrBcm(analysisModelId);
        if (CollectionUtils.isEmpty(syncSchemasInTypeOfEpmOrBcm)) {
            return "";
        }
        // Data source ids are de-duplicated so each configuration is loaded once, in a single
        // batch, even when several schemes share a source.
        Object[] dataSourceIds = syncSchemasInTypeOfEpmOrBcm.stream().map(syncSchema -> syncSchema.getLong("datasource_id")).distinct().toArray();
        Map<Object, DynamicObject> dataSourceIdMap = BusinessDataServiceHelper.loadFromCache(dataSourceIds, "pa_datasourceconfig");
        List<EpmOlapRequestParam> epmOlapRequestParams = new ArrayList<>(2);
        List<BcmOlapRequestParam> bcmOlapRequestParams = new ArrayList<>(2);
        for (DynamicObject syncSchema : syncSchemasInTypeOfEpmOrBcm) {
            DynamicObject datasource = dataSourceIdMap.get(syncSchema.getLong("datasource_id"));
            DataSourceConfigModel dataSourceConfigModel = new DataSourceConfigModel();
            dataSourceConfigModel.loadFromDynamicObject(datasource);
            Map<String, Object> params = new HashMap<>();
            // A label of the form name[number] is attached to each parameter so a later error
            // message can name the data source it came from.
            params.put("dataSourceNameNumber", String.format("%1$s[%2$s]", datasource.getString("name"), datasource.getString("number")));
            DataSourceTypeEnum dataSourceTypeEnum = dataSourceConfigModel.getDataSourceTypeEnum();
            // The type is read from the loaded configuration, not taken from the scheme filter;
            // any type other than EPM or BCM stops validation with an exception.
            switch (dataSourceTypeEnum){
                case EPM:
                    EpmOlapRequestParam epmOlapRequestParam = (EpmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                    epmOlapRequestParam.setCustomParam(params);
                    epmOlapRequestParams.add(epmOlapRequestParam);
                    break;
                case BCM:
                    BcmOlapRequestParam bcmOlapRequestParam = (BcmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                    bcmOlapRequestParam.setCustomParam(params);
                    bcmOlapRequestParams.add(bcmOlapRequestParam);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("存在系统不支持的数据源类型。",
                            "KdOlapServerHelper_11", "macc-faf-common"));
            }
        }
        // Each set of referenced ids is checked with one primary-key query against its table,
        // which returns the ids that still exist.
        List<Object> existEpmModuleIds = QueryServiceHelper.queryPrimaryKeys("epm_model",  new QFilter("id", "in", epmOlapRequestParams.stream().map(OlapRequestParam::getModuleId).collect(Collectors.toSet())).toArray(), null, -1);
        List<Object> existEpmModelIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel", new QFilter("id", "in", epmOlapRequestParams.stream().map(EpmOlapRequestParam::getModelId).collect(Collectors.toSet())).toArray(), null, -1);
        List<Object> existEpmDataSetIds = QueryServiceHelper.queryPrimaryKeys("eb_dataset", new QFilter("id", "in", epmOlapRequestParams.stream().map(EpmOlapRequestParam::getDatasetId).collect(Collectors.toSet())).toArray(), null, -1);
        // Checks run in a fixed order: EPM budget system, EPM business model, EPM dataset, then
        // BCM consolidation system. The first missing reference ends validation with its message;
        // because findAny is used, which source gets named is not fixed when several are missing.
        Optional<EpmOlapRequestParam> anyEpmSystem = epmOlapRequestParams.stream().filter(param -> !existEpmModuleIds.contains(param.getModuleId())).findAny();
        if (anyEpmSystem.isPresent()) {
            EpmOlapRequestParam epmOlapRequestParam = anyEpmSystem.get();
            return String.format(ResManager.loadKDString("数据源参数（%s）所选预算体系不存在，请检查是否已被删除。",
                    "KdOlapServerHelper_12", "macc-faf-common"), epmOlapRequestParam.getCustomParam().get("dataSourceNameNumber"));
        }
        Optional<EpmOlapRequestParam> anyEpmModel = epmOlapRequestParams.stream().filter(param -> !existEpmModelIds.contains(param.getModelId())).findAny();
        if (anyEpmModel.isPresent()) {
            EpmOlapRequestParam epmOlapRequestParam = anyEpmModel.get();
            return String.format(ResManager.loadKDString("数据源参数（%s）所选业务模型不存在，请检查是否已被删除。",
                    "KdOlapServerHelper_13", "macc-faf-common"), epmOlapRequestParam.getCustomParam().get("dataSourceNameNumber"));
        }
        Optional<EpmOlapRequestParam> anyEpmDataSet = epmOlapRequestParams.stream().filter(param -> !existEpmDataSetIds.contains(param.getDatasetId())).findAny();
        if (anyEpmDataSet.isPresent()) {
            EpmOlapRequestParam epmOlapRequestParam = anyEpmDataSet.get();
            return String.format(ResManager.loadKDString("数据源参数（%s）所选数据集不存在，请检查是否已被删除。",
                    "KdOlapServerHelper_14", "macc-faf-common"), epmOlapRequestParam.getCustomParam().get("dataSourceNameNumber"));
        }
        // BCM references are checked only after every EPM check has passed.
        List<Object> existBcmModuleIds = QueryServiceHelper.queryPrimaryKeys("bcm_model",  new QFilter("id", "in", bcmOlapRequestParams.stream().map(OlapRequestParam::getModuleId).collect(Collectors.toSet())).toArray(), null, -1);
        QueryServiceHelper.queryPrimaryKeys("bcm_cslscheme", new QFilter("id", "in", bcmOlapRequestParams.stream().map(BcmOlapRequestParam::getOrgViewId).collect(Collectors.toSet())).toArray(), null, -1);
        Optional<BcmOlapRequestParam> anyBcmSystem = bcmOlapRequestParams.stream().filter(param -> !existBcmModuleIds.contains(param.getModuleId())).findAny();
        if (anyBcmSystem.isPresent()) {
            BcmOlapRequestParam bcmOlapRequestParam = anyBcmSystem.get();
            return String.format(ResManager.loadKDString("数据源参数（%s）所选的合并体系不存在，请检查是否已被删除。",
                    "KdOlapServerHelper_15", "macc-faf-common"), bcmOlapRequestParam.getCustomParam().get("dataSourceNameNumber"));
        }
        // An empty string means every referenced record exists.
        return "";
    }


    /**
     * 获取 分析模型 中参与同步方案类型为 EPM/BCM 的同步方案集合。
     *
     * @see DataSourceTypeEnum#getCode()
     *
     * @param analysisModelId 分析模型id, 不能为空
     *
     * @see DynamicObject#getId()
     *
     * @return 分析模型 中是同步方案类型为 EPM/BCM 的同步方案集合。
     */
    public static Collection<DynamicObject> getSyncSchemasInTypeOfEpmOrBcm(Long analysisModelId) {
        // All three filters must hold: the scheme belongs to the model, is enabled (stored as
        // "1"), and has a data source of type BCM or EPM.
        QFilter modelFilter = new QFilter("analysismodel", "=", analysisModelId);
        QFilter sourceTypeFilter = new QFilter("datasource.datasource_type", "in", new String[]{DataSourceTypeEnum.BCM.getCode(), DataSourceTypeEnum.EPM.getCode()});
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only id, name and datasource are loaded, and the map from the cache load is reduced to
        // its values.
        return BusinessDataServiceHelper.loadFromCache("pa_syncdataschema", "id,name,datasource", new QFilter[]{modelFilter, enableFilter, sourceTypeFilter}).values();
    }

}
