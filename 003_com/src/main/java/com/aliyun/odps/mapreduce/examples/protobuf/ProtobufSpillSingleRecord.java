/*
 * Each of three map tasks emits a single Person key, whose name is 64 × 1024 × 1024 + 1 characters
 * long, with one Email value. The reducer writes the name's first character and the tab-joined
 * emails. Unlike ProtobufSpill, main sets neither the serializations property nor a key
 * comparator, so map output handling is left to the job's defaults.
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

public class ProtobufSpillSingleRecord {

    public static class PBMapper extends Mapper<PersonProto.Person, EmailProto.Email> {
        PersonProto.Person.Builder p = PersonProto.Person.newBuilder();
        EmailProto.Email.Builder e = EmailProto.Email.newBuilder();

        public void run(MapContext<PersonProto.Person, EmailProto.Email> context) throws IOException,
                InterruptedException {
            // 67108865 chars, one more than 64 × 1024 × 1024, each set to the first digit of the
            // task id; task 12, for example, gives all '1'.
            char[] buf = new char[64 * 1024 * 1024 + 1];
            int mapId = context.getTaskAttemptID().getTaskId();
            Arrays.fill(buf, Integer.toString(mapId).charAt(0));

            // Only one record is written per task, so the builders are used exactly once.
            context.write(p.setName(new String(buf)).build(), e.setEmail(mapId + "@mail.example").build());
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
                // Each email, including the last, is followed by a tab.
                sb.append(e.getEmail() + "\t");
            }

            // Only the name's first character is stored, which is the digit the mapper filled it
            // with.
            result.set(0, new Text(key.getName().charAt(0) + ""));
            result.set(1, new Text(sb.toString()));
            context.write(result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: ProtobufSpillSingleRecord <out_table>");
            System.exit(2);
        }

        JobConf job = new JobConf();

        job.setMapperClass(PBMapper.class);
        job.setReducerClass(PBReducer.class);
        job.setMapOutputKeyClass(PersonProto.Person.class);
        job.setMapOutputValueClass(EmailProto.Email.class);

        // No input table is added, and this flag lets the job run anyway with three map tasks that
        // generate their own data.
        job.setAllowNoInput(true);
        job.setNumMapTasks(3);

        TableOutputFormat.addOutput(new TableInfo(args[0]), job);

        JobClient.runJob(job);
    }
}
