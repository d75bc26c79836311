/*
 * Runs batched top-N vector searches for one reduce task against one index shard, using a
 * producer–consumer pipeline. setup picks the shard from the task id modulo the column count,
 * downloads and loads it, and starts a fixed pool of search threads. reduce packs each key's pk
 * with its vectors into fixed-size batches and hands each full batch to a bounded queue. Worker
 * threads poll that queue, search, and put serialized results into a second bounded queue that
 * only the reduce thread drains to output. cleanup submits the last partial batch, stops the
 * workers once the batch queue is empty, and fails the task if either queue still holds data.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.IndexFlowUtil;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.OdpsResourceUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.alibaba.proxima2.ce.utils.mock.MockIndexFlow;
import com.alibaba.proxima2.core.IndexDocumentVector;
import com.alibaba.proxima2.core.IndexFlow;
import com.alibaba.proxima2.core.IndexMeta;
import com.alibaba.proxima2.core.IndexParams;
import com.alibaba.proxima2.core.util.IndexDocumentVectorUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.volume.FileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekTopNReducer extends ReducerBase {

    private static final Logger log = LoggerFactory.getLogger(SeekTopNReducer.class);

    /**
     * Capacity of the batch queue, counted in batches; the same value sets how often workers log
     * progress, once every this many batches.
     */
    private static final int BATCH_TASKS_QUEUE_SIZE = 312;

    OdpsKeepLiveUtil odpsKeepLiveUtil;
    FileSystem indexInputFs;
    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;
    Config config;
    long colNum;
    int instId;
    int dataType;
    int dimension;
    int topN;
    IndexFlow indexFlow;
    /**
     * Count of batches taken by all workers, shared across threads and used only for progress
     * logging.
     */
    AtomicLong counter = new AtomicLong(0);
    /**
     * Estimated queries per reducer (total queries divided by the row count), used only as the
     * denominator in progress logs.
     */
    long reducerQueryCount;

    /**
     * Batch the reduce thread is currently filling; after submission it is replaced rather than
     * reused, because a worker may still be reading the submitted one.
     */
    TaskBatchRecord batchRecord;
    BlockingQueue<TaskBatchRecord> batchRecordQueue;
    BlockingQueue<TaskResult> resultQueue;
    ExecutorService taskPool;
    /**
     * Read by every worker loop; volatile so that cleanup's write becomes visible to the worker
     * threads.
     */
    volatile boolean running = true;
    /**
     * Starts at the thread count and drops by one when a worker leaves its loop normally; cleanup
     * waits for it to reach zero.
     */
    AtomicInteger producerThreadCounter;

    @Override
    public void setup(TaskContext context) throws IOException {

        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        // Started before the long index download and load; cleanup stops it only after the index
        // is closed.
        odpsKeepLiveUtil.start();
        indexInputFs = context.getInputVolumeFileSystem("index");

        outKey = context.createOutputKeyRecord();
        outValue = context.createOutputValueRecord();

        JobConf jobConf = context.getJobConf();
        int id = context.getTaskID().getInstId();

        log.info("pipelineContext: {}", jobConf.get("pipelineContext"));
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        pipelineContext.loadPlugin(OdpsResourceUtil.getResourceFunction(context));
        config = pipelineContext.getConfig();
        colNum = config.getColumnNum();
        dataType = config.getDataType();
        dimension = config.getDimension();
        topN = pipelineContext.getMaxTopn();
        reducerQueryCount = pipelineContext.getQueryCount() / config.getRowNum();

        // Tasks map onto shards by remainder: with colNum 4, task 6 loads shard 2, so tasks 2, 6,
        // 10 and so on all search the same shard.
        instId = (int) (id % colNum);

        //初始化索引
        if (!config.isMock()) {
            indexFlow = new IndexFlow();
        } else {
            indexFlow = MockIndexFlow.getInstance();
        }

        //设置参数
        if (config.isMemoryLoad()) {
            // Only when memory loading is configured, the mmap container is told to warm up the
            // index and lock it in memory; otherwise no container is set here.
            IndexParams containerParam = new IndexParams();
            containerParam.set("proxima.mmap_file.container.memory_warmup", true);
            containerParam.set("proxima.mmap_file.container.memory_locked", true);
            indexFlow.set_container("MMapFileContainer", containerParam);
        }

        if(StringUtils.isNotEmpty(config.getSearcherParams())){
            indexFlow.set_searcher(config.getSearcherName(),
                    ProximaUtil.parseParams(config.getSearcherParams()));
        }

        //加载索引
        String volumePath = VolumeUtil.getIndexVolumePath(instId);
        String localPath = String.format("%s.index.local", instId);
        log.info("volume index path: {}", volumePath);
        log.info("local index path: {}", localPath);
        // mock 模式下不下载索引
        if (!config.isMock()) {
            VolumeUtil.downloadVolume(localPath, volumePath, indexInputFs);
        }
        // A nonzero return code aborts setup, so no batch is ever searched against an index that
        // failed to load.
        int lcode = indexFlow.load(localPath);
        log.info("load index end, code: {} ", lcode);
        if (lcode != 0) {
            throw new ProximaCEException(
                    ErrorCode.SDK_ERROR, String.format("sdk index load 方法调用异常, code: %s", lcode));
        }

        // 初始化查询批次，每批 32 条
        batchRecord = new TaskBatchRecord(new ArrayList<>(), ByteBuffer
                .allocateDirect(IndexMeta.ElementSizeof(dataType, dimension) * Constants.SEEK_JOB_QUERY_BATCH_SIZE)
                .order(ByteOrder.nativeOrder()));
        // 初始化任务队列
        batchRecordQueue = new ArrayBlockingQueue<>(BATCH_TASKS_QUEUE_SIZE);
        // The result queue is bounded too: workers block on put while it is full, until the reduce
        // thread drains it in writeResults.
        resultQueue = new ArrayBlockingQueue<>(Constants.SEEK_JOB_RESULT_QUEUE_SIZE);

        taskPool = Executors.newFixedThreadPool(Constants.SEEK_JOB_THREAD_NUM);
        producerThreadCounter = new AtomicInteger(Constants.SEEK_JOB_THREAD_NUM);
        // Workers start before any reduce call and keep polling until cleanup clears running.
        initProducerThread(context);

    }

    @Override
    public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
        // Every value under one key gets that key's pk, so a pk with several vectors yields
        // several queries and several result rows.
        while (values.hasNext()) {
            batchRecord.emplace(key.getString("pk"), values.next().getBytes("vector"));
            // Only full batches are submitted here; the final partial batch is left for cleanup.
            if (batchRecord.size() == Constants.SEEK_JOB_QUERY_BATCH_SIZE) {
                submitTask(context);
                batchRecord = new TaskBatchRecord(new ArrayList<>(), ByteBuffer
                        .allocateDirect(IndexMeta.ElementSizeof(dataType, dimension) * Constants.SEEK_JOB_QUERY_BATCH_SIZE)
                        .order(ByteOrder.nativeOrder()));
            }
        }
    }

    /**
     * Turns an interrupt of the reduce thread, which a failing worker triggers, into an unchecked
     * exception that fails the task.
     */
    private final void handleInterrupted() {
        throw new RuntimeException("Main thread is interrupted");
    }

    public void initProducerThread(TaskContext context) {
        // Captured so that a failing worker can interrupt the reduce thread; that thread then
        // fails in sleepIfResultQueueEmpty if it is sleeping there.
        Thread mainThread = Thread.currentThread();
        for (int i = 0; i < Constants.SEEK_JOB_THREAD_NUM; i++) {
            taskPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each worker builds its own IndexFlowUtil over the shared indexFlow.
                        IndexFlowUtil flowUtil = new IndexFlowUtil(indexFlow, dataType, dimension, topN);
                        flowUtil.setSearchWithBruteForce(config.isSearchWithBruteForce());

                        while (running) {
                            // A timed poll instead of take lets the loop recheck running at least
                            // once a second, so workers can exit after cleanup clears the flag.
                            TaskBatchRecord taskBatchRecord = batchRecordQueue.poll(1, TimeUnit.SECONDS);
                            if (taskBatchRecord == null) {
                                continue;
                            }
                            doWork(flowUtil, taskBatchRecord);
                        }
                        producerThreadCounter.decrementAndGet();
                    } catch (Exception e) {
                        log.error("producer线程异常", e);
                        e.printStackTrace();
                        // On any failure the worker ends and interrupts the reduce thread.
                        mainThread.interrupt();
                    }
                }

                private void doWork(IndexFlowUtil flowUtil, TaskBatchRecord recordBatch)
                        throws ProximaCEException, InterruptedException {
                    // getAndIncrement reads the old value, so the log fires when the old count is
                    // 0, 312, and so on, but counter.get() then returns one more; at the 313th
                    // batch it prints 313 times the batch size.
                    if (counter.getAndIncrement() % BATCH_TASKS_QUEUE_SIZE == 0) {
                        log.info("查询进度: {} / {}",
                                counter.get() * Constants.SEEK_JOB_QUERY_BATCH_SIZE, reducerQueryCount);
                    }
                    int batchSize = recordBatch.size();
                    // The reduce thread filled the buffer with put calls, leaving its position at
                    // the end; flip sets the limit to the bytes written and the position to 0, so
                    // the search reads exactly batchSize vectors.
                    recordBatch.getVectorBatch().flip();
                    IndexFlowUtil.ResultIterator resultIterator = flowUtil.search(recordBatch.getVectorBatch(), batchSize);
                    while (resultIterator.hasNext()) {
                        // nextIndex is the query's position in the batch, which matches its pk's
                        // position in pkBatch because emplace appends the pk and the vector
                        // together.
                        int i = resultIterator.nextIndex();
                        IndexDocumentVector result = resultIterator.next();
                        IndexFlowUtil.IndexDocumentVectorSerializeIterator sit = new IndexFlowUtil.IndexDocumentVectorSerializeIterator(result);
                        while (sit.hasNext()) {
                            byte[] buffer = sit.next();
                            if (config.isDebug()) {
                                // 调试输出
                                IndexDocumentVectorUtil.Iterator it = IndexDocumentVectorUtil.parse(buffer);
                                while (it.hasNext()) {
                                    it.next();
                                    log.info("Batch Seek: pk: {}, result: {}", it.getKey(), it.getScore());
                                }
                            }

                            // put blocks while resultQueue is full, which is why the reduce thread
                            // drains results whenever it cannot submit a batch.
                            resultQueue.put(new TaskResult(recordBatch.getPk(i), buffer));
                        }
                    }
                }
            });
        }
    }

    private void sleepIfResultQueueEmpty(int seconds) {
        // Sleeps only when there is nothing to write, so a busy result queue is drained without
        // delay.
        if (resultQueue.isEmpty()) {
            try {
                TimeUnit.SECONDS.sleep(seconds);
            } catch (InterruptedException e) {
                handleInterrupted();
            }
        }
    }

    private void submitTask(TaskContext context) throws IOException {
        // offer fails while the batch queue is full; draining results then unblocks workers stuck
        // on resultQueue.put, otherwise each side could wait on the other forever.
        while (!batchRecordQueue.offer(batchRecord)) {
            writeResults(context, true);
        }
    }

    private void writeResults(TaskContext context, boolean breakIfRecordQueueHasSpace) throws IOException {
        sleepIfResultQueueEmpty(1);
        List<TaskResult> results = new ArrayList<>(10);
        // Drains up to 10 results at a time and stops when a drain returns nothing; with the flag
        // set it also stops once more than 10 batch slots are free, handing control back to
        // submitTask.
        while (resultQueue.drainTo(results, 10) > 0) {
            for (TaskResult result : results) {
                writeResult(result, context);
            }
            results.clear();
            if (breakIfRecordQueueHasSpace && batchRecordQueue.remainingCapacity() > 10) {
                break;
            }
        }
    }

    private void writeResult(TaskResult taskResult, TaskContext context) throws IOException {
        // outKey and outValue are reused for every write; only the reduce thread touches them.
        outKey.set("pk", taskResult.getPk());
        outValue.set("result", taskResult.getResult());
        context.write(outKey, outValue);
    }

    @Override
    public void cleanup(TaskContext context) throws IOException {
        if (!batchRecord.isEmpty()) {
            submitTask(context);
        }
        while (producerThreadCounter.get() != 0) {
            // Workers are told to stop only once every queued batch has been taken; a worker still
            // searching a batch finishes it before it leaves its loop.
            if (batchRecordQueue.isEmpty()) {
                running = false;
            }
            log.info("wait for queue to become empty, records={}, results={}",
                    batchRecordQueue.size() * Constants.SEEK_JOB_QUERY_BATCH_SIZE, resultQueue.size());
            sleepIfResultQueueEmpty(10);
            // Results keep being drained inside the loop so that workers blocked on put can finish
            // and decrement the counter.
            writeResults(context, false);
        }
        // A final drain picks up results the last workers put after the loop's last write.
        writeResults(context, false);
        indexFlow.close();
        odpsKeepLiveUtil.stop();

        // Anything left in either queue means some queries went unanswered, so the task fails
        // after the index and keep-alive are released.
        if (!batchRecordQueue.isEmpty() || !resultQueue.isEmpty()) {
            throw new ProximaCEException(ErrorCode.TASK_FAILURE_ERROR,
                    String.format("Process error, queue is not fully processed, recordQueue %s, resultQueue %s",
                            batchRecordQueue.size(), resultQueue.size()));
        }
    }

    @Getter
    private class TaskBatchRecord {
        /**
         * The pk at index i belongs to the i-th vector written into vectorBatch.
         */
        ArrayList<String> pkBatch;
        ByteBuffer vectorBatch;

        TaskBatchRecord(ArrayList<String> pkBatch, ByteBuffer vectorBatch) {
            this.pkBatch = pkBatch;
            this.vectorBatch = vectorBatch;
        }

        public void emplace(String pk, byte[] value) {
            pkBatch.add(pk);
            // Each value is expected to be one element's bytes; the buffer holds exactly one full
            // batch, so a put beyond its capacity throws BufferOverflowException.
            vectorBatch.put(value);
        }

        public String getPk(int index) {
            return pkBatch.get(index);
        }

        public int size() {
            return pkBatch.size();
        }

        public boolean isEmpty() {
            return pkBatch.isEmpty();
        }

    }

    @Data
    private class TaskResult {
        String pk;
        byte[] result;

        TaskResult(String pk, byte[] result) {
            this.pk = pk;
            this.result = result;
        }
    }
}
