package com.aliyun.odps.mapreduce.examples.lib;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emits (match, 1) for every match of the regex "mapred.mapper.regex" in each non-null column of
 * a record; "mapred.mapper.regex.group" picks the group that is emitted (default 0, the whole
 * match).
 */
public class RegexMapper extends Mapper<Text, LongWritable> {

  private static final LongWritable ONE = new LongWritable(1);
  private Pattern pattern;
  private int group;

  @Override
  protected void setup(MapContext<Text, LongWritable> context) throws IOException {
    JobConf conf = context.getConfiguration();
    // mapred.mapper.regex must be set; it is compiled once per task.
    pattern = Pattern.compile(conf.get("mapred.mapper.regex"));
    // The group must exist in the pattern, or the first match throws.
    group = conf.getInt("mapred.mapper.regex.group", 0);
  }

  @Override
  protected void map(LongWritable key, Record value, MapContext<Text, LongWritable> context)
      throws IOException {
    for (Writable field : value.getAll()) {
      // Null columns are skipped; the others are matched through toString.
      if (field == null) {
        continue;
      }
      Matcher matcher = pattern.matcher(field.toString());
      // Every non-overlapping match counts. For example, "a+" on "aa ba" emits "aa" and "a".
      while (matcher.find()) {
        context.write(new Text(matcher.group(group)), ONE);
      }
    }
  }
}
