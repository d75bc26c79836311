/*
 * Round-trips strings that contain a NUL character or a literal backslash-zero through one table,
 * over two separate runs chosen by the first argument. The "output" run's mapper writes each entry
 * of data into column 0. The "verify" run's mapper reads the rows back and compares row i with
 * data[i], throwing IOException at the first mismatch. Both runs use a single map task, and verify
 * relies on rows coming back in the order they were written.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

/**
 * This is a example job, used to test string with '\0' and '\\0'
 */
public class TestStringBackslashZero {
    /**
     * In Java source "\0" is one NUL character, while "\\0" is two characters, a backslash and a
     * '0'. Both mappers share this array, and the reader indexes it by row position.
     */
    private static String[] data = {"\0odps", "od\0ps", "odps\0", "\\0alibaba", "alibaba\\0", "ali\\0baba"};

    /**
     * This is a example map class , used to write all data.
     */
    public static class BackslashZeroWriterMap extends Mapper {
        public void run(MapContext context) throws IOException, InterruptedException {
            Record result = context.createOutputRecord();
            for (int i = 0; i < data.length; i++) {
                // One output record is reused for every entry; column 0 is overwritten before each
                // write.
                result.set(0, new Text(data[i]));

                context.write(result);
                System.out.println("write " + data[i]);
            }
        }
    }

    /**
     * This is a example map class , used to verify all data.
     */
    public static class BackslashZeroReaderMap extends Mapper {
        public void run(MapContext context) throws IOException, InterruptedException {
            Record record;
            int i = 0;
            while (context.nextRecord()) {
                record = context.getCurrentRecord();

                // A table with more rows than data has entries runs i past the array end and
                // throws ArrayIndexOutOfBoundsException; a table with fewer rows ends the loop
                // without any error.
                if (!record.get(0).toString().equals(data[i])) {
                    throw new IOException("verify failed: " + record.get(0).toString() + " vs " + data[i]);
                }
                System.out.println("verify success: " + data[i]);
                i++;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: <output|verify> <table_name>");
            System.exit(2);
        }
        JobConf job = new JobConf();

        if ("output".equals(args[0])) {
            //set the writer process context
            job.setMapperClass(BackslashZeroWriterMap.class);
            // The writer reads no table, so the job has to accept having no input.
            job.setAllowNoInput(true);
            job.setNumMapTasks(1);
            job.setNumReduceTasks(0);
            TableOutputFormat.addOutput(new TableInfo(args[1]), job);
        }

        // Any first argument other than "output" or "verify" sets no mapper and no table, and the
        // job is still submitted.
        if ("verify".equals(args[0])) {
            //set the reader process context
            job.setMapperClass(BackslashZeroReaderMap.class);
            job.setNumMapTasks(1);
            job.setNumReduceTasks(0);
            TableInputFormat.addInput(new TableInfo(args[1]), job);
        }
        JobClient.runJob(job);
    }
}
