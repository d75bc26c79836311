/*
 * Sorts a table by one column across several reducers and records how many rows each reducer
 * wrote. The mapper keys each row by the text of the chosen column, SortPartitioner sends each key
 * range to one reducer, and each reducer writes its rows in key order, then one stat row of
 * (output table name, task id, row count) in cleanup. Those stat rows have the layout NonEqualJoin
 * reads as its partition meta.
 */
package com.aliyun.odps.mapreduce.examples.non_equal_join;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

/**
 * 本示例展示如何对输入的表的记录按照某一列排序.
 * 计算后的数据输出到另外一张结果表中.
 * 对原始数据所有列和排序列的顺序都不做调整. 即排序输出的记录在所有列上的顺序都与原始输入相同.
 */
public class Sort {

  /**
   * mapper的主要逻辑为, 用传入的排序列下标即join key来作为map输出的key
   * 输出的value直接使用Tuple类型.
   */
  public static class SortMapper extends Mapper<Text, Tuple> {
    private Text outputKey;
    private Tuple outputValue;
    private int keyIdx;

    public SortMapper() {
      outputKey = new Text();
      outputValue = new Tuple();
      keyIdx = 0;
    }

    /**
     * setup中读取排序列下标.
     */
    @Override
    public void setup(MapContext<Text, Tuple> context) {
      Configuration conf = context.getConfiguration();
      keyIdx = conf.getInt("join.key.index", 0);
    }

    @Override
    public void map(LongWritable recordNum, Record record, MapContext<Text, Tuple> context)
        throws IOException {
      // Rejects a sort column outside the row, such as index 3 on a three-column row.
      if (keyIdx >= record.size() || keyIdx < 0) {
        throw new IOException("key index of join is invalid, must be [0, " +
                              (record.size() - 1) + "]");
      }

      // 设置key
      outputKey.set(record.get(keyIdx).toString());

      // key不相同的记录在reduce的迭代器中也是按照顺序访问的.
      outputValue.set(record.getAll());
      // Keys are the column's string form, so numbers sort as text: "10" before "9".
      context.write(outputKey, outputValue);
    }
  }

  public static class SortReducer extends Reducer<Text, Tuple> {
    private Record outputRecord;
    private Record metaRecord; // record for stat info
    /**
     * count totals the rows this reducer writes across all its reduce calls; cleanup reports it.
     */
    private long count;

    public SortReducer() {
      count = 0;
    }

    /**
     * 创建结果记录和统计信息记录
     */
    @Override
    public void setup(ReduceContext<Text, Tuple> context)
        throws IOException {
      outputRecord = context.createOutputRecord();
      // The stat record goes to the output labelled stat_meta, which configure binds to the stat
      // table.
      metaRecord = context.createOutputRecord("stat_meta");
    }

    /**
     * 按key的顺序输出记录并计数.
     */
    @Override
    public void reduce(Text key, Iterable<Tuple> values,
                       ReduceContext<Text, Tuple> context) throws IOException {
      for (Tuple val : values) {
        outputRecord.set(val.toArray());
        context.write(outputRecord);
        count++;
      }
    }

    /**
     * cleanup函数中输出每个instance记录数等统计信息
     */
    public void cleanup(ReduceContext<Text, Tuple> context)
        throws IOException {
      String tableId = context.getOutputTableInfo().getTableName();
      // The task id serves as the partition index, so reduce task i, which the partitioner gives
      // the i-th key range, reports its row count as partition i.
      int index = context.getTaskAttemptID().getTaskId();
      metaRecord.set(0, new Text(tableId)); // ODPS表名
      metaRecord.set(1, new LongWritable(index)); // 分区序号
      metaRecord.set(2, new LongWritable(count)); // 这一分区中, 总行数.
      context.write(metaRecord, "stat_meta");
    }
  }

  /**
   * 配置算法, 指定表名, 输入输出表名, 分布式cache名称, 分区数
   *
   * @param inTbl
   *     输入表
   * @param outTbl
   *     输出表
   * @param cname
   *     cache名称
   * @param stat_ptn
   *          统计信息输出表
   * @param reduceNum
   *     reduce数量
   */
  public JobConf configure(String inTbl, String outTbl, String cname, String stat_ptn,
                           int reduceNum, boolean isPtn) throws IOException {
    JobConf job = new JobConf();
    TableInputFormat.addInput(new TableInfo(inTbl), job);
    job.setMapperClass(SortMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Tuple.class);
    job.setReducerClass(SortReducer.class);
    job.setNumReduceTasks(reduceNum);
    job.setPartitionerClass(SortPartitioner.class);

    TableOutputFormat.addOutput(new TableInfo(outTbl), job);
    TableOutputFormat.addOutput(new TableInfo(stat_ptn), "stat_meta", isPtn, job);

    job.addCacheResources(cname);
    // Passes the cache resource name to SortPartitioner, which reads the sampled keys from it.
    job.set("resource.partition.name", cname);

    return job;
  }
}
