/*
 * Builds a read-only snapshot of one compute instance from its queueing info, for the studio's
 * instance views. The static factory copies typed properties into fields, works out the display
 * status from the queue position, and fills the shared queue/quota object. It also pre-renders the
 * CPU/GPU and memory usage strings that the getters return. Setters for id, project name and
 * endpoint also write to that queue object, so both stay in sync. The total run time is cached and
 * only changes when calculateTotalTime is called.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.account.UserInfoBuilder;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class InstanceInfo
        implements StudioOdpsInfo.Instance {

    /**
     * Names the order of the slash-separated values in the info strings built below: current, then
     * total, then requested.
     */
    private static final String USAGE_INDICATOR = "(Current/Total/Requested)";

    private String _id;
    private String _endpoint;
    private String _projectName;

    /**
     * Stays null unless setInstanceRef is called; the factory never sets it.
     */
    private Instance _instanceRef;

    private String _name;
    private StudioOdpsInfo.Status _status;
    private StudioOdpsInfo.User _submitter;
    private String _type;
    private Integer _priority;
    private Double _progress;

    private Instant _submitTime;
    private Instant _endTime;
    private Duration _totalTimeDuration;

    private StudioOdpsInfo.SubStatus _subStatus;
    private List<StudioOdpsInfo.SubStatus> _subStatusHistoryList;

    /**
     * Created eagerly so the delegating setters and getters (waiting position, quota group,
     * cluster, effective priority) never see a null queue object.
     */
    private InstanceQueueInfo _queueInfo = new InstanceQueueInfo();

    private String _bizId;
    private String _skynetId;

    private Long _currentCpuUsage;
    private Long _totalCpuUsage;
    private Long _requestedCpuUsage;

    private Long _currentGpuUsage;
    private Long _totalGpuUsage;
    private Long _requestedGpuUsage;

    private Long _currentMemoryUsage;
    private Long _totalMemoryUsage;
    private Long _requestedMemoryUsage;

    private Long _currentGraphicMemoryUsage;
    private Long _requestedGraphicMemoryUsage;
    private Long _totalGraphicMemoryUsage;

    /**
     * True when the queue info carried a "gpuUsage" property; it decides whether a GPU line is
     * added to cpuAndGpuInfo.
     */
    private Boolean _hasGpu;

    /**
     * Compact current-usage strings that skip absent values, e.g. CPU 400 with no GPU gives "400".
     */
    private String cpuAndGpuCurrentUsage;
    private String memAndGraphicCurrentUsage;

    /**
     * Labelled, possibly two-line strings with "--" for each absent value, built once in the
     * factory.
     */
    private String cpuAndGpuInfo;
    private String memAndGraphicInfo;

    private String errMsg;

    /**
     * Reads every value through typed getProperty lookups, so an absent property leaves its field
     * null. The order matters: the status is set before the queue-position override, and the
     * submit time is set before the total time is computed.
     */
    public static InstanceInfo createFromQueuingInfo(Instance.InstanceQueueingInfo queuingInfo) {

        InstanceInfo impl = new InstanceInfo();
        impl._id = queuingInfo.getId();
        // A first name guess that falls back to the id; the job-name/task-name assignment further
        // down replaces it.
        impl._name = StringUtil.firstNonNullAndNonEmpty(queuingInfo.getJobName(), impl._id);
        impl._type = (String) queuingInfo.getProperty("taskType", String.class);
        impl._status = StudioOdpsInfo.Status.fromOdpsInstanceQueuingStatus(queuingInfo.getStatus());
        impl._submitter = UserInfoBuilder.buildUserInfoByParsingString(queuingInfo.getUserAccount());
        impl._submitTime = queuingInfo.getStartTime() != null ? queuingInfo.getStartTime().toInstant() : null;

        impl._priority = (Integer) queuingInfo.getProperty("instancePriority", Integer.class);
        impl._progress = (Double) queuingInfo.getProperty("instanceProgress", Double.class);

        // A positive position overrides the status to QUEUED and a negative one to WAITING. Zero
        // or an absent value keeps the status mapped from the queueing status.
        Integer waitingPos = (Integer) queuingInfo.getProperty("waitPos", Integer.class);
        if (waitingPos != null) {
            if (waitingPos > 0) {
                impl._status = StudioOdpsInfo.Status.QUEUED;
            } else if (waitingPos < 0) {
                impl._status = StudioOdpsInfo.Status.WAITING;
            }
        }

        // Get job name
        impl._name = queuingInfo.getJobName();
        // An empty job name falls through to the "taskName" property, which may itself be null.
        if (StringUtil.isNullOrEmpty(impl._name)) {
            // Get task name
            impl._name = (String) queuingInfo.getProperty("taskName", String.class);
        }

        // The end time is still null here, so this measures from submit time to now. If there is
        // no start time, the duration stays null.
        impl._totalTimeDuration = impl.calculateTotalTime();

        // Get job sub status
        impl._subStatus = (StudioOdpsInfo.SubStatus) queuingInfo.getProperty("subStatus", JobSubStatus.class);

        // Raw JSON history, turned into sub-status objects by InstanceUtil.
        JSONArray subHistoryList = (JSONArray) queuingInfo.getProperty("subStatusHistory", JSONArray.class);
        impl._subStatusHistoryList = InstanceUtil.getSubStatusHistories(subHistoryList);

        // Set instance queue info
        impl._queueInfo.setInstId(queuingInfo.getId());
        impl._queueInfo.setProjectName(queuingInfo.getProject());
        impl._queueInfo.setQuotaGroupId((String) queuingInfo.getProperty("quotaGroup", String.class));
        impl._queueInfo.setClusterName((String) queuingInfo.getProperty("clusterName", String.class));
        impl._queueInfo.setQueuePosition((Integer) queuingInfo.getProperty("waitPos", Integer.class));
        impl._queueInfo.setPriority((Integer) queuingInfo.getProperty("priority", Integer.class));
        // The queueing status must be non-null at this point, because toString is called on it
        // directly.
        impl._queueInfo.setStatus(queuingInfo.getStatus().toString());
        // When the quota group or cluster name is missing, the single "quotaIndex" property is
        // given to the queue info so it can fill them.
        if (impl._queueInfo.getQuotaGroupId() == null || impl._queueInfo.getClusterName() == null) {
            impl._queueInfo.setByQuotaIndex((String) queuingInfo.getProperty("quotaIndex", String.class));
        }

        impl._skynetId = (String) queuingInfo.getProperty("skynetId", String.class);
        impl._bizId = (String) queuingInfo.getProperty("bizId", String.class);

        // For Cpu & Mem usage
        impl._currentCpuUsage = (Long) queuingInfo.getProperty("cpuUsage", Long.class);
        impl._currentGpuUsage = (Long) queuingInfo.getProperty("gpuUsage", Long.class);
        impl._currentMemoryUsage = (Long) queuingInfo.getProperty("memUsage", Long.class);
        impl._currentGraphicMemoryUsage = (Long) queuingInfo.getProperty("graphicMemUsage", Long.class);

        impl._requestedCpuUsage = (Long) queuingInfo.getProperty("cpuRequested", Long.class);
        impl._requestedGpuUsage = (Long) queuingInfo.getProperty("gpuRequested", Long.class);
        impl._requestedMemoryUsage = (Long) queuingInfo.getProperty("memRequested", Long.class);
        impl._requestedGraphicMemoryUsage = (Long) queuingInfo.getProperty("graphicMemRequested", Long.class);

        impl._totalCpuUsage = (Long) queuingInfo.getProperty("totalCpuUsage", Long.class);
        impl._totalGpuUsage = (Long) queuingInfo.getProperty("totalGpuUsage", Long.class);
        impl._totalMemoryUsage = (Long) queuingInfo.getProperty("totalMemUsage", Long.class);
        impl._totalGraphicMemoryUsage = (Long) queuingInfo.getProperty("totalGraphicMemUsage", Long.class);

        // Tests the property again rather than _currentGpuUsage, with the same result: GPU counts
        // as present exactly when the current GPU usage is present.
        impl._hasGpu = queuingInfo.getProperty("gpuUsage", Long.class) != null;

        impl.cpuAndGpuCurrentUsage = toString(impl._currentCpuUsage, impl._currentGpuUsage);
        impl.memAndGraphicCurrentUsage = toString(impl._currentMemoryUsage, impl._currentGraphicMemoryUsage);

        // Arguments go current, total, requested to match USAGE_INDICATOR. For example, current
        // 400, no total and requested 800 gives "CPU:400/--/800(Current/Total/Requested)".
        impl.cpuAndGpuInfo = "CPU:"
                + toString(true, impl._currentCpuUsage, impl._totalCpuUsage, impl._requestedCpuUsage) + USAGE_INDICATOR;
        if (impl._hasGpu) {
            impl.cpuAndGpuInfo += "\nGPU:"
                    + toString(true, impl._currentGpuUsage, impl._totalGpuUsage, impl._requestedGpuUsage) + USAGE_INDICATOR;
        }

        impl.memAndGraphicInfo = "Memory:"
                + toString(true, impl._currentMemoryUsage, impl._totalMemoryUsage, impl._requestedMemoryUsage) + USAGE_INDICATOR;
        // The graphic-memory line depends on the current graphic usage, not on _hasGpu, so it
        // appears whenever that value is present.
        if (impl._currentGraphicMemoryUsage != null) {
            impl.memAndGraphicInfo += "\nGraphicMemory:"
                    + toString(true, impl._currentGraphicMemoryUsage, impl._totalGraphicMemoryUsage, impl._requestedGraphicMemoryUsage) + USAGE_INDICATOR;
        }

        impl._projectName = queuingInfo.getProject();
        return impl;
    }

    /**
     * A null task status is a no-op. Otherwise it overwrites the status, type and name, replacing
     * what the factory derived from the queue.
     */
    public void setStatusByTaskStatus(Instance.TaskStatus taskStatus) {
        if (taskStatus != null) {
            _status = StudioOdpsInfo.Status.fromOdpsTaskStatus(taskStatus.getStatus());
            _type = taskStatus.getType();
            _name = taskStatus.getName();
        }
    }

    /**
     * Updates the cached _totalTimeDuration as a side effect. Without a submit time, it returns
     * whatever was cached or set before. Without an end time, the value depends on the current
     * clock.
     */
    public Duration calculateTotalTime() {
        if (_submitTime != null) {
            if (_endTime != null) {
                _totalTimeDuration = Duration.between(_submitTime, _endTime);
            } else {
                _totalTimeDuration = Duration.between(_submitTime, Instant.now());
            }
        }
        return _totalTimeDuration;
    }

    /**
     * Treats missing values as 0, so CPU 400 and no GPU gives 400. Both missing gives 0.
     */
    public long getCpuAndGpuUsage() {
        long cpu = _currentCpuUsage == null ? 0 : _currentCpuUsage;
        long gpu = _currentGpuUsage == null ? 0 : _currentGpuUsage;

        return cpu + gpu;
    }

    /**
     * Same null-as-zero sum as the CPU/GPU version, for memory plus graphic memory.
     */
    public long getMemAndGraphUsage() {
        long mem = _currentMemoryUsage == null ? 0 : _currentMemoryUsage;
        long graph = _currentGraphicMemoryUsage == null ? 0 : _currentGraphicMemoryUsage;

        return mem + graph;
    }

    /**
     * Skips null values entirely, so the result can be an empty string when every value is null.
     */
    private static String toString(Long... objects) {
        return toString(false, objects);
    }

    /**
     * A "/" is written only before the second and later emitted values, so skipped nulls leave no
     * stray separators. With placeholders on, (null, 5) gives "--/5". With them off, it gives "5".
     */
    private static String toString(boolean showPlaceHolderIfNull, Long... objects) {
        StringBuilder sb = new StringBuilder();

        for (Object object : objects) {
            if (object == null && !showPlaceHolderIfNull) {
                continue;
            }

            if (sb.length() != 0) {
                sb.append("/");
            }

            sb.append(object == null ? "--" : object.toString());
        }

        return sb.toString();
    }

    /**
     * Covers identity, status, timing and queue info only; usage figures, endpoint and error
     * message are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("InstanceInfo[");
        sb.append("status=").append(_status).append(",");
        sb.append("name=").append(_name).append(",");
        sb.append("submitter=").append(_submitter).append(",");
        sb.append("type=").append(_type).append(",");
        sb.append("priority=").append(_priority).append(",");
        sb.append("progress=").append(_progress).append(",");
        sb.append("submitTime=").append(_submitTime).append(",");
        sb.append("endTime=").append(_endTime).append(",");
        sb.append("totalTimeDuration=").append(_totalTimeDuration).append(",");
        sb.append("queueInfo=").append(_queueInfo).append(",");
        sb.append("id=").append(_id);
        sb.append("]");
        return sb.toString();
    }

    public Instance getInstanceRef() {
        return _instanceRef;
    }

    @Override
    public StudioOdpsInfo.Status getStatus() {
        return _status;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public StudioOdpsInfo.User getSubmitter() {
        return _submitter;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public Integer getPriority() {
        return _priority;
    }

    /**
     * Reads the queue position stored by the factory from the same "waitPos" property that drove
     * the QUEUED/WAITING override.
     */
    @Override
    public Integer getWaitingPos() {
        return _queueInfo.getQueuePosition();
    }

    @Override
    public Double getProgress() {
        return _progress;
    }

    @Override
    public Instant getSubmitTime() {
        return _submitTime;
    }

    @Override
    public Instant getEndTime() {
        return _endTime;
    }

    /**
     * Returns the cached value without recomputing; call calculateTotalTime to refresh a running
     * instance.
     */
    @Override
    public Duration getTotalTimeDuration() {
        return _totalTimeDuration;
    }

    @Override
    public StudioOdpsInfo.Quota getQuotaInfo() {
        return _queueInfo;
    }

    /**
     * Always null for instances built here, as are hasRerun and getFuxiJobName below.
     */
    @Override
    public Integer getTaskCount() {
        return null;
    }

    @Override
    public StudioOdpsInfo.SubStatus getSubStatus() {
        return _subStatus;
    }

    @Override
    public List<StudioOdpsInfo.SubStatus> getSubStatusHistoryList() {
        return _subStatusHistoryList;
    }

    /**
     * Comes from the queue's "priority" property, which is separate from getPriority's
     * "instancePriority".
     */
    @Override
    public Integer getEffectivePriority() {
        return _queueInfo.getPriority();
    }

    @Override
    public String getProjectName() {
        return _projectName;
    }

    @Override
    public Boolean hasRerun() {
        return null;
    }

    @Override
    public String getBizId() {
        return _bizId;
    }

    @Override
    public String getSkynetId() {
        return _skynetId;
    }

    @Override
    public String getFuxiJobName() {
        return null;
    }

    @Override
    public String getQuotaGroupId() {
        return _queueInfo.getQuotaGroupId();
    }

    @Override
    public String getClusterName() {
        return _queueInfo.getClusterName();
    }

    @Override
    public Boolean hasGpu() {
        return _hasGpu;
    }

    @Override
    public Long getCurrentCpuUsage() {
        return _currentCpuUsage;
    }

    @Override
    public Long getCurrentMemoryUsage() {
        return _currentMemoryUsage;
    }

    @Override
    public Long getCurrentGpuUsage() {
        return _currentGpuUsage;
    }

    @Override
    public Long getCurrentGraphicMemoryUsage() {
        return _currentGraphicMemoryUsage;
    }

    @Override
    public Long getRequestedCpuUsage() {
        return _requestedCpuUsage;
    }

    @Override
    public Long getRequestedMemoryUsage() {
        return _requestedMemoryUsage;
    }

    @Override
    public Long getRequestedGpuUsage() {
        return _requestedGpuUsage;
    }

    @Override
    public Long getRequestedGraphicMemoryUsage() {
        return _requestedGraphicMemoryUsage;
    }

    @Override
    public Long getTotalCpuUsage() {
        return _totalCpuUsage;
    }

    @Override
    public Long getTotalMemoryUsage() {
        return _totalMemoryUsage;
    }

    @Override
    public Long getTotalGpuUsage() {
        return _totalGpuUsage;
    }

    @Override
    public Long getTotalGraphicMemoryUsage() {
        return _totalGraphicMemoryUsage;
    }

    @Override
    public String getCpuAndGpuCurrentUsage() {
        return cpuAndGpuCurrentUsage;
    }

    @Override
    public String getCpuAndGpuInfo() {
        return cpuAndGpuInfo;
    }

    @Override
    public String getMemAndGraphicCurrentUsage() {
        return memAndGraphicCurrentUsage;
    }

    @Override
    public String getMemAndGraphicInfo() {
        return memAndGraphicInfo;
    }

    @Override
    public String getId() {
        return _id;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public void setSubmitter(StudioOdpsInfo.User _submitter) {
        this._submitter = _submitter;
    }

    public void setType(String _type) {
        this._type = _type;
    }

    public void setPriority(Integer _priority) {
        this._priority = _priority;
    }

    public void setProgress(Double _progress) {
        this._progress = _progress;
    }

    public void setSubmitTime(Instant _submitTime) {
        this._submitTime = _submitTime;
    }

    /**
     * Does not recompute the total duration; call calculateTotalTime afterwards if it should
     * reflect the new end time.
     */
    public void setEndTime(Instant _endTime) {
        this._endTime = _endTime;
    }

    public void setTotalTimeDuration(Duration _totalTimeDuration) {
        this._totalTimeDuration = _totalTimeDuration;
    }

    public void setStatus(StudioOdpsInfo.Status _status) {
        this._status = _status;
    }

    /**
     * Also writes the id to the queue info, so the quota view keeps the same instance id.
     */
    public void setId(String _id) {
        this._id = _id;
        this._queueInfo.setInstId(_id);
    }

    public void setBizId(String _bizId) {
        this._bizId = _bizId;
    }

    public void setSkynetId(String _skynetId) {
        this._skynetId = _skynetId;
    }

    public void setInstanceRef(Instance _instanceRef) {
        this._instanceRef = _instanceRef;
    }

    /**
     * Mirrors the project name into the queue info; assigning the field alone would leave the
     * quota view stale.
     */
    public void setProjectName(String projectName) {
        this._projectName = projectName;
        this._queueInfo.setProjectName(projectName);
    }

    /**
     * Mirrors the endpoint into the queue info in the same way as the id and project setters.
     */
    public void setEndpoint(String endpoint) {
        this._endpoint = endpoint;
        this._queueInfo.setEndpoint(endpoint);
    }

    public String getEndpoint() {
        return _endpoint;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Only stored here; nothing in this class reads it apart from getErrMsg.
     */
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
