package com.alibaba.proxima2.ce.pipeline.odps.graph;

import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;

import java.io.IOException;

/**
 * One k-means point, loaded by {@link KmeansVertexReader} with its vector as the single bytes
 * element of its value. Every superstep it hands the point to {@link KmeansAggregator}, which
 * assigns it to the nearest center; the aggregator's terminate decides when the job ends, so the
 * vertex never votes to halt.
 */
public class KmeansVertex extends Vertex<Text, Tuple, NullWritable, NullWritable> {

    /**
     * Takes no messages and has no edges, so the incoming messages are never read. The whole value
     * tuple goes to the aggregator on every superstep.
     */
    @Override
    public void compute(ComputeContext<Text, Tuple, NullWritable, NullWritable> context,
                        Iterable<NullWritable> messages) throws IOException {
        // There is no voteToHalt here, so the run keeps going until the aggregator's terminate
        // ends it.
        context.aggregate(getValue());
    }
}
