/*
 * Holds the job list filter chosen in the UI and applies it in two stages. toInstanceFilter turns
 * status, submitter and submit time into a server-side InstanceFilter, but only coarsely, because
 * several UI statuses collapse into one server status. matches then checks each fetched instance
 * locally against status, submitter and total run time, which narrows what the server returned.
 * Both methods skip any criterion that is null.
 */
package com.aliyun.odps.studio.intellij.job.ui.list;

import com.aliyun.odps.Instance;
import com.aliyun.odps.InstanceFilter;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.Icon;

public class JobFilter {

    /**
     * Mixes concrete job states with the aggregate choices ALL, ALL_ACTIVE and ALL_HISTORICAL;
     * each one's display text comes from the message bundle.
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
         * Aggregate choices have no icon and return null, while each concrete state maps to its
         * own status icon.
         */
        public Icon getIcon() {
            switch (this) {
                case ALL:
                case ALL_ACTIVE:
                case ALL_HISTORICAL:
                    return null;
                case WAITING:
                    return StudioManager.icons().STATUS_WAIT();
                case QUEUED:
                    return StudioManager.icons().STATUS_QUEUED();
                case RUNNING:
                    return StudioManager.icons().STATUS_RUNNING();
                case SUSPENDED:
                    return StudioManager.icons().STATUS_SUSPENDED();
                case SUCCEEDED:
                    return StudioManager.icons().STATUS_SUCCEEDED();
                case FAILED:
                    return StudioManager.icons().STATUS_FAILED();
                case CANCELLED:
                    return StudioManager.icons().STATUS_CANCELLED();
            }
            return null;
        }

        public String getText() {
            return _text;
        }

        /**
         * True for ALL_ACTIVE, WAITING, QUEUED and RUNNING; SUSPENDED is not counted here.
         */
        public boolean isActiveOnly() {
            return this == ALL_ACTIVE
                    || this == WAITING
                    || this == QUEUED
                    || this == RUNNING;
        }

        /**
         * An instance whose status is missing or UNKNOWN always passes. Otherwise a concrete
         * choice matches by equal enum name, so RUNNING matches an instance in RUNNING. ALL
         * accepts any active or historical state, and ALL_ACTIVE or ALL_HISTORICAL accept only
         * their own group.
         */
        boolean matches(StudioOdpsInfo.Status statusInfo) {
            if (statusInfo == null || statusInfo == StudioOdpsInfo.Status.UNKNOWN) {
                return true;
            }
            return statusInfo.name().equals(this.name())
                    || (statusInfo.isActive() && (this == ALL || this == ALL_ACTIVE))
                    || (statusInfo.isHistorical() && (this == ALL || this == ALL_HISTORICAL));
        }

        public static Status getDefault() {
            return ALL_ACTIVE;
        }
    }

    public enum Submitter {
        ANY(StudioBundle.msg("job.filter.submitter.any"), StudioBundle.msg("job.filter.submitter.any.desc")),
        ME(StudioBundle.msg("job.filter.submitter.me"), StudioBundle.msg("job.filter.submitter.me.desc"));

        private String _text, _desc;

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

        /**
         * Only ME with a known account name filters anything, comparing the submitter's account
         * name without regard to case. ANY, or ME when me is null, accepts every instance.
         */
        public boolean matches(StudioOdpsInfo.User userInfo, String me) {
            if (this == ME && me != null) {
                return userInfo.getAccountName().equalsIgnoreCase(me);
            }
            return true;
        }

        public static Submitter getDefault() {
            return ANY;
        }
    }

    /**
     * A submit-time range whose bounds may be null. A null upper bound means up to now, and a null
     * lower bound stays open when the server filter is built.
     */
    public static class SubmitTime {
        private LocalDateTime _lowerDateTime;
        private LocalDateTime _upperDateTime;

        public String getText() {
            LocalDateTime lowerDateTime = getLowerDateTime();
            LocalDateTime upperDateTime = getUpperDateTime();
            return formatDateTime(lowerDateTime) + " ~ " + formatDateTime(upperDateTime);
        }

        /**
         * Shows only month and day, so the year is dropped; a null bound reads as the localized
         * word for now.
         */
        String formatDateTime(LocalDateTime localDateTime) {
            return (localDateTime == null) ?
                    StudioBundle.msg("time.now") :
                    DateTimeFormatter.ofPattern("MM/dd").format(localDateTime);
        }

        public LocalDateTime getLowerDateTime() {
            return _lowerDateTime;
        }

        public LocalDateTime getUpperDateTime() {
            return _upperDateTime;
        }

        public void setLowerDateTime(LocalDateTime _lowerDateTime) {
            this._lowerDateTime = _lowerDateTime;
        }

        public void setUpperDateTime(LocalDateTime _upperDateTime) {
            this._upperDateTime = _upperDateTime;
        }

        /**
         * Starts at midnight of the current day in local time and has no upper bound, so the
         * default range is today up to now.
         */
        public static SubmitTime getDefault() {
            SubmitTime submitTime = new SubmitTime();
            submitTime.setLowerDateTime(LocalDateTime.of(LocalDate.now(), LocalTime.MIN));
            return submitTime;
        }

        public static String title() {
            return StudioBundle.msg("job.action.filter.submitTime.label");
        }
    }

    /**
     * Run-time buckets that are checked only on the client, because toInstanceFilter never reads
     * them. The buckets overlap: a four-hour job matches MORE_THAN_TEN_MINUTES, MORE_THAN_ONE_HOUR
     * and MORE_THAN_THREE_HOURS.
     */
    public enum TotalTime {
        ANY(StudioBundle.msg("job.filter.totalTime.any")),
        LESS_THAN_ONE_MINUTE(StudioBundle.msg("job.filter.totalTime.lessThanOneMin")),
        LESS_THAN_TEN_MINUTES(StudioBundle.msg("job.filter.totalTime.lessThanTenMin")),
        MORE_THAN_TEN_MINUTES(StudioBundle.msg("job.filter.totalTime.moreThanTenMin")),
        MORE_THAN_ONE_HOUR(StudioBundle.msg("job.filter.totalTime.moreThanOneHour")),
        MORE_THAN_THREE_HOURS(StudioBundle.msg("job.filter.totalTime.moreThanThreeHour")),
        MORE_THAN_ONE_DAY(StudioBundle.msg("job.filter.totalTime.moreThanOneDay"));

        private String _text;

        TotalTime(String text) {
            _text = text;
        }

        public String getText() {
            return _text;
        }

        /**
         * A null duration passes. Duration.toMinutes, toHours and toDays drop the remainder, so 59
         * seconds counts as 0 minutes and matches LESS_THAN_ONE_MINUTE. Likewise 9 min 59 s counts
         * as 9 and still matches LESS_THAN_TEN_MINUTES, and 2 h 59 min counts as 2 hours and fails
         * MORE_THAN_THREE_HOURS.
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
                case MORE_THAN_TEN_MINUTES:
                    return totalTimeDuration.toMinutes() >= 10;
                case MORE_THAN_ONE_HOUR:
                    return totalTimeDuration.toHours() >= 1;
                case MORE_THAN_THREE_HOURS:
                    return totalTimeDuration.toHours() >= 3;
                case MORE_THAN_ONE_DAY:
                    return totalTimeDuration.toDays() >= 1;
            }
            return true;
        }

        public static TotalTime getDefault() {
            return ANY;
        }
    }

    /**
     * Defaults select active jobs from any submitter, submitted since midnight today, with any run
     * time.
     */
    private Status _status = Status.getDefault();
    private Submitter _submitter = Submitter.getDefault();
    private SubmitTime _submitTime = SubmitTime.getDefault();
    private TotalTime _totalTime = TotalTime.getDefault();

    public Status getStatus() {
        return _status;
    }

    public void setStatus(Status _status) {
        this._status = _status;
    }

    public void setSubmitter(Submitter _submitter) {
        this._submitter = _submitter;
    }

    public void setSubmitTime(SubmitTime _submitTime) {
        this._submitTime = _submitTime;
    }

    public void setTotalTime(TotalTime _totalTime) {
        this._totalTime = _totalTime;
    }

    public InstanceFilter toInstanceFilter() {
        InstanceFilter filter = new InstanceFilter();
        if (_status != null) {
            // WAITING, QUEUED and RUNNING all map to the server's RUNNING state, and every
            // historical choice maps to TERMINATED. ALL sets no status at all, so matches has to
            // narrow the result afterwards.
            switch (_status) {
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
        // ME sets onlyOwner so the server returns only the caller's own instances.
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
            if (_submitTime.getLowerDateTime() != null) {
                // Local date-times are converted with the system default time zone, so the range
                // follows the machine's clock.
                filter.setFromTime(Date.from(_submitTime.getLowerDateTime().atZone(ZoneId.systemDefault()).toInstant()));
            }
            if (_submitTime.getUpperDateTime() != null) {
                filter.setEndTime(Date.from(_submitTime.getUpperDateTime().atZone(ZoneId.systemDefault()).toInstant()));
            }
        }
        return filter;
    }

    /**
     * Submit time is not checked here; it reaches the server only through toInstanceFilter.
     * accountName is used only for the ME submitter check.
     */
    public boolean matches(StudioOdpsInfo.Instance instanceInfo, String accountName) {
        return (_status == null || _status.matches(instanceInfo.getStatus()))
                && (_submitter == null || _submitter.matches(instanceInfo.getSubmitter(), accountName))
                && (_totalTime == null || _totalTime.matches(instanceInfo.getTotalTimeDuration()));
    }
}
