/*
 * Converters that each turn one Instance.InstanceQueueingInfo into a single cell and append it to
 * a shared Vector row for a job-queue table. They are linked with JobDataConverter.appendConverter
 * and run by handle in link order. That order alone decides where each cell lands in the row, and
 * the index each converter keeps is only stored and returned. SubStatConverter copies whatever
 * cell came just before it, so it has to follow StatConverter to repeat the status object. Most
 * converters read loosely typed properties by name and fall back to "-", null or "" when a value
 * is absent.
 */
package com.aliyun.odps.studio.job;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.InnerUserInfoService;
import com.aliyun.odps.studio.account.InnerUserInfo;
import com.aliyun.odps.studio.component.util.ColorUtil;
import com.aliyun.odps.studio.component.util.JobQueueUtils;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.InstanceStatus;
import com.aliyun.odps.studio.job.queue.JobSubStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ActiveJobConvs {
    public static class ProjectConvert extends JobDataConverter<Instance.InstanceQueueingInfo> {
        /**
         * Stored at construction and returned by getIndex; conversion itself never reads it.
         */
        private int index;

        public ProjectConvert(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            response.add(request.getProject());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class IDConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public IDConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            response.add(request.getId());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class NameConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public NameConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // A missing job name becomes an empty cell rather than null.
            response.add(request.getJobName() == null ? "" : request.getJobName());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class TaskTypeConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public TaskTypeConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            response.add(request.getTaskType());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class StatConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public StatConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // Builds an InstanceStatus cell whose display name mixes the top status with the
            // sub-status code and queue position.
            Instance.InstanceQueueingInfo.Status std = request.getStatus();
            String statusStr = ColorUtil.parserJobStatus(std);
            JobSubStatus subStatus = null;
            List<JobSubStatus> statusHistory = null;
            try {
                subStatus = (JobSubStatus) request.getProperty("subStatus", JobSubStatus.class);
                // Only non-null items of the JSON array are kept; if the property is absent the
                // history stays null.
                JSONArray jsonObject = (JSONArray) request.getProperty("subStatusHistory", JSONArray.class);
                if(null != jsonObject){
                    statusHistory = new ArrayList<>();
                    for(int i=0; i<jsonObject.size(); i++){
                        JobSubStatus statusItem = jsonObject.getObject(i, JobSubStatus.class);
                        if(null != statusItem){
                            statusHistory.add(statusItem);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the properties falls back to a default JobSubStatus,
                // and the history keeps whatever was collected before the failure.
                subStatus = new JobSubStatus();
            }
            InstanceStatus status = new InstanceStatus();
            status.setStatusId(0);
            // Codes below 1250 always show WAITING. At 1250 or above, a positive waitPos still
            // shows WAITING, otherwise the colour-parsed top status is used. For example, code
            // 1300 with waitPos 3 gives WAITING, and code 1300 with waitPos 0 gives statusStr.
            if(subStatus.getCode() < 1250){
                status.setStatusName("WAITING");
            }else{
                Long waitPos = (Long) request.getProperty("waitPos", Long.class);
                if(null != waitPos && waitPos>0){
                    status.setStatusName("WAITING");
                }else {
                    status.setStatusName(statusStr);
                }
            }
            status.setSubStatusId(subStatus.getCode());
            status.setSubStatusName(subStatus.getDescription());
            status.setInstId(request.getId());
            status.setStatusHistory(statusHistory);
            response.add(status);
        }


        public int getIndex() {
            return index;
        }
    }

    public static class SubStatConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public SubStatConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // Repeats the previous cell when it is an InstanceStatus, so two columns can share one
            // status object; any other previous cell gives "". On an empty row nothing is added,
            // which leaves the row one cell short.
            if(response.size()>0){
                Object value = response.get(response.size()-1);
                if(value instanceof InstanceStatus){
                    response.add(value);
                }else {
                    response.add("");
                }
            }
        }

        public int getIndex() {
            return index;
        }
    }

    public static class ProgressConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public ProgressConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            response.add(request.getProgress());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class QueueConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public QueueConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            InstanceQueueInfo queueInfo = new InstanceQueueInfo();
            queueInfo.setClusterId((String) request.getProperty("clusterName", String.class));
            queueInfo.setQuotaGroupId((String) request.getProperty("quotaGroup", String.class));
            // Priority and queue position are kept only within 0 to 99999. For example, -1 or
            // 100000 becomes null, so out-of-range values show as unknown rather than as numbers.
            Long priority =  (Long) request.getProperty("priority", Long.class);
            queueInfo.setPriority(
                    (priority!=null &&priority < 100000 && priority >=0) ? priority : null
            );
            Long position =  (Long) request.getProperty("waitPos", Long.class);
            queueInfo.setQueuePosition(
                    (position!=null && position < 100000 && position >=0) ? position : null
            );
            queueInfo.setInstId(request.getId());
            // Unlike the other converters, this line assumes the status is non-null.
            queueInfo.setStatus(request.getStatus().toString());
            response.add(queueInfo);
        }

        public int getIndex() {
            return index;
        }
    }

    public static class TimeConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public TimeConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // Start time is formatted as month-day and time, with no year.
            response.add(TimeUtil.date2formattedSir(request.getStartTime(), "MM-dd HH:mm:ss"));
        }

        public int getIndex() {
            return index;
        }
    }

    public static class QuotaConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public QuotaConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            StringBuilder buf = new StringBuilder();
            // CPU is divided by 100 and memory by 1024 with integer division, so fractions are
            // truncated. For example, cpuUsage 250 and memUsage 3000 give "2/2". Each part then
            // goes through JobQueueUtils.validOrDefault with "-" as the default.
            Long cpu =  (Long) request.getProperty("cpuUsage", Long.class);
            if(null != cpu){
                cpu = cpu/100;
            }
            buf.append(JobQueueUtils.validOrDefault(cpu, "-")).append("/");
            Long mem =  (Long) request.getProperty("memUsage", Long.class);
            if(null != mem){
                mem = mem/1024;
            }
            buf.append(JobQueueUtils.validOrDefault(mem, "-"));
            response.add(buf.toString());
        }

        public int getIndex() {
            return index;
        }
    }

    public static class AccountConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public AccountConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // A leading "ALIYUN$" (7 characters) is stripped before lookup, so "ALIYUN$abc" is
            // looked up as "abc".
            String yunAccount =  request.getUserAccount().startsWith("ALIYUN$") ? request.getUserAccount().substring(7) : request.getUserAccount();
            InnerUserInfo userInfo = InnerUserInfoService.getInstance().getUserByAliyunAccount(yunAccount);
            // A dummy user from the service is swapped for a fresh InnerUserInfo that carries only
            // the account, so the cell still shows who submitted the job.
            if(InnerUserInfoService.getInstance().isDummyUser(userInfo)){
                userInfo = new InnerUserInfo();
                userInfo.setAliyunAccount(yunAccount);
            }
            response.add(userInfo);
        }

        public int getIndex() {
            return index;
        }
    }

    public static class LatencyConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public LatencyConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // Terminated jobs show "N/A". Any other job shows the wall-clock time from its start
            // until now.
            if (request.getStatus() == Instance.InstanceQueueingInfo.Status.TERMINATED) {
                response.add("N/A");
            } else {
                Date start = request.getStartTime();
                Date end = new Date();
                // Elapsed seconds are split into hours, minutes and seconds without zero padding.
                // For example, 3725 s gives "1:2:5".
                long time = (end.getTime()-start.getTime())/1000;
                response.add(String.format("%d:%d:%d", time/3600, (time/60)%60, time%60));
            }
        }

        public int getIndex() {
            return index;
        }
    }

    public static class WaitingQueueConverter extends JobDataConverter<Instance.InstanceQueueingInfo> {
        private int index;
        public WaitingQueueConverter(int idx) {
            index = idx;
        }

        @Override
        public void doConverter(Instance.InstanceQueueingInfo request, Vector response) {
            // Shows "waitPos/priority" read as strings, with "-" for either part. Unlike
            // QueueConverter, no range check is applied here.
            response.add(String.format("%s/%s",
                    JobQueueUtils.validOrDefault(request.getProperty("waitPos", String.class), "-"),
                    JobQueueUtils.validOrDefault(request.getProperty("priority", String.class), "-")));
        }

        public int getIndex() {
            return index;
        }
    }
}
