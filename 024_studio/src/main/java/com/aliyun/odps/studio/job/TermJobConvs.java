/*
 * Groups converters that each turn one SDK Instance into a single table cell, which doConverter
 * appends to the response Vector. Each converter keeps the index given to its constructor and
 * returns it from getIndex. The id, start time, run time and owner cells are built from the
 * instance. The name and task type cells always hold "...", and the status cell starts as a
 * Loading status.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.InnerUserInfoService;
import com.aliyun.odps.studio.account.InnerUserInfo;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.job.info.InstanceStatus;

import java.util.Date;
import java.util.Vector;

public class TermJobConvs {

    public static class IDConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public IDConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            response.add(request.getId());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class NameConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public NameConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            response.add("...");
        }

        public int getIndex() {
            return index;
        }
    }

    public static class TaskTypeConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public TaskTypeConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            response.add("...");
        }

        public int getIndex() {
            return index;
        }
    }

    public static class StatConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public StatConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            // The status cell is an InstanceStatus with id 0 named Loading, and it carries the
            // request Instance with it.
            InstanceStatus status = new InstanceStatus();
            status.setStatusId(0);
            status.setStatusName("Loading");
            status.setInstance(request);
            response.add(status);
        }

        public int getIndex() {
            return index;
        }
    }

    public static class TimeConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public TimeConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            // Formats the start time through TimeUtil as month-day and 24-hour time with seconds,
            // with no year.
            response.add(TimeUtil.date2formattedSir(request.getStartTime(), "MM-dd HH:mm:ss"));
        }

        public int getIndex() {
            return index;
        }
    }

    public static class AccountConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public AccountConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            // The owner must not be null. An owner such as "ALIYUN$name" is looked up as "name",
            // and an owner without that prefix is looked up unchanged.
            String yunAccount = request.getOwner();
            if (yunAccount.startsWith("ALIYUN$")) {
                yunAccount = yunAccount.substring("ALIYUN$".length());
            }
            InnerUserInfo userInfo = InnerUserInfoService.getInstance().getUserByAliyunAccount(yunAccount);
            // When the service returns its dummy user, the cell instead gets a new InnerUserInfo
            // that holds only the Aliyun account, so the account still shows.
            if (InnerUserInfoService.getInstance().isDummyUser(userInfo)) {
                userInfo = new InnerUserInfo();
                userInfo.setAliyunAccount(yunAccount);
            }

            response.add(userInfo);
        }

        public int getIndex() {
            return index;
        }
    }

    public static class LatencyConverter extends JobDataConverter<Instance> {
        private int index = 0;

        public LatencyConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance request, Vector response) {
            Date start = request.getStartTime();
            Date end = request.getEndTime();
            // Whole seconds between start and end, truncated by integer division; both times must
            // be set.
            long time = (end.getTime() - start.getTime()) / 1000L;
            // The fields are not zero-padded: 3725 seconds gives 1:2:5, and 90000 seconds gives
            // 25:0:0, because hours are not capped at 24.
            response.add(String.format("%d:%d:%d", time / 3600, (time / 60) % 60, time % 60));
        }

        public int getIndex() {
            return index;
        }
    }
}
