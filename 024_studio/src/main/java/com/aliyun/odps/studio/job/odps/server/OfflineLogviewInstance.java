/*
 * Presents an instance job that was saved to an offline logview file so it can be read like a live
 * instance. loadInstance reads the whole file into offlineLogviewModel and converts only its basic
 * section right away. The result, detail, source and extra-info sections are converted later, on
 * first use, through convertDataModel. Detail, source and extra info are cached in fields once
 * converted. Calls that would need a running job return null, empty values or 0, or do nothing.
 * getTaskDetail turns the detail section's job, task, instance and history tree into the job info
 * types and then runs the summary parser over it.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.account.model.RestResult;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.CsvUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.aliyun.odps.studio.job.detail.FuxiInstanceHistory;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.InstanceTransfer;
import com.aliyun.odps.studio.job.info.JSonSummaryParser;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.logview.ExtraInfoModel;
import com.aliyun.odps.studio.job.logview.OdpsInstanceBasicModel;
import com.aliyun.odps.studio.job.logview.OdpsInstanceResultModel;
import com.aliyun.odps.studio.job.logview.OdpsSourceModel;
import com.aliyun.odps.studio.job.logview.OfflineLogviewModel;
import com.aliyun.odps.studio.job.logview.detail.FuxiInstanceHistoryModel;
import com.aliyun.odps.studio.job.logview.detail.FuxiInstanceModel;
import com.aliyun.odps.studio.job.logview.detail.FuxiJobModel;
import com.aliyun.odps.studio.job.logview.detail.FuxiTaskModel;
import com.aliyun.odps.studio.job.logview.detail.OdpsInstanceDetailModel;
import com.aliyun.odps.studio.job.logview.enums.FuxiInstanceType;
import com.aliyun.odps.studio.job.logview.enums.ResultFormat;
import com.aliyun.odps.studio.job.odps.AbstractOfflineInstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineLogviewInstance extends AbstractOfflineInstanceEx {

    /**
     * Parsed file contents; each section stays as a generic object until one of the methods below
     * converts it into its typed model.
     */
    private OfflineLogviewModel offlineLogviewModel;
    /**
     * Set by loadInstance; most getters read it directly, so they assume loading succeeded.
     */
    private OdpsInstanceBasicModel basicModel;
    /**
     * Shared cache for getTaskSummary and getTaskDetail; it stays null while conversion fails, so
     * each later call tries again.
     */
    private OdpsInstanceDetailModel detailModel;
    private OdpsSourceModel sourceModel;
    private OdpsInstanceResultModel resultModel;
    private ExtraInfoModel extraInfoModel;

    /**
     * Only the file path is passed to the base class; everything read from the file lives in the
     * fields above.
     */
    public OfflineLogviewInstance(String filePath) throws Exception {
        super(filePath);
    }

    @Override
    protected void loadInstance(String filePath) throws Exception {
        // The basic section is converted eagerly, and its conversion errors propagate out of
        // loading, unlike the lazily read sections.
        offlineLogviewModel = InstanceTransfer.readOfflineLogviewModel(filePath);
        basicModel = convertDataModel(offlineLogviewModel.getBasicModel(), new TypeReference<OdpsInstanceBasicModel>() {
        });
    }

    /**
     * Converts one raw file section into the type given by toValueTypeRef, or throws
     * StudioOdpsException. A null section fails at once. The section is first matched strictly
     * against RestResult, with unknown properties rejected. If it fits, the section is an error
     * payload and its message is thrown. If it carries any field RestResult lacks, Jackson throws
     * IllegalArgumentException, and the section is converted leniently into the target type
     * instead. A failure at that point becomes a generic parse error.
     */
    private <T> T convertDataModel(Object dataModel, TypeReference<?> toValueTypeRef) throws StudioOdpsException {
        if (dataModel == null) {
            throw new StudioOdpsException("data model is empty.");
        }
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        try {
            RestResult restResult = objectMapper.convertValue(dataModel, RestResult.class);
            throw new StudioOdpsException(restResult.getMessage());
        } catch (IllegalArgumentException e) {
            // Lenient mode lets the target model ignore file fields it does not declare.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                return (T) objectMapper.convertValue(dataModel, toValueTypeRef);
            } catch (IllegalArgumentException e1) {
                throw new StudioOdpsException("parse offline logview file failed");
            }
        } finally {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
    }

    @Override
    public boolean isTerminated() {
        // Matches any of the four final states regardless of case; a null status yields false
        // because the literal is the receiver of equalsIgnoreCase.
        return "terminated".equalsIgnoreCase(basicModel.getStatus())
                || "success".equalsIgnoreCase(basicModel.getStatus())
                || "failed".equalsIgnoreCase(basicModel.getStatus())
                || "cancelled".equalsIgnoreCase(basicModel.getStatus());
    }

    @Override
    public boolean isSuccessful() throws StudioOdpsException {
        return "success".equalsIgnoreCase(basicModel.getStatus());
    }

    @Override
    public void stop() throws StudioOdpsException {
        //ignore
    }

    @Override
    public String getId() {
        return basicModel.getId();
    }

    @Override
    public String getProject() {
        return basicModel.getProjectName();
    }

    @Override
    public int getPriority() throws StudioOdpsException {
        // A missing priority is reported as -1.
        return basicModel.getPriority() == null ? -1 : Integer.valueOf(basicModel.getPriority());
    }

    @Override
    public String getJobName() throws StudioOdpsException {
        return basicModel.getName();
    }

    @Override
    public String getOwner() {
        return basicModel.getUserName();
    }

    @Override
    public Date getStartTime() {
        // A missing start time falls back to the current time, so the result is never null.
        return basicModel.getStartTime() == null ? new Date() : new Date(basicModel.getStartTime());
    }

    @Override
    public Date getEndTime() {
        // A missing end time also falls back to the current time, as with the start time.
        return basicModel.getEndTime() == null ? new Date() : new Date(basicModel.getEndTime());
    }

    @Override
    public String getStatus() {
        return basicModel.getStatus();
    }

    @Override
    public List<TaskEx> getTasks() throws StudioOdpsException {
        // ignore
        return null;
    }

    public String getTaskScript() {
        // Falls back to an empty string when the source section cannot be converted.
        OdpsSourceModel sourceModel = getOdpsSourceModel();
        return sourceModel == null ? "" : sourceModel.getScript();
    }

    @Override
    public String getTaskName() throws StudioOdpsException {
        return basicModel.getTaskName();
    }

    @Override
    public String getTaskQuotaJson(String taskName) throws StudioOdpsException {
        // ignore
        return "";
    }

    @Override
    public Map<String, String> getTaskResults() throws StudioOdpsException {
        return null;
    }

    @Override
    public Map<String, ResultEx> getTaskResultsWithFormat() throws StudioOdpsException {
        //parse the logview 2.0 file
        try {
            resultModel = convertDataModel(offlineLogviewModel.getResultModel(), new TypeReference<OdpsInstanceResultModel>() {
            });
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(OfflineLogviewInstance.class, "parse result from logview 2.0 offline file failed, error: " + e.getMessage(), e);
        }

        Map<String, ResultEx> resultExMap = Maps.newHashMap();
        // With no result or no task name, an empty map is returned instead of null.
        if (resultModel == null || getTaskName() == null) {
            return resultExMap;
        }

        // Holds at most one entry, keyed by the instance's single task name.
        resultExMap.put(getTaskName(), new ResultEx() {
            @Override
            public String getString() {
                // Text results are returned as stored. Any other format is rebuilt as CSV from the
                // dataset rows.
                if (OfflineLogviewInstance.this.resultModel.getFormat() == ResultFormat.TEXT) {
                    return OfflineLogviewInstance.this.resultModel.getResultStr();
                }
                StringBuilder csvContent = new StringBuilder("");
                // The header comes from the keys of the first row only, and column order follows
                // each row map's iteration order. For rows {a=1,b=2} and {a=3,b=4}, the output is
                // the header line for a,b, then a newline and the line for 1,2, then a newline and
                // the line for 3,4. An empty dataset yields "".
                for (Map<String, String> line : OfflineLogviewInstance.this.resultModel.getDataset()) {
                    ArrayList<String> datas = Lists.newArrayList();
                    ArrayList<String> headers = Lists.newArrayList();
                    for (Map.Entry<String, String> entry : line.entrySet()) {
                        headers.add(entry.getKey());
                        datas.add(entry.getValue());
                    }
                    String dataCsvLine = CsvUtil.toCSVLine(datas);
                    // An empty builder means no line has been written yet, so the header is added
                    // only before the first data line.
                    if (csvContent.length() == 0) {
                        String headerCsvLine = CsvUtil.toCSVLine(headers);
                        csvContent.append(headerCsvLine);
                    }
                    csvContent.append("\n").append(dataCsvLine);
                }
                return csvContent.toString();
            }

            @Override
            public String getFormat() {
                // The enum constant's name in lower case, so TEXT becomes "text".
                return OfflineLogviewInstance.this.resultModel.getFormat().name().toLowerCase();
            }
        });
        return resultExMap;
    }

    @Override
    public Map<String, TaskStatusEx> getTaskStatus() throws StudioOdpsException {
        // Like the results map, this is empty without a task name and otherwise holds one entry.
        Map<String, TaskStatusEx> taskStatusExMap = Maps.newHashMap();
        if (getTaskName() == null) {
            return taskStatusExMap;
        }
        taskStatusExMap.put(getTaskName(), new TaskStatusEx() {
            @Override
            public String getType() {
                // The type and status are read from basicModel each time they are called, not
                // copied when the entry is made.
                return OfflineLogviewInstance.this.basicModel.getTaskType();
            }

            @Override
            public String getStatus() {
                return OfflineLogviewInstance.this.basicModel.getStatus();
            }
        });

        return taskStatusExMap;
    }

    @Override
    public Set<String> getTaskNames() throws StudioOdpsException {
        // Either an empty set or a set holding the one task name.
        return getTaskName() == null ? Sets.newHashSet() : Sets.newHashSet(getTaskName());
    }

    @Override
    public String getTaskDetailJson2(String taskName) throws StudioOdpsException {
        // ignore
        return "";
    }

    @Override
    public byte[] getTaskDetailJson2ForBytes(String taskName) throws StudioOdpsException {
        // ignore
        return new byte[0];
    }

    @Override
    public String getTaskSummary(String taskName) throws StudioOdpsException {
        // Converts the detail section lazily. On failure, the error is logged and "" is returned
        // rather than thrown.
        if (detailModel == null) {
            try {
                detailModel = convertDataModel(offlineLogviewModel.getDetailModel(), new TypeReference<OdpsInstanceDetailModel>() {
                });
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(OfflineLogviewInstance.class, "parse odps task detail from logview 2.0 offline file failed, error: " + e.getMessage(), e);
            }
        }
        return detailModel == null ? "" : detailModel.getSummary();
    }

    @Override
    public List<StageProgressEx> getTaskProgress(String taskName) throws StudioOdpsException {
        // ignore
        return null;
    }

    @Override
    public QueueingInfoEx getQueueingInfo() throws StudioOdpsException {
        // Captured once, when this method is called. A missing extra-info section or queueing info
        // leaves it null.
        Instance.InstanceQueueingInfo queueingInfo = getExtraInfoModel() == null ? null : getExtraInfoModel().getQueueingInfo();
        // A non-null wrapper is always returned; its getters return null when no queueing info was
        // captured.
        return new QueueingInfoEx() {
            @Override
            public <T> T getProperty(String k, Class<T> clz) {
                return queueingInfo == null ? null : queueingInfo.getProperty(k, clz);
            }

            @Override
            public String getStatus() {
                if (queueingInfo != null && queueingInfo.getStatus() != null) {
                    return queueingInfo.getStatus().toString();
                }
                return null;
            }
        };
    }

    @Override
    public String setTaskInfo(String taskName, String k, String v) throws StudioOdpsException {
        return null;
    }

    @Override
    public String getTaskInfo(String taskName, String k) throws StudioOdpsException {
        return null;
    }

    @Override
    public String genLogViewUrl() throws StudioOdpsException {
        // The URL comes only from the stored extra-info section. A missing section or a blank URL
        // throws instead of returning null.
        ExtraInfoModel extraInfoModel = getExtraInfoModel();
        if (extraInfoModel != null && !StringUtil.isBlank(extraInfoModel.getLogviewUrl())) {
            return extraInfoModel.getLogviewUrl();
        } else {
            throw new StudioOdpsException("get logview url from offline file failed");
        }
    }

    @Override
    public int cancelInstance() {
        return 0;
    }

    @Override
    public String getVirtualFileName() {
        // The instance id with a file marker appended, for example "abc" becomes "abc [file]".
        return getId() + " [file]";
    }

    @Override
    public String getSourceXml() throws StudioOdpsException {
        OdpsSourceModel sourceModel = getOdpsSourceModel();
        return sourceModel == null ? "" : sourceModel.getSourcexml();
    }

    @Override
    public String getEndPoint() {
        // Any failure here, such as no logview URL or a malformed one, yields "".
        try {
            URL url = new URL(genLogViewUrl());
            // The "?" restores the leading marker that URL.getQuery strips before getQueryParam is
            // asked for the h parameter. If the URL has no query, the string becomes "?null".
            String queryParamsStr = "?" + url.getQuery();
            return getQueryParam(queryParamsStr, "h");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lazily converts and caches the extra-info section. On failure it logs and returns null, and
     * the next call tries again.
     */
    private ExtraInfoModel getExtraInfoModel() {
        if (extraInfoModel != null) {
            return extraInfoModel;
        }
        try {
            extraInfoModel = convertDataModel(offlineLogviewModel.getExtraInfoModel(), new TypeReference<ExtraInfoModel>() {
            });
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(OfflineLogviewInstance.class, "parse extra info from logview 2.0 offline file failed, error: " + e.getMessage(), e);
        }
        return extraInfoModel;
    }

    /**
     * Same lazy caching as getExtraInfoModel, applied to the source section; getTaskScript and
     * getSourceXml both read through it.
     */
    private OdpsSourceModel getOdpsSourceModel() {
        if (sourceModel != null) {
            return sourceModel;
        }
        try {
            sourceModel = convertDataModel(offlineLogviewModel.getSourceModel(), new TypeReference<OdpsSourceModel>() {
            });
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(OfflineLogviewInstance.class, "parse source model from logview 2.0 offline failed, error: " + e.getMessage(), e);
        }
        return sourceModel;
    }

    /**
     * Builds the task detail from the detail section, plans from extra info, and the summaries.
     * Unlike getTaskSummary, a detail conversion failure propagates to the caller.
     */
    public OdpsTaskDetail getTaskDetail() throws StudioOdpsException {
        if (detailModel == null) {
            detailModel = convertDataModel(offlineLogviewModel.getDetailModel(), new TypeReference<OdpsInstanceDetailModel>() {
            });
        }
        OdpsTaskDetail odpsTaskDetail = new OdpsTaskDetail();
        odpsTaskDetail.setJsonSummary(detailModel.getJsonSummary());
        odpsTaskDetail.setHasJsonSummary(StringUtils.isNotBlank(detailModel.getJsonSummary()));
        odpsTaskDetail.setJobs(convertFuxiJobs(detailModel.getJobs()));
        ExtraInfoModel extraInfoModel = getExtraInfoModel();
        // Plans are left null when the extra-info section cannot be converted.
        odpsTaskDetail.setPlans(extraInfoModel == null ? null :  extraInfoModel.getPlans());
        odpsTaskDetail.setSummary(detailModel.getSummary());

        // Times are made uniform before the JSON summary is parsed. A parse failure is only logged
        // as a warning, and the partly filled detail is still returned.
        InstanceUtil.uniformTaskDetailTime(odpsTaskDetail);
        try {
            JSonSummaryParser.parse(odpsTaskDetail);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(InstanceUtil.class, String.format("parse task detail from json summary failed, error: %s", e.getMessage()), e);
        }
        return odpsTaskDetail;
    }

    /**
     * Maps the job models to FuxiJob objects, keeping their order and converting each job's tasks.
     * When CollectionsUtil.isEmpty says there is nothing to convert, an empty list is returned
     * rather than null.
     */
    private List<FuxiJob> convertFuxiJobs(List<FuxiJobModel> fuxiJobModels) {
        List<FuxiJob> fuxiJobs = Lists.newArrayList();
        if (CollectionsUtil.isEmpty(fuxiJobModels)) {
            return fuxiJobs;
        }
        fuxiJobModels.stream().forEach(fuxiJobModel -> {
            FuxiJob fuxiJob = new FuxiJob();
            fuxiJob.setName(fuxiJobModel.getName());
            fuxiJob.setTasks(convertFuxiTasks(fuxiJobModel.getTasks()));
            fuxiJobs.add(fuxiJob);
        });

        return fuxiJobs;
    }

    /**
     * Copies each task model into a FuxiTask. Missing times become 0 and a missing progress
     * becomes 0.0.
     */
    private List<FuxiTask> convertFuxiTasks(List<FuxiTaskModel> fuxiTaskModels) {
        List<FuxiTask> fuxiTasks = Lists.newArrayList();
        if (CollectionsUtil.isEmpty(fuxiTaskModels)) {
            return fuxiTasks;
        }
        fuxiTaskModels.stream().forEach(fuxiTaskModel -> {
            FuxiTask fuxiTask = new FuxiTask();
            fuxiTask.setName(fuxiTaskModel.getName());
            fuxiTask.setStartTime(fuxiTaskModel.getStartTime() == null ? 0 : fuxiTaskModel.getStartTime());
            fuxiTask.setEndTime(fuxiTaskModel.getEndTime() == null ? 0 : fuxiTaskModel.getEndTime());
            fuxiTask.setStatus(fuxiTaskModel.getStatus());
            fuxiTask.setPlanCpu(fuxiTaskModel.getPlanCpu());
            fuxiTask.setPlanMem(fuxiTaskModel.getPlanMem());
            fuxiTask.setInputRecords(fuxiTaskModel.getInputRecords());
            fuxiTask.setOutputRecords(fuxiTaskModel.getOutputRecords());
            fuxiTask.setProgress(fuxiTaskModel.getProgress() == null ? 0.0 : Double.valueOf(fuxiTaskModel.getProgress()));
            // The failed instances are taken from the FAILED entry of the by-type map. When that
            // entry is absent, get returns null and the conversion gives an empty list.
            fuxiTask.setFatalInstances(convertFuxiInstances(fuxiTaskModel.getInstancesByType().get(FuxiInstanceType.FAILED)));
            fuxiTask.setInstances(convertFuxiInstances(fuxiTaskModel.getInstances()));
            fuxiTask.setInputBytes(fuxiTaskModel.getInputBytes());
            fuxiTask.setOutputBytes(fuxiTaskModel.getOutputBytes());
            fuxiTasks.add(fuxiTask);
        });
        return fuxiTasks;
    }

    /**
     * Converts each instance model into a FuxiInstance keyed by its log id, with the same defaults
     * as tasks: null times become 0 and null progress becomes 0.0 finished.
     */
    private List<FuxiInstance> convertFuxiInstances(List<FuxiInstanceModel> fuxiInstanceModels) {
        List<FuxiInstance> fuxiInstances = Lists.newArrayList();
        if (CollectionsUtil.isEmpty(fuxiInstanceModels)) {
            return fuxiInstances;
        }
        fuxiInstanceModels.stream().forEach(fuxiInstanceModel -> {
            FuxiInstance fuxiInstance = new FuxiInstance(fuxiInstanceModel.getLogId());
            fuxiInstance.setId(fuxiInstanceModel.getId());
            fuxiInstance.setStartTime(fuxiInstanceModel.getStartTime() == null ? 0 : fuxiInstanceModel.getStartTime());
            fuxiInstance.setEndTime(fuxiInstanceModel.getEndTime() == null ? 0 : fuxiInstanceModel.getEndTime());
            fuxiInstance.setStatus(fuxiInstanceModel.getStatus());
            fuxiInstance.setFinishedPercentage(fuxiInstanceModel.getProgress() == null ? 0.0 : Double.valueOf(fuxiInstanceModel.getProgress()));
            fuxiInstance.setInputBytes(fuxiInstanceModel.getInputBytes());
            fuxiInstance.setOutputBytes(fuxiInstanceModel.getOutputBytes());
            fuxiInstance.setInputRecords(fuxiInstanceModel.getInputRecords());
            fuxiInstance.setOutputRecords(fuxiInstanceModel.getOutputRecords());
            // The retry history is converted too, so each instance in the detail carries its own
            // attempt list.
            fuxiInstance.setHistory(convertFuxiInstanceHistorys(fuxiInstanceModel.getHistory()));
            fuxiInstance.setGblCounter(fuxiInstanceModel.getGblCounter());
            fuxiInstance.setLatency(fuxiInstanceModel.getLatency());
            fuxiInstances.add(fuxiInstance);
        });

        return fuxiInstances;
    }

    /**
     * The deepest level of the conversion: each history entry keeps its log id, times (null
     * becomes 0), status and error text.
     */
    private List<FuxiInstanceHistory> convertFuxiInstanceHistorys(List<FuxiInstanceHistoryModel> fuxiInstanceHistoryModels) {
        List<FuxiInstanceHistory> fuxiInstanceHistories = Lists.newArrayList();
        if (CollectionsUtil.isEmpty(fuxiInstanceHistoryModels)) {
            return fuxiInstanceHistories;
        }

        fuxiInstanceHistoryModels.stream().forEach(fuxiInstanceHistoryModel -> {
            FuxiInstanceHistory fuxiInstanceHistory = new FuxiInstanceHistory(fuxiInstanceHistoryModel.getLogId());
            fuxiInstanceHistory.setStartTime(fuxiInstanceHistoryModel.getStartTime() == null ? 0 : fuxiInstanceHistoryModel.getStartTime());
            fuxiInstanceHistory.setEndTime(fuxiInstanceHistoryModel.getEndTime() == null ? 0 : fuxiInstanceHistoryModel.getEndTime());
            fuxiInstanceHistory.setStatus(fuxiInstanceHistoryModel.getStatus());
            fuxiInstanceHistory.setError(fuxiInstanceHistoryModel.getError());
            fuxiInstanceHistories.add(fuxiInstanceHistory);
        });

        return fuxiInstanceHistories;
    }
}
