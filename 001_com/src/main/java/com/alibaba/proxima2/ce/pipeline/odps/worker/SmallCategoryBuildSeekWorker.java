/*
 * When seeking is requested, runs one ODPS MapReduce pipeline that computes per-category seek
 * results, then copies them with SQL into the result table. Data flows from the mapper to a top-n
 * reducer and then a merge reducer. The pipeline reads the doc and query tables and writes a
 * small-category temp table partitioned like the doc table. An INSERT statement then appends that
 * partition into the final output table, or into the multi-label temp table when the query is
 * multi-label. The job is skipped when the context needs no seek, or when either category count in
 * the config is the text "0".
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SmallCategoryMapper;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SmallCategorySeekMergeReducer;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SmallCategorySeekTopnReducer;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.pipeline.Pipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmallCategoryBuildSeekWorker implements PipelineWorker {

    private static final Logger log = LoggerFactory.getLogger(SmallCategoryBuildSeekWorker.class);

    @Override
    public void apply(PipelineContext context) throws ProximaCEException {
        Config config = context.getConfig();

        if (!context.needSeek()) {
            log.info("config not need SmallCategorySeekWorker.");
            return;
        }

        // The counts are compared as strings, so only the exact text "0" skips the job, and either
        // one being "0" is enough.
        if (config.getCategoryRowNum().equals("0") || config.getCategoryColumnNum().equals("0")) {
            log.info("skip small category seek worker.");
            return;
        }

        // Mapper records are partitioned by instId, so every record of one instId reaches the same
        // top-n reducer, where they arrive sorted by category and then type. Both reducer stages
        // use the same task count from the context.
        Pipeline pipeline = Pipeline.builder()
                .addMapper(SmallCategoryMapper.class)
                    .setOutputKeySchema(
                            SchemaUtils.fromString("instId:bigint,type:bigint,pk:string,category:bigint"))
                    .setOutputValueSchema(SchemaUtils.fromString("vector:string"))
                    .setPartitionColumns(new String[]{"instId"})
                    .setOutputKeySortColumns(new String[]{"category", "type"})
                .addReducer(SmallCategorySeekTopnReducer.class)
                    .setNumTasks(context.getSmallCategorySeekJobReduceNum())
                    .setOutputKeySchema(SchemaUtils.fromString("pk:string"))
                    .setOutputValueSchema(
                            SchemaUtils.fromString("category:bigint,result:string,pkList:string"))
                .addReducer(SmallCategorySeekMergeReducer.class)
                    .setNumTasks(context.getSmallCategorySeekJobReduceNum())
                .createPipeline();

        Job job = new Job();
        OdpsUtil.setCommonJobConf(job, context);

        // For multi-label queries the split size is divided by the category times count, which
        // gives smaller splits; for example, 256 with 4 gives "64".
        if (config.isQueryMultiLabel()) {
            job.set("odps.stage.mapper.split.size", "" + config.getMapperSplitSize() / context.getCategoryTimesNum());
        }

        job.setPipeline(pipeline);

        OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());

        // The label is the only marker of a table's role, so one table serving both roles is added
        // once as "both" rather than twice.
        if (odpsUtil.isSameTable(config.getDocTable(), config.getQueryTable())) {
            job.addInput(TableInfo.builder().tableName(config.getDocTable())
                    .partSpec(OdpsUtil.getPartitionSpec(config.getDocTablePartition()))
                    .label("both").build());
        } else {

            job.addInput(TableInfo.builder().tableName(config.getDocTable())
                    .partSpec(OdpsUtil.getPartitionSpec(config.getDocTablePartition()))
                    .label("doc").build());

            job.addInput(TableInfo.builder().tableName(config.getQueryTable())
                    .partSpec(OdpsUtil.getPartitionSpec(config.getQueryTablePartition()))
                    .label("query").build());
        }

        TmpTableInfo tmpTableInfo = context.getTmpTableInfo();

        job.addOutput(TableInfo.builder()
                .tableName(tmpTableInfo.getSmallCategoryOutputTmpTableName())
                .partSpec(OdpsUtil.getPartitionSpec(config.getDocTablePartition()))
                .build());

        // A thrown OdpsException and a false return both end in the same error, so callers cannot
        // tell them apart.
        boolean isSuccess = false;
        try {
            isSuccess = job.run();
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR,
                    "SmallCategorySeekWorker Job running error.");
        }

        if (!isSuccess) {
            throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR,
                    "SmallCategorySeekWorker Job running error.");
        }

        // Reads the temp table partition named by the doc table partition, the one the job just
        // wrote, and appends pk, knn_result, score and category into the output partition.
        String selectSql =
                "INSERT INTO TABLE %s PARTITION (pt='%s')\n"
                + "select pk, knn_result,  score, category from %s where pt='%s';";

        String outputTable = config.isQueryMultiLabel() ?
                tmpTableInfo.getMultiLabelCategoryOutputTmpTableName() : config.getOutputTable();


        odpsUtil.processDdlSql(String.format(selectSql, outputTable,
                        config.getOutputTablePartition(),
                        tmpTableInfo.getSmallCategoryOutputTmpTableName(),
                        config.getDocTablePartition()));
    }

}
