/*
 * Sets up a task for API run mode. create wires the dependency provider and context, and
 * initialize applies default settings, loads query settings and creates the scratch directory.
 * genFuxiPlan turns a compiled data task into plan info through the environment helper, and each
 * phase is timed with the thread-local stopwatch.
 */
package com.aliyun.odps.apitask;

import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.sqltask.ExecutionEnvironment;
import com.aliyun.odps.sqltask.OdpsTask;
import com.aliyun.odps.sqltask.TaskInfo;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyFactory;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.task.TaskEnvironmentHelper;

public class ApiTask extends OdpsTask {
    private TaskEnvironmentHelper helper;

    /**
     * Dependencies are registered on the provider and the shared Context before the task is
     * constructed, so the constructor and helper run with them in place.
     */
    public static ApiTask create(DependencyFactory dependencyFactory, DependencyProvider.Mode mode,
                                 TaskInfo taskInfo, ExecutionEnvironment env) {
        DependencyProvider.init(mode);
        Context.getInstance().setDependencyFactory(dependencyFactory);
        return new ApiTask(taskInfo, env);
    }

    private ApiTask(TaskInfo taskInfo, ExecutionEnvironment env) {
        super(taskInfo, env);
        helper = new TaskEnvironmentHelper(context, logger);
    }

    public void initialize() {
        ThreadLocalStopWatch.start("PrepareEnvForApiCall", context);
        // Defaults are set before initQuerySetting runs and only where the key has no value, so
        // settings already present win.
        setIfAbsence("odps.sql.jobconf.odps2", "true");
        setIfAbsence("odps.compiler.runmode", "api");
        ThreadLocalStopWatch.runWithWatch(settingsManager::initQuerySetting,
                "InitQuerySettings", context);
        helper.createScratchDir();
        ThreadLocalStopWatch.stop("PrepareEnvForApiCall", context);
    }

    private void setIfAbsence(String key, String value) {
        if (settingsManager.get(key) == null) {
            settingsManager.set(key, value);
        }
    }

    public TaskEnvironmentHelper.FuxiPlanInfo genFuxiPlan(OdpsDataTask dataTask, DataTaskDetail detail) {
        ThreadLocalStopWatch.start("genFuxiPlan", context);
        // A missing data task, or one with neither sinks nor DDLs, yields null, so callers must
        // handle a null plan.
        if (dataTask == null
                || (dataTask.getSinks().isEmpty() && dataTask.getDdls().isEmpty())) {
            logger.logWarning("Compiler2.0 return with No Plan");
            return null;
        }
        logger.logInfo("Got Pot plan from compiler");
        TaskEnvironmentHelper.FuxiPlanInfo info = helper.genFuxiPlan(dataTask, detail);
        ThreadLocalStopWatch.stop("genFuxiPlan", context);
        return info;
    }

}
