/*
 * Builds the JSON job description for one MPI run from an MPIJobNode. It fills in the method, its
 * parameters, the worker count, CPU, memory and executable, then serializes with Gson without HTML
 * escaping, so characters such as < and = stay literal.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class MPIJsonBuilder {
	static final Gson gson = (new GsonBuilder()).disableHtmlEscaping().create();
	public static MPIJson getMPIJobJson(
			String method, String parameters,
			int planCpu,
			int planMemory,
			int instanceNum,// instances#=#analysis workers=# nodes for job
			String executableUri,
			Map<String, String> mapTaskEnv)
	{
		MPIJobNode mj = new MPIJobNode();
		mj.Name = "mpi_"+method; // use method as json job name
		MPIJobNode.DescriptionNode.TaskNode.MapTaskNode map = mj.Description.Tasks.MapTask;
		Map<String, Object> pmap = map.Parameters;
		if (mapTaskEnv != null) {
			// only the environment keys of the map task may be overridden
			for (Map.Entry<String, String> entry : mapTaskEnv.entrySet()) {
				// Any other key aborts the build with a RuntimeException.
				if (!entry.getKey().equals("/SetLimit/core")
						&& !entry.getKey().equals("/SetLimit/as")
						&& !entry.getKey().equals("/SetEnv/LD_LIBRARY_PATH")) {
					throw new RuntimeException("Wrong key of the environment which init the mapTask.");
				}
				pmap.put(entry.getKey(), entry.getValue());
			}
		}
		pmap.put("method", method);
		pmap.put("parameters", parameters);
		pmap.put("managedInstanceNum", instanceNum);
		// The method name, a dashless UUID and the current milliseconds together make a port name
		// unique to this run.
		String pmiserverPortName = method + UUID.randomUUID().toString().replaceAll("-", "_") + "_"
									+ (new Date()).getTime();
		pmap.put("pmiserverPortName", pmiserverPortName);
		// One instance beyond the requested workers, matching the count MPIExecutor reports to its
		// listener.
		mj.Description.Tasks.MapTask.InstanceCount = instanceNum + 1;
		mj.Description.Tasks.MapTask.ExecutableUri = executableUri;
		mj.Description.Tasks.MapTask.Resource.CPU = planCpu;
		mj.Description.Tasks.MapTask.Resource.Memory = planMemory;

		return new MPIJson(gson.toJson(mj));
	}
}
