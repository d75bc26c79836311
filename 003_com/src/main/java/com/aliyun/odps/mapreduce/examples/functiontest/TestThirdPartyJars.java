/*
 * Runs one map task, with no input table and no reducers, whose only work is to pass the job
 * configuration to TestUtils.verifyThirdParty. Any exception from that call escapes run.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestThirdPartyJars {

    public static class MapperClass extends Mapper {
        @Override
        public void run(MapContext context) throws IOException, InterruptedException {
            TestUtils.verifyThirdParty(context.getConfiguration());
        }

    }

    public static void main(String[] args) throws IOException {
        JobConf job = new JobConf();

        job.setMapperClass(MapperClass.class);
        // The mapper reads no table, so the job must allow having no input.
        job.setAllowNoInput(true);
        job.setNumMapTasks(1);
        job.setNumReduceTasks(0);

        JobClient.runJob(job);
    }

}
