package com.aliyun.odps.mma.agent.task;

import com.aliyun.odps.mma.agent.rest.MMAClient;
import com.aliyun.odps.mma.instrument.StopJobAction;
import com.aliyun.odps.mma.task.Task;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs migration tasks on a pool of maxWorkNum workers. A task counts against the free workers from
 * the moment it is added until it ends, so the server never hands out more than can run.
 */
@Component
public class TaskManager {
    Logger logger = LoggerFactory.getLogger(TaskManager.class);

    @Autowired
    MMAClient mmaClient;

    private ExecutorService pool;
    private int maxWorkNum;
    /**
     * Keyed by task id and holding queued as well as running tasks, so its size is the number of
     * workers already taken.
     */
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();

    public synchronized void init(int maxWorkNum) {
        this.maxWorkNum = maxWorkNum;
        pool = Executors.newFixedThreadPool(maxWorkNum);
    }

    public int getMaxWorkNum() {
        return maxWorkNum;
    }

    public int getAvailableWorkerNum() {
        // Clamped at zero because after restart() to a smaller pool, old tasks stay in the map
        // until they end: 5 held with maxWorkNum 3 gives 0, not -2.
        return Math.max(0, maxWorkNum - tasks.size());
    }

    /**
     * Stops every task (they report CANCELED) and starts over with a pool of the new size.
     */
    public synchronized void restart(int maxWorkNum) {
        // Stop comes before shutdown so tasks still queued in the old pool, which shutdown() still
        // lets run, see stopped and report CANCELED at once.
        tasks.values().forEach(Task::stop);
        pool.shutdown();
        init(maxWorkNum);
    }

    /**
     * A task whose id is already held is skipped, so an order sent twice runs once.
     */
    public synchronized void addTasks(List<Task> newTasks) {
        for (Task task : newTasks) {
            // The task is put in the map before it is queued, so it counts against the free
            // workers even while waiting for a thread.
            if (tasks.putIfAbsent(task.getId(), task) != null) {
                continue;
            }
            logger.info("add task {} of job {}: {}.{}", task.getId(), task.getJobId(), task.getDbName(), task.getTableName());
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Removed in finally so a task that throws still frees its worker.
                    tasks.remove(task.getId());
                }
            });
        }
    }

    /**
     * Stops the tasks of each job, running or waiting, then removes the server's stop order.
     */
    public void stopJobs(List<StopJobAction> actions) {
        for (StopJobAction action : actions) {
            // Only tasks still in the map are stopped; one that already ended is not touched.
            tasks.values().stream()
                 .filter(t -> Objects.equals(t.getJobId(), action.getJobId()))
                 .forEach(Task::stop);
            // Without a taskId there is no server order to remove, but the tasks are still
            // stopped.
            if (Objects.nonNull(action.getTaskId())) {
                mmaClient.requestUntilOk(() -> mmaClient.rmAsyncJobStopTask(action.getTaskId()));
            }
        }
    }
}
