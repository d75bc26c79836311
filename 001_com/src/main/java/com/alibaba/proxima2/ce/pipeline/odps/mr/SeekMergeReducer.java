package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.core.util.IndexDocumentVectorUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the per-partition search results of one query pk into its overall top-n.
 */
public class SeekMergeReducer extends ReducerBase {
    private static final Logger log = LoggerFactory.getLogger(SeekMergeReducer.class);
    OdpsKeepLiveUtil odpsKeepLiveUtil;

    Record outRecord;
    PipelineContext pipelineContext;
    Config config;
    long colNum;
    int topn;
    AtomicLong counter = new AtomicLong(0);
    long reducerQueryCount;
    PriorityQueue<KnnResult> topNHeap;

    @Override
    public void setup(Reducer.TaskContext context) throws IOException {
        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        odpsKeepLiveUtil.start();
        this.outRecord = context.createOutputRecord();

        JobConf jobConf = context.getJobConf();
        log.info("SeekMergeReducer pipelineContext:{}", jobConf.get("pipelineContext"));
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        this.config = pipelineContext.getConfig();
        pipelineContext.prepareEnv();
        colNum = config.getColumnNum();
        topn = pipelineContext.getMaxTopn();
        reducerQueryCount = pipelineContext.getQueryCount() / config.getSeekJobReduceNum();
        // The head is the worst kept result, so polling when the heap outgrows topn drops the
        // worst: by default the highest score, and when isDescSort is set the lowest.
        topNHeap = new PriorityQueue<KnnResult>(topn, new Comparator<KnnResult>() {
            @Override
            public int compare(KnnResult arg0, KnnResult arg1) {
                int cmp = Double.compare(arg1.getScore(), arg0.getScore());
                return SeekMergeReducer.this.config.isDescSort() ? -cmp : cmp;
            }
        });
    }

    @Override
    public void reduce(Record key, Iterator<Record> values, Reducer.TaskContext context) throws IOException {
        long startTime = System.currentTimeMillis();

        // The heap is shared across reduce calls and must be emptied per pk.
        topNHeap.clear();
        String pk = key.getString("pk");
        while (values.hasNext()) {
            Record value = values.next();
            byte[] result = value.getBytes("result");
            IndexDocumentVectorUtil.Iterator it = IndexDocumentVectorUtil.parse(result);
            while (it.hasNext()) {
                it.next();
                long tKey = it.getKey();
                float score = it.getScore();
                if (config.isDebug()) {
                    log.debug("seek merge pk:{} , result:{}", tKey, score);
                }
                // Scores rejected by the config filter never enter the heap, so a pk can end with
                // fewer than topn results or none.
                if (!config.isFilterScore(score)) {
                    KnnResult knnResult = new KnnResult();
                    knnResult.setTmpId(tKey);
                    knnResult.setScore(score);
                    topNHeap.add(knnResult);
                    if (topNHeap.size() > topn) {
                        topNHeap.poll();
                    }
                }
            }
        }

        List<KnnResult> results = new ArrayList<>();
        while (!topNHeap.isEmpty()) {
            KnnResult knnResult = topNHeap.poll();
            results.add(knnResult);
        }
        // A pk whose results were all filtered writes no rows.
        if (results.isEmpty()) {
            return;
        }

        // Polling yielded worst first, so walking the list backwards writes the best result first.
        for (int i = results.size() - 1; i >= 0; i--) {
            KnnResult knnResult = results.get(i);
            outRecord.set("pk", pk);
            // An int64 pk in a single category is written directly as the result; otherwise the
            // temporary id goes to tmp_pk.
            if (pipelineContext.isPkInt64() && !config.isMultiCategory()) {
                outRecord.set("knn_result", String.valueOf(knnResult.getTmpId()));
            } else {
                outRecord.set("tmp_pk", knnResult.getTmpId());
            }
            outRecord.set("score", String.valueOf(knnResult.getScore()));
            context.write(outRecord);
        }

        long times = System.currentTimeMillis() - startTime;
        // Progress is logged every 10000 pks; reducerQueryCount is only an estimate from an even
        // split of queries over reducers.
        if (counter.incrementAndGet() % Constants.LOGGER_PRINT_SPACE == 0) {
            log.info("result merge 耗时:{}, 进度: {} / {}", times, counter.get(), reducerQueryCount);
        }
    }

    @Override
    public void cleanup(Reducer.TaskContext context) throws IOException {
        odpsKeepLiveUtil.stop();
    }

    @Data
    class KnnResult {
        long tmpId;
        double score;
    }
}
