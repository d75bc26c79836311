/*
 * A job with no input and no reducers, run as two map tasks. Each task prints a run of integers to
 * both stdout and stderr, then has TestUtils check each stream's line count against what it
 * printed. Task 0 prints 1000 lines per stream and any other task prints 110000.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

/**
 * This is an example ODPS job for System.out and System.err.
 */
public class TestSystemOutErr {

    public static class Map extends Mapper<Text, Text> {

        public void run(MapContext<Text, Text> context) throws IOException, InterruptedException {
            int lineCount = 0;
            if (context.getTaskAttemptID().getTaskId() == 0) {
                // the first task writes 1000 lines, the others 110000 lines
                lineCount = 1000;
            } else {
                lineCount = 110000;
            }

            int i = 0;
            // i and j advance together, so both streams get the same values 0 through lineCount-1,
            // one per line.
            for (int j = 0; j < lineCount; j++) {
                System.out.println(i);
                System.err.println(i++);
            }

            // TestUtils is called once with each flag value, so both streams are checked against
            // the same lineCount.
            TestUtils.checkStdOutErrCountLines(true, lineCount);
            TestUtils.checkStdOutErrCountLines(false, lineCount);
        }
    }

    public static void main(String[] args) throws IOException {
        JobConf job = new JobConf();

        job.setMapperClass(Map.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setAllowNoInput(true);
        // With two tasks, the task-id check can send one task down each branch.
        job.setNumMapTasks(2);
        job.setNumReduceTasks(0);

        JobClient.runJob(job);
    }
}
