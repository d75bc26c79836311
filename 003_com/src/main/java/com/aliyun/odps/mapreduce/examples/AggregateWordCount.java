/*
 * Counts words by running a value-aggregator job. Its plug-in turns every column of each record
 * into a LongValueSum entry keyed by the column's text, with the value ONE.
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

public class AggregateWordCount {

	public static class WordCountPlugInClass extends
			ValueAggregatorBaseDescriptor {
		@Override
		public ArrayList<Map.Entry<Text, Text>> generateKeyValPairs(Object key,
				Object value) {
			// This type name selects the aggregator that sums the values for each word.
			String countType = "LongValueSum";
			ArrayList<Map.Entry<Text, Text>> retv = new ArrayList<Map.Entry<Text, Text>>();
			Record record = (Record) value;
			for (int i = 0; i < record.size(); i++) {
				// Every column must hold Text because of the cast. A null result from
				// generateEntry is skipped rather than added.
				Map.Entry<Text, Text> en = generateEntry(countType,
						((Text) record.get(i)).toString(), ONE);
				if (en != null) {
					retv.add(en);
				}
			}
			return retv;
		}
	}

	public static void main(String[] args) throws Exception {
		JobConf job = ValueAggregatorJob.createValueAggregatorJob(args,
				new Class[] { WordCountPlugInClass.class });
		JobClient.runJob(job);
	}
}
