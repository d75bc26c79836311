/*
 * Lists the Writable classes in the same order as the type codes 0 to 4 that
 * ClassTestBySandbox.checkType accepts.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;

/**
 * columntype utils
 */
class ColumnType {

  public static final Class[] TYPECLASSES = {
      LongWritable.class,
      DoubleWritable.class,
      BooleanWritable.class,
      Text.class,
      DatetimeWritable.class
  };

}
