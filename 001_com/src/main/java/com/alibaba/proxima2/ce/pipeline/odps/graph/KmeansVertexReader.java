/*
 * Loads each input record as one graph vertex whose id is the record number as text and whose
 * value is a one-element tuple holding the converted vector bytes from column 1. The pipeline
 * settings are parsed from the job configuration's pipelineContext JSON on every load call and are
 * used only to convert the vector.
 */
package com.alibaba.proxima2.ce.pipeline.odps.graph;

import com.alibaba.proxima2.ce.common.PipelineContext;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.io.BytesWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;

public class KmeansVertexReader extends GraphLoader<Text, Tuple, NullWritable, NullWritable> {

    @Override
    public void load(LongWritable recordNum, WritableRecord record,
                     MutationContext<Text, Tuple, NullWritable, NullWritable> context)
            throws IOException {

        String pipelineContextStr = context.getConfiguration().get("pipelineContext");
        PipelineContext pipelineContext = PipelineContext.fromJson(pipelineContextStr);

        byte[] bb = pipelineContext.convertVector(record.get(1).toString()).array();

        Tuple point = new Tuple();
        point.append(new BytesWritable(bb));
        KmeansVertex vertex = new KmeansVertex();

        vertex.setId(new Text(String.valueOf(recordNum.get())));
        vertex.setValue(point);

        context.addVertexRequest(vertex);
    }
}
