/*
 * Writes user log lines from two map tasks in different volumes. Each task then calls
 * TestUtils.checkStdOutErrCountLines with false and the number of lines it logged.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestUserLog {
    public static Log LOG = LogFactory.getLog(TestUserLog.class);

    public static class Map extends Mapper<Text, Text> {
        public void run(MapContext<Text, Text> context
        ) throws IOException, InterruptedException {
            int begin = 0;
            int length;
            // Task 0 logs 1000 lines and every other task logs 110000, which gives one small and
            // one large log under the two map tasks set in main.
            if (context.getTaskAttemptID().getTaskId() == 0) {
                length = 1000;
            } else {
                length = 110000;
            }
            for (int i = 0; i < length; ++i) {
                // Logs the integers 0 to length-1, one per line.
                LOG.info(begin++);
            }
            TestUtils.checkStdOutErrCountLines(false, length);
        }
    }

    public static void main(String[] args) throws IOException {
        JobConf job = new JobConf();

        job.setMapperClass(Map.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setAllowNoInput(true);
        job.setNumMapTasks(2);
        job.setNumReduceTasks(0);

        JobClient.runJob(job);
    }
}
