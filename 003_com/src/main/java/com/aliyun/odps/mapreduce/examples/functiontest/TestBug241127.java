/*
 * Reads the execution-context JSON file named by the odps.exec.context.file system property and
 * takes the project and endpoint from its "context" object. It then clears that property and sets
 * both values on the OdpsConf singleton. Finally it submits a job with no input and one map task
 * whose mapper does nothing.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.conf.OdpsConf;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TestBug241127 {

  public static class MapperClass extends Mapper<Text, LongWritable> {

    public void run(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {
    }
  }

  /**
   * Returns the default when the key is absent instead of letting JSONObject.getString throw.
   */
  private static String getString(JSONObject json, String key, String defaultValue) throws JSONException {
    if (json.has(key)) {
      return json.getString(key);
    } else {
      return defaultValue;
    }
  }

  public static void main(String[] args) throws Exception {
    // The property must be set, because new File(null) throws NullPointerException.
    String contextJsonFilePath = System.getProperty("odps.exec.context.file");
    File contextJsonFile = new File(contextJsonFilePath);
    JSONObject all = new JSONObject(FileUtils.readFileToString(contextJsonFile));
    JSONObject context = all.getJSONObject("context");

    // A missing key gives an empty string, which is then set on OdpsConf as it is.
    String project = getString(context, "project", "");
    String endpoint = getString(context, "endpoint", "");

    // override config.
    System.setProperty("odps.exec.context.file", "");
    OdpsConf.getInstance().setEndpoint(endpoint);
    OdpsConf.getInstance().setProjName(project);

    JobConf conf = new JobConf();
    conf.setMapperClass(MapperClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);
    JobClient.runJob(conf);
  }

}
