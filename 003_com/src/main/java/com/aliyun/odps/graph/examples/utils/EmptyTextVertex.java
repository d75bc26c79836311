/*
 * Defines a graph vertex with a Text id and no value, edge or message data, whose compute step
 * does nothing.
 */
package com.aliyun.odps.graph.examples.utils;

import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public class EmptyTextVertex extends
		Vertex<Text, NullWritable, NullWritable, NullWritable> {

	/**
	 * Ignores the incoming messages and leaves the vertex state unchanged.
	 */
	@Override
	public void compute(
			ComputeContext<Text, NullWritable, NullWritable, NullWritable> context,
			Iterable<NullWritable> messages) throws IOException {

	}

}
