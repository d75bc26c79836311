package com.aliyun.odps.xlib.common.taskexecutor;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.listener.JobEventListener;

import java.io.PrintStream;
import java.util.Map;

public class MPIExecutor {

	/**
	 * Defaults to 100 CPU and 2000 MiB per instance.
	 */
	public static Instance.TaskStatus syncExec(String method,
									  String parameters,
									  int instanceNum,  // Number of MPI job instances. instances#=#analysis workers=# nodes for job
									  String executableUri,
									  String[] calcResult
	) throws Exception{
		return syncExec(method, parameters, 100, 2000, instanceNum, executableUri, calcResult);
	}

	public static Instance.TaskStatus syncExec(String method,
									  String parameters,
									  int planCpu, int planMemory,
									  int instanceNum,  // Number of MPI job instances. instances#=#analysis workers=# nodes for job
									  String executableUri,
									  String[] calcResult
	) throws Exception{
		return syncExec(method, parameters, planCpu, planMemory, instanceNum, executableUri, calcResult, null);
	}
	
	public static Instance.TaskStatus syncExec(String method,
			String parameters,
			int planCpu, int planMemory,
			int instanceNum,  // Number of MPI job instances. instances#=#analysis workers=# nodes for job
			String executableUri,
			String[] calcResult,
			JobEventListener jel,
			PrintStream ps
			) throws Exception{
		return syncExec(method, parameters, planCpu, planMemory,instanceNum,executableUri,calcResult,null,jel,ps);
	}
	
	public static Instance.TaskStatus syncExec(String method,
			String parameters,
			int planCpu, int planMemory,
			int instanceNum,  // Number of MPI job instances. instances#=#analysis workers=# nodes for job
			String executableUri,
			String[] calcResult,
			Map<String,String> mapTaskEnv			
	) throws Exception{
		// Without a listener, output goes to System.out.
		return syncExec(method,parameters,planCpu,planMemory,instanceNum,executableUri,calcResult, mapTaskEnv, null, System.out);		
	}
	
	public static Instance.TaskStatus syncExec(String method,
			String parameters,
			int planCpu, int planMemory,
			int instanceNum,  // Number of MPI job instances. instances#=#analysis workers=# nodes for job
			String executableUri,
			String[] calcResult,
			Map<String,String> mapTaskEnv,
			JobEventListener jel,
			PrintStream ps
			) throws Exception{
		MPIJson jsonMPI = MPIJsonBuilder.getMPIJobJson(method,
				parameters,
				planCpu, planMemory,
				instanceNum,
				executableUri,
				mapTaskEnv);
		// one extra instance besides the workers
		if(jel!=null)
			jel.setInstanceNum(instanceNum+1);

		return XLibExecutor.syncExec(jsonMPI, calcResult, jel, ps);
	}
}
