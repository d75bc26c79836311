/*
 * Writes to a volume named notexist_volume and counts a failed job as the expected pass, while an
 * exception during submission fails the case.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase15 implements TestCase {
    @Override
    public Result run() {
        Result result = new Result();
        try {
            JobConf conf = new JobConf();
            conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
            conf.setNumMapTasks(1);
            conf.setNumReduceTasks(0);
            VolumeOutputFormat.addOutput(new VolumeInfo("notexist_volume", defaultPartition), conf);

            // submitJob clears pass on failure; setting it back keeps the job's first result line
            // as the message.
            if (!result.submitJob(conf)) {
                result.setPass(true);
            }
        } catch (Exception e) {
            result.setPass(false);
            result.setMessage(e.getClass().getName() + ":" + e.getMessage());
        }
        return result;
    }
}
