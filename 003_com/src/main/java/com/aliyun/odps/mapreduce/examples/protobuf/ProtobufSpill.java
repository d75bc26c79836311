/*
 * Runs three map tasks with no input table, each emitting very large protobuf Person keys with
 * Email values, and reduces them into a two-column output table. Map output goes through
 * ProtobufSerialization via the serializations setting, and keys are ordered by
 * ProtobufComparator. For each key, the reducer writes the first character of the name and all of
 * that key's emails joined by tabs.
 */
package com.aliyun.odps.mapreduce.examples.protobuf;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Arrays;

public class ProtobufSpill {

    public static class PBMapper extends Mapper<PersonProto.Person, EmailProto.Email> {
        PersonProto.Person.Builder p = PersonProto.Person.newBuilder();
        EmailProto.Email.Builder e = EmailProto.Email.newBuilder();

        public void run(MapContext<PersonProto.Person, EmailProto.Email> context) throws IOException,
                InterruptedException {
            // Each task writes 21 records of 10 × 1024 × 1024 chars, so one task emits over 220
            // million characters of names.
            for (int i = 0; i < 21; i++) {
                char[] buf = new char[10 * 1024 * 1024];
                int mapId = context.getTaskAttemptID().getTaskId();
                // The fill character is the first digit of the task id, so task 12 fills its names
                // with '1'.
                Arrays.fill(buf, Integer.toString(mapId).charAt(0));

                // Both builders are reused across iterations; setName and setEmail overwrite the
                // previous values before each build.
                context.write(p.setName(new String(buf)).build(), e.setEmail(mapId + "@mail.example").build());
            }
        }
    }

    public static class PBReducer extends Reducer<PersonProto.Person, EmailProto.Email> {
        private Record result = null;

        @Override
        protected void setup(ReduceContext<PersonProto.Person, EmailProto.Email> context) throws IOException,
                InterruptedException {
            result = context.createOutputRecord();
        }

        @Override
        public void reduce(PersonProto.Person key, Iterable<EmailProto.Email> values,
                           ReduceContext<PersonProto.Person, EmailProto.Email> context)
                throws IOException, InterruptedException {
            StringBuffer sb = new StringBuffer();
            for (EmailProto.Email e : values) {
                // Every email, including the last, is followed by a tab.
                sb.append(e.getEmail() + "\t");
            }

            // Only the name's first character is kept, which is the digit the mapper filled it
            // with.
            result.set(0, new Text(key.getName().charAt(0) + ""));
            result.set(1, new Text(sb.toString()));
            context.write(result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: ProtobufSpill <out_table>");
            System.exit(2);
        }

        JobConf job = new JobConf();

        job.setMapperClass(PBMapper.class);
        job.setReducerClass(PBReducer.class);
        job.setMapOutputKeyClass(PersonProto.Person.class);
        job.setMapOutputValueClass(EmailProto.Email.class);

        job.setOutputKeyComparatorClass(ProtobufComparator.class);
        // This setting routes Person and Email map output through ProtobufSerialization instead of
        // the default serializers.
        job.set("odps.mapred.io.serializations", ProtobufSerialization.class.getName());
        job.setAllowNoInput(true);
        job.setNumMapTasks(3);

        TableOutputFormat.addOutput(new TableInfo(args[0]), job);

        JobClient.runJob(job);
    }
}
