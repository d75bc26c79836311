/*
 * Runs a MapReduce job that counts letters in blob column contents and writes each letter back as
 * a blob repeated by its total. The mapper reads the blob in column 1 of every input row through a
 * 1 MiB buffer, adds each byte to a per-task 26-slot tally and logs read throughput. Only in
 * cleanup does it emit one (letter, count) pair per slot. The reducer sums the counts per letter
 * and fills an output blob with that letter repeated that many times, which becomes column 0 of
 * the output record. main wires the tables and the reduce count from three arguments.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.BlobDataInputStream;
import com.aliyun.odps.io.InputBlobWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.OutputBlobWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.BufferedOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestBlobWritable {

    private static final Log LOG = LogFactory.getLog(TestBlobWritable.class);

    /**
     * For every row in table, load blob , do some stat and emit <letter, count>
     */
    static class BlobMapper extends Mapper<Text, LongWritable> {
        // 1M
        private byte[] buffer = new byte[1048576];
        /**
         * Tally indexed by byte minus 'A', shared by every map call of this task and emitted only
         * in cleanup, so the counts cover all rows the task saw.
         */
        private long[] dic = new long[26];

        @Override
        public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
            throws IOException {
            Text name = (Text) record.get(0);
            // Java assertions run only when enabled with -ea, so without it the checks on columns
            // 0 and 2 are skipped.
            assert name.toString().equals("ABCDEFG");
            
            // get input blob
            InputBlobWritable ibw = (InputBlobWritable) record.get(1);
            long length = ibw.getLength();

            long st = System.currentTimeMillis();
            BlobDataInputStream bdir = ibw.getInputStream();
            int len = -1;
            // The loop ends when the reported length has been consumed or the stream returns -1
            // first; a read may fill less than the buffer, so only len bytes are tallied each
            // time.
            long tobeRead = length;
            while (tobeRead > 0) {
                len = bdir.read(buffer);
                if (len == -1) {
                    LOG.info("read from blob util return -1");
                    break;
                }
                tobeRead -= len;
                statLetter(buffer, len);
            }
            bdir.close();
            long et = System.currentTimeMillis();

            // Example: a 2097152-byte blob read in 0.5 s logs 2.0M and 4.0M/s.
            double size = length / 1024.0 / 1024.0;
            double time = (et - st) / 1000.0;
            LOG.info("Blob Length = " + size + "M");
            LOG.info("BlobDataInputStream time = " + time + "s");
            LOG.info("length / time = " + size / time + "M/s");

            LongWritable value = (LongWritable) record.get(2);
            assert value.get() == 666;
        }

        /**
         * Every byte must be 'A' through 'Z'; any other value gives an index outside 0..25 and
         * throws ArrayIndexOutOfBoundsException.
         */
        private void statLetter(byte[] buffer, int len) {
            for(int i = 0; i < len; i ++) {
                ++dic[buffer[i] - 'A'];
            }
        }

        @Override
        public void cleanup(MapContext<Text, LongWritable> context) throws IOException {
            for(int i = 0; i < 26; ++i) {
                // + binds tighter than &, so this is ('A' + i) & 0xff, codes 65 to 90, that is 'A'
                // to 'Z'; all 26 letters are written, including those counted 0.
                context.write(new Text(String.valueOf((char)('A' + i & 0xff))), new LongWritable(dic[i]));
                LOG.info((char)('A' + i & 0xff) + ": " + dic[i]);
            }
        }
    }

    static class BlobReducer extends Reducer<Text, LongWritable> {

        /**
         * Both are created once in setup and reused by each reduce call.
         */
        private OutputBlobWritable obw;
        private Record outputRecord;
        @Override
        public void setup(ReduceContext<Text, LongWritable> context) throws IOException {
            obw = context.createOutputBlobWritable();
            outputRecord = context.createOutputRecord();
        }

        @Override
        public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context) throws IOException {
            // Sum of every mapper's tally for this letter; for example, counts 3 and 4 give 7.
            long len = 0;
            for (LongWritable v : values) {
                len += v.get();
            }
            LOG.info(key.toString() + ": " + len);

            BufferedOutputStream bos = obw.getOutputStream();
            // Writes the key's bytes len times, so a total of 7 for 'C' yields that letter seven
            // times; a total of 0 leaves the blob empty.
            while(len-- > 0) {
                bos.write(key.getBytes());
            }
            // Closed before the blob is put into the record so its content is complete when the
            // record is written.
            bos.close();

            // write
            outputRecord.set(0, obw);
            context.write(outputRecord);
        }
    }


    public static void main(String[] args) throws IOException {
        // Needs exactly the input table, the output table and the reduce count; otherwise it logs
        // the usage and returns without running.
        if (args.length != 3) {
            LOG.info("TestBlobWritable tableIn tableOut reduceNum");
            return;
        }
        long start = System.currentTimeMillis();
        JobConf job = new JobConf();
        job.setMapperClass(BlobMapper.class);
        job.setReducerClass(BlobReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(LongWritable.class);
        
        TableInfo inputTableInfo = new TableInfo(args[0]);
        TableInputFormat.addInput(inputTableInfo, job);
        TableInfo outputTableInfo = new TableInfo(args[1]);
        TableOutputFormat.addOutput(outputTableInfo, job);
        
        // Integer.parseInt throws NumberFormatException if the third argument is not a whole
        // number.
        job.setNumReduceTasks(Integer.parseInt(args[2]));
        
        // run job
        JobClient.runJob(job);
        long end = System.currentTimeMillis();

        LOG.info((end - start) / 1000.0f + " seconds spended");
    }
}
