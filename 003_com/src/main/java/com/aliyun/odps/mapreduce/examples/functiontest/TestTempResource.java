/*
 * A single map task, with no input table and no reducers, reads job resources through the map
 * context and writes them as (tag, content) rows. The first row is tagged "file" and holds
 * temp_file's bytes with newlines removed. It is followed by one "archive" row per byte array from
 * temp_archive.tar.gz, also with newlines removed. Last comes one "archive-jar" row per byte array
 * from temp_archive.jar, with all whitespace removed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class TestTempResource {

    public static class MyMapper extends Mapper {
        @Override
        public void run(MapContext mapContext) throws IOException {
            // new String(byte[]) decodes with the platform default charset.
            String strFile = new String(mapContext.readCacheFile("temp_file"));
            Record r = mapContext.createOutputRecord();
            r.set(0, new Text("file"));
            r.set(1, new Text(strFile.replace("\n", "")));
            mapContext.write(r);
            // The cast through raw Iterable makes the result an Iterable<byte[]> without any
            // check. An element that is not a byte[] fails with ClassCastException inside the
            // loop.
            for (byte[] bytes : (Iterable<byte[]>) (Iterable) mapContext.readCacheArchive("temp_archive.tar.gz")) {
                String strArchive = new String(bytes);
                r = mapContext.createOutputRecord();
                r.set(0, new Text("archive"));
                r.set(1, new Text(strArchive.replace("\n", "")));
                mapContext.write(r);
            }
            for (byte[] bytes : (Iterable<byte[]>) (Iterable) mapContext.readCacheArchive("temp_archive.jar")) {
                String strArchive = new String(bytes);
                r = mapContext.createOutputRecord();
                r.set(0, new Text("archive-jar"));
                // The regex \s+ removes spaces, tabs, carriage returns and newlines, which is more
                // than the plain "\n" replace used for the other two resources.
                r.set(1, new Text(strArchive.replaceAll("\\s+", "")));
                mapContext.write(r);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // The only argument is the output table name.
        if (args.length != 1) {
            System.err.println("<output table>");
            System.exit(1);
        }
        JobConf job = new JobConf();

        job.setAllowNoInput(true);
        job.setMapperClass(MyMapper.class);

        job.setNumMapTasks(1);
        job.setNumReduceTasks(0);

        TableOutputFormat.addOutput(new TableInfo(args[0]), job);

        JobClient.runJob(job);
    }

}
