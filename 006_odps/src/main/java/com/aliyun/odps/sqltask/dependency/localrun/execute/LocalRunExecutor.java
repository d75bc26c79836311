/*
 * Defines the three-step lifecycle for running one plan instance locally, plus a static registry
 * for finding executors by instance id. Each constructor call puts the new executor in the shared
 * concurrent map, replacing any earlier executor with the same id. process then drives the
 * subclass steps in a fixed order.
 */
package com.aliyun.odps.sqltask.dependency.localrun.execute;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class LocalRunExecutor {

    public enum ExecuteStatus {
        Created,
        Running,
        Success,
        Failed,
        Canceled,
    }

    public static Logger logger = ConsoleLogger.createLogger();

    protected static ConcurrentMap<String, LocalRunExecutor> executors = new ConcurrentHashMap<>();

    protected String instanceId;
    protected Pot.ExecutionPlan pot;
    protected ExecuteStatus status;

    public LocalRunExecutor(String instanceId, Pot.ExecutionPlan pot) {
        this.instanceId = instanceId;
        this.pot = pot;
        this.status = ExecuteStatus.Created;
        executors.put(instanceId, this);
    }

    /**
     * Runs codeGen, codeBuild and submit in turn. The first nonzero code marks the executor Failed
     * and throws, so later steps never run. A return of 0 only means submit accepted the work.
     */
    public int process() {
        int retCode = codeGen();
        if (retCode != 0) {
            status = ExecuteStatus.Failed;
            throw new RuntimeException("Failed to generate code for local instance: " + instanceId);
        }

        retCode = codeBuild();
        if (retCode != 0) {
            status = ExecuteStatus.Failed;
            throw new RuntimeException("Failed to build code for local instance: " + instanceId);
        }

        retCode = submit();
        if (retCode != 0) {
            status = ExecuteStatus.Failed;
            throw new RuntimeException("Failed to submit local instance: " + instanceId);
        }

        return 0;
    }

    protected abstract int codeGen();

    protected abstract int codeBuild();

    protected abstract int submit();

    public ExecuteStatus getStatus() {
        return status;
    }

    public Pot.ExecutionPlan getPot() {
        return pot;
    }

    public static LocalRunExecutor getLocalRunExecutor(String instanceId) {
        return executors.get(instanceId);
    }
}
