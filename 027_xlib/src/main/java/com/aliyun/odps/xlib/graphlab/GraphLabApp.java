/*
 * Base for running one GraphLab program as a synchronous MPI job. Subclasses set uri and method
 * and register parameters, and callers then set values and extra options. run checks the mandatory
 * parameters, calls setup_tables, flattens every set parameter into one command line and passes it
 * to MPIExecutor.syncExec. Every instance starts with five extra keys registered by the
 * constructor.
 */
package com.aliyun.odps.xlib.graphlab;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * This module only invokes a GraphLab utility.
 *
 **/
class GraphLabApp extends App {
    /**
     * Each subclass constructor sets both uri and method, and run passes them unchanged to the
     * executor.
     */
    protected String uri = null;
    protected String method = null;
    // store extra parameters in a Set
    protected Set<String> extra_options = new HashSet<String>();

    public GraphLabApp() {
        registerExtraParameters("ncpus scheduler engine_opts graph_opts scheduler_opts".split(" "));
    }

    /**
     * Extra keys become string parameters that setExtraOptions may set. Ordinarily registered
     * parameters are refused there.
     */
    protected final void registerExtraParameter(String key) {
        registerParameter(key, new StringParameter());
        extra_options.add(key);
    }

    protected final void registerExtraParameters(String[] keys) {
        for (String key : keys) {
            registerExtraParameter(key);
        }
    }

    /**
     * Unknown keys and non-extra keys throw, and each accepted value is stored as its toString().
     * A failure partway through leaves the earlier entries already applied.
     */
    public final GraphLabApp setExtraOptions(Map<String, String> options) throws Exception {
        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (!parameters.containsKey(key)) {
                    throw new Exception("parameter not found");
                }
                Parameter parameter = parameters.get(key);
                if (!extra_options.contains(key)) {
                    throw new Exception("parameter conflicition");
                }
                parameter.setValue(value.toString());
            }
        }
        return this;
    }

    protected void setup_tables() throws Exception {
        // Do Nothing
    }

    public void run(int n_instance, long memLimit) throws Exception {
        // With no quota given, run uses a CPU quota of 900.
        run(n_instance, 900, memLimit);
    }

    public void run(int n_instance, int cpuQuota, long memLimit) throws Exception {

        String delimiter = " ";
        StringBuilder cmdParameterBuilder = new StringBuilder();

        for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Parameter param = entry.getValue();
            // All mandatory checks happen before setup_tables, which may read those values.
            if (param.mandatory && !param.isSet) {
                throw new Exception(key + " is mandatory.");
            }
        }

        // This must precede the build loop, because an output parameter's JSON comes from the
        // descriptor that setup_tables stores.
        setup_tables();

        for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
            String key = entry.getKey();
            Parameter param = entry.getValue();
            if (!param.isSet) continue;

            String paramString = null;
            if (param instanceof InputTableParameter) {
                paramString = ((InputTableParameter) param).getJsonDesc();
            } else if (param instanceof OutputTableParameter) {
                paramString = ((OutputTableParameter) param).getJsonDesc();
            } else {
                paramString = param.getString();
            }
            // usePrefix chooses between "--key value" and a bare positional value. Argument order
            // follows the parameters map's iteration.
            if (param.usePrefix == true) {
                cmdParameterBuilder.append("--").append(key).append(" ")
                        .append(paramString).append(" ");
            } else {
                cmdParameterBuilder.append(paramString).append(" ");
            }
        }

        String[] calcResult = new String[1]; //保存输出结果
        Map<String, String> limits = new HashMap<String, String>(); //用户设置的内存使用上限
        // The byte memory limit reaches the executor under the /SetLimit/as key.
        limits.put("/SetLimit/as", String.valueOf(memLimit)); //内存上限限制

        // Converts to megabytes plus one: 1 GB gives 1024 + 1 = 1025.
        int planMem = (int) ((memLimit / 1024 / 1024) + 1); //内存分配, +1为安全因子
        Instance.TaskStatus status = MPIExecutor.syncExec(method, GraphLabUtil.encode(cmdParameterBuilder.toString()), cpuQuota, planMem, n_instance, uri, calcResult, limits);

        // Printed before the status check, so the job output appears even when the job fails.
        System.out.println(calcResult[0]); //打印输出结果
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new RuntimeException(method + " job failed");
        }
    }
}
