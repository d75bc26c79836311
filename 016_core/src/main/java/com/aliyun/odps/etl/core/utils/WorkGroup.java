package com.aliyun.odps.etl.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs each worker on its own thread and waits for all of them.
 */
public class WorkGroup {

    private final List<FutureTask<Void>> workers = new ArrayList<FutureTask<Void>>();

    public synchronized void spawnWorker(Runnable worker) {
        FutureTask<Void> task = new FutureTask<Void>(worker, null);
        Thread t = new Thread(task);
        // The name uses the count before adding, so workers are Worker-0, Worker-1, and so on.
        t.setName("Worker-" + workers.size());
        // Added before starting, under the lock, so a later joinWorkers always sees it.
        workers.add(task);
        t.start();
    }

    /**
     * Waits for every worker; the first one that failed is reported after all have ended.
     */
    public void joinWorkers() throws ExecutionException {
        List<FutureTask<Void>> all;
        synchronized (this) {
            // The copy lets the waits run without the lock. Workers spawned after the copy are not
            // waited for.
            all = new ArrayList<FutureTask<Void>>(workers);
        }
        ExecutionException failure = null;
        for (FutureTask<Void> task : all) {
            try {
                // FutureTask keeps the worker's exception, and get rethrows it wrapped in
                // ExecutionException.
                task.get();
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The remaining workers are not waited for.
                Thread.currentThread().interrupt();
                throw new ExecutionException(e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
