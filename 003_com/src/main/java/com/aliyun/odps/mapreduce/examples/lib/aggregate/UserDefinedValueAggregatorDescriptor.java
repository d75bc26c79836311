/*
 * Loads the named class, creates it with its no-argument constructor and configures it with the
 * job. From then on it passes every generateKeyValPairs call to that instance.
 */
package com.aliyun.odps.mapreduce.examples.lib.aggregate;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;

import java.util.ArrayList;
import java.util.Map;

/** A descriptor given by class name: an instance of that class, configured with the job. */
public class UserDefinedValueAggregatorDescriptor implements ValueAggregatorDescriptor {

  private final ValueAggregatorDescriptor theAggregatorDescriptor;

  public UserDefinedValueAggregatorDescriptor(String className, JobConf conf) {
    try {
      // The class is looked up through the thread's context class loader and initialised on load.
      Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      theAggregatorDescriptor = (ValueAggregatorDescriptor) c.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      // A missing class, a class without a public no-argument constructor or a failing constructor
      // all end up here, wrapped with the class name. A class that is not a
      // ValueAggregatorDescriptor fails the cast and ends up here too.
      throw new RuntimeException("Can't create aggregator descriptor " + className, e);
    }
    // The new instance is configured once, right after it is created.
    configure(conf);
  }

  public ArrayList<Map.Entry<Text, Text>> generateKeyValPairs(Object key, Object val) {
    return theAggregatorDescriptor.generateKeyValPairs(key, val);
  }

  public void configure(JobConf conf) {
    theAggregatorDescriptor.configure(conf);
  }
}
