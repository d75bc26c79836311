/*
 * Splits each grouped key at its first colon into an aggregator type and the real key, feeds all
 * values to an aggregator made for that type, and writes a two-column record of the real key and
 * the aggregator's report. The output record and value Text are created once in setup and reused
 * on every reduce call.
 */
package com.aliyun.odps.mapreduce.examples.lib.aggregate;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

public class ValueAggregatorReducer extends Reducer<Text, Text> {

  private Record result = null;
  private Text text = null;

  @Override
  protected void setup(ReduceContext<Text, Text> context) throws IOException, InterruptedException {
    this.result = context.createOutputRecord();
    this.text = new Text();
  }

  @Override
  public void reduce(Text key, Iterable<Text> values, ReduceContext<Text, Text> context)
      throws IOException, InterruptedException {
    String keyStr = key.toString();
    // Keys must have the form "type:key"; only the first colon splits, so "T:a:b" gives type "T"
    // and key2 "a:b".
    int pos = keyStr.indexOf(":");
    String type = keyStr.substring(0, pos);
    String key2 = keyStr.substring(pos + ":".length());

    ValueAggregator aggregator = ValueAggregatorBaseDescriptor.generateValueAggregator(type);

    for (Text value : values) {
      aggregator.addNextValue(value);
    }

    String result = aggregator.getReport();
    Text t;
    t = new Text(key2);
    this.result.set(0, t);
    this.text.set(result);
    this.result.set(1, this.text);
    context.write(this.result);
  }

}
