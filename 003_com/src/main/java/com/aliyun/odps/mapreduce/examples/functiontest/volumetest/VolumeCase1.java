/*
 * Runs one map-only job with no input that writes to a freshly named partition of the default
 * volume under the unlabeled output. The case fails if the job fails or submission throws.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase1 implements TestCase {

    @Override
    public Result run() {
        Result result = new Result();
        try {
            JobConf conf = new JobConf();
            conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
            conf.setNumMapTasks(1);
            conf.setNumReduceTasks(0);
            // Appending the current millis gives each run a new partition, named partition1_
            // followed by the timestamp.
            VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume,
                                                        defaultPartition + "1_" +
                                                        System.currentTimeMillis()),
                                         conf);

            result.submitJob(conf);

        } catch (Exception e) {
            result.setPass(false);
            result.setMessage(e.getClass().getName() + ":" + e.getMessage());
        }
        return result;
    }
}
