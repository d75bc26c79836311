/*
 * Merges the partial nearest-neighbour results for one query pk into its final top-N list. Each
 * value holds a category, a comma-separated list of neighbour pks, and serialized scores in the
 * same order. Scores are paired with pks by position, filtered by the configured score limit, and
 * kept in a heap bounded to topn. The survivors are written one row per neighbour, best first,
 * with pk, neighbour pk, score as text and category.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.core.util.IndexDocumentVectorUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmallCategorySeekMergeReducer extends ReducerBase {

    private static final Logger log = LoggerFactory.getLogger(SmallCategorySeekMergeReducer.class);
    Record outRecord;
    PipelineContext pipelineContext;
    Config config;
    long colNum;
    int topn;
    /**
     * Estimated queries per reducer, used only as the denominator in progress logs.
     */
    long reducerQueryCount;
    /**
     * The heap's head is the worst result kept: the highest score by default, or the lowest when
     * descending sort is configured.
     */
    PriorityQueue<SmallCategorySeekMergeReducer.KnnResult> topnHeap;
    AtomicLong counter = new AtomicLong(0L);

    @Override
    public void setup(TaskContext context) throws IOException {
        outRecord = context.createOutputRecord();

        JobConf jobConf = context.getJobConf();
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        config = pipelineContext.getConfig();
        log.info("SmallCategorySeekMergeReducer pipelineContext: {}", pipelineContext.toString());
        pipelineContext.prepareEnv();
        colNum = Long.valueOf(config.getCategoryColumnNum());
        topn = pipelineContext.getMaxTopn();
        reducerQueryCount = pipelineContext.getQueryCount() / pipelineContext.getSmallCategorySeekJobReduceNum();

        // PriorityQueue rejects an initial capacity below 1, so a topn under 1 fails setup here.
        topnHeap = new PriorityQueue<SmallCategorySeekMergeReducer.KnnResult>(topn,
                (Comparator<SmallCategorySeekMergeReducer.KnnResult>) (o1, o2) -> {
            int cmp = Double.compare(o2.getScore(), o1.getScore());
            return config.isDescSort() ? -cmp : cmp;
        });
    }

    @Override
    public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
        long startTime = System.currentTimeMillis();
        // The heap is a field reused across keys, so it is emptied before each pk.
        topnHeap.clear();
        String pk = key.getString("pk");

        while (values.hasNext()) {
            Record value = values.next();
            long category = value.getBigint("category");
            // Splits on commas; Arrays.asList gives a fixed-size list backed by the split array.
            List<String> pkList = Arrays.asList(value.getString("pkList").split(","));
            byte[] result = value.getBytes("result");

            IndexDocumentVectorUtil.Iterator it = IndexDocumentVectorUtil.parse(result);
            int pkIndex = 0;
            // Stops at whichever runs out first, so extra scores or extra pks in a value are
            // ignored.
            while (it.hasNext() && pkIndex < pkList.size()) {
                it.next();
                String knn = pkList.get(pkIndex++);
                float score = it.getScore();

                if (config.isDebug()) {
                    log.debug("In small category seek merge reduce(), pk: {}, knn_result: {}, score: {}, category: {}",
                            pk, knn, score, category);
                }

                //半径限制
                if (config.isFilterScore(score)) {
                    continue;
                }

                SmallCategorySeekMergeReducer.KnnResult knnResult =
                        new SmallCategorySeekMergeReducer.KnnResult(knn, score, category);
                topnHeap.add(knnResult);
                // Adding, then evicting the head, keeps the best topn: with default order, topn 2
                // and scores 0.5, 0.1 and 0.3, the 0.5 is evicted, leaving 0.1 and 0.3.
                if (topnHeap.size() > topn) {
                    topnHeap.poll();
                }
            }
        }
        List<SmallCategorySeekMergeReducer.KnnResult> results = new ArrayList<>();
        // Polling yields the worst first; in that example 0.3, then 0.1.
        while (!topnHeap.isEmpty()) {
            SmallCategorySeekMergeReducer.KnnResult knnResult = topnHeap.poll();
            results.add(knnResult);
        }
        if (results.isEmpty()) {
            // A pk with no surviving result writes nothing and is not counted toward progress.
            return;
        }
        // Walking the list in reverse writes the best first: 0.1, then 0.3.
        for (int i = results.size() - 1; i >= 0; i--) {
            outRecord.set("pk", pk);
            SmallCategorySeekMergeReducer.KnnResult knnResult = results.get(i);
            outRecord.set("knn_result", knnResult.getResult());
            outRecord.set("score", String.valueOf(knnResult.getScore()));
            outRecord.set("category", knnResult.getCategory());
            context.write(outRecord);
        }
        long totalTime = System.currentTimeMillis() - startTime;
        // Progress is logged once every LOGGER_PRINT_SPACE pks that produced output.
        if (counter.incrementAndGet() % Constants.LOGGER_PRINT_SPACE == 0L) {
            log.info("SmallCategorySeekMergeReduce cost: {}, progress: {} / {}", totalTime,
                    counter.get(), reducerQueryCount);
        }
    }

    @Override
    public void cleanup(TaskContext context) throws IOException {
    }
    @Data
    class KnnResult {
        String result;
        /**
         * Holds the float score widened to double; it is written out in its String form.
         */
        double score;
        long category;
        public KnnResult(String result, double score, long category) {
            this.result = result;
            this.score = score;
            this.category = category;
        }
    }
}
