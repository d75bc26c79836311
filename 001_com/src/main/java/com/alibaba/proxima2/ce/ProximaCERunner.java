/*
 * Entry point that turns the command-line arguments into a PipelineContext and then runs one of
 * two flows, chosen by the config's multi-category flag. The normal flow drives a single
 * PipelineExecutor through a fixed chain of workers. The multi-category flow runs a prepare
 * worker, then starts one pipeline per big category plus one shared linear pipeline for small
 * categories on a thread pool, waits for them and runs a finish worker. Those runners share a
 * TaskStatus that records any failure. In both flows CleanUpWorker or CategoryFinishWorker runs in
 * a finally block, so it runs whether the stages succeed or throw.
 */
package com.alibaba.proxima2.ce;

import com.alibaba.proxima2.ce.common.AlgoModelEnum;
import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEEmptyQueryException;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineExecutor;
import com.alibaba.proxima2.ce.pipeline.WorkerType;
import com.alibaba.proxima2.ce.utils.ConfigParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main functions
 */
public class ProximaCERunner {

    private static final Logger log = LoggerFactory.getLogger(ProximaCERunner.class);


    /**
     * Runs the full single-table pipeline. Any stage exception is caught, marks the run failed and
     * skips the remaining stages. The finally block then always runs CleanUpWorker before
     * reporting the outcome, either by printing the context or by throwing TASK_FAILURE_ERROR.
     */
    private static void runWithNormal(PipelineContext context) throws Exception {
        boolean succeed = true;
        PipelineExecutor executor = new PipelineExecutor(context);
        try {

            // Stages run strictly in this chained order, and a throw from any stage skips every
            // stage after it.
            executor.execute(WorkerType.SegmentationWorker)
                    .execute(WorkerType.TmpTableWorker)
                    .execute(WorkerType.KmeansGraphWorker)
                    .execute(WorkerType.BuildJobWorker)
                    .execute(WorkerType.SeekJobWorker)
                    .execute(WorkerType.TmpResultJoinWorker)
                    .execute(WorkerType.RecallWorker);
            log.info("context:{}", context);

        } catch (Exception e) {
            // The cause is only printed here; the caller receives the generic TASK_FAILURE_ERROR
            // thrown from the finally block instead.
            e.printStackTrace();
            succeed = false;
        } finally {
            try {
                // Cleanup runs before success or failure is reported, so it also runs after a
                // failed stage.
                executor.execute(WorkerType.CleanUpWorker);
                if (!succeed) {
                    log.error("======== Task run failed!!!!!! ========");
                    throw new ProximaCEException(ErrorCode.TASK_FAILURE_ERROR, "Normal Task run failed");
                } else {
                    context.formatToPrint();
                }
            } catch (ProximaCEException e) {
                e.printStackTrace();
                throw new ProximaCEException(ErrorCode.TASK_FAILURE_ERROR, "Normal Task run failed");
            }
        }
    }

    /**
     * Category mode. CategoryPrepareWorker runs first, then each big category gets its own
     * pipeline task and all small categories share one task, on a pool sized by
     * categoryThreadsNum. The method blocks until the pool drains and throws if any task reported
     * failure. CategoryFinishWorker runs in the finally block even when preparation or submission
     * throws.
     */
    private static void runWithMultiCategory(PipelineContext context) throws Exception {
        long startTime = System.currentTimeMillis();
        PipelineExecutor executor = new PipelineExecutor(context);
        try {
            executor.execute(WorkerType.CategoryPrepareWorker);
            // These temp-table names and the big-category set are read only after the prepare
            // worker has run.
            TmpTableInfo tmpTableInfo = context.getTmpTableInfo();
            ExecutorService threadPool = Executors.newFixedThreadPool(context.getConfig().getCategoryThreadsNum());
            TaskStatus status = new TaskStatus();
            // Large Category
            for (Long category : context.getBigCategorySet()) {
                // Each big category works on the context from deepCopy. Its doc and query tables
                // are pointed at the big-category temp tables and partitioned by the category id
                // string, so category 123 reads partition "123" of both.
                PipelineContext bigCategoryContext = context.deepCopy();
                bigCategoryContext.setCategory(category.toString());
                Config bigCatConfig = bigCategoryContext.getConfig();
                bigCatConfig.setDocTable(tmpTableInfo.getBigCategoryDocTable());
                bigCatConfig.setDocTablePartition(category.toString());
                bigCatConfig.setQueryTable(tmpTableInfo.getBigCategoryQueryTable());
                bigCatConfig.setQueryTablePartition(category.toString());
                threadPool.submit(new BigCategoryRunner(bigCategoryContext, status));
            }
            // Small Category
            PipelineContext smallCategoryContext = context.deepCopy();
            Config smallCatConfig = smallCategoryContext.getConfig();
            smallCatConfig.setAlgoModel(AlgoModelEnum.LINEAR);
            smallCatConfig.setBuilderParams("");
            smallCatConfig.setSearcherParams("");
            smallCatConfig.setQueryTable(tmpTableInfo.getSmallCategoryQueryTable());
            smallCatConfig.setDocTable(tmpTableInfo.getSmallCategoryDocTable());
            threadPool.submit(new SmallCategoryRunner(smallCategoryContext, status));
            // shutdown accepts no new tasks but lets the submitted ones finish. The loop below
            // then polls isTerminated every 5 seconds; an interrupt is only printed and polling
            // continues.
            threadPool.shutdown();
            log.info("waiting all tasks to finish.");
            while (true) {
                if (!threadPool.isTerminated()) {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // The flag is false if any runner called setSuccess(false).
            if (!status.isSuccess()) {
                System.out.println("======= Run category task failed. =========");
                throw new ProximaCEException(ErrorCode.TASK_FAILURE_ERROR, "======= Run category task failed. =========");
            }
            // This is reached only when every task succeeded; a failure throws above and skips it.
            context.setCategorySuccess(true);
        } finally {
            executor.execute(WorkerType.CategoryFinishWorker);
        }
        // The latency print and total-time log run only on success, because an exception leaves
        // the method after the finally block.
        System.out.println("类目预处理和后处理耗时:");
        context.showWorkerLatency();
        long endTime = System.currentTimeMillis();
        // Integer division truncates, so 150000 ms is logged as 2 minutes.
        log.info("Task total cost {} minutes.", (endTime - startTime) / 1000 / 60);
    }

    /**
     * A parse failure exits the JVM with status 1 before either flow starts.
     */
    public static void main(String[] args) throws Exception {
        PipelineContext context = null;
        try {
            context = ConfigParser.parse(args);
            log.info("context:{}", context);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        if (!context.getConfig().isMultiCategory()) {
            runWithNormal(context);
        } else {
            runWithMultiCategory(context);
        }
    }

    /**
     * Failure flag shared by every category runner. It starts true and the runners only ever set
     * it to false. The read-write lock makes a runner's write visible to the other pool threads
     * and to the waiting main thread.
     */
    static class TaskStatus {
        private boolean success = true;
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        public boolean isSuccess() {
            try {
                lock.readLock().lock();
                return success;
            } finally {
                lock.readLock().unlock();
            }
        }

        public void setSuccess(boolean success) {
            try {
                lock.writeLock().lock();
                this.success = success;
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Runs one big category's pipeline. It returns at once if another runner has already failed,
     * so only tasks that start after a failure are skipped. It runs the same stages as the normal
     * flow except RecallWorker, and CleanUpWorker always follows.
     */
    private static class BigCategoryRunner implements Runnable {

        private final PipelineContext context;
        private final TaskStatus status;

        public BigCategoryRunner(PipelineContext context, TaskStatus status) {
            this.context = context;
            this.status = status;
        }

        @Override
        public void run() {
            if (!status.isSuccess()) {
                return;
            }
            boolean localSuccessStatus = true;
            PipelineExecutor executor = new PipelineExecutor(context);
            try {
                executor.execute(WorkerType.SegmentationWorker)
                        .execute(WorkerType.TmpTableWorker)
                        .execute(WorkerType.KmeansGraphWorker)
                        .execute(WorkerType.BuildJobWorker)
                        .execute(WorkerType.SeekJobWorker)
                        .execute(WorkerType.TmpResultJoinWorker);
                log.info("context:{}", context);
            } catch (ProximaCEEmptyQueryException e) {
                log.info("Query is empty for category {}, skip some workers", context.getCategory());
            } catch (Exception e) {
                e.printStackTrace();
                localSuccessStatus = false;
                // Setting the shared flag makes runners that have not started yet return early.
                status.setSuccess(false);
            } finally {
                try {
                    executor.execute(WorkerType.CleanUpWorker);
                    if (localSuccessStatus) {
                        context.formatToPrint();
                    } else {
                        log.error("category {} task run failed!!!!!!", context.getCategory());
                    }
                } catch (ProximaCEException e) {
                    // A cleanup failure is only printed and does not change the shared status.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the single SmallCategoryBuildSeek worker for all small categories on its own context,
     * with the same early skip, failure flagging and unconditional cleanup as BigCategoryRunner.
     */
    private static class SmallCategoryRunner implements Runnable {

        private final PipelineContext context;
        private final TaskStatus status;

        public SmallCategoryRunner(PipelineContext context, TaskStatus status) {
            this.context = context;
            this.status = status;
        }

        @Override
        public void run() {
            if (!status.isSuccess()) {
                return;
            }
            boolean localSuccessStatus = true;
            PipelineExecutor pipelineExecutor = new PipelineExecutor(context);
            try {
                pipelineExecutor.execute(WorkerType.SmallCategoryBuildSeek);
            } catch (Exception e) {
                e.printStackTrace();
                localSuccessStatus = false;
                status.setSuccess(false);
            } finally {
                try {
                    pipelineExecutor.execute(WorkerType.CleanUpWorker);
                    if (localSuccessStatus) {
                        context.formatToPrint();
                    } else {
                        log.error("小类目执行失败");
                    }
                } catch (ProximaCEException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
