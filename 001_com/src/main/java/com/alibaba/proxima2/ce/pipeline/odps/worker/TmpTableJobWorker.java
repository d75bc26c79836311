/*
 * Starts a fresh temp-table record on the context and fills it while creating temp tables. In
 * cluster sharding mode, a kmeans initial center table is created first and registered as a table
 * resource. String (non-int64) primary keys then get three doc tables and two sequential MapReduce
 * jobs. A split job writes split rows and per-split counts, and those counts are loaded into the
 * context. A primary-key job then reads the split table into the doc temp table. Every run creates
 * an output temp table, and multi-category runs carry the multi-label temp table name over from
 * the previous record.
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.SerializableMap;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.odps.mr.GeneratePkMapper;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SplitDocMapper;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.pipeline.Pipeline;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责给后续需要使用的临时表名初始化，
 * 如果是 kmeans，则创建对应的 initCenterTable，并添加到对应的 resource 集合当中
 */
public class TmpTableJobWorker implements PipelineWorker {
    private static final Logger log = LoggerFactory.getLogger(
            TmpTableJobWorker.class);

    @Override
    public void apply(PipelineContext context) throws ProximaCEException {
        // 换用新的临时表信息，保留旧的以沿用部分字段
        TmpTableInfo oldTmpTableInfo = context.getTmpTableInfo();
        TmpTableInfo tmpTableInfo = new TmpTableInfo();
        context.setTmpTableInfo(tmpTableInfo);

        OdpsUtil odpsUtil = new OdpsUtil(
                context.getConfig().getOdpsParams().getMemberMap());

        // cluster 模式（kmeans）需要初始中心表
        String buildMode = context.getConfig().getShardingMode();
        // The constant comes first, so a null sharding mode counts as not cluster instead of
        // throwing.
        if ("cluster".equals(buildMode)) {
            String kmeansCenterResourceStr =
                    context.getConfig().getKmeansCenterResourceTableStr();
            String initCenterTable = odpsUtil.createDocInitCenterTable(
                    context.getConfig().getDocTable());

            // Both the center table name and the resource name are kept in the record so they can
            // be found from the context afterwards.
            odpsUtil.addTableResource(initCenterTable, kmeansCenterResourceStr);
            tmpTableInfo.setKmeansInitCenterTable(initCenterTable);
            tmpTableInfo.setKmeansResourceName(kmeansCenterResourceStr);
            log.info("TmpTableJobWorker create  initCenterTable:"
                             + initCenterTable
                             + ", addTableResource+" + kmeansCenterResourceStr);
        }

        String docTableName = context.getConfig().getDocTable();
        String docTablePartition =
                context.getConfig().getDocTablePartition();

        // With int64 keys none of the split, count or doc temp tables is created, so those three
        // names stay unset in the new record.
        if (!context.isPkInt64()) {
            // 创建 doc 切分、切分统计、 doc 调整后的临时表
            String docSplitTableName = odpsUtil.createDocSplitTable(
                    docTableName, docTablePartition);
            String docCountTableName = odpsUtil.createDocCountTable(
                    docTableName, docTablePartition);
            String docTmpTableName = odpsUtil.createDocTmpTable(docTableName,
                    docTablePartition);
            tmpTableInfo.setDocSplitTableName(docSplitTableName);
            tmpTableInfo.setDocCountTableName(docCountTableName);
            // 文档表中 PK 类型为字符串时用
            tmpTableInfo.setDocTmpTableName(docTmpTableName);

            // 执行将 doc 切分的任务
            Job splitJob = new Job();
            OdpsUtil.setCommonJobConf(splitJob, context);
            splitJob.setPipeline(
                    Pipeline.builder().addMapper(SplitDocMapper.class)
                            .createPipeline());
            splitJob.addInput(
                    TableInfo.builder().tableName(docTableName)
                            .partSpec(OdpsUtil.getPartitionSpec(
                                    docTablePartition)).build());
            // The unlabelled output is the split table, while the count table is reached through
            // the label doccountlabel, so the mapper has to use that label to write counts.
            splitJob.addOutput(
                    TableInfo.builder().tableName(docSplitTableName).build());
            splitJob.addOutput(
                    TableInfo.builder().label("doccountlabel")
                            .tableName(docCountTableName).build());
            log.info("DocSplit splitJob begin run!! input_table : {}, "
                     + "out_table1 : {}, out_table2 : {} , split.size : {}",
                     docTableName, docSplitTableName, docCountTableName,
                     context.getConfig().getMapperSplitSize());
            // The same flag is reused for the primary-key job below, and each job raises
            // ODPS_RUNNING_ERROR both on an exception and on a false result.
            boolean isSuccess;
            try {
                isSuccess = splitJob.run();
            } catch (OdpsException e) {
                e.printStackTrace();
                throw new ProximaCEException(
                        ErrorCode.ODPS_RUNNING_ERROR,
                        "DocSplit Job running error.");
            }
            if (!isSuccess) {
                throw new ProximaCEException(
                        ErrorCode.ODPS_RUNNING_ERROR,
                        "DocSplit Job running error.");
            }
            // 获取 docSplit 的各个分表的长度
            Map<String, String> docSplitCountMap =
                    odpsUtil.getDocSplitCountArray(docCountTableName);
            // The per-split counts go onto the context, wrapped in a SerializableMap, before the
            // primary-key job is configured from that context.
            SerializableMap docSplitCountInfo = new SerializableMap();
            docSplitCountInfo.setMemberMap(docSplitCountMap);
            context.setDocSplitCountInfo(docSplitCountInfo);

            // 调整 doc  主键
            Job pkJob = new Job();
            OdpsUtil.setCommonJobConf(pkJob, context);
            pkJob.setPipeline(
                    Pipeline.builder().addMapper(GeneratePkMapper.class)
                            .createPipeline());
            // The primary-key job reads the whole split table with no partition spec, so it
            // depends on the split job above having finished successfully.
            pkJob.addInput(
                    TableInfo.builder().tableName(docSplitTableName).build());
            pkJob.addOutput(
                    TableInfo.builder().tableName(docTmpTableName).build());
            log.info("PrimaryKey job begin to run!! input_table : {}, "
                     + "output_table:{}", docSplitTableName, docTmpTableName);
            try {
                isSuccess = pkJob.run();
            } catch (OdpsException e) {
                e.printStackTrace();
                throw new ProximaCEException(
                        ErrorCode.ODPS_RUNNING_ERROR,
                        "PrimaryKeyProcess Job running error.");
            }

            if (!isSuccess) {
                throw new ProximaCEException(
                        ErrorCode.ODPS_RUNNING_ERROR,
                        "PrimaryKeyProcess Job running error.");
            }

            log.info("PrimaryKey job done!! input_table : {}, output_table:{}",
                    docSplitTableName, docTmpTableName);
        }

        // 输出结果表
        String outputTmpTableName = odpsUtil.createOutputTmpTable(
                context.getConfig().getOutputTable());
        tmpTableInfo.setOutputTmpTableName(outputTmpTableName);

        // This multi-label name is the only field taken from the old record; all other fields come
        // from this run.
        if (context.getConfig().isMultiCategory()) {
            tmpTableInfo.setMultiLabelCategoryOutputTmpTableName(
                    oldTmpTableInfo.getMultiLabelCategoryOutputTmpTableName());
        }

        // Logs the whole finished record as JSON, showing which temp tables this run uses.
        log.info("tmpTableInfo: {}", JSONObject.toJSON(tmpTableInfo));
    }
}
