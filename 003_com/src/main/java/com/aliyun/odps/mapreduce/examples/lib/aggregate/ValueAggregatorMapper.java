/*
 * Reads a list of aggregator descriptors from the job configuration in setup, then for each input
 * record asks every descriptor for key/value pairs and writes all of them as map output.
 * Descriptors are listed under "aggregator.descriptor.num" and "aggregator.descriptor.<i>". Only
 * specs whose first comma-separated segment is "UserDefined" yield a descriptor. When none do, a
 * single descriptor named after ValueAggregatorBaseDescriptor is used. setup must run before map,
 * because map walks the list that setup fills.
 */
package com.aliyun.odps.mapreduce.examples.lib.aggregate;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 采用aggregate的出mapper，无需用户额外实现。
 */
public class ValueAggregatorMapper extends Mapper<Text, Text> {

  /**
   * Null until setup runs; after setup it holds at least one descriptor.
   */
  protected ArrayList<ValueAggregatorDescriptor> aggregatorDescriptorList = null;

  @Override
  protected void setup(MapContext<Text, Text> context)
      throws IOException, InterruptedException {
    initializeMySpec(context.getConfiguration());
    logSpec();
  }

  static private ValueAggregatorDescriptor getValueAggregatorDescriptor(
      String spec, JobConf conf) {
    if (spec == null)
      return null;
    // A UserDefined spec must carry a class name after the first comma, so
    // "UserDefined,MyDescriptor" gives type "UserDefined" and class name "MyDescriptor"; the type
    // test ignores case.
    String[] segments = spec.split(",", -1);
    String type = segments[0];
    if (type.compareToIgnoreCase("UserDefined") == 0) {
      String className = segments[1];
      return new UserDefinedValueAggregatorDescriptor(className, conf);
    }
    return null;
  }

  static private ArrayList<ValueAggregatorDescriptor> getAggregatorDescriptors(
      JobConf conf) {
    String confKeyPrefix = "aggregator.descriptor";
    // A missing count reads as 0, which leaves the list empty and triggers the default descriptor
    // in initializeMySpec.
    int num = conf.getInt(confKeyPrefix + ".num", 0);
    ArrayList<ValueAggregatorDescriptor> retv = new ArrayList<ValueAggregatorDescriptor>(
        num);
    for (int i = 0; i < num; i++) {
      String spec = conf.get(confKeyPrefix + "." + i);
      ValueAggregatorDescriptor ad = getValueAggregatorDescriptor(spec, conf);
      // Specs that are missing or of another type return null and are skipped, so the list can be
      // shorter than num.
      if (ad != null) {
        retv.add(ad);
      }
    }
    return retv;
  }

  private void initializeMySpec(JobConf conf) {
    aggregatorDescriptorList = getAggregatorDescriptors(conf);
    if (aggregatorDescriptorList.size() == 0) {
      aggregatorDescriptorList
          .add(new UserDefinedValueAggregatorDescriptor(
              ValueAggregatorBaseDescriptor.class.getCanonicalName(), conf));
    }
  }

  protected void logSpec() {
  }

  @Override
  protected void cleanup(MapContext<Text, Text> context)
      throws IOException, InterruptedException {
  }

  public void map(LongWritable key, Record value, MapContext<Text, Text> context)
      throws IOException, InterruptedException {
    // The raw iterator needs the cast below; descriptors run in list order, so one record can emit
    // pairs from several descriptors.
    Iterator iter = this.aggregatorDescriptorList.iterator();
    while (iter.hasNext()) {
      ValueAggregatorDescriptor ad = (ValueAggregatorDescriptor) iter.next();
      Iterator<Map.Entry<Text, Text>> ens = ad.generateKeyValPairs(key, value)
          .iterator();
      while (ens.hasNext()) {
        Map.Entry<Text, Text> en = ens.next();
        context.write(en.getKey(), en.getValue());
      }
    }
  }

}
