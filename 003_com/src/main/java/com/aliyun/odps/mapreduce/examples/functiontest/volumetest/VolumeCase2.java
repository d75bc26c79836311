/*
 * Registers 256 distinct output partitions of the default volume, one per label, in a single
 * map-only job and expects the job to succeed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase2 implements TestCase {

    @Override
    public Result run() {
        Result result = new Result();
        try {
            JobConf conf = new JobConf();
            conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
            conf.setNumMapTasks(1);
            conf.setNumReduceTasks(0);
            // i runs from 1 to 256, giving labels out1 to out256; for i = 3 the partition is
            // partition2_3_ plus the current millis, so a rerun does not reuse a name.
            for (int i = 1; i < 257; i++) {
                VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume,
                                                            defaultPartition +
                                                            "2_" + i + "_" +
                                                            System.currentTimeMillis()),
                                             "out" + i, conf);
            }
            result.submitJob(conf);

        } catch (Exception e) {
            result.setPass(false);
            result.setMessage(e.getClass().getName() + ":" + e.getMessage());
        }
        return result;
    }
}
