/*
 * Presents one local SQL run as an InstanceEx in one of two modes. In live mode it is backed by a
 * LocalOdps and the LocalSQLTask it runs; in stored mode it is backed by a LocalInstanceStorage
 * read back from disk. Most getters first check whether storage holds ready data and answer from
 * it; otherwise they ask the task. Fetching formatted results in live mode is the switch point: it
 * copies every getter into a new storage, writes that storage as JSON, and from then on the
 * instance answers from the copy. Owner, times and status come from a lazily loaded common info
 * map.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalInstance implements InstanceEx {
    private LocalOdps odps;
    private LocalSQLTask sqlTask;
    private Map<String,String> commonInfo;
    /**
     * Pattern that the startTime and endTime strings in common info must match; strings in any
     * other form make the time getters return null.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LocalInstanceStorage storage;

    public LocalInstance(LocalOdps odps,LocalSQLTask sqlTask){
        this.odps = odps;
        this.sqlTask = sqlTask;
    }

    /**
     * Stored mode has no odps or sqlTask, so every call relies on storage.isDataReady() being
     * true.
     */
    public LocalInstance(LocalInstanceStorage storage){
        this.storage = storage;
    }

    @Override
    public boolean isTerminated() {
        if(getStatus().equalsIgnoreCase("TERMINATED")){
            return true;
        }
        return false;
    }

    @Override
    public boolean isSuccessful() throws StudioOdpsException {
        // True only when every task status equals SUCCESS, ignoring case; the loop stops at the
        // first other status, and an empty status map yields true.
        boolean r = true;
        Map<String,TaskStatusEx> status = getTaskStatus();
        for(TaskStatusEx taskStatus: status.values()){
            LocalTaskStatus s = (LocalTaskStatus) taskStatus;
            if(!"SUCCESS".equalsIgnoreCase(s.getStatus())){
                r = false;
                break;
            }
        }
        return r;
    }

    @Override
    public void stop() throws StudioOdpsException {

    }

    @Override
    public String getId() {
        if(storage != null && storage.isDataReady()){
            return storage.getId();
        }

        return sqlTask.getInstanceId();
    }

    @Override
    public String getProject() {
        if(storage != null && storage.isDataReady()){
            return storage.getProject();
        }
        return odps.getDefaultProject();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String getJobName() {
        return "local run job name";
    }

    private void getCommonInfo(){
        commonInfo = sqlTask.getCommonInfo();
    }

    @Override
    public String getOwner() {
        if(storage != null && storage.isDataReady()){
            return storage.getOwner();
        }

        // Common info is fetched again whenever the cached map is missing or lacks this key, so a
        // value the task reports later is picked up on the next call.
        if(commonInfo == null || commonInfo.get("owner")==null){
            getCommonInfo();
        }

        return commonInfo.get("owner");
    }

    @Override
    public Date getStartTime() {
        if(storage != null && storage.isDataReady()){
            return storage.getStartTime();
        }

        if(commonInfo == null || commonInfo.get("startTime")==null){
            getCommonInfo();
        }

        try {
            return sdf.parse(commonInfo.get("startTime"));
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public Date getEndTime() {
        if(storage != null && storage.isDataReady()){
            return storage.getEndTime();
        }

        if(commonInfo == null || commonInfo.get("endTime")==null){
            getCommonInfo();
        }

        try {
            String endTime = commonInfo.get("endTime");
            // When the task has not reported an endTime, this returns null without parsing.
            return endTime == null ? null : sdf.parse(endTime);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String getStatus() {
        if(storage != null && storage.isDataReady()){
            return storage.getStatus();
        }

        if(commonInfo == null || commonInfo.get("status")==null){
            getCommonInfo();
        }

        return commonInfo.get("status");
    }

    @Override
    public List<TaskEx> getTasks() {
        if(storage != null && storage.isDataReady()){
            return LocalConventerUtil.toTaskExList(storage.getTasks());
        }

        // Live mode always reports exactly one task, copied from the SQL task's name, comment and
        // properties.
        List<TaskEx> list = new ArrayList<>();
        LocalTask task = new LocalTask();
        task.setName(sqlTask.getName());
        task.setComment(sqlTask.getComment());
        task.setProperties(sqlTask.getProperties());
        list.add(task);

        return list;
    }

    @Override
    public String getTaskName() {
        return getTasks().get(0).getName();
    }

    @Override
    public String getTaskQuotaJson(String taskName) {
        return "local run quota?";
    }

    @Override
    public Map<String, String> getTaskResults() {

        // Keeps only each result's text content and drops its format; in live mode the call has
        // the same saving side effect as getTaskResultsWithFormat.
        HashMap<String,String> result = new HashMap<>();
        getTaskResultsWithFormat().forEach((k,v)->{
            result.put(k,v.getString());
        });
        return result;
    }

    @Override
    public Map<String, ResultEx> getTaskResultsWithFormat() {
        if(storage != null && storage.isDataReady()){
            return LocalConventerUtil.toResultExMap(storage.getTaskResults());
        }

        Map<String, ResultEx> results = sqlTask.getTaskResultWithFormat();

        // A fresh storage replaces any existing one and receives the results before
        // saveInstanceData fills in the rest; once it is saved as ready, later getters on this
        // instance read the copy instead of the task.
        storage = new LocalInstanceStorage();
        storage.setTaskResults(LocalConventerUtil.toLocalResultMap(results));
        saveInstanceData();

        return results;
    }

    @Override
    public Map<String, TaskStatusEx> getTaskStatus() {
        if(storage != null && storage.isDataReady()){
            return LocalConventerUtil.toTaskStatusExMap(storage.getTaskStatus());
        }

        Map<String, TaskStatusEx> statusMap = new HashMap<>();
        sqlTask.getTaskStatus().forEach((k,v)->{
            // Each raw status value from the task is wrapped in a new LocalTaskStatus, so
            // isSuccessful and the save step can cast it.
            statusMap.put(k,new LocalTaskStatus(v));
        });


        return statusMap;
    }

    @Override
    public Set<String> getTaskNames() {
        return getTaskStatus().keySet();
    }

    @Override
    public String getTaskDetailJson2(String taskName) {
        // Both branches return the detail of the single local task, whatever taskName is.
        if(storage != null && storage.isDataReady()){
            return storage.getTaskDetailJson();
        }
        return sqlTask.getTaskDetailJson2();
    }

    @Override
    public byte[] getTaskDetailJson2ForBytes(String taskName) throws StudioOdpsException {
        // Encodes with the platform default charset, as String.getBytes() without arguments does.
        return getTaskDetailJson2(taskName).getBytes();
    }

    public OdpsTaskDetail getTaskDetail() {
        if(storage != null && storage.isDataReady()){
            return storage.getOdpsTaskDetail();
        }
        return sqlTask.getTaskDetail();
    }

    @Override
    public String getTaskSummary(String taskName) {
        if(storage != null && storage.isDataReady()){
            return storage.getTaskSummary();
        }
        // The Summary entry of the task's summary map is cast to String; a value of another type
        // throws ClassCastException.
        return (String) sqlTask.getTaskSummary().get("Summary");
    }

    @Override
    public List<StageProgressEx> getTaskProgress(String taskName) {
        if(storage != null && storage.isDataReady()){
            return LocalConventerUtil.toProgressExList(storage.getTaskProgress());
        }
        return sqlTask.getTaskProgress();
    }

    @Override
    public String setTaskInfo(String taskName, String infoKey, String infoValue) {
        return null;
    }

    @Override
    public String getTaskInfo(String taskName, String infoKey) {
        return null;
    }

    @Override
    public QueueingInfoEx getQueueingInfo() {
        // not impl.
        return new LocalQueueingInfo();
    }

    @Override
    public String genLogViewUrl() {
        // not impl.
        return null;
    }

    @Override
    public int cancelInstance() {
        // not impl.
        return 0;
    }

    @Override
    public String getVirtualFileName() {
        // Appends a fixed marker to the id, so an id of abc gives abc[LocalRun-Mode].
        return getId()+"[LocalRun-Mode]";
    }

    @Override
    public String getSourceXml() {
        if(storage != null && storage.isDataReady()){
            return storage.getSourceXml();
        }

        return sqlTask.getSourceXml();
    }

    @Override
    public String getEndPoint() {
        return "local run endPoint";
    }


    /**
     * Copies each live getter's value into storage, then serialises the storage with Gson to
     * localInstance.json under the instance root path from LocalRunConfigs. Storage must already
     * exist when this is called, which getTaskResultsWithFormat ensures.
     */
    private void saveInstanceData() {
        try {
            storage.setId(getId());
            storage.setSuccessful(isSuccessful());
            storage.setTerminated(isTerminated());
            storage.setProject(getProject());
            storage.setOwner(getOwner());
            storage.setStartTime(getStartTime());
            storage.setEndTime(getEndTime());
            storage.setStatus(getStatus());

            // Tasks, statuses and progress are narrowed to local types, so each element must
            // already be a local implementation.
            storage.setTasks(LocalConventerUtil.toLocalTaskList(getTasks()));
            storage.setTaskStatus(LocalConventerUtil.toLocalTaskStatusMap(getTaskStatus()));
            // Task detail is stored only for successful runs; for other runs these two fields are
            // not set here.
            if(isSuccessful()){
                storage.setTaskDetailJson(getTaskDetailJson2(getTaskName()));
                storage.setOdpsTaskDetail(getTaskDetail());
            }

            storage.setTaskSummary(getTaskSummary(getTaskName()));
            List<StageProgressEx> progress = getTaskProgress(getTaskName());
            storage.setTaskProgress(LocalConventerUtil.toLocalProgressList(progress));

            storage.setSourceXml(getSourceXml());
            // Marked ready only after every value above has been read, so later calls, and
            // instances loaded from this file, take the stored branch.
            storage.setDataReady(true);

            Gson gson = new Gson();
            String json = gson.toJson(storage);
            LocalRunConfigs configs = new LocalRunConfigs(getId());
            String path = Paths.get(configs.getInstanceRootPath(),"localInstance.json").toString();
            File jsonFile = new File(path);
            // Creates the instance directory when it is missing, so PrintWriter can create the
            // file.
            if(!jsonFile.getParentFile().exists()){
                jsonFile.getParentFile().mkdirs();
            }
            try(
                    PrintWriter writer = new PrintWriter(jsonFile)
            ) {
                writer.print(json);
            } catch (FileNotFoundException e) {
                // A file that cannot be opened is only printed; the storage stays marked ready in
                // memory even though nothing was written.
                e.printStackTrace();
            }
        } catch (StudioOdpsException e) {
            // Among the calls above, only isSuccessful declares StudioOdpsException; it is logged
            // here and the save stops partway, so storage may hold some fields without being
            // marked ready.
            StudioManager.getInstance().getStudioLogger().error(LocalInstance.class,"save instanceData error!");
        }
    }
}
