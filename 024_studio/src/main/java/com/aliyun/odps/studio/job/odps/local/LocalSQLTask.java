/*
 * Runs one SQL query in-process through the local-run SQL driver and reports its state, results
 * and per-task details in the shapes the studio's job views read. start() must run first. It gets
 * the task info and instance id, builds the driver with an execution environment derived from
 * them, applies the "settings" property, then runs the driver synchronously while stamping times
 * and the coarse job status. The readers that follow use either the driver's result JSON or the
 * LocalRunner objects registered under the instance id. They turn per-task operation status and
 * stats into status maps, progress entries and job/task/instance records. getSourceXml fills a
 * fixed job XML template from the query and properties.
 */
package com.aliyun.odps.studio.job.odps.local;

import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.Tablesink;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.sqltask.ContextCreator;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.SqlTaskDriver;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunSqlTaskDriver;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.localrun.LocalRunStatus;
import com.aliyun.odps.sqltask.localrun.LocalRunner;
import com.aliyun.odps.sqltask.localrun.operation.DataOperation;
import com.aliyun.odps.sqltask.localrun.operation.DataSink;
import com.aliyun.odps.sqltask.localrun.operation.OperationStats;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IODetail;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.info.IOStatusInfo;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.info.PlanData;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class LocalSQLTask extends LocalTask {

    private String query;
    /**
     * Filled by start() from the task info; it is the key used to find the runners, the final
     * result and the plan content, so every reader depends on start() having run.
     */
    private String instanceId;
    private LocalRunSqlTaskDriver driver;
    /**
     * Formats startTime and endTime as local time to the second.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String startTime ;
    private String endTime ;
    /**
     * Stays SUSPENDED until start() moves it to RUNNING and then TERMINATED; it becomes TERMINATED
     * whether or not the query succeeded, so success must be read from getTaskStatus instead.
     */
    private String jobStatus="SUSPENDED";

    private String localRunRootPath;

    /**
     * Static, so it is shared by every task in the process; its value is copied into the execution
     * environment only when start() builds it, so a change affects tasks started afterwards.
     */
    public static int numSplits = 2;

    public String getQuery() {
        return query;
    }

    /**
     * The query is kept both in the field and in properties under "commandText", so both kinds of
     * read see the same text.
     */
    public void setQuery(String query) {
        this.query=query;
        properties.put("commandText",query);
    }

    public void setProperty(String key,String value){
        properties.put(key,value);
    }

    public String getProperty(String key){
        return properties.get(key);
    }

    public String getLocalRunRootPath() {
        return localRunRootPath;
    }

    public void setLocalRunRootPath(String localRunRootPath) {
        this.localRunRootPath = localRunRootPath;
    }

    /**
     * Parses the "settings" property as a JSON object and copies each entry, as a string, into the
     * settings manager of the Context singleton. When parsing yields null, nothing is set. Because
     * the manager is reached through a singleton, these values are visible beyond this task.
     */
    private void setSettings(){
        String json=properties.get("settings");
        JSONObject settings= JSON.parseObject(json);
        if (settings!=null){
            for (String key:settings.keySet()){
                String value=settings.getString(key);
                Context.getInstance().getSettingsManager().set(key,value);
            }
        }
    }

    public void start(){
        // The task info JSON must carry an "instanceId" key; without it, map.get returns null and
        // toString throws a NullPointerException.
        String taskInfo= ContextCreator.getTaskInfo(query,getProperty("project"));
        Map map= (Map) JSON.parse(taskInfo);
        this.instanceId=map.get("instanceId").toString();
        // Must come after instanceId is assigned, because the environment's taskId and scratchDir
        // are built from it.
        String enviromentJson=JsonHelper.create().toJson(getExecutionEnvironment());
        LocalRunUtils.initLocalRunContext();
        driver = new LocalRunSqlTaskDriver(taskInfo,enviromentJson);
        setSettings();
        // Makes code that resolves classes through the thread's context class loader use the
        // loader of this class while the driver runs.
        Thread.currentThread().setContextClassLoader(LocalSQLTask.class.getClassLoader());

        startTime = sdf.format(new Date());
        jobStatus = "RUNNING";
        // run() blocks until the query finishes, so startTime and endTime bracket the whole
        // execution.
        driver.run();
        driver.close();

        // Holds endTime and the TERMINATED status back by at least one second after close(). An
        // interruption is only printed, not rethrown, so the thread's interrupt flag ends up
        // cleared.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        endTime = sdf.format(new Date());
        jobStatus = "TERMINATED";
    }

    /**
     * For project "p" and instance "123" this gives taskId "p_123_SQL_0_0" and scratchDir
     * "./scratchdir/p_123_SQL_0_0"; num_splits is passed as text, "2" by default.
     */
    private JsonObject getExecutionEnvironment() {
        JsonObject executionEnv = new JsonObject();

        String taskId=getProperty("project") +"_"+instanceId +"_SQL_0_0";
        executionEnv.addProperty("scratchDir", "./scratchdir/" +taskId );
        executionEnv.addProperty("taskId", taskId);
        executionEnv.addProperty("tmpDirPrefix", "tmpDirPrefix");
        executionEnv.addProperty("odps.compiler.verify", "true");
        executionEnv.addProperty("num_splits", ""+numSplits);
        executionEnv.addProperty("localrun.codegen", "false");

        return executionEnv;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Returns a single entry keyed by the task name. A TERMINATED driver maps to FAILED when the
     * result's queryStatus is "QUERY_FAIL" and to SUCCESS otherwise. Any other driver status
     * passes through as its enum name. A null driver, before start(), throws here.
     */
    public Map<String,String> getTaskStatus(){
        Map<String,String> taskStatus=new HashMap<>();
        if (driver.getStatus() == SqlTaskDriver.TaskStatus.TERMINATED) {
            String queryStatus= getResultProperty("queryStatus");
            if ("QUERY_FAIL".equals(queryStatus)) {
                taskStatus.put(name, "FAILED");
            } else {
                taskStatus.put(name, "SUCCESS");
            }
        } else {
            taskStatus.put(name, driver.getStatus().toString());
        }
        return taskStatus;
    }

    /**
     * Rolls the operation statuses of each task into one value. Any Failed operation gives FAILED.
     * Otherwise, all Success gives TERMINATED, and any mix gives RUNNING. A task with no
     * operations counts as all Success, because allMatch is true on an empty stream, so it reports
     * TERMINATED.
     */
    private Map<String,String> getFuxiTaskStatus(LocalRunner runner){
        Map<String,String> taskStatus=new HashMap<>();
        LocalRunStatus runStatus = runner.getStatus();
        Map<String, Map<String, LocalRunStatus.OperationStatus>> status = runStatus.getStatusMap();
        status.keySet().forEach(taskId -> {
            Map<String, LocalRunStatus.OperationStatus> opStatus = status.get(taskId);
            if (opStatus.values().stream().anyMatch(s->s== LocalRunStatus.OperationStatus.Failed)){
                taskStatus.put(taskId,"FAILED");
            }else if(opStatus.values().stream().allMatch(s->s== LocalRunStatus.OperationStatus.Success)){
                taskStatus.put(taskId, "TERMINATED");
            }else {
                taskStatus.put(taskId, "RUNNING");
            }
        });
        return taskStatus;

    }

    /**
     * Owner is a fixed placeholder, and the time keys are left out until start() has set them.
     */
    @Override
    public Map<String,String> getCommonInfo(){
        Map<String,String> ret = new HashMap<>();
        ret.put("owner", "localrun_owner");
        ret.put("status",jobStatus);
        if (startTime!=null){
            ret.put("startTime",startTime);
        }
        if (endTime!=null){
            ret.put("endTime",endTime);
        }

        return ret;
    }

    /**
     * Re-parses the driver's result JSON on every call; a missing key makes toString throw a
     * NullPointerException.
     */
    private String getResultProperty(String key){
        Map map= (Map) JSON.parse(driver.getResult());
        return map.get(key).toString();
    }

    /**
     * Driver failure, EXPLAIN queries and QUERY_FAIL results all return the driver's queryResult
     * as text. Otherwise the final result saved for the instance is returned as csv; a statement
     * with none (SHOW, DESC, other DDL, INSERT) returns the driver's queryResult as text.
     */
    public Map<String,ResultEx> getTaskResultWithFormat() {
        Map<String,ResultEx> ret=new HashMap<>();
        if (driver.getStatus() == SqlTaskDriver.TaskStatus.FAILED || driver.isExplainQuery(query)) {
            ret.put(name,new LocalResult(getResultProperty("queryResult"), "text"));
            return ret;
        }

        if (driver.getStatus() == SqlTaskDriver.TaskStatus.TERMINATED) {
            String queryStatus= getResultProperty("queryStatus");
            if ("QUERY_FAIL".equals(queryStatus)) {
                ret.put(name,new LocalResult(getResultProperty("queryResult"), "text"));
                return ret;
            }

        }
        // Looked up by instance id alone, after the failure, EXPLAIN and QUERY_FAIL branches have
        // already returned.
        LocalRunData result = new LocalRunConfigs(instanceId).getInstanceFinalResult();
        if (result == null) {
            ret.put(name,new LocalResult(getResultProperty("queryResult"), "text"));
            return ret;
        }
        ret.put(name,new LocalResult(result.toString(), "csv"));
        return ret;
    }

    @Override
    public String getTaskDetailJson2() {
        return JSON.toJSONString(generateTaskDetail());
    }

    @Override
    public OdpsTaskDetail getTaskDetail() {
        try {
            return generateTaskDetail();
        }catch (Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, String> getTaskSummary() {
        Map<String,String> ret=new HashMap<>();
        ret.put("Summary","Local Run TaskSummary!");
        return ret;
    }

    @Override
    public List<StageProgressEx> getTaskProgress() {
        List<LocalRunner> runners = LocalRunner.getLocalRunners(instanceId);
        List<StageProgressEx> list=new ArrayList<>();
        if (runners == null || runners.size() == 0) {
           return list;
        }
        for (LocalRunner runner : runners) {
            Map<String, Double> progresses = getTaskProgress(runner);
            for (Map.Entry<String, Double> entry : progresses.entrySet()) {
                LocalStageProgress progress=new LocalStageProgress(entry.getKey(),entry.getValue());
                list.add(progress);
            }
        }
        return list;
    }

    /**
     * Task ids come from the status map's keys, and each value is the runner's own progress figure
     * for that task.
     */
    private Map<String, Double> getTaskProgress(LocalRunner runner){
        Map<String,Double> taskProgress=new HashMap<>();
        LocalRunStatus runStatus = runner.getStatus();
        Map<String, Map<String, LocalRunStatus.OperationStatus>> status = runStatus.getStatusMap();
        status.keySet().forEach(taskId -> {
            double progress = runStatus.getTaskProgress(taskId);
            taskProgress.put(taskId, progress);
        });
        return taskProgress;
    }

    private OperationStats getTaskStats(LocalRunner runner, String taskId){
        LocalRunStatus runStatus = runner.getStatus();
        return runStatus.getTaskStats(taskId);
    }

    /**
     * Builds one FuxiJob named JOB_<index> per runner, with one FuxiTask per task id and exactly
     * one synthetic FuxiInstance per task that copies the task's times, progress, status and
     * counts. Progress is scaled by 100, e.g. 0.5 becomes 50.0. A single plan with id "0" holds
     * the plan content read for the instance.
     */
    private OdpsTaskDetail generateTaskDetail(){
        OdpsTaskDetail detail=new OdpsTaskDetail();

        List<FuxiJob> fuxiJobs = new ArrayList<>();
        List<LocalRunner> runners = LocalRunner.getLocalRunners(instanceId);
        if (runners==null){
            return null;
        }

        // Outputs are gathered from all runners before the per-runner loop and attached once to
        // the detail.
        detail.setOutputs(parseOutputs(runners));

        for (int i = 0; i < runners.size(); i++) {
            LocalRunner runner=runners.get(i);
            FuxiJob job = new FuxiJob();
            job.setName("JOB_" + i);
            job.setCostCPU(0L);
            List<FuxiTask> tasks = new ArrayList<>();
            Map<String, Double> progress = getTaskProgress(runner);
            Map<String, String> fuxiTaskStatus = getFuxiTaskStatus(runner);
            for (String taskId : progress.keySet()) {
                FuxiTask task = new FuxiTask();
                task.setName(taskId);
                task.setProgress(progress.get(taskId) * 100);

                OperationStats stats=getTaskStats(runner,taskId);
                task.setInputRecords(stats.getInputRowCount());
                task.setOutputRecords(stats.getOutputRowCount());
                // Converts milliseconds to whole seconds by integer division, e.g. 1500 ms becomes
                // 1.
                task.setStartTime(stats.getStartTimeStamp().getTime()/1000);
                task.setEndTime(stats.getEndTimeStamp().getTime()/1000);

                task.setStatus(fuxiTaskStatus.get(taskId));
                parseIoInfo(runner.getStatus(),task);

                List<FuxiInstance> instances = new ArrayList<>();
                FuxiInstance instance=new FuxiInstance();
                instance.setStartTime(task.getStartTime());
                instance.setEndTime(task.getEndTime());
                instance.setFinishedPercentage(task.getProgress());
                instance.setId("id");
                instance.setLogId("log id");
                instance.setStatus(task.getStatus());
                instance.setInputBytes(task.getInputBytes());
                instance.setOutputBytes(task.getOutputBytes());
                instance.setInputRecords(task.getInputRecords());
                instance.setOutputRecords(task.getOutputRecords());
                instances.add(instance);
                task.setInstances(instances);
                tasks.add(task);
            }
            job.setTasks(tasks);

            fuxiJobs.add(job);
            // The same list is attached on every pass, so the detail ends with all jobs. If
            // runners is empty, setJobs is never called.
            detail.setJobs(fuxiJobs);
        }

        List<PlanData> plans = new ArrayList<>();
        PlanData plan = new PlanData();
        plan.setPlanId("0");
        String planContent= LocalRunUtils.readDataTask(instanceId);
        plan.setPlanContent(planContent);
        plans.add(plan);

        detail.setPlans(plans);
        detail.setJsonSummary("");
        detail.setSummary("");
        return detail;
    }

    /**
     * Collects DataSink operations from every runner. Only those whose "data.sink" setting holds a
     * table sink produce an IOInfo. Each IOInfo is identified as "project.table" and carries the
     * operation's output record and byte counts. Its partition list holds at most one entry, built
     * from the sink's partition items and rendered by PartitionSpec.toString.
     */
    private List<IOInfo> parseOutputs(List<LocalRunner> runners){
        List<IOInfo> outputs=new ArrayList<>();
        for (LocalRunner runner:runners){
            List<DataOperation> tableSinkOps= (List<DataOperation>) runner.getOperations().values().stream().filter(op->op instanceof DataSink).collect(Collectors.toList());
            if (tableSinkOps==null){
                return outputs;
            }
            for (DataOperation operation:tableSinkOps){
                DataSinkProtos.DataSink dataSink = (DataSinkProtos.DataSink) operation.getSettings().get("data.sink");
                String taskName=operation.getSettings().get("task.id").toString();
                if (dataSink.hasTableSink()) {
                    Tablesink.TableSink tableSink = dataSink.getTableSink();
                    String identifier=String.format("%s.%s",tableSink.getProject(),tableSink.getTable());
                    IOInfo output=new IOInfo();
                    output.setIdentifier(identifier);
                    output.setTaskName(taskName);
                    output.setRecords(operation.stats.getOutputRowCount());
                    output.setBytes(operation.stats.getOutputByteCount());

                    List<IODetail> partitionList = new ArrayList<>();
                    if (tableSink.hasPartition()){
                        PartitionSpec partition = new PartitionSpec();
                        tableSink.getPartition().getItemsList().stream().forEach(items -> {
                            String key=items.getKey();
                            // Partition values are stored as constants, so each is converted to an
                            // object by getConstantObject and then to its string form.
                            String value=LocalRunUtils.getConstantObject(items.getValue()).toString();
                            partition.set(key,value);
                        });

                        IODetail detail=new IODetail();
                        detail.setKey(partition.toString());
                        partitionList.add(detail);
                    }
                    output.setPartitionList(partitionList);
                    outputs.add(output);
                }
            }
        }
        return outputs;
    }

    /**
     * Fills four maps keyed by operation id for the task named by fuxiTask.getName(). Each
     * operation yields a single count, so max, min, avg and total are all set to that count, e.g.
     * 42 input rows gives 42 for all four.
     */
    private void parseIoInfo(LocalRunStatus localRunStatus,FuxiTask fuxiTask){
        Map<String, OperationStats> stats= localRunStatus.getAllStatsInTask(fuxiTask.getName());
        Map<String, IOStatusInfo> inputRecordStats=new HashMap<>();
        Map<String, IOStatusInfo> outputRecordStats=new HashMap<>();
        Map<String, IOStatusInfo> inputByteStats=new HashMap<>();
        Map<String, IOStatusInfo> outputByteStats=new HashMap<>();
        for (Map.Entry<String, OperationStats> entry:stats.entrySet()){
            long input=entry.getValue().getInputRowCount();
            IOStatusInfo inputInfo=new IOStatusInfo();
            inputInfo.setMax(input);
            inputInfo.setMin(input);
            inputInfo.setAvg(input);
            inputInfo.setTotal(input);
            inputRecordStats.put(entry.getKey(),inputInfo);
            
            long output=entry.getValue().getOutputRowCount();
            IOStatusInfo outputInfo=new IOStatusInfo();
            outputInfo.setMax(output);
            outputInfo.setMin(output);
            outputInfo.setAvg(output);
            outputInfo.setTotal(output);
            outputRecordStats.put(entry.getKey(),outputInfo);

            long inputByte=entry.getValue().getInputByteCount();
            IOStatusInfo inputByteInfo=new IOStatusInfo();
            inputByteInfo.setMax(inputByte);
            inputByteInfo.setMin(inputByte);
            inputByteInfo.setAvg(inputByte);
            inputByteInfo.setTotal(inputByte);
            inputByteStats.put(entry.getKey(),inputByteInfo);

            long outputByte=entry.getValue().getOutputByteCount();
            IOStatusInfo outputByteInfo=new IOStatusInfo();
            outputByteInfo.setMax(outputByte);
            outputByteInfo.setMin(outputByte);
            outputByteInfo.setAvg(outputByte);
            outputByteInfo.setTotal(outputByte);
            outputByteStats.put(entry.getKey(),outputByteInfo);
        }
        fuxiTask.setInputRecordStats(inputRecordStats);
        fuxiTask.setOutputRecordStats(outputRecordStats);
        fuxiTask.setInputByteStats(inputByteStats);
        fuxiTask.setOutputByteStats(outputByteStats);
    }

    public static String sourceXmlTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<Job><Name>@JOBNAME@</Name><Priority>4</Priority><Tasks><SQL><Name>@TASKNAME@</Name><Comment>@COMMENT@</Comment>" +
            "<Config><Property><Name>settings</Name><Value>@SETTINGS@</Value></Property>" +
            "<Property><Name>aliases</Name><Value>@ALIASES@</Value></Property>" +
            "<Property><Name>uuid</Name><Value>a7a87675-ade0-4cbc-807e-020596b371ce</Value></Property>" +
            "</Config><Query><![CDATA[@QUERY@]]></Query>" +
            "</SQL></Tasks></Job>\n";

    @Override
    public String getSourceXml() {
        // Missing settings, aliases or jobName properties become empty text. query, name and
        // comment are substituted directly, so a null one makes String.replace throw a
        // NullPointerException.
        String source=sourceXmlTemplate.replace("@QUERY@",query)
                .replace("@SETTINGS@",Objects.toString(properties.get("settings"),""))
                .replace("@ALIASES@",Objects.toString(properties.get("aliases"),""))
                .replace("@JOBNAME@",Objects.toString(properties.get("jobName"),""))
                .replace("@TASKNAME@",name)
        .replace("@COMMENT@",comment);
        return source;
    }


}
