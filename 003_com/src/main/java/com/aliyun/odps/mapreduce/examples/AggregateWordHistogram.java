/*
 * Builds a word histogram through a value-aggregator job. Its plug-in sends every column of each
 * record to a ValueHistogram aggregator under the single key WORD_HISTOGRAM.
 */
package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.examples.lib.aggregate.ValueAggregatorBaseDescriptor;
import com.aliyun.odps.mapreduce.examples.lib.aggregate.ValueAggregatorJob;

import java.util.ArrayList;
import java.util.Map;

public class AggregateWordHistogram {

	public static class AggregateWordHistogramPlugin extends
			ValueAggregatorBaseDescriptor {
		@Override
		public ArrayList<Map.Entry<Text, Text>> generateKeyValPairs(Object key,
				Object val) {
			Record record = (Record) val;
			ArrayList<Map.Entry<Text, Text>> retv = new ArrayList<Map.Entry<Text, Text>>();
			for (int i = 0; i < record.size(); i++) {
				// The word is the value and the key is fixed, so all words gather in one
				// histogram. Each column must be Text, and the entry is added without a null
				// check.
				retv.add(generateEntry("ValueHistogram", "WORD_HISTOGRAM",
						(Text) record.get(i)));
			}
			return retv;
		}
	}

	public static void main(String[] args) throws Exception {
		JobConf job = ValueAggregatorJob.createValueAggregatorJob(args,
				new Class[] { AggregateWordHistogramPlugin.class });
		JobClient.runJob(job);
	}
}
