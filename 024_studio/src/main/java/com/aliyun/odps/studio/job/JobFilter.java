/*
 * Holds the job list's four filter choices and applies them in two steps. Each choice is an enum
 * whose entries carry display text from StudioBundle. toInstanceFilter turns status, submitter and
 * submit time into an SDK InstanceFilter for the server query, where several statuses collapse
 * into one server status. matches then checks each loaded StudioOdpsInfo.Instance against status,
 * submitter and total time, so submit time is used only by the first step and total time only by
 * the second. A new JobFilter starts from each enum's getDefault: active jobs, any submitter, the
 * last day and any total time.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.swing.Icon;

public class JobFilter {
    /**
     * Status entries fall into the umbrella ALL, the active group that isActiveOnly reports
     * (ALL_ACTIVE, WAITING, QUEUED, RUNNING) and the historical group that isHistoricalOnly
     * reports (ALL_HISTORICAL, SUCCEEDED, FAILED, CANCELLED); ALL and SUSPENDED belong to neither
     * group.
     */
    public enum Status {
        ALL(StudioBundle.msg("job.filter.status.all")),
        ALL_ACTIVE(StudioBundle.msg("job.filter.status.active")),
        WAITING(StudioBundle.msg("job.filter.status.waiting")),
        QUEUED(StudioBundle.msg("job.filter.status.queued")),
        RUNNING(StudioBundle.msg("job.filter.status.running")),
        SUSPENDED(StudioBundle.msg("job.filter.status.suspended")),
        ALL_HISTORICAL(StudioBundle.msg("job.filter.status.historical")),
        SUCCEEDED(StudioBundle.msg("job.filter.status.succeeded")),
        FAILED(StudioBundle.msg("job.filter.status.failed")),
        CANCELLED(StudioBundle.msg("job.filter.status.cancelled"));

        private String _text;

        Status(String text) {
            _text = text;
        }

        /**
         * Returns null for the umbrella entries ALL, ALL_ACTIVE and ALL_HISTORICAL, so only single
         * states get an icon from the StudioManager icon set.
         */
        public Icon getIcon() {
            switch (this) {
                case ALL:
                    return null;
                case ALL_ACTIVE:
                    return null;
                case WAITING:
                    return StudioManager.icons().STATUS_WAIT();
                case QUEUED:
                    return StudioManager.icons().STATUS_QUEUED();
                case RUNNING:
                    return StudioManager.icons().STATUS_RUNNING();
                case SUSPENDED:
                    return StudioManager.icons().STATUS_SUSPENDED();
                case ALL_HISTORICAL:
                    return null;
                case SUCCEEDED:
                    return StudioManager.icons().STATUS_SUCCEEDED();
                case FAILED:
                    return StudioManager.icons().STATUS_FAILED();
                case CANCELLED:
                    return StudioManager.icons().STATUS_CANCELLED();
                default:
                    return null;
            }
        }

        public String getText() {
            return _text;
        }

        public boolean isActiveOnly() {
            return this == ALL_ACTIVE
                    || this == WAITING
                    || this == QUEUED
                    || this == RUNNING;
        }

        public boolean isHistoricalOnly() {
            return this == ALL_HISTORICAL
                    || this == SUCCEEDED
                    || this == FAILED
                    || this == CANCELLED;
        }

        /**
         * Like isHistoricalOnly but without ALL_HISTORICAL, so it is true only for a single
         * finished state.
         */
        public boolean isIndividualHistorical() {
            return this == SUCCEEDED
                    || this == FAILED
                    || this == CANCELLED;
        }

        /**
         * A status passes on an exact constant-name match with the StudioOdpsInfo.Status, or when
         * it is an umbrella that covers it: ALL takes anything that reports isActive or
         * isHistorical, ALL_ACTIVE only active ones and ALL_HISTORICAL only historical ones. For
         * example FAILED matches only a status named FAILED, while ALL_HISTORICAL also matches it
         * if it reports isHistorical. A null status never matches here.
         */
        boolean matches(StudioOdpsInfo.Status statusInfo) {
            return statusInfo != null &&
                    (statusInfo.name().equals(name())
                            || statusInfo.isActive() && (this == ALL || this == ALL_ACTIVE)
                            || statusInfo.isHistorical() && (this == ALL || this == ALL_HISTORICAL)
                    );
        }

        public static Status getDefault() {
            return ALL_ACTIVE;
        }
    }

    /**
     * Submitter.matches returns true for every entry, so ME narrows the list only through
     * setOnlyOwner in toInstanceFilter, not through local matching.
     */
    public enum Submitter {
        ANY(StudioBundle.msg("job.filter.submitter.any"), StudioBundle.msg("job.filter.submitter.any.desc")),
        ME(StudioBundle.msg("job.filter.submitter.me"), StudioBundle.msg("job.filter.submitter.me.desc"));

        private String _text;
        private String _desc;

        Submitter(String text, String desc) {
            _text = text;
            _desc = desc;
        }

        public String getText() {
            return _text;
        }

        public String getDesc() {
            return _desc;
        }

        public boolean matches(StudioOdpsInfo.User userInfo) {
            return true;
        }

        public static Submitter getDefault() {
            return ANY;
        }
    }

    /**
     * SubmitTime has no local match; toInstanceFilter turns the three LAST_ entries into a from
     * time, while ANY and CUSTOM set no lower bound.
     */
    public enum SubmitTime {
        ANY(StudioBundle.msg("job.filter.submitTime.all")),
        LAST_ONE_HOUR(StudioBundle.msg("job.filter.submitTime.oneHour")),
        LAST_ONE_DAY(StudioBundle.msg("job.filter.submitTime.oneDay")),
        LAST_ONE_WEEK(StudioBundle.msg("job.filter.submitTime.oneWeek")),
        CUSTOM(StudioBundle.msg("job.filter.submitTime.select"));

        private String _text;

        SubmitTime(String text) {
            _text = text;
        }

        public String getText() {
            return _text;
        }

        public static SubmitTime getDefault() {
            return LAST_ONE_DAY;
        }
    }

    public enum TotalTime {
        ANY(StudioBundle.msg("job.filter.totalTime.any")),
        LESS_THAN_ONE_MINUTE(StudioBundle.msg("job.filter.totalTime.oneMin")),
        LESS_THAN_TEN_MINUTES(StudioBundle.msg("job.filter.totalTime.tenMin")),
        LESS_THAN_ONE_HOUR(StudioBundle.msg("job.filter.totalTime.oneHour")),
        LESS_THAN_TEN_HOURS(StudioBundle.msg("job.filter.totalTime.tenHour")),
        LESS_THAN_ONE_DAY(StudioBundle.msg("job.filter.totalTime.oneDay")),
        MORE_THAN_ONE_DAY(StudioBundle.msg("job.filter.totalTime.more")),
        CUSTOM(StudioBundle.msg("job.filter.totalTime.select"));

        private String _text;

        TotalTime(String text) {
            _text = text;
        }

        public String getText() {
            return _text;
        }

        /**
         * Compares whole units, because Duration.toMinutes, toHours and toDays truncate: 59
         * seconds gives 0 minutes and passes LESS_THAN_ONE_MINUTE, while 60 seconds gives 1 and
         * fails it. LESS_THAN_ONE_DAY and MORE_THAN_ONE_DAY split exactly at 24 hours, so every
         * duration passes one of the two. A null duration, ANY and CUSTOM all pass, since CUSTOM
         * holds no bounds of its own.
         */
        private boolean matches(Duration totalTimeDuration) {
            if (totalTimeDuration == null) {
                return true;
            }
            switch (this) {
                case ANY:
                    return true;
                case LESS_THAN_ONE_MINUTE:
                    return totalTimeDuration.toMinutes() < 1;
                case LESS_THAN_TEN_MINUTES:
                    return totalTimeDuration.toMinutes() < 10;
                case LESS_THAN_ONE_HOUR:
                    return totalTimeDuration.toHours() < 1;
                case LESS_THAN_TEN_HOURS:
                    return totalTimeDuration.toHours() < 10;
                case LESS_THAN_ONE_DAY:
                    return totalTimeDuration.toDays() < 1;
                case MORE_THAN_ONE_DAY:
                    return totalTimeDuration.toDays() >= 1;
                case CUSTOM:
                    return true;
            }
            return true;
        }

        public static TotalTime getDefault() {
            return ANY;
        }
    }

    /**
     * The setters accept null, which toInstanceFilter and matches both treat as no restriction for
     * that criterion.
     */
    private Status _status = Status.getDefault();
    private Submitter _submitter = Submitter.getDefault();
    private SubmitTime _submitTime = SubmitTime.getDefault();
    private TotalTime _totalTime = TotalTime.getDefault();

    public Status getStatus() {
        return _status;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    public void setSubmitter(Submitter submitter) {
        _submitter = submitter;
    }

    public void setSubmitTime(SubmitTime submitTime) {
        _submitTime = submitTime;
    }

    public void setTotalTime(TotalTime totalTime) {
        _totalTime = totalTime;
    }

    /**
     * Builds a fresh InstanceFilter on each call, so the time window is measured from the moment
     * of the call. Called at noon with LAST_ONE_DAY, the from time is noon of the day before.
     */
    public InstanceFilter toInstanceFilter() {
        InstanceFilter filter = new InstanceFilter();
        if (_status != null) {
            switch (_status) {
                // WAITING, QUEUED and RUNNING all query server RUNNING, so telling them apart is
                // left to matches. ALL sets no status at all, and the query then covers every
                // state.
                case ALL_ACTIVE:
                case WAITING:
                case QUEUED:
                case RUNNING:
                    filter.setStatus(Instance.Status.RUNNING);
                    break;
                case SUSPENDED:
                    filter.setStatus(Instance.Status.SUSPENDED);
                    break;
                case ALL_HISTORICAL:
                case SUCCEEDED:
                case FAILED:
                case CANCELLED:
                    filter.setStatus(Instance.Status.TERMINATED);
                    break;
            }
        }
        if (_submitter != null) {
            switch (_submitter) {
                case ANY:
                    filter.setOnlyOwner(false);
                    break;
                case ME:
                    filter.setOnlyOwner(true);
                    break;
            }
        }
        if (_submitTime != null) {
            switch (_submitTime) {
                case LAST_ONE_HOUR:
                    filter.setFromTime(Date.from(Instant.now().minus(1, ChronoUnit.HOURS)));
                    break;
                case LAST_ONE_DAY:
                    filter.setFromTime(Date.from(Instant.now().minus(1, ChronoUnit.DAYS)));
                    break;
                case LAST_ONE_WEEK:
                    filter.setFromTime(Date.from(Instant.now().minus(7, ChronoUnit.DAYS)));
                    break;
            }
        }
        return filter;
    }

    /**
     * instanceInfo itself must not be null. A criterion is skipped when it is null or when the
     * instance value it needs is null. A status that is still LOADING passes, so rows whose status
     * is not yet known stay visible.
     */
    public boolean matches(StudioOdpsInfo.Instance instanceInfo) {
        return (_status == null
                || instanceInfo.getStatus() == null
                || instanceInfo.getStatus() == StudioOdpsInfo.Status.LOADING
                || _status.matches(instanceInfo.getStatus()))
                && (_submitter == null
                || instanceInfo.getSubmitter() == null
                || _submitter.matches(instanceInfo.getSubmitter()))
                && (_totalTime == null
                || instanceInfo.getTotalTimeDuration() == null
                || _totalTime.matches(instanceInfo.getTotalTimeDuration()));

    }
}
