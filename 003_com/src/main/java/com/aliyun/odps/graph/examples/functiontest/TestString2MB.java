/*
 * Graph job that loads each input record as a vertex with a Text id and Text value, then in a
 * single iteration writes one large string per vertex to the output table. LoaderClass turns
 * records into vertex requests, VertexClass.compute produces the output, and main wires both into
 * a GraphJob together with a loading vertex resolver.
 */
package com.aliyun.odps.graph.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public class TestString2MB {
    public static class VertexClass extends
            Vertex<Text, Text, LongWritable, LongWritable> {

        @Override
        public void compute(ComputeContext<Text, Text, LongWritable, LongWritable> context,
                            Iterable<LongWritable> messages) throws IOException {
            // 3 * 1024 * 1024 = 3,145,728 chars, all the zero char since a new char array is
            // zero-filled; this one string becomes the written value.
            String line = new String(new char[3 * 1024 * 1024]);
            context.write(getId(), new Text(line));
        }
    }

    public static class LoaderClass extends GraphLoader<Text, Text, LongWritable, LongWritable> {

        @Override
        public void load(LongWritable recordNum, Record record,
                         MutationContext<Text, Text, LongWritable, LongWritable> context)
                throws IOException {
            VertexClass v = new VertexClass();
            // Only columns 0 and 1 are read, both via toString, so every input row needs at least
            // two columns.
            v.setId(new Text(record.get(0).toString()));
            v.setValue(new Text(record.get(1).toString()));
            context.addVertexRequest(v);
        }

    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("Usage: <input> <output>");
            System.exit(1);
        }
        GraphJob job = new GraphJob();
        job.setGraphLoaderClass(LoaderClass.class);
        job.setVertexClass(VertexClass.class);
        job.setLoadingVertexResolverClass(TestReaderVertexResolver.class);
        // One iteration limits compute to a single pass, so each vertex writes its row once.
        job.setMaxIteration(1);

        job.addInput(new TableInfo(args[0]));
        job.addOutput(new TableInfo(args[1]));
        long startTime = System.currentTimeMillis();
        job.run();
        // Elapsed milliseconds divided by 1000.0 give fractional seconds, e.g. 2500 ms prints 2.5.
        System.out.println("Job Finished in "
                + (System.currentTimeMillis() - startTime) / 1000.0
                + " seconds");
    }

}
