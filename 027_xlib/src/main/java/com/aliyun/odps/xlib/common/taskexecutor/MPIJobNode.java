/*
 * Object model of an MPI job description whose field names, capitalization included, become the
 * JSON keys when MPIJsonBuilder serializes it with Gson. One map task carries the executable,
 * instance count, CPU and memory. Its parameter map is seeded by the constructor with a library
 * path and a core-dump limit of 0; the builder may overwrite those two entries and adds the
 * method-specific ones.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * mpi task json
 *
 */
public class MPIJobNode {
    public class DescriptionNode{

        public class PipeNode {private String item = "";}
        public PipeNode[] Pipes = new PipeNode[0];

        public class TaskNode {

            public class MapTaskNode{
                public class ResourceNode {
                    public int CPU = 100; //Number of CPUs. (1-100)
                    public int Memory = 2000; //Memory Size in MiB
                }

                public String ExecutableUri = ""; //Path to the executable (control job)
                public int InstanceCount = -1; //Number of instances
                private int RetryTimes = 0; //Number of times to restart if failed
                private String TaskWorkerClassName = "MapTask";

                public Map<String, Object> Parameters = new HashMap<String, Object>();

                public ResourceNode Resource = new ResourceNode();

            }

            public MapTaskNode MapTask = new MapTaskNode();
        }
        public TaskNode Tasks = new TaskNode();

    }
    public String Name = "mpijobname";
    public DescriptionNode Description = new DescriptionNode();


    public MPIJobNode(){
        Map<String, Object> pmap = Description.Tasks.MapTask.Parameters;
        pmap.put("/SetEnv/LD_LIBRARY_PATH", ".:/alsario/lib64");
        pmap.put("/SetLimit/core", "0");
    }

}
