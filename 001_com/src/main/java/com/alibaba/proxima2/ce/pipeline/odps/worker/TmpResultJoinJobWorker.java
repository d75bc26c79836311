/*
 * Produces the final results by joining the seek output temp table with the doc temp table, using
 * one of three OdpsUtil joins. It does nothing when no seek runs, or when keys are int64 and the
 * config is not multi-category. Single-category runs, which here always have string keys, join
 * straight into the output table. Multi-category runs pass the category and target either the
 * output table or, for multi-label queries, the multi-label temp table.
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.utils.OdpsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmpResultJoinJobWorker implements PipelineWorker {

    private static final Logger log = LoggerFactory.getLogger(
            TmpResultJoinJobWorker.class);

    @Override
    public void apply(PipelineContext context) throws ProximaCEException {
        Config config = context.getConfig();
        if (!context.needSeek()) {
            log.info("没有配置 seek 任务，不需要临时表 join 操作");
            return;
        }

        // PK 为 int64 且非多类目时，不需要 JOIN
        if (context.isPkInt64() && !config.isMultiCategory()) {
            log.info("Pk 类型为 int64 且不是多类目, 不需要临时表 join 操作");
            return;
        }
        OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());

        TmpTableInfo tmpTableInfo = context.getTmpTableInfo();

        // Reaching this point without multi-category implies a string key, since the int64
        // single-category case returned above.
        if (!config.isMultiCategory()) {
            odpsUtil.joinOutputTmpTableWithDocTmpTable(
                    tmpTableInfo.getOutputTmpTableName(),
                    tmpTableInfo.getDocTmpTableName(),
                    config.getOutputTable(), config.getOutputTablePartition());
            return;
        }

        String outputTable = config.isQueryMultiLabel() ?
                tmpTableInfo.getMultiLabelCategoryOutputTmpTableName() : config.getOutputTable();

        if (!context.isPkInt64()) {
            odpsUtil.joinOutputCategoryTmpTableWithDocTmpTable(
                    tmpTableInfo.getOutputTmpTableName(),
                    tmpTableInfo.getDocTmpTableName(),
                    outputTable,
                    config.getOutputTablePartition(), context.getCategory());
        } else {
            // With int64 keys no doc temp table is passed, only the output temp table and the
            // category.
            odpsUtil.joinOutputInt64CategoryTmpTableWithDocTmpTable(
                    tmpTableInfo.getOutputTmpTableName(),
                    outputTable,
                    config.getOutputTablePartition(), context.getCategory());
        }
    }
}
