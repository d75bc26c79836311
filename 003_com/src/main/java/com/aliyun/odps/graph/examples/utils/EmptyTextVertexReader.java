/*
 * Loads one vertex per input record, with the record's first column as its Text id. The vertex
 * object is created from a class named in the job configuration. setup must run before load,
 * because load reads the configuration that setup stores.
 */
package com.aliyun.odps.graph.examples.utils;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.util.ReflectionUtils;

import java.io.IOException;

public class EmptyTextVertexReader extends
		GraphLoader<Text, NullWritable, NullWritable, NullWritable> {
	private Vertex<Text, NullWritable, NullWritable, NullWritable> vertex;
	private Configuration conf;

	@Override
	public void setup(Configuration conf, int workerId, TableInfo edgeInfo) {
		this.conf = conf;
	}

	@Override
	public void load(
			LongWritable recordNum,
			Record record,
			MutationContext<Text, NullWritable, NullWritable, NullWritable> context)
			throws IOException {
		// A new instance is built for each record, since each one is handed to its own add
		// request. No default class is given, so the configuration key must be set.
		this.vertex = (Vertex) ReflectionUtils.newInstance(conf.getClass(
				"odps.graph.vertex.class", null), conf);
		// toString turns a column of any type into the id text.
		vertex.setId(new Text(record.get(0).toString()));
		context.addVertexRequest(vertex);
	}
}
