/*
 * Runs periodic refresh tasks on one shared scheduler thread, grouped under an arbitrary source
 * key so an owner can stop or pause all of its tasks at once, or one task by name. Registering
 * schedules the task and stores its future, which the stop methods later cancel with cancel(false)
 * so a pass already running is allowed to finish. Suspending only flips a flag on the task and
 * leaves it scheduled. Every method that changes the map is synchronized on this object; the two
 * query methods are not.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.google.common.collect.HashMultimap;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class InstanceDataUpdater {
    /**
     * Used as both the initial delay and the repeat rate, so a task first runs 5 seconds after
     * registration and then every 5 seconds.
     */
    private static int AUTO_UPDATE_PERIOD = 5; //Second;
    private ScheduledExecutorService threadPool;
    /**
     * Keeps one set of tasks per key. An unknown key yields an empty set, so the loops below
     * simply do nothing for it.
     */
    private HashMultimap<Object,ScheduleTask> runnableMap = HashMultimap.create();

    public InstanceDataUpdater() {
        // A single thread runs every registered task, so one slow pass delays all the others.
        threadPool = Executors.newScheduledThreadPool(1);
    }

    public synchronized void stopScheduleTask(Object sourceKey){
        // removeAll hands back the removed tasks, and each of them is then cancelled.
        Set<ScheduleTask> tasks = runnableMap.removeAll(sourceKey);
        for(ScheduleTask task : tasks){
            ScheduledFuture future = task.getFuture();
            if(null!=future){
                future.cancel(false);
            }
        }
        runnableMap.removeAll(sourceKey);
    }

    public synchronized void stopScheduleTaskByName(Object sourceKey, String name){
        // Only the first task whose name matches is cancelled and removed; any later task with the
        // same name stays scheduled.
        Set<ScheduleTask> tasks = runnableMap.get(sourceKey);
        try {
            Iterator<ScheduleTask> iterator = tasks.iterator();
            ScheduleTask task;
            while (iterator.hasNext()){
                task = iterator.next();
                if(task.getTaskName().equals(name)){
                    ScheduledFuture future = task.getFuture();
                    if(null!=future){
                        future.cancel(false);
                    }
                    runnableMap.remove(sourceKey, task);
                    // Breaking right after the removal keeps the loop from advancing an iterator
                    // over a set that was just changed.
                    break;
                }
            }
        }catch (Exception e){
            StudioManager.getInstance().getStudioLogger().error(
                    InstanceDataUpdater.class, "stop schedule task error!", e
            );
        }
    }

    public synchronized void registerScheduleTask(Object sourceKey, ScheduleTask task){
        ScheduledFuture future = threadPool.scheduleAtFixedRate(task, AUTO_UPDATE_PERIOD, AUTO_UPDATE_PERIOD, TimeUnit.SECONDS);
        task.setFuture(future);
        runnableMap.put(sourceKey, task);
    }

    public synchronized void setSuspendedState(Object sourceKey, boolean suspend){
        Set<ScheduleTask> scheduleTasks=  runnableMap.get(sourceKey);
        for(ScheduleTask runnable : scheduleTasks) {
            runnable.setSuspend(suspend);
        }
    }

    /**
     * Only the first task with a matching name is changed.
     */
    public synchronized  void setSuspendedState(Object sourceKey, String taskName , boolean suspend){
        Set<ScheduleTask> scheduleTasks=  runnableMap.get(sourceKey);
        for(ScheduleTask runnable : scheduleTasks){
            if(runnable.getTaskName().equals(taskName)){
                runnable.setSuspend(suspend);
                break;
            }
        }
    }

    /**
     * Returns false both when the named task is running and when no such task exists.
     */
    public boolean getSuspendedState(Object sourceKey, String taskName){
        Set<ScheduleTask> scheduleTasks=  runnableMap.get(sourceKey);
        for(ScheduleTask runnable : scheduleTasks){
            if(runnable.getTaskName().equals(taskName)){
                return runnable.isSuspended();
            }
        }
        return false;
    }

    public boolean hasScheduleTask(Object sourceKey, String taskName){
        Set<ScheduleTask> scheduleTasks=  runnableMap.get(sourceKey);
        for(ScheduleTask runnable : scheduleTasks){
            if(runnable.getTaskName().equals(taskName)){
                return true;
            }
        }
        return false;
    }
}
