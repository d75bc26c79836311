/*
 * Runs a map-only job over the left table that checks the join output. Each mapper loads the whole
 * right table and result table from cache resources in setup. For every left record it pairs each
 * right record whose join column compares greater than or equal to its own, builds the joined row
 * string, and throws IOException if the result lacks that row. Cleanup then requires the number of
 * matched pairs to equal the number of result rows.
 */
package com.aliyun.odps.mapreduce.examples.non_equal_join;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;
import java.util.ArrayList;

public class JoinVerify {

  public JobConf configure(String ltablename, String rtablename, String resultablename)
      throws IOException {

    JobConf conf = new JobConf();
    TableInfo inputTableInfo = new TableInfo(ltablename);
    TableInputFormat.addInput(inputTableInfo, conf);

    conf.setMapperClass(JoinVerify.VerifyMapper.class);
    conf.setNumReduceTasks(0);

    // The resources are attached and their names stored under config keys so that setup can read
    // them back.
    conf.addCacheResources(rtablename);
    conf.addCacheResources(resultablename);
    conf.set("cache.resource.right.name", rtablename);
    conf.set("cache.resource.result.name", resultablename);
    return conf;
  }

  public static class VerifyMapper extends Mapper<Text, Tuple> {

    private ArrayList<Record> rightrecords = null;
    private ArrayList<String> resultrecords = new ArrayList<String>();
    private int count = 0;

    /**
     * configure does not set the keys read into these below, so unless they are set elsewhere both
     * default to column 0.
     */
    private int lcolid = 0;
    private int rcolid = 0;

    @Override
    public void setup(MapContext<Text, Tuple> context) throws IOException {
      Configuration joinconf = context.getConfiguration();
      lcolid = joinconf.getInt("join.left.table.name", 0);
      rcolid = joinconf.getInt("join.right.table.name", 0);

      String rightCache = joinconf.get("cache.resource.right.name");
      Iterable<Record> rightit = context.readCacheTable(rightCache);
      rightrecords = new ArrayList<Record>();
      for (Record rec : rightit) {
        rightrecords.add(rec);
      }
      System.out.println("right size: " + rightrecords.size());

      String resultCache = joinconf.get("cache.resource.result.name");
      Iterable<Record> resultit = context.readCacheTable(resultCache);
      for (Record rec : resultit) {
        // Columns are joined by "|" with no trailing separator, so a row (a, b, c) becomes
        // "a|b|c", the same form map builds.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < rec.size(); i++) {
          buf.append(rec.get(i).toString());
          if (i != rec.size() - 1) {
            buf.append("|");
          }
        }
        resultrecords.add(buf.toString());
      }
    }

    public void map(LongWritable key, Record val, MapContext<Text, Tuple> context)
        throws IOException {
      // The join column must hold Text, or the cast fails.
      Text lvalue = (Text) (val.get(lcolid));
      for (Record rightrec : rightrecords) {
        // A pair matches when the left value is less than or equal to the right value, so "b"
        // against "c" matches.
        if (lvalue.compareTo((Text) rightrec.get(rcolid)) <= 0) {
          // join record
          StringBuffer buf = new StringBuffer();
          for (int i = 0; i < val.size(); i++) {
            // Every left column is followed by "|", which joins the left part to the right part;
            // left (x, y) with right (z) gives "x|y|z".
            buf.append(val.get(i).toString() + "|");
          }
          for (int i = 0; i < rightrec.size(); i++) {
            buf.append(rightrec.get(i).toString());
            if (i != rightrec.size() - 1) {
              buf.append("|");
            }
          }
          boolean same = false;

          // A linear, case-insensitive scan of all result rows for each matched pair.
          for (String rec : resultrecords) {
            if (rec.equalsIgnoreCase(buf.toString())) {
              same = true;
              break;
            }
          }
          if (same == false) {
            throw new IOException("left record: " + val.toString() + ", right record: " +
                                  rightrec.toString());
          }
          count++;
        }
      }
    }

    @Override
    public void cleanup(MapContext<Text, Tuple> context) throws IOException {
      // Example: 3 matched pairs against 4 result rows throws, even when every matched pair was
      // found in the result.
      if (count != resultrecords.size()) {
        throw new IOException("real size: " + count + ", result size: " + resultrecords.size());
      }
    }
  }

}
