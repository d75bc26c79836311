/*
 * Submits XLib tasks to an ODPS project as instances, polls each one until it terminates, and
 * returns the task's status. The public syncExec overloads wrap MR or MPI job JSON, or a
 * meta/count call, into an XLibTask and hand it to syncExecTask. syncExecTask fills in master
 * memory and session settings, creates the instance and registers it with XLibSession. It then
 * polls with growing sleeps, reports progress to an optional JobEventListener, and copies the task
 * result into calcResult[0]. MPI jobs refused for lack of quota are resubmitted, and the shared
 * XLibSession stopping flag aborts work unless the listener is a TerminateJobEventListener.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Project;
import com.aliyun.odps.Task;
import com.aliyun.odps.commons.util.JacksonParser;
import com.aliyun.odps.task.XLibTask;
import com.aliyun.odps.xlib.common.listener.JobEvent;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.listener.TerminateJobEventListener;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlib.session.OdpsTaskInst;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.LogViewUtil;
import com.aliyun.odps.xlib.util.Stopwatch;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XLibExecutor {

    /**
     * Counts all submissions including the first: the retry loop allows retrytime to reach
     * RETRY_TIMES - 1, so an MPI job runs at most three times.
     */
    static final int RETRY_TIMES = 3;

    /**
     * The only shown path that passes "mpi_job" to the private syncExec, so it is the only one
     * that can reach the quota retry.
     */
    static Instance.TaskStatus syncExec(MPIJson jsonMPI, String[] calcResult,
            JobEventListener jel, PrintStream ps) throws Exception {
        return syncExec(OdpsSession.getProject(), "mpi_job", jsonMPI.jsonStr,
                calcResult, jel, ps);
    }

    /**
     * The MR overloads differ only in defaults: no result array, no listener, and System.out for
     * progress output.
     */
    public static Instance.TaskStatus syncExec(MRJson jsonMR) throws Exception {
        return syncExec(OdpsSession.getProject(), "mr_job", jsonMR.jsonStr,
                null, null, System.out);
    }

    public static Instance.TaskStatus syncExec(MRJson jsonMR, String[] calcResult)
            throws Exception {
        return syncExec(OdpsSession.getProject(), "mr_job", jsonMR.jsonStr,
                calcResult, null, System.out);
    }

    public static Instance.TaskStatus syncExec(MRJson jsonMR,
            String[] calcResult, JobEventListener jel) throws Exception {
        return syncExec(OdpsSession.getProject(), "mr_job", jsonMR.jsonStr,
                calcResult, jel, System.out);
    }

    public static Instance.TaskStatus syncExec(MRJson jsonMR,
            String[] calcResult, JobEventListener jel, PrintStream ps)
            throws Exception {
        return syncExec(OdpsSession.getProject(), "mr_job", jsonMR.jsonStr,
                calcResult, jel, ps);
    }

    /**
     *
     * @param xlibMethod,
     * 仅限 get_xlib_meta 或 set_xlib_meta 或 count
     */
    public static Instance.TaskStatus syncExec(String xlibMethod,
                                               String metaJson,
                                               String inputTablename,
                                               String outputTablename,
                                               String[] calcResult)
            throws Exception {
        // Any other method name is rejected with an OdpsException before a task is built.
        if ("get_xlib_meta".equals(xlibMethod)
                || "set_xlib_meta".equals(xlibMethod)
                || "count".equals(xlibMethod)) {
            XLibTask xlibtask = new XLibTask("xlibtask");
            xlibtask.setMethod(xlibMethod);
            xlibtask.setParameters(metaJson);
            xlibtask.setInputTablenames(inputTablename);
            if(outputTablename!=null && outputTablename.length()>0){
                // The output table name is sent Base64-encoded, with any CRLF the encoder inserts
                // removed; it is left unset when null or empty.
                outputTablename = org.apache.commons.codec.binary.Base64.encodeBase64String(outputTablename.getBytes()).trim().replaceAll("\r\n", "");
                xlibtask.setOutputTablenames(outputTablename);
            }
            // Runs without a listener, so the instance is typed FAST and syncExecTask prints no
            // progress for these methods.
            return syncExecTask(OdpsSession.getProject(), xlibtask, calcResult, null, System.out);
        } else {
            throw new OdpsException("method is not get_xlib_meta or set_xlib_meta or count!");
        }
    }

    private static Instance.TaskStatus syncExec(Project project,
                                                String xlibMethod, String parameters, String[] calcResult,
                                                JobEventListener jel, PrintStream ps) throws Exception {
        // Null or blank method or parameters are rejected with a NullPointerException rather than
        // an OdpsException.
        if (xlibMethod == null || "".equals(xlibMethod.trim())
                || parameters == null || "".equals(parameters.trim())) {
            throw new NullPointerException("Please check the parameter!");
        }

        String strInputTables = null;
        String strOutputTables = null;

        XLibTask xlibtask = new XLibTask("xlibtask");
        xlibtask.setMethod(xlibMethod);
        xlibtask.setParameters(parameters);
        // Both are null, so MR and MPI tasks built here carry no separate table names; everything
        // travels in the parameters JSON.
        xlibtask.setInputTablenames(strInputTables);
        xlibtask.setOutputTablenames(strOutputTables);

        // MPI 任务在配额不足时自动重试
        Instance.TaskStatus ts = syncExecTask(project, xlibtask, calcResult, jel, ps);
        int retrytime = 0;

        // Retrying depends on the caller passing a non-empty calcResult, because the quota message
        // is only detected in the result text that syncExecTask copies into calcResult[0]. For
        // example, a run that fails with that message raises retrytime from 0 to 1 and resubmits.
        // A second failure raises it to 2 and resubmits, and the third status is then returned
        // whatever it is.
        while (ts.getStatus() == Instance.TaskStatus.Status.FAILED
            && "mpi_job".compareTo(xlibMethod)==0
            && retrytime < RETRY_TIMES - 1
            && calcResult != null && calcResult.length > 0
            && calcResult[0].contains("ODPS-0530012: MPI Quota is not available") ) {
          retrytime ++;
          System.out.println("ODPS-0530012: MPI Quota is not available。 自动重试第"+ retrytime +"次");
          // Resubmits the same XLibTask object; its Memory was already filled on the first run, so
          // setXLibTaskFuxiJobMasterMemory returns early this time.
          ts = syncExecTask(project, xlibtask, calcResult, jel, ps);
        }

        return ts;


    }

    /// 以 TaskObject 为执行入口
    public static Instance.TaskStatus syncExecTask(Task xtask, String[] calcResult) throws Exception {
        return syncExecTask(xtask, calcResult, System.out);
    }
    public static Instance.TaskStatus syncExecTask(Task xtask, String[] calcResult, PrintStream ps) throws Exception {
        return syncExecTask(xtask, calcResult, null, ps);
    }
    public static Instance.TaskStatus syncExecTask(Task xtask, String[] calcResult,
            JobEventListener jel) throws Exception {
        return syncExecTask(xtask, calcResult, jel, System.out);
    }

    public static Instance.TaskStatus syncExecTask(Task xtask, String[] calcResult,
            JobEventListener jel, PrintStream ps) throws Exception {
        return syncExecTask(OdpsSession.getProject(), xtask, calcResult, jel, ps);
    }

    /**
     * When a listener is given, it can stop the instance through isStopJob, receives a JobEvent on
     * every poll, and bypasses the shutdown checks if it is a TerminateJobEventListener.
     */
    public static Instance.TaskStatus syncExecTask(Project project, Task xtask,
            String[] calcResult, JobEventListener jel, PrintStream ps) throws Exception {

        boolean printDetail = true; // 运行时打印 Instance Log 跟踪 Job

        // A null stream falls back to System.out so the many print calls below need no null
        // checks.
        if (null == ps) {
            ps = System.out;
        }

        Instance.TaskStatus status = null;

        Stopwatch sw = new Stopwatch();
        sw.start();

        int priori = 0;

        // The priority handed to instances().create is 1 for "mr_job" XLibTasks and 0 for every
        // other task.
        if (xtask instanceof XLibTask
                && ((XLibTask) xtask).getMethod().compareTo("mr_job") == 0) {
            priori = 1;
        }
        // Checked before the instance is created, so nothing is submitted while XLib is shutting
        // down.
        if (XLibSession.isIsStopping()
                && !(jel instanceof TerminateJobEventListener)) {
            throw new Exception("XLib is shutting down");
        }

        // Both must run before create, which submits the task with whatever parameters and
        // properties it holds at that moment.
        setXLibTaskFuxiJobMasterMemory(xtask);
        setHints(xtask);

        Instance inst = OdpsSession.getOdps().instances().create(
                project.getName(), xtask, priori);

        // The instance type is SCRIPT by default and FAST for the meta and count methods. Any
        // non-null listener overrides both with LISTENER.
        OdpsTaskInst.InstanceType instanceType = OdpsTaskInst.InstanceType.SCRIPT;
        if (xtask instanceof XLibTask) {
            String xlibMethod = ((XLibTask) xtask).getMethod();
            if ("get_xlib_meta".equals(xlibMethod)
                    || "set_xlib_meta".equals(xlibMethod)
                    || "count".equals(xlibMethod)) {
                instanceType = OdpsTaskInst.InstanceType.FAST;
                printDetail = false;
            }
            //避免打印 meta 信息
            if("write_table".equals(xlibMethod)){
                printDetail = false;
            }
        }
        if (jel != null) {
            instanceType = OdpsTaskInst.InstanceType.LISTENER;
        }
        // Registers the running instance with the session (true); the matching removal with false
        // happens only after a normal finish.
        if (!(jel instanceof TerminateJobEventListener)) {
            XLibSession.modifyOdpsTaskInst(new OdpsTaskInst(inst.getId(),
                    instanceType), true);
        }

        if (printDetail) {
            ps.println("odps instance [ " + inst.getId() + " ] start.");
            String logviewUrl = LogViewUtil.getLogView(inst.getId());
            ps.println(logviewUrl);
        }

        Instance.Status sta = null;
        long cnt = 0;
        int totalInsNum = 0;
        // Poll delay grows with cnt: 250 ms for the first two polls, 500 ms up to the sixth, 1 s
        // up to the twentieth, 3 s up to the fiftieth, then 10 s. The first twenty polls therefore
        // take about 16.5 s. An interrupted sleep is swallowed and skips the cnt increment.
        while (true) {
            try {
                if (cnt < 2) {
                    Thread.sleep(250);
                } else if (cnt < 6) {
                    Thread.sleep(500);
                } else if (cnt < 20) {
                    Thread.sleep(1000);
                } else if (cnt < 50) {
                    Thread.sleep(3000);
                } else {
                    Thread.sleep(10000);
                }
                cnt++;
            } catch (Exception ex) {
            }

            // Up to three reads of the status, sleeping 1 s only after a null. sta is not cleared
            // between polls, so failed reads keep the last status, and the exception below fires
            // only if none has ever been read.
            for (int statusTries = 0; statusTries < 3; statusTries++) {
                try {
                    sta = inst.getStatus();
                    if (sta != null) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                    Logger.getLogger(XLibExecutor.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
            }
            if (sta == null) {
                throw new Exception("Get JobInstance Status fail!");
            }

            // After stop() the loop does not wait for termination; it goes straight on to reading
            // results and task status.
            if (jel != null && jel.isStopJob()) {
                inst.stop();
            } else {
                if (jel != null) {
                    JobEvent sle = new JobEvent(new XLibExecutor());
                    sle.setName(inst.getId());
                    sle.setInst(inst);
                    // The listener's instance count is cached on the first poll where it is
                    // non-zero. Progress is terminated workers times 100 over that total in
                    // integer division, for example 30 of 120 gives 25.
                    if (totalInsNum == 0) {
                        if (jel.getInstanceNum() != 0) {
                            totalInsNum = jel.getInstanceNum();
                        } else {
                            totalInsNum = 0;
                        }
                    }
                    if (totalInsNum != 0) {
                        sle.setProgress(getTaskTerminatedSysInstancesCount(inst)
                                * 100 / totalInsNum);
                    }
                    sle.setMsg("执行状态："+inst.getStatus().toString()+":\n"+sle.getTerminatedSysInstancesCount()+"/"+jel.getInstanceNum());
                    jel.updateSyncJob(sle);
                }
                // Any status other than TERMINATED is printed when printDetail is set, and polling
                // resumes.
                if (sta != Instance.Status.TERMINATED) {
                    if (printDetail) {
                        ps.print(new Date());
                        ps.print("   \t");
                        ps.println(sta);
                    }
                    continue;
                }
            }

            if (printDetail) {
                ps.print(new Date());
                ps.print("   \t");
                ps.println(Instance.Status.TERMINATED);
            }

            // 取程序的 calcResult
            if (calcResult != null && calcResult.length > 0) {

                Map<String, String> result = null;
                // Three attempts to read task results, as with the status reads; an exception here
                // is only printed, not counted differently from a null.
                for (int resultTries = 0; resultTries < 3; resultTries++) {
                    try {
                        result = inst.getTaskResults();
                        if (result != null) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                        if (printDetail) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (result == null) {
                    throw new Exception("Get JobInstance Result fail!");
                }
                // Only the entry keyed by this task's name is copied, "xlibtask" for tasks built
                // in this class; calcResult[0] is left unchanged when no key matches.
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    if (entry.getKey().equals(xtask.getName())) {
                        calcResult[0] = entry.getValue();
                    }
                }

            }

            Map<String, Instance.TaskStatus> taskstatus = null;

            // The same three-attempt pattern, now for the per-task status map that supplies the
            // return value.
            for (int taskStatusTries = 0; taskStatusTries < 3; taskStatusTries++) {
                try {
                    taskstatus = inst.getTaskStatus();
                    if (taskstatus != null) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                    if (printDetail) {
                        ex.printStackTrace();
                    }
                }
            }
            if (taskstatus == null) {
                throw new Exception("Get JobInstance TaskStatus fail!");
            }

            for (Map.Entry<String, Instance.TaskStatus> entry : taskstatus.entrySet()) {
                if (entry.getKey().equals(xtask.getName())) {
                    status = entry.getValue();
                    break;
                }
            }
            // The loop always exits here once the TERMINATED path has run, so results are read
            // once per instance.
            break;
        }
        sw.stop();

        if (printDetail) {
            ps.println(status.getStatus());
            ps.println("odps instance [ " + inst.getId()
                    + " ] finished. Total use time : " + sw.toString());
            ps.println();
        }
        // A shutdown that began while the job ran makes the call throw instead of returning the
        // status, and the session entry is then not removed.
        if (XLibSession.isIsStopping()
                && !(jel instanceof TerminateJobEventListener)) {
            throw new Exception("XLib is shutting down");
        }

        if (!(jel instanceof TerminateJobEventListener)) {
            // Deregisters the instance; the null type and false flag mark removal.
            XLibSession.modifyOdpsTaskInst(new OdpsTaskInst(inst.getId(), null),
                    false);
        }
        return status;

    }


    /**
     * Sums terminated workers over every stage of every task in the instance, skipping null
     * stages. For example, two stages with 10 and 5 terminated workers give 15.
     */
    public static int getTaskTerminatedSysInstancesCount(Instance instance) throws Exception {
        int tCount = 0;
        Set<String> taskNames = instance.getTaskNames();
        int i = 0;
        for (String taskName : taskNames) {
            List<Instance.StageProgress> stages = instance.getTaskProgress(taskName);
            for (Instance.StageProgress stage : stages) {
                if(stage!=null){
                    tCount+=stage.getTerminatedWorkers();
                }
            }
        }
        return tCount;
    }

    /**
     * Session settings are serialized to JSON and attached as the "settings" property only when
     * non-empty. A serialization IOException is printed and the task is sent without them.
     */
    private static void setHints(Task task) {
        if (OdpsSession.getSettings() != null && !OdpsSession.getSettings().isEmpty() && task !=null) {
            try {
                String json = JacksonParser.getObjectMapper().writeValueAsString(OdpsSession.getSettings());
                task.setProperty("settings", json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only "mr_job" and "mpi_job" parameters are touched. A missing ChildMasterResource is added
     * with Memory -1 and CPU 100, then computed. An existing Memory other than -1 is kept as
     * given.
     */
    private static void setXLibTaskFuxiJobMasterMemory(Task xtask) {
    	if (xtask instanceof XLibTask) {
            String xlibMethod = ((XLibTask) xtask).getMethod();
            String jobJson = ((XLibTask) xtask).getParameters();
            if ("mr_job".compareTo(xlibMethod)==0
                    || "mpi_job".compareTo(xlibMethod)==0) {
                JsonObject fuxiJobNode =  XLibConstant.GSON.fromJson(jobJson, JsonObject.class);
                JsonObject childMasterResource = fuxiJobNode.getAsJsonObject("ChildMasterResource");
                if(childMasterResource==null){
                		childMasterResource = new JsonObject();
                		childMasterResource.addProperty("Memory", -1);
                		childMasterResource.addProperty("CPU", 100);
                		fuxiJobNode.add("ChildMasterResource", childMasterResource);
                }
                if(childMasterResource.get("Memory").getAsInt() != -1){
                		return;
                }
                JsonObject description = fuxiJobNode.getAsJsonObject("Description");
    					JsonObject tasks = description.getAsJsonObject("Tasks");
    					int allInstanceCount = 0;
    					int maxInstanceCount = 0;
    					for (Map.Entry<String, JsonElement> entry : tasks.entrySet()) {
                    		JsonObject task = (JsonObject) entry.getValue();
                    		// Every entry under Description.Tasks must be a JSON object with an
                    		// integer InstanceCount.
                    		int tmpCount = task.get("InstanceCount").getAsInt();
					               allInstanceCount += tmpCount;
                    		if (maxInstanceCount < tmpCount) {
					               maxInstanceCount = tmpCount;
                    		}
					    }
					    // Memory is ceil(total instances × 0.25) plus ceil(JSON length × largest
					    // instance count / 1 MiB), clamped to 1000..20000. For example, 8000
					    // instances in all, 5000 at most and 100,000 characters give 2000 + 477 =
					    // 2477.
					    int mem = (int)Math.ceil(allInstanceCount * 0.25);
					    mem += (int)Math.ceil(jobJson.length() * maxInstanceCount / 1024.0 / 1024.0);
					    if(mem < 1000) {
					    	mem = 1000;
					    }
					    if(mem > 20000) {
					    	mem = 20000;
					    }
					    		
					    // The parameters are replaced by the re-serialized JSON, so the submitted
					    // text is Gson's rendering rather than the caller's string.
					    childMasterResource.addProperty("Memory", mem);
					    ((XLibTask) xtask).setParameters(XLibConstant.GSON.toJson(fuxiJobNode));
            }
    	}
    }
}
