/* Stand-in for the old MapReduce API's map task context: the input records and the map output. */
package com.aliyun.odps.mapreduce;

import java.io.IOException;

import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;

public interface MapContext<KEYOUT, VALUEOUT> extends TaskAttemptContext {

  TableInfo getInputTableInfo();

  FieldSchema[] getInputFields() throws IOException;

  boolean nextRecord() throws IOException;

  Record getCurrentRecord();

  LongWritable getCurrentRecordNum();

  void write(KEYOUT key, VALUEOUT value) throws IOException;
}
