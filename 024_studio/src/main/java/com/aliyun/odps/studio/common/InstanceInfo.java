/*
 * Holds a display snapshot of one ODPS instance behind the StudioOdpsInfo.Instance interface,
 * built only through static factories. createFromInstance copies id, status, owner and times from
 * an Instance. createFromQueuingInfo copies those plus priority, wait position, quota and resource
 * usage, and corrects the status from the wait position. random fills status, name, submitter,
 * times, quota and id with made-up values. Both real factories resolve the submitter through
 * UserInfoBuilder and derive durations only after the times are set, while setters and
 * setStatusByTaskStatus let callers change fields later.
 */
package com.aliyun.odps.studio.common;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.account.UserInfoBuilder;
import com.aliyun.odps.studio.component.util.StringUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class InstanceInfo implements StudioOdpsInfo.Instance {
    private StudioOdpsInfo.Status _status;
    private String _name;
    private StudioOdpsInfo.User _submitter;
    private String _type;
    private String _priority;
    private String _effectivePriority;
    /**
     * Kept as the raw string from the server; waitingPosAsInt parses it on demand.
     */
    private String _waitingPos;
    private String _progress;
    private Instant _submitTime;
    private Instant _startTime;
    private Instant _endTime;
    private Duration _runTimeDuration;
    private Duration _totalTimeDuration;
    private StudioOdpsInfo.Quota _quotaInfo;
    private String _id;
    private String _bizId;
    private String _skynetId;

    private String _quotaGroupName;
    private String _quotaGroupId;
    private String _clusterName;

    /**
     * Set only by createFromInstance or setInstanceRef; null for objects built from queueing info
     * or by random.
     */
    private Instance _instanceRef;
    private String _projectName;
    /**
     * Null unless built from queueing info, where it is true exactly when a gpuUsage property is
     * present.
     */
    private Boolean _hasGpu;

    private String _cpuUsageInfo;
    private Long _currentCpuUsage;
    private Long _totalCpuUsage;
    private Long _requestedCpuUsage;

    private String _gpuUsageInfo;
    private Long _currentGpuUsage;
    private Long _totalGpuUsage;
    private Long _requestedGpuUsage;

    private String _memoryUsageInfo;
    private Long _currentMemoryUsage;
    private Long _totalMemoryUsage;
    private Long _requestedMemoryUsage;

    private String _graphicMemoryUsageInfo;
    private Long _currentGraphicMemoryUsage;
    private Long _requestedGraphicMemoryUsage;
    private Long _totalGraphicMemoryUsage;

    /**
     * Private so that instances come only from the static factories.
     */
    private InstanceInfo() {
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
    public String getPriority() {
        return _priority;
    }

    @Override
    public String getWaitingPos() {
        return _waitingPos;
    }

    @Override
    public String getProgress() {
        return _progress;
    }

    @Override
    public Instant getSubmitTime() {
        return _submitTime;
    }

    @Override
    public Instant getStartTime() {
        return _startTime;
    }

    @Override
    public Instant getEndTime() {
        return _endTime;
    }

    @Override
    public Duration getRunTimeDuration() {
        return _runTimeDuration;
    }

    @Override
    public Duration getTotalTimeDuration() {
        return _totalTimeDuration;
    }

    @Override
    public StudioOdpsInfo.Quota getQuotaInfo() {
        return _quotaInfo;
    }

    /**
     * Task count, sub-status, reruns, Fuxi job, queue and task details are not held by this class;
     * these getters return null.
     */
    @Override
    public Integer getTaskCount() {
        return null;
    }

    @Override
    public StudioOdpsInfo.SubStatus getSubStatus() {
        return null;
    }

    @Override
    public List<StudioOdpsInfo.SubStatus> getSubStatusHistoryList() {
        return null;
    }

    @Override
    public String getEffectivePriority() {
        return _effectivePriority;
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
    public List<StudioOdpsInfo.InstanceRerun> getRerunList() {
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
    public StudioOdpsInfo.FuxiJob getFuxiJobInfo() {
        return null;
    }

    @Override
    public String getQueueLength() {
        return null;
    }

    @Override
    public StudioOdpsInfo.Queue getQueueInfo() {
        return null;
    }

    @Override
    public List<StudioOdpsInfo.Task> getTasksInfo() {
        return null;
    }

    @Override
    public String getQuotaGroupName() {
        return _quotaGroupName;
    }

    @Override
    public String getQuotaGroupId() {
        return _quotaGroupId;
    }

    @Override
    public String getClusterName() {
        return _clusterName;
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
    public String getCpuUsageInfo() {
        return _cpuUsageInfo;
    }

    @Override
    public String getGpuUsageInfo() {
        return _gpuUsageInfo;
    }

    @Override
    public String getMemoryUsageInfo() {
        return _memoryUsageInfo;
    }

    @Override
    public String getGraphicMemoryUsageInfo() {
        return _graphicMemoryUsageInfo;
    }

    @Override
    public String getId() {
        return _id;
    }

    public static InstanceInfo random() {
        InstanceInfo mock = new InstanceInfo();
        // Picks any status except the first declared one: nextInt(n - 1) + 1 yields indices 1 to n
        // - 1, e.g. 1 to 4 when there are 5 statuses.
        mock._status = StudioOdpsInfo.Status.values()[new Random().nextInt(StudioOdpsInfo.Status.values().length - 1) + 1];
        mock._name = UUID.randomUUID().toString().replaceAll("-", "");
        mock._submitter = new UserInfoMock();
        // "SQL" appears twice, so it is drawn with probability 2 in 5.
        mock._type = new String[]{"SQL", "Algo", "SQL", "MR", "Merge"}[new Random().nextInt(5)];
        mock._priority = String.valueOf(new Random().nextInt(10) + 1);
        mock._waitingPos = String.valueOf(new Random().nextInt(1000));
        mock._progress = String.valueOf(new Random().nextDouble());
        // The submit time falls in the last 300 hours. Start is 0 to 59 minutes after submit, and
        // end is 0 to 299 minutes after start, so the times are always in order.
        mock._submitTime = Instant.now().minus(new Random().nextInt(300), ChronoUnit.HOURS);
        mock._startTime = mock._submitTime.plus(new Random().nextInt(60), ChronoUnit.MINUTES);
        mock._endTime = mock._startTime.plus(new Random().nextInt(300), ChronoUnit.MINUTES);
        mock._runTimeDuration = Duration.between(mock._startTime, mock._endTime);
        mock._totalTimeDuration = Duration.between(mock._submitTime, mock._endTime);
        mock._quotaInfo = new StudioOdpsInfo.Quota() {
            // The group name and the cluster are drawn independently; the cluster is indexed by
            // _quotaId, so the id and cluster always match each other.
            String _quotaGroup = new String[]{"Q1", "QG2", "QG3", "QG4", "QG5"}[new Random().nextInt(5)];
            int _quotaId = new Random().nextInt(5);
            String _clusterName = new String[]{"AY84A", "AY75A", "AY85", "AY75C", "ay74C"}[_quotaId];

            @Override
            public String getClusterName() {
                return _clusterName;
            }

            @Override
            public String getQuotaGroupName() {
                return _quotaGroup;
            }

            @Override
            public String getQuotaGroupId() {
                return "" + _quotaId;
            }

            @Override
            public String toString() {
                return _quotaGroup + "@" + _clusterName;
            }
        };
        mock._id = UUID.randomUUID().toString();

        return mock;
    }

    /**
     * Measures the total time up to now instead of up to the end time, which stays unchanged; it
     * does nothing when the submit time is unknown.
     */
    public void calculateTotalTimeWithCurrentTimeAsEndingTime() {
        if (_submitTime != null) {
            _totalTimeDuration = Duration.between(_submitTime, Instant.now());
        }
    }

    private static class UserInfoMock implements StudioOdpsInfo.User {
        /**
         * Each mock user draws its name once, when it is constructed.
         */
        private String _name = new String[]{"Alex Doe", "张三", "李四", "王五", "赵六"}[new Random().nextInt(5)];

        @Override
        public String getDisplayName() {
            return _name;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    /**
     * The name and type are placeholders. The instance's start time is stored as the submit time,
     * and the start time is left null, so the run time always comes out null here.
     */
    public static InstanceInfo createFromInstance(Instance instance) {
        InstanceInfo impl = new InstanceInfo();

        impl._id = instance.getId();
        impl._name = "...";
        impl._type = "...";

        impl._status = StudioOdpsInfo.Status.fromOdpsInstanceStatus(instance.getStatus());

        impl._submitter = UserInfoBuilder.buildUserInfoByParsingString(instance.getOwner());
        impl._submitTime = instance.getStartTime() != null
                ? instance.getStartTime().toInstant()
                : null;
        impl._startTime = null;
        impl._endTime = instance.getEndTime() != null
                ? instance.getEndTime().toInstant()
                : null;
        // Must follow the time assignments; the total is null until the instance has an end time.
        impl._totalTimeDuration = impl.calculateTotalTime();
        impl._runTimeDuration = impl.calculateRunTime();

        impl._instanceRef = instance;

        impl._projectName = instance.getProject();

        return impl;
    }

    private Duration calculateTotalTime() {
        return _submitTime != null && _endTime != null ? Duration.between(_submitTime, _endTime) : null;
    }

    private Duration calculateRunTime() {
        return _startTime != null && _endTime != null ? Duration.between(_startTime, _endTime) : null;
    }

    /**
     * Status is first mapped from the queueing status and then corrected from the wait position.
     * Quota fields come from the "quotaIndex" property, with explicit properties preferred, and
     * each resource gets current, total and requested values plus a combined text. Start and end
     * times are never set on this path, so both durations are null.
     */
    public static InstanceInfo createFromQueuingInfo(Instance.InstanceQueueingInfo queuingInfo) {
        InstanceInfo impl = new InstanceInfo();
        impl._id = queuingInfo.getId();
        impl._name = StringUtil.firstNonNullAndNonEmpty(queuingInfo.getJobName(), impl._id);

        impl._type = queuingInfo.getTaskType();


        impl._status = StudioOdpsInfo.Status.fromOdpsInstanceQueuingStatus(queuingInfo.getStatus());

        impl._submitter = UserInfoBuilder.buildUserInfoByParsingString(queuingInfo.getUserAccount());
        impl._submitTime = queuingInfo.getStartTime() != null
                ? queuingInfo.getStartTime().toInstant()
                : null;

        impl._priority = (String) queuingInfo.getProperty("instancePriority", String.class);
        impl._effectivePriority = (String) queuingInfo.getProperty("priority", String.class);
        impl._waitingPos = (String) queuingInfo.getProperty("waitPos", String.class);
        // A wait position of "3" gives QUEUED and "-1" gives WAITING, "0" keeps the mapped status,
        // and a non-numeric value such as "abc" gives WAITING.
        if (impl._waitingPos != null) {
            try {
                int waitPos = Integer.parseInt(impl._waitingPos);
                if (waitPos > 0) {
                    impl._status = StudioOdpsInfo.Status.QUEUED;
                } else if (waitPos < 0) {
                    impl._status = StudioOdpsInfo.Status.WAITING;
                }
            } catch (NumberFormatException nfex) {
                impl._status = StudioOdpsInfo.Status.WAITING;
            }
        } else {
            // Without a wait position, a RUNNING status from the queue is shown as WAITING; other
            // statuses are kept.
            if (impl._status == StudioOdpsInfo.Status.RUNNING) {
                impl._status = StudioOdpsInfo.Status.WAITING;
            }
        }

        // Replaces the name chosen above with the job name, or the task name when the job name is
        // null or empty; the id is not a fallback at this point.
        impl._name = queuingInfo.getJobName();
        if (StringUtil.isNullOrEmpty(impl._name)) {
            impl._name = queuingInfo.getTaskName();
        }

        impl._runTimeDuration = impl.calculateRunTime();
        impl._totalTimeDuration = impl.calculateTotalTime();

        // Parses "groupId@cluster"; the result is null when the property is absent or does not
        // have exactly two parts.
        impl._quotaInfo = QuotaInfo.createQuotaInfo((String) queuingInfo.getProperty("quotaIndex", String.class));

        // The group id, group name and cluster are filled only when the quota index parsed. The
        // explicit quotaGroup, quotaName and clusterName properties are preferred, and the parsed
        // index is the fallback.
        if (impl._quotaInfo != null) {
            impl._quotaGroupId = StringUtil.firstNonNullAndNonEmpty(
                    (String) queuingInfo.getProperty("quotaGroup", String.class),
                    impl._quotaInfo.getQuotaGroupId());
            impl._quotaGroupName = StringUtil.firstNonNullAndNonEmpty(
                    (String) queuingInfo.getProperty("quotaName", String.class),
                    impl._quotaInfo.getQuotaGroupName());
            impl._clusterName = StringUtil.firstNonNullAndNonEmpty(
                    (String) queuingInfo.getProperty("clusterName", String.class),
                    impl._quotaInfo.getClusterName());
        }

        impl._skynetId = (String) queuingInfo.getProperty("skynetId", String.class);
        impl._bizId = (String) queuingInfo.getProperty("bizId", String.class);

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

        // True whenever the gpuUsage property exists, even with a value of 0.
        impl._hasGpu = queuingInfo.getProperty("gpuUsage", Long.class) != null;

        // Each text is current/total/requested, e.g. current 4, total missing and requested 8 give
        // "4/--/8".
        impl._cpuUsageInfo = toString(impl._currentCpuUsage, impl._totalCpuUsage, impl._requestedCpuUsage);
        impl._gpuUsageInfo = toString(impl._currentGpuUsage, impl._totalGpuUsage, impl._requestedGpuUsage);
        impl._memoryUsageInfo = toString(impl._currentMemoryUsage, impl._totalMemoryUsage, impl._requestedMemoryUsage);
        impl._graphicMemoryUsageInfo = toString(impl._currentGraphicMemoryUsage, impl._totalGraphicMemoryUsage, impl._requestedGraphicMemoryUsage);

        impl._projectName = queuingInfo.getProject();

        return impl;
    }

    /**
     * Joins the values with "/" and writes "--" for each null, e.g. (1, null) gives "1/--". With
     * no arguments the builder is never created and the result is "".
     */
    private static String toString(Object... objects) {
        StringBuilder sb = null;
        for (Object object : objects) {
            if (sb == null) {
                sb = new StringBuilder(object == null ? "--" : object.toString());
            } else {
                sb.append("/").append(object == null ? "--" : object.toString());
            }
        }

        return sb != null ? sb.toString() : "";
    }

    /**
     * Covers only the core fields; quota group, cluster, usage, priorities and project are left
     * out.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("InstanceInfo[");
        sb.append("status=").append(_status).append(",");
        sb.append("name=").append(_name).append(",");
        sb.append("submitter=").append(_submitter).append(",");
        sb.append("type=").append(_type).append(",");
        sb.append("priority=").append(_priority).append(",");
        sb.append("waitingPos=").append(_waitingPos).append(",");
        sb.append("progress=").append(_progress).append(",");
        sb.append("submitTime=").append(_submitTime).append(",");
        sb.append("startTime=").append(_startTime).append(",");
        sb.append("endTime=").append(_endTime).append(",");
        sb.append("runTimeDuration=").append(_runTimeDuration).append(",");
        sb.append("totalTimeDuration=").append(_totalTimeDuration).append(",");
        sb.append("quotaInfo=").append(_quotaInfo).append(",");
        sb.append("id=").append(_id);
        sb.append("]");

        return sb.toString();
    }

    /**
     * Returns -1 when progress is null or not a number, because Double.parseDouble throws on both
     * and the exception is caught.
     */
    public double progressAsDouble() {
        try {
            return Double.parseDouble(getProgress());
        } catch (Exception ignore) {
            return -1d;
        }
    }

    /**
     * Returns -1 for a null or non-integer priority.
     */
    public int priorityAsInt() {
        try {
            return Integer.parseInt(getPriority());
        } catch (Exception ignore) {
        }
        return -1;
    }

    /**
     * Returns -2 for a null or non-integer wait position, a value distinct from a parsed -1.
     */
    public int waitingPosAsInt() {
        try {
            return Integer.parseInt(getWaitingPos());
        } catch (Exception ignore) {
        }
        return -2;
    }

    public void setStatus(StudioOdpsInfo.Status _status) {
        this._status = _status;
    }

    /**
     * Overwrites status, type and name together from the task status; a null task status leaves
     * all three unchanged.
     */
    public void setStatusByTaskStatus(Instance.TaskStatus taskStatus) {
        if (taskStatus != null) {
            this._status = StudioOdpsInfo.Status.fromOdpsTaskStatus(taskStatus.getStatus());
            this._type = taskStatus.getType();
            this._name = taskStatus.getName();
        }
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

    public void setPriority(String _priority) {
        this._priority = _priority;
    }

    public void setEffectivePriority(String _effectivePriority) {
        this._effectivePriority = _effectivePriority;
    }

    public void setWaitingPos(String _waitingPos) {
        this._waitingPos = _waitingPos;
    }

    public void setProgress(String _progress) {
        this._progress = _progress;
    }

    public void setSubmitTime(Instant _submitTime) {
        this._submitTime = _submitTime;
    }

    public void setStartTime(Instant _startTime) {
        this._startTime = _startTime;
    }

    public void setEndTime(Instant _endTime) {
        this._endTime = _endTime;
    }

    public void setRunTimeDuration(Duration _runTimeDuration) {
        this._runTimeDuration = _runTimeDuration;
    }

    public void setTotalTimeDuration(Duration _totalTimeDuration) {
        this._totalTimeDuration = _totalTimeDuration;
    }

    public void setQuotaInfo(StudioOdpsInfo.Quota _quotaInfo) {
        this._quotaInfo = _quotaInfo;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public void setBizId(String _bizId) {
        this._bizId = _bizId;
    }

    public void setSkynetId(String _skynetId) {
        this._skynetId = _skynetId;
    }

    public void setQuotaGroupName(String _quotaGroupName) {
        this._quotaGroupName = _quotaGroupName;
    }

    public void setQuotaGroupId(String _quotaGroupId) {
        this._quotaGroupId = _quotaGroupId;
    }

    public void setClusterName(String _clusterName) {
        this._clusterName = _clusterName;
    }

    public void setInstanceRef(Instance _instanceRef) {
        this._instanceRef = _instanceRef;
    }

    public void setProjectName(String projectName) {
        this._projectName = projectName;
    }
}
