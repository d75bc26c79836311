package com.aliyun.odps.xlib.common.taskexecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * fuxi task json
 *
 */
public class FuxiTaskNode {
    /**
     * Fields are public and named to match the job JSON keys, so renaming changes the output.
     */
    public String ExecutableUri = ""; //Path to the executable (control job)

    public int InstanceCount = -1; //Number of instances
    public int RetryTimes = 0; //Number of times to restart if failed
    public String TaskWorkerClassName = "MapTask"; //Designate task worker class

    public Map<String, Object> Parameters = new HashMap<String, Object>(); //Mapper

    public class ResourceNode {
        public int CPU = 50; //Number of CPUs. (1-100)
        public int Memory = 1200; //Memory Size in MiB
    }
    public ResourceNode Resource = new ResourceNode();

    /**
     * Every task starts with the library path set and core dumps limited to 0.
     */
    public FuxiTaskNode() {
        // set the environment to run user program
        Parameters.put("/SetEnv/LD_LIBRARY_PATH", ".:/alsario/lib64");
        Parameters.put("/SetLimit/core", "0");
    }
}
