/*
 * Runs one execution plan in-process through a LocalRunner, or a CodeGenLocalRunner when the
 * localrun.codegen setting parses as true. The constructor gathers runner settings from the
 * instance, the warehouse path and the shared Context. It also fixes the local-run time zone and
 * registers the runner under the instance id. The base class's process then calls codeGen,
 * codeBuild and submit in that order. These map to building operations, setting up local data and
 * running all operations on a background thread.
 */
package com.aliyun.odps.sqltask.dependency.localrun.execute;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.SQLTaskTimezoneUtil;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.LocalRunner;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenLocalRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class JavaLocalRunExecutor extends LocalRunExecutor {

    private Map<String, String> settings = new HashMap<>();
    private LocalRunner runner;
    private Thread thread;

    public JavaLocalRunExecutor(String instanceId, String jobSuffix,
                                Pot.ExecutionPlan pot) {
        super(instanceId, pot);
        settings.put("instance.id", instanceId);
        settings.put("job.suffix", jobSuffix);
        settings.put("data.warehouse.path", LocalRunConfigs.getWarehousePath());
        settings.put("num.splits", Context.getInstance().getSettingsManager().get("num.splits"));
        settings.put("scratch.dir", Context.getInstance().getScratchDir());
        // the zone the compiler read the plan's datetimes in
        LocalRunConfigs.setTimeZone(TimeZone.getTimeZone(SQLTaskTimezoneUtil.getTimezoneOrSetDefaultValue(
            Context.getInstance().getSettingsManager().getFinalSettings())));
        // Stays false when the setting is absent, and Boolean.parseBoolean also gives false for
        // any value other than "true" in any letter case.
        boolean codeGen = false;
        if (Context.getInstance().getSettingsManager().get("localrun.codegen") != null) {
            codeGen = Boolean.parseBoolean(Context.getInstance().getSettingsManager().get("localrun.codegen"));
        }
        this.runner = codeGen ? new CodeGenLocalRunner(pot, settings) : new LocalRunner(pot, settings);
        LocalRunner.registerLocalRunner(instanceId, this.runner);
    }

    @Override
    protected int codeGen() {
        return runner.buildOperations();
    }

    @Override
    protected int codeBuild() {
        return runner.setupLocalRunData();
    }

    @Override
    protected int submit() {
        // The thread reports its outcome only through status: a zero return from
        // processAllOperations gives Success, while a nonzero return or any exception gives
        // Failed.
        Runnable runnable = () -> {
            try {
                int ret = runner.processAllOperations();
                status = ret == 0 ? ExecuteStatus.Success : ExecuteStatus.Failed;
            } catch (Exception e) {
                e.printStackTrace();
                status = ExecuteStatus.Failed;
            }
        };
        thread = new Thread(runnable);
        status = ExecuteStatus.Running;
        thread.start();
        // Returns 0 as soon as the thread starts, so process succeeds before the plan has finished
        // and the result must be read later through getStatus.
        return 0;
    }
}
