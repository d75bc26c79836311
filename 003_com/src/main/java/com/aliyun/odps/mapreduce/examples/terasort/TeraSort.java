/*
 * Sorts a two-column input table through the map-reduce shuffle and records how many rows each
 * reduce task wrote. Mappers pass the two columns on as key and value, and TeraPartitioner chooses
 * the reduce task for each key. Each reducer writes its pairs to the main output and, in cleanup,
 * writes one row of task id and row count to the output labelled count. Before running, main
 * uploads the table named by the third argument as the cache resource __partition_lst and passes
 * that name under resource.partition.name.
 */
package com.aliyun.odps.mapreduce.examples.terasort;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.examples.utils.ClientUtils;
import com.aliyun.odps.util.OdpsConnectionFactory;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.resources.Resource;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TeraSort {

    private static final Log LOG = LogFactory.getLog(TeraSort.class);

    public static class SortMapper extends Mapper<Text, Text> {
        protected void map(LongWritable key, Record value, MapContext<Text, Text> context)
                throws IOException {
            // Records with any other column count are dropped without output.
            if (value.size() == 2) {
                context.write((Text) value.get(0), (Text) value.get(1));
            }
        }
    }

    public static class SortReducer extends Reducer<Text, Text> {

        private Record outputRecord = null;
        /**
         * Accumulates across every reduce call of this task, so cleanup reports the task's total
         * row count.
         */
        private long count = 0;
        private Record countRecord = null;

        @Override
        protected void setup(ReduceContext<Text, Text> context) throws IOException {
            outputRecord = context.createOutputRecord();
            countRecord = context.createOutputRecord("count");
        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, ReduceContext<Text, Text> context)
                throws IOException {
            // The key is set once per group, and each value overwrites column 1 before the same
            // record is written again, so a key with three values yields three rows.
            outputRecord.set(0, key);
            for (Text value : values) {
                outputRecord.set(1, value);
                context.write(outputRecord);
                count++;
            }
        }

        public void cleanup(ReduceContext<Text, Text> context) throws IOException {
            // The task id column lets rows written by different reducers to the count output be
            // told apart.
            countRecord.set(0, new LongWritable(context.getTaskAttemptID().getTaskId()));
            countRecord.set(1, new LongWritable(count));
            context.write(countRecord, "count");
        }
    }

    private static void printUsage() {
        System.out.println("TeraSort tableIn tableOut samplePartition countTable");
    }

    public static void main(String[] args) throws Exception {

        // Exactly four arguments are required; any other count prints usage and returns without
        // running a job.
        if (args.length != 4) {
            printUsage();
            return;
        }

        JobConf job = new JobConf();

        ODPSConnection client = OdpsConnectionFactory.getODPSConnection();

        TableInputFormat.addInput(new TableInfo(args[0]), job);
        TableOutputFormat.addOutput(new TableInfo(args[1]), job);
        // The count label ties this table to the labelled write in SortReducer.cleanup; the
        // unlabelled output receives the sorted rows.
        TableOutputFormat.addOutput(new TableInfo(args[3]), "count", job);

        // upload the sampled partition table as a resource for the partitioner
        String partitionTable = "__partition_lst";
        Project project = new Project(client, OdpsConf.getInstance().getProjName());
        Resource part = new Resource(project, partitionTable);
        // This runs before runJob, so the resource is updated ahead of job submission.
        ClientUtils.updateTableResource(part, args[2]);

        job.addCacheResources(partitionTable);
        // The cached resource name and this property value are the same string, so changing one
        // requires changing the other.
        job.set("resource.partition.name", partitionTable);

        System.out.println("Project: " + OdpsConf.getInstance().getProjName());
        System.out.println("InTable: " + args[0]);
        System.out.println("OutTable: " + args[1]);
        System.out.println("ResourceTable: " + args[2]);
        System.out.println("CountTable: " + args[3]);

        job.setMapperClass(SortMapper.class);
        job.setReducerClass(SortReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setPartitionerClass(TeraPartitioner.class);

        JobClient.runJob(job);

        LOG.info("done");
    }

}
