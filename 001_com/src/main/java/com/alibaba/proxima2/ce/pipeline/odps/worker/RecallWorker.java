/*
 * Measures the actual recall of the built index. A query subset is copied into a recall query
 * table, searched by brute force into a temporary output table, and that exact result is compared
 * with the normal output table. The resulting figure is stored in the context, and both temporary
 * tables are dropped afterwards, even on failure.
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.PipelineExecutor;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.WorkerType;
import com.alibaba.proxima2.ce.utils.MeasureConvert;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.RecallUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecallWorker implements PipelineWorker {
    private static final Logger log = LoggerFactory.getLogger(RecallWorker.class);
    /**
     * Set in apply before linearSearch and computeRecall use them; cleanup drops both tables.
     */
    String recallQueryTableName;
    String recallOutputTableName;
    OdpsUtil odpsUtil;

   @Override
    public void apply(final PipelineContext ctx) throws ProximaCEException {
        if (!ctx.needRecall()) {
            return;
        }
        Config config = ctx.getConfig();
        try {
            odpsUtil = new OdpsUtil(ctx.getConfig().getOdpsParams().getMemberMap());
            recallQueryTableName = odpsUtil.createQueryRecallTable(config.getQueryTable(), config.getQueryTablePartition());
            // The timestamp suffix keeps the temporary output name distinct from the real output
            // table and from earlier runs.
            recallOutputTableName = config.getOutputTable() + "_recall_tmp_" + System.currentTimeMillis();
            odpsUtil.checkOutputTable(recallOutputTableName, false);
            linearSearch(ctx);
            computeRecall(ctx);
        } finally {
            cleanup();
        }
    }

   private void linearSearch(PipelineContext ctx) throws ProximaCEException {
        // Works on a deep copy, so switching tables, sharding and search mode leaves ctx
        // unchanged. Hash sharding makes SeekJobWorker use SeekHashMapper, and report output is
        // turned off.
        PipelineContext recallCtx = ctx.deepCopy();
        Config config = recallCtx.getConfig();
        recallCtx.getWorkerLatencyMap().clear();

        config.setQueryTable(recallQueryTableName);
        config.setOutputTable(recallOutputTableName);
        config.setShardingMode("hash");
        config.setSearchWithBruteForce(true);
        config.setReport(false);
        config.setRowNum(1);

        PipelineExecutor executor = new PipelineExecutor(recallCtx);
        log.info("recall context:{}", recallCtx);
        // Runs the seek and then the join into recallOutputTableName. Latencies were cleared
        // above, so the printed times cover only this search.
        executor.execute(WorkerType.SeekJobWorker).execute(WorkerType.TmpResultJoinWorker);
        System.out.println("Recall linearSearch detail time:");
        recallCtx.showWorkerLatency();
    }

    private void computeRecall(PipelineContext ctx) throws ProximaCEException {
        Config config = ctx.getConfig();
        boolean descSort = MeasureConvert.checkOrderDescend(config.getMeasureName());
        // The exact results sit in the temp table under the real output partition spec, which the
        // deep copy kept. descSort follows the measure's ordering when ranking top-k.
        RecallUtil recallUtil = new RecallUtil(recallQueryTableName, config.getQueryTablePartition(), recallOutputTableName, config.getOutputTablePartition(),
                config.getOutputTable(), config.getOutputTablePartition(), Constants.RECALL_VECTOR_COUNT, config.getTopk(), descSort);
        ctx.setActualRecall(recallUtil.computeRecall(odpsUtil));
    }

   private void cleanup() throws ProximaCEException {
        odpsUtil.dropTable(recallQueryTableName);
        odpsUtil.dropTable(recallOutputTableName);
    }

}
