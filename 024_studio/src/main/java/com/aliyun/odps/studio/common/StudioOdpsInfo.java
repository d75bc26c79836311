/*
 * Declares read-only views of job data: a status enum with localized text and mappings from ODPS
 * SDK status enums, plus interfaces for users, quotas, sub-statuses and instances.
 */
package com.aliyun.odps.studio.common;

import com.aliyun.odps.studio.component.util.StudioBundle;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

public interface StudioOdpsInfo {

    /**
     * Each constant looks up its display text from the message bundle once, when the enum class
     * loads.
     */
    enum Status {
        RUNNING(StudioBundle.msg("job.status.running")),
        QUEUED(StudioBundle.msg("job.status.queued")),
        WAITING(StudioBundle.msg("job.status.waiting")),
        SUCCEEDED(StudioBundle.msg("job.status.succeeded")),
        FAILED(StudioBundle.msg("job.status.failed")),
        CANCELLED(StudioBundle.msg("job.status.cancelled")),
        SUSPENDED(StudioBundle.msg("job.status.suspended")),
        UNKNOWN(StudioBundle.msg("job.status.unknown")),
        LOADING(StudioBundle.msg("job.status.loading")),
        ;

        private String _text;

        Status(String text) {
            _text = text;
        }

        public String getText() {
            return _text;
        }

        @Override
        public String toString() {
            return getText();
        }

        /**
         * SUSPENDED, UNKNOWN and LOADING are neither active nor historical, so a status can fail
         * both checks.
         */
        public boolean isActive() {
            return this == WAITING || this == QUEUED || this == RUNNING;
        }

        public boolean isHistorical() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }

        /**
         * Only three instance states are mapped, and TERMINATED becomes UNKNOWN rather than a
         * finished status. Any other constant returns null, and a null argument throws
         * NullPointerException at the switch.
         */
        public static Status fromOdpsInstanceStatus(com.aliyun.odps.Instance.Status status) {
            switch (status) {
                case RUNNING:
                    return RUNNING;
                case SUSPENDED:
                    return SUSPENDED;
                case TERMINATED:
                    return UNKNOWN;
                default:
                    return null;
            }
        }

        /**
         * Same as the instance mapping, except that the queueing UNKNOWN maps explicitly to
         * UNKNOWN; unmatched constants return null.
         */
        public static Status fromOdpsInstanceQueuingStatus(com.aliyun.odps.Instance.InstanceQueueingInfo.Status status) {
            switch (status) {
                case RUNNING:
                    return RUNNING;
                case SUSPENDED:
                    return SUSPENDED;
                case TERMINATED:
                    return UNKNOWN;
                case UNKNOWN:
                    return UNKNOWN;
                default:
                    return null;
            }
        }

        /**
         * Task states map one to one onto the finished statuses, for example SUCCESS to SUCCEEDED.
         * Unmatched constants return null.
         */
        public static Status fromOdpsTaskStatus(com.aliyun.odps.Instance.TaskStatus.Status status) {
            switch (status) {
                case WAITING:
                    return WAITING;
                case RUNNING:
                    return RUNNING;
                case SUCCESS:
                    return SUCCEEDED;
                case FAILED:
                    return FAILED;
                case SUSPENDED:
                    return SUSPENDED;
                case CANCELLED:
                    return CANCELLED;
                default:
                    return null;
            }
        }
    }

    interface User {
        String getAccountName();
        String getDisplayName();
    }

    /**
     * Declares no members.
     */
    interface Job {
    }

    interface Quota {
        String getClusterName();

        String getQuotaGroupName();

        String getQuotaGroupId();
    }

    interface SubStatus {
        Integer getCode();

        String getDescription();

        String getStartTime();

        Long getDuration();
    }

    /**
     * The numeric and Boolean getters return wrapper types, so implementations can return null
     * when a value is absent, and callers must check before unboxing.
     */
    interface Instance {
        String getId();

        String getName();

        Status getStatus();

        SubStatus getSubStatus();

        List<SubStatus> getSubStatusHistoryList();

        String getType();

        Integer getPriority();

        Integer getEffectivePriority();

        User getSubmitter();

        Double getProgress();

        String getProjectName();

        Boolean hasRerun();

        Instant getSubmitTime();

        Instant getEndTime();

        Duration getTotalTimeDuration();

        String getBizId();

        String getSkynetId();

        String getFuxiJobName();

        Integer getWaitingPos();

        String getQuotaGroupId();

        String getClusterName();

        Quota getQuotaInfo();

        Integer getTaskCount();

        Long getCurrentCpuUsage();

        Long getTotalCpuUsage();

        Long getRequestedCpuUsage();

        Boolean hasGpu();

        Long getCurrentGpuUsage();

        Long getTotalGpuUsage();

        Long getRequestedGpuUsage();

        Long getCurrentMemoryUsage();

        Long getTotalMemoryUsage();

        Long getRequestedMemoryUsage();

        Long getCurrentGraphicMemoryUsage();

        Long getTotalGraphicMemoryUsage();

        Long getRequestedGraphicMemoryUsage();

        String getCpuAndGpuCurrentUsage();

        String getCpuAndGpuInfo();

        String getMemAndGraphicCurrentUsage();

        String getMemAndGraphicInfo();

    }
}
