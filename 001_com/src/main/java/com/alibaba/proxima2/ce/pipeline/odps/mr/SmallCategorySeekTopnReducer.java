/*
 * Runs a reduce task that, for each category, collects document vectors and builds an in-memory
 * index when that category's first query arrives. It then batches the query vectors and hands them
 * to a pool of ten search threads. Workers put serialized top-n results on a bounded queue, and
 * the main thread drains that queue into output rows, mapping internal document numbers back to
 * doc pks. A category change flushes the pending batch, waits for every outstanding search and
 * frees the previous index. A worker failure interrupts the main thread, which then throws at its
 * next interrupt check.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.IndexFlowUtil;
import com.alibaba.proxima2.ce.utils.IndexHolderWrapper;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.OdpsResourceUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.alibaba.proxima2.core.IndexDocumentVector;
import com.alibaba.proxima2.core.IndexFlow;
import com.alibaba.proxima2.core.IndexMemory;
import com.alibaba.proxima2.core.IndexMeta;
import com.alibaba.proxima2.core.IndexParams;
import com.alibaba.proxima2.core.IndexSimplePipeline;
import com.alibaba.proxima2.core.util.IndexDocumentVectorUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中小类目检索上传reducer
 */
public class SmallCategorySeekTopnReducer extends ReducerBase {
    private static final Logger log = LoggerFactory.getLogger(SmallCategorySeekTopnReducer.class);
    /**
     * Capacity of the pending-batch queue; when it is full, submit writes results instead of
     * blocking.
     */
    private static final int BATCH_TASKS_QUEUE_SIZE = 312;
    /**
     * Capacity of the results queue; a worker's put blocks while it is full until the main thread
     * drains it.
     */
    private static final int RESULTS_QUEUE_SIZE = 2000000;

    /**
     * Reused for every row: writeResult overwrites each field before each write.
     */
    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;
    Config config;
    long colNum;
    long instId;
    int dimension;
    int topn;
    /**
     * Counts docs so that the interrupt check and debug log run only once per 10,000 docs.
     */
    AtomicLong docCounter = new AtomicLong(0L);
    /**
     * Incremented by worker threads after each finished batch; used only for the progress log.
     */
    AtomicLong batchQueryCounter = new AtomicLong(0L);
    /**
     * Per-task query estimate, used only as the denominator of the progress log.
     */
    long reducerQueryCount;
    /**
     * support keep live
     */
    OdpsKeepLiveUtil odpsKeepLiveUtil;

    /**
     * support multi-threading
     */
    SeekThreadPool seekThreadPool;
    /**
     * Batch being filled by the main thread; after each submit it is replaced, because the
     * submitted object now belongs to a worker.
     */
    VectorBatchTask batchTask;
    BlockingQueue<VectorResult> results;

    /**
     * 每个类目所有的数据
     */
    volatile CategoryInfo categoryInfo;
    /**
     * Reset on each category change and set when the category's first query arrives, so the index
     * is built at most once per category.
     */
    boolean isIndexInited = false;  // 标记是否初始化索引

    /**
     * Starts at -1, so the first record counts as a new category unless its category is -1.
     */
    long preCategory = -1;
    boolean firstRow;
    boolean firstColumn;

    /**
     * Starts keep-alive, reads the pipeline context from the job conf, derives this task's
     * position, and creates the first batch, the results queue and the worker pool that starts its
     * threads at once.
     */
    @Override
    public void setup(TaskContext context) throws IOException {
        // support keep live
        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        odpsKeepLiveUtil.start();

        // 输出：key (pk), value
        outKey = context.createOutputKeyRecord();
        outValue = context.createOutputValueRecord();
        JobConf jobConf = context.getJobConf();
        int taskInstId = context.getTaskID().getInstId();
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        config = pipelineContext.getConfig();
        log.info("pipelineContext:{}", jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        pipelineContext.loadPlugin(OdpsResourceUtil.getResourceFunction(context));
        colNum = Long.parseLong(config.getCategoryColumnNum());
        dimension = config.getDimension();
        topn = pipelineContext.getMaxTopn();
        // 一个进程处理的 query 数目
        reducerQueryCount = pipelineContext.getQueryCount() / Long.parseLong(config.getCategoryRowNum());
        // 因为每个类目的向量在纵向(列)对应一个进程，对于一个进程而言，实际处理的查询数为 query 数目除以行数
        instId = taskInstId % colNum;
        firstRow = taskInstId < colNum ? true : false;
        firstColumn = instId == 0 ? true : false;
        // The direct buffer holds exactly one full batch (element size ×
        // SEEK_JOB_QUERY_BATCH_SIZE), which is why reduce submits as soon as size reaches that
        // constant.
        batchTask = new VectorBatchTask(new ArrayList<String>(), ByteBuffer.allocateDirect(IndexMeta.ElementSizeof(config.getDataType(), dimension) * Constants.SEEK_JOB_QUERY_BATCH_SIZE), new ArrayList<Long>());
        results = new ArrayBlockingQueue<>(RESULTS_QUEUE_SIZE);
        // The ten threads must equal the seekThreadCount given to CategoryInfo, because each
        // worker indexes flowUtils by its thread id.
        seekThreadPool = new SeekThreadPool(10, context);
    }


    /**
     * Handles one record: docs are added to the current category's holder, and queries are batched
     * for search against that category's index.
     */
    @Override
    public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
        // odps归并自动传入的参数
        String pk = key.getString("pk");
        // key 中的 type 字段
        long docType = key.getBigint("type");

        // 评估 value 不为空
        if (!values.hasNext()) {
            // A key with no values is logged and skipped without touching category state.
            log.error("pk {} values is empty.", pk);
            return;
        }

        // Only the first value of the key is read; any further values are ignored.
        Record value = values.next();

        // proxima二列表直接从源表中获取数据
        byte[] vector = value.getBytes("vector");

        // 不论是何种数据类型，都从key中获得所需数据
        long category = key.getBigint("category");

        // 如果到了下一个类目
        if (category != preCategory) {

            // 处理上一个类目剩下的数据
            if (!batchTask.isEmpty()) {
                // The leftover queries of the previous category are submitted before the wait
                // below, so they are searched against that category's index.
                seekThreadPool.submit(batchTask);
                batchTask = new VectorBatchTask(new ArrayList<String>(), ByteBuffer.allocateDirect(IndexMeta.ElementSizeof(config.getDataType(), dimension) * Constants.SEEK_JOB_QUERY_BATCH_SIZE), new ArrayList<Long>());
            }

            // 执行完上一个类目数据的所有检索任务
            seekThreadPool.waitUntilTaskPoolEmpty();

            // 清理上一个类目的索引
            if (categoryInfo != null) {
                // Freed only after the wait above, so no worker still searches the old index.
                categoryInfo.cleanup();
            }
            // The second argument is the number of per-thread search helpers, matching the pool
            // size.
            categoryInfo = new CategoryInfo(category, 10);
            preCategory = category;
            // Forces the next query of the new category to build and load its index.
            isIndexInited = false;
        }

        if (docType == Constants.TYPE_DOC) {

            categoryInfo.emplace(pk, vector);

            // Checks counter values 0, 10,000, 20,000, …; Thread.interrupted also clears the flag
            // a failing worker set.
            if (docCounter.getAndIncrement() % 10_000 == 0) {
                checkInterrupted();
                log.debug("vector pk:{} category:{} vector:{} {} {} {}", pk, category, vector[0], vector[1], vector[2], vector[3]);
            }

            if (firstRow) {
            }
        } else { // query
            if (!isIndexInited) {
                // 构建并加载索引
                if (categoryInfo.getDocCount() > 0) {
                    // The index is built from the docs emplaced so far, so this category's docs
                    // must reach reduce before its first query.
                    categoryInfo.buildLoadIndex();
                } else {
                    log.info("No doc of category {}", category);
                }
                // Set even when there are no docs, so the build is not retried; such queries are
                // then dropped by the docCount check below.
                isIndexInited = true;
            }

            if (firstColumn) {
            }
            // 看category是否存在
            if (categoryInfo.getDocCount() > 0) {
                // Queries of a category without docs never reach the pool, so workers only search
                // a category whose index is loaded.
                batchTask.emplace(pk, vector, category);
                if (batchTask.size() == Constants.SEEK_JOB_QUERY_BATCH_SIZE) {
                    // process batchTask
                    seekThreadPool.submit(batchTask);
                    // A fresh batch is needed because the full one is now read by a worker thread.
                    batchTask = new VectorBatchTask(new ArrayList<String>(), ByteBuffer.allocateDirect(IndexMeta.ElementSizeof(config.getDataType(), dimension) * Constants.SEEK_JOB_QUERY_BATCH_SIZE), new ArrayList<Long>());
                }
            }
        }
    }

    /**
     * Order matters: the last batch is submitted, stop waits for every pending search, the
     * remaining results are written, and the last index is freed. Only then do both queues have to
     * be empty.
     */
    @Override
    public void cleanup(TaskContext context) throws IOException {

        // The docCount check skips the batch here as well, so queries for a category without docs
        // are dropped.
        if (!batchTask.isEmpty() && categoryInfo.getDocCount() > 0) {
            seekThreadPool.submit(batchTask);
        }
        seekThreadPool.stop();
        // After stop, every batch has finished and put its results on the queue, so this drain
        // writes the rest.
        writeResults(context, false);
        // 结束的类目手动cleanup
        if (categoryInfo != null) {
            categoryInfo.cleanup();
            if (!firstRow && firstColumn) {
            }
        }

        // support keep live
        odpsKeepLiveUtil.stop();

        // Any batch or result left over means work was lost, so the task fails instead of ending
        // with partial output.
        if (!seekThreadPool.getBatchTasks().isEmpty() || !results.isEmpty()) {
            throw new ProximaCEException(ErrorCode.TASK_FAILURE_ERROR, String.format("Process error, queue is not fully processed, taskQueue %s, resultQueue %s", seekThreadPool.getBatchTasks().size(), results.size()));
        }
    }


    /**
     * Turns an interrupt, which a failing worker sends, into an unchecked failure of the reduce
     * task.
     */
    private final void handleInterrupted() {
        throw new RuntimeException("Main thread is interrupted");
    }

    private void checkInterrupted() {
        if (Thread.interrupted()) {
            handleInterrupted();
        }
    }

    /**
     * 写出一条检索结果
     *
     * @param result
     * @param context
     * @throws IOException
     */
    private void writeResult(VectorResult result, TaskContext context) throws IOException {
        // Output key is the query pk; value carries category, the raw serialized result and the
        // matching doc pks.
        outKey.set("pk", result.getPk());
        outValue.set("category", result.getCategory());
        outValue.set("result", result.getResult());

        // 此处增加 pk list
        List<String> pkList = new ArrayList<>();
        IndexDocumentVectorUtil.Iterator it = IndexDocumentVectorUtil.parse(result.getResult());
        while (it.hasNext()) {
            it.next();
            // The key is a position in the category's pkList, because CategoryInfo.emplace uses
            // docCount as the holder key and appends the pk in the same step; e.g. the third doc
            // emplaced has key 2 and pkList index 2.
            long docId = it.getKey();  // 向量的序号
            String knn = result.getDocPkList().get((int) docId);  // getKey 为 long 类型
            pkList.add(knn);
        }
        // Doc pks are joined with commas in result order, e.g. "a,b,c".
        outValue.set("pkList", String.join(",", pkList));
        context.write(outKey, outValue);
    }

    /**
     * 等待指定时间，除非结果队列非空（此时直接跳过，降低一点时间开销）
     *
     * @param seconds 时间
     */
    private void sleepIfResultQueueEmpty(int seconds) {
        // Sleeps only when nothing is waiting to be written, so a busy queue is drained without
        // delay.
        if (results.isEmpty()) {
            try {
                TimeUnit.SECONDS.sleep(seconds);
            } catch (InterruptedException e) {
                handleInterrupted();
            }
        }
    }

    /**
     * 持续写结果直到结果队列为空。
     *
     * @param context
     * @param breakIfTaskQueueHasSpace 如果任务队列有剩余空间则立即退出，否则持续写直到结果队列为空
     * @throws IOException
     */
    private void writeResults(TaskContext context, boolean breakIfTaskQueueHasSpace) throws IOException {
        sleepIfResultQueueEmpty(1);

        final int COUNT = 10;

        List<VectorResult> resultList = new ArrayList<>(COUNT);

        // Drains at most ten results per round; the loop ends when a drain finds the queue empty.
        while (results.drainTo(resultList, COUNT) > 0) {

            for (VectorResult result : resultList) {
                writeResult(result, context);
            }

            resultList.clear();

            // When called from submit, it returns once the task queue has more than ten free
            // slots, so submit can retry its offer.
            if (breakIfTaskQueueHasSpace && seekThreadPool.getBatchTasks().remainingCapacity() > COUNT) {
                // 如果队列有足够的空间则不需要继续关注结果，直接退出
                break;
            }
        }
    }

    /**
     * 持续写结果直到结果队列为空或到达指定时间，返回剩余时间。
     *
     * @param context
     * @param timeoutMs 毫秒
     * @return 剩余时间
     * @throws IOException
     */
    private long writeResultsWithTimeout(TaskContext context, long timeoutMs) throws IOException {
        // Returns the time left, which is negative if writing ran past the deadline; the caller
        // uses it as its next latch wait.
        final long end = System.currentTimeMillis() + timeoutMs;

        final int COUNT = 10;

        List<VectorResult> resultList = new ArrayList<>(COUNT);

        // Stops at the deadline or when a drain finds nothing, whichever comes first.
        while (System.currentTimeMillis() < end && results.drainTo(resultList, COUNT) > 0) {

            for (VectorResult result : resultList) {
                writeResult(result, context);
            }

            resultList.clear();
        }

        return end - System.currentTimeMillis();
    }

    class VectorTask {
        String pk;
        byte[] vector;
        long category;

        VectorTask(String pk, byte[] vector, long category) {
            this.pk = pk;
            this.vector = vector;
            this.category = category;
        }

        public String getPk() {
            return pk;
        }

        public byte[] getVector() {
            return vector;
        }

        public long getCategory() {
            return category;
        }
    }

    /**
     * Holds parallel per-query data: the pk, the category and the vector bytes at the same
     * position, so query i's vector is the i-th slice of the buffer.
     */
    class VectorBatchTask {
        ArrayList<String> pkBatch;
        ByteBuffer vectorBatch;
        ArrayList<Long> categoryBatch;

        VectorBatchTask(ArrayList<String> pkBatch, ByteBuffer vectorBatch, ArrayList<Long> categoryBatch) {
            this.pkBatch = pkBatch;
            this.vectorBatch = vectorBatch;
            this.categoryBatch = categoryBatch;
        }

        public void emplace(String pk, byte[] vector, long category) {
            pkBatch.add(pk);
            // put advances the buffer position; doWork flips the buffer before searching so the
            // written bytes become readable.
            vectorBatch.put(vector);
            categoryBatch.add((Long) category);
        }

        public String getPk(int index) {
            return pkBatch.get(index);
        }

        public long getCategory(int index) {
            return categoryBatch.get(index);
        }

        public int size() {
            return pkBatch.size();
        }

        public boolean isEmpty() {
            return pkBatch.isEmpty();
        }

        public ArrayList<String> getPkBatch() {
            return pkBatch;
        }

        public ByteBuffer getVectorBatch() {
            return vectorBatch;
        }

        public ArrayList<Long> getCategoryBatch() {
            return categoryBatch;
        }
    }

    /**
     * docPkList is the category's own pk list, shared by every result of that category and read in
     * writeResult to map doc keys to pks.
     */
    class VectorResult {
        String pk;
        byte[] result;
        long category;
        List<String> docPkList;

        VectorResult(String pk, long category, byte[] result, List<String> docPkList) {
            this.pk = pk;
            this.category = category;
            this.result = result;
            this.docPkList = docPkList;
        }

        public String getPk() {
            return pk;
        }

        public byte[] getResult() {
            return result;
        }

        public long getCategory() {
            return category;
        }

        public List<String> getDocPkList() {
            return docPkList;
        }
    }


    /**
     * 获取KNN的线程池，多线程查询
     */
    class SeekThreadPool {
        ThreadPoolExecutor executor;
        /**
         * Bounded queue of submitted batches that the worker threads poll.
         */
        BlockingQueue<VectorBatchTask> batchTasks;
        TaskContext context;
        int threadCount;
        /**
         * Cleared by stop; workers keep polling while it is set or while batches are pending.
         */
        volatile boolean threadPoolRunning = true;
        /**
         * Incremented on submit before the offer and decremented only after a batch's results are
         * all queued, so zero means the results are ready to write.
         */
        AtomicLong pendingTaskCount = new AtomicLong(0L);
        /**
         * Replaced after each category wait; volatile so workers count down the current latch.
         */
        volatile CountDownLatch categoryFinishedLatch = new CountDownLatch(1);
        AtomicBoolean waitCategoryFinish = new AtomicBoolean(false);

        SeekThreadPool(int threadCount, TaskContext context) {
            this.threadCount = threadCount;
            this.context = context;
            batchTasks = new ArrayBlockingQueue<>(BATCH_TASKS_QUEUE_SIZE);
            start();
        }

        public void start() {
            // Captured so that a worker failure can interrupt the reduce thread.
            Thread mainThread = Thread.currentThread();
            // 固定大小的线程池
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
            for (int i = 0; i < threadCount; i++) {
                final int threadId = i;  // 将 i 赋为 final 变量，以便匿名类使用
                executor.submit(new Runnable() {
                    private void doWork(IndexFlowUtil flowUtil, VectorBatchTask batchTask) throws ProximaCEException, InterruptedException {
                        int batchSize = batchTask.size();

                        // Sets limit to the written length and position to zero; a batch is
                        // searched once, so it is flipped once.
                        batchTask.getVectorBatch().flip();

                        IndexFlowUtil.ResultIterator resultIterator = flowUtil.search(batchTask.getVectorBatch(), batchSize);
                        while (resultIterator.hasNext()) {
                            // The batch index is read before next() so that the result can be
                            // matched to its query's pk and category.
                            int i = resultIterator.nextIndex();

                            IndexDocumentVector result = resultIterator.next();

                            IndexFlowUtil.IndexDocumentVectorSerializeIterator sit = new IndexFlowUtil.IndexDocumentVectorSerializeIterator(result);
                            while (sit.hasNext()) {
                                byte[] buffer = sit.next();

                                // The category read here is still the batch's own, since the main
                                // thread waits for pending batches to reach zero before replacing
                                // categoryInfo.
                                results.put(new VectorResult(batchTask.getPk(i), batchTask.getCategory(i), buffer, categoryInfo.getPkList()));
                            }
                        }

                        long curCount = pendingTaskCount.decrementAndGet();
                        // 此类目的任务全部完成且主线程在等待时，唤醒主线程
                        if (curCount == 0 && waitCategoryFinish.get()) {
                            categoryFinishedLatch.countDown();
                        }
                        if (batchQueryCounter.getAndIncrement() % Constants.SEEK_JOB_BATCH_SEARCH_LOG_PRINT == 0) {
                            log.info("查询进度: {} / {}", batchQueryCounter.get() * Constants.SEEK_JOB_QUERY_BATCH_SIZE, reducerQueryCount);
                        }
                    }

                    @Override
                    public void run() {
                        try {
                            // 处理全部任务队列的任务
                            while (SeekThreadPool.this.threadPoolRunning || pendingTaskCount.get() > 0) {
                                // The one-second poll timeout lets the loop re-check the running
                                // flag and pending count.
                                VectorBatchTask batchTask = batchTasks.poll(1, TimeUnit.SECONDS);
                                if (batchTask == null) {
                                    continue;
                                }
                                // 拿出一个任务处理
                                doWork(categoryInfo.getFlowUtil(threadId), batchTask);
                            }
                            log.warn("seek thread exit now");
                        } catch (Exception ex) {
                            // FATAL需要中断main线程
                            log.error("seek线程异常", ex);
                            ex.printStackTrace();
                            // The exception ends this worker, and the interrupt makes the main
                            // thread fail at its next check.
                            mainThread.interrupt();
                        }
                    }
                });
            }
        }

        /**
         * While the task queue is full, the main thread writes results instead of waiting. This
         * lets workers blocked on a full results queue go on, so neither side waits forever.
         */
        void submit(VectorBatchTask batchTask) throws IOException {
            pendingTaskCount.incrementAndGet();
            while (!batchTasks.offer(batchTask)) {
                writeResults(context, true);
            }
        }

        /**
         * Sets the wait flag and then loops while batches are pending: each round waits on the
         * latch for the time left over, then writes results for up to five seconds. At the end the
         * flag and the latch are reset for the next category.
         */
        void waitUntilTaskPoolEmpty() throws IOException {
            waitCategoryFinish.set(true);
            // 调用函数必定是主线程
            try {
                // Gives in-flight workers a short moment before the pending count is checked.
                TimeUnit.MILLISECONDS.sleep(10);
                // ensure the category has finished
                long awaitMs = 1;
                // ensure no task pending and latch countdown down
                while (pendingTaskCount.get() > 0) {
                    if (!categoryFinishedLatch.await(awaitMs, TimeUnit.MILLISECONDS)) {
                        log.info("Wait until task pool empty, size={}", pendingTaskCount.get());
                    }
                    // Writing results here is required, since workers blocked on a full results
                    // queue cannot decrement the count.
                    awaitMs = writeResultsWithTimeout(context, 5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                handleInterrupted();
            }
            waitCategoryFinish.set(false);
            categoryFinishedLatch = new CountDownLatch(1);
        }

        /**
         * Acts only on the first call; shutdown lets the workers finish their loops, which end
         * once the flag is cleared and the pending count is zero.
         */
        void stop() throws IOException {
            if (threadPoolRunning) {
                threadPoolRunning = false;
                executor.shutdown();
                waitUntilTaskPoolEmpty();
            }
        }

        public BlockingQueue<VectorBatchTask> getBatchTasks() {
            return batchTasks;
        }
    }

    /**
     * 类目对应的向量信息，包括向量、向量主键、类目
     */
    class CategoryInfo {
        private IndexHolderWrapper holder;
        /**
         * Both the holder key for the next doc and the size of pkList.
         */
        private long docCount = 0;
        private String indexPath;
        private long category;
        private IndexFlow flow;
        private List<String> pkList = new ArrayList<>();
        private int seekThreadCount;
        private IndexFlowUtil[] flowUtils;

        CategoryInfo(long category, int seekThreadCount) throws ProximaCEException {
            holder = new IndexHolderWrapper(config.getDataType(), config.getDimension());
            this.category = category;
            this.seekThreadCount = seekThreadCount;
        }

        void emplace(String pk, byte[] vector) throws ProximaCEException {
            // A failed emplace aborts the task, so holder keys and pkList positions stay aligned.
            if (!this.holder.emplace(docCount, vector)) {
                throw new ProximaCEException(ErrorCode.SDK_ERROR, "emplace向量失败");
            }
            pkList.add(pk);
            ++docCount;
        }

        String getPk(int index) {
            return pkList.get(index);
        }

        IndexFlowUtil getFlowUtil(int threadId) {
            return flowUtils[threadId];
        }

        private void buildIndex() throws IOException {
            // The path adds the category to the task's volume partition, so each category's
            // in-memory index has its own key.
            indexPath = VolumeUtil.getIndexVolumePartition(pipelineContext) + "_" + String.valueOf(category);

            IndexSimplePipeline pipeline = new IndexSimplePipeline();

            pipeline.set_builder(config.getBuilderName(),
                    ProximaUtil.setBuilderDefaultParams(ProximaUtil.parseParams(config.getBuilderParams()), config.getAlgoModel()));

            pipeline.set_measure(config.getMeasureName(), ProximaUtil.parseParams(config.getMeasureParams()));

            // The index is kept in memory under indexPath, loaded by MemoryContainer and removed
            // in cleanup.
            pipeline.set_dumper("MemoryDumper", new IndexParams());

            if (StringUtils.isNotEmpty(config.getConverterName())) {
                pipeline.set_converter(config.getConverterName(), ProximaUtil.parseParams(config.getConverterParams()));
            }

            pipeline.set_meta(config.getDataType(), config.getDimension());

            pipeline.set_major_order(2);

            int ret = pipeline.run(holder.getIndexHolder(), indexPath);
            if (ret != 0) {
                throw new ProximaCEException(ret, "构建索引失败");
            }

            log.info("类目 {} 构建索引为 {} ，包含 {} 向量, info: {}", category,
                    indexPath, docCount, pipeline.meta().debug_string().getString());

            // 释放数据
            holder = null;
        }

        private void loadIndex() throws IOException {
            flow = new IndexFlow();

            if (StringUtils.isNotEmpty(config.getSearcherParams())) {
                flow.set_searcher(config.getSearcherName(), ProximaUtil.parseParams(config.getSearcherParams()));
            }

            flow.set_container("MemoryContainer", new IndexParams());

            int ret = flow.load(indexPath);
            if (ret != 0) {
                throw new ProximaCEException(ret, "加载索引失败");
            }

            // All helpers share the same loaded flow, and each worker thread uses only the one at
            // its own thread id.
            flowUtils = new IndexFlowUtil[seekThreadCount];
            for (int i = 0; i < seekThreadCount; ++i) {
                flowUtils[i] = new IndexFlowUtil(flow, config.getDataType(), config.getDimension(), pipelineContext.getMaxTopn());
            }
        }

        void buildLoadIndex() throws IOException {
            buildIndex();
            loadIndex();
        }

        void cleanup() throws IOException {
            // indexPath is set only by buildIndex, so a category without docs has nothing to free.
            if (indexPath != null) {
                flow.container().cleanup();
                IndexMemory.Instance().remove(indexPath);
            }
        }

        public long getDocCount() {
            return docCount;
        }

        public List<String> getPkList() {
            return pkList;
        }
    }
}
