/*
 * Runs a map-only ODPS MapReduce job that turns table rows into feature strings with
 * FeatureGenerator and writes them to an output table. main reads the command line, stores the
 * config path under "conf_name", registers the input and output tables (each with an optional
 * project prefix and partition spec) and starts the job with zero reducers. In each task, setup
 * loads the config, builds one STRING column per group input and creates the generator before any
 * map call. map detects once whether rows are sparse or dense, fills a name-to-value map, packs it
 * into a record in column order, generates features, normalizes them and splits the result across
 * the output columns whose names start with "features".
 */
package com.taobao.fg_on_odps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.JobClient;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.taobao.gen_feature.FeatureGenerator;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class EasyRecFGMapper {

  /**
   * SUCCESS counts rows written; FG_SUCCESS and FG_ERROR count generator calls that returned or
   * threw, and a row that fails generation is not written.
   */
  private static enum Counters {
    SUCCESS, FG_ERROR, FG_SUCCESS
  };

  /**
   * Stays UNK until the first map call picks SPARSE or DENSE, and that choice is kept for the rest
   * of the task.
   */
  private static enum InputFormat {
    UNK, SPARSE, DENSE
  }

  /**
   * State is per task: map relies on fg, columns, inputMap and inputNorm, which only setup fills,
   * so setup must run first.
   */
  public static class FeatureGeneratorMap extends MapperBase {

    private FeatureGenerator fg = null;
    /**
     * Output feature order given to NormOutput: plain feature names plus one "seqname__feaname"
     * entry per sequence sub-feature.
     */
    private ArrayList<String> featureNames = new ArrayList<String>();
    /**
     * Each entry is a pair [per-position name, father name], with one pair per sequence position.
     */
    private ArrayList<ArrayList<String>> subFeatureToFatherFeature = new ArrayList<ArrayList<String>>();
    /**
     * Parallel to autofeFeatureValues: index i of one list goes with index i of the other.
     */
    private ArrayList<String> autofeFeatureNames = new ArrayList<String>();
    private ArrayList<String> autofeFeatureValues = new ArrayList<String>();
    private HashMap<String, String> subSeqFeatureToSeqDelim = new HashMap<String, String>();
    private Set<String> rawFeaturesExp = new HashSet<String>();
    /**
     * One STRING column per group input; the index of a column equals its value in inputMap.
     */
    private Column[] columns = null;
    private HashSet<String> inputSet = new HashSet<String>();
    private HashMap<String, Integer> inputMap = new HashMap<String, Integer>();
    /**
     * Maps both the bare input name (the part after the colon) and the normalized name to the
     * normalized name, so dense columns named either way resolve.
     */
    private HashMap<String, String> inputNorm = new HashMap<String, String>();
    /**
     * Names seen in the input that match no generator column; printed in cleanup.
     */
    private HashSet<String> unUsedInputs = new HashSet<String>();
    private List<String> reserveColNames = new ArrayList<String>();
    private Map<String, String> DefaultFeaMap = new HashMap<String, String>();

    private Integer cnt = 0;
    private boolean debug = false;
    private String separator = ",";
    private String multi_val_sep = "\u001D"; // group separator
    private InputFormat input_format = InputFormat.UNK;
    /**
     * The dense missing-input check runs only on the first dense row.
     */
    private boolean dense_checked = false;

    public void cleanup(TaskContext context) throws IOException {
      System.out.println("[ UnUsedInputs ]:" + unUsedInputs);
      System.out.println("Generate done");
    }

    /**
     * Reads the whole named job resource, writes a copy under the same path in the working
     * directory and parses it as JSON; on a read failure the error is printed and null is
     * returned.
     */
    public JSONObject getResourceFileToLocal(String path, TaskContext context) {
      BufferedInputStream bufferedInput = null;
      StringBuilder buffer = new StringBuilder();
      String jsonString = null;
      byte[] byteBuffer = new byte[1024];
      int bytesRead = 0;
      FileWriter writer = null;
      try {
        writer = new FileWriter(path);
        bufferedInput = context.readResourceFileAsStream(path);
        while ((bytesRead = bufferedInput.read(byteBuffer)) != -1) {
          String chunk = new String(byteBuffer, 0, bytesRead);
          buffer.append(chunk);
        }
        bufferedInput.close();

        jsonString = buffer.toString();
        writer.write(jsonString);
        writer.close();

      } catch (FileNotFoundException e) {
        System.err.println("Json conf file not found.");
      } catch (IOException e) {
        System.err.println("IOException: " + e.toString());
      }

      if (jsonString != null) {
        return JSON.parseObject(jsonString);
      } else {
        return null;
      }
    }

    @Override
    public void setup(TaskContext context) throws IOException {

      // Only the part before the first "/" of the configured path is used as the resource name.
      String tf_fg_conf = context.getJobConf().get("conf_name").split("/")[0];
      System.out.println("FG.json file = : " + tf_fg_conf);
      JSONObject fgObj = getResourceFileToLocal(tf_fg_conf, context);
      System.out.format("get FG.json file[%s] to local\n", tf_fg_conf);

      Common.getReserveColNames(tf_fg_conf, reserveColNames);
      Common.getDefaultResult(tf_fg_conf, DefaultFeaMap);
      System.out.println("[ reserveColName ]" + reserveColNames);
      System.out.println("[ DefaultFeaMap ]" + DefaultFeaMap);

      // Fills inputSet with "group:name" entries; the loop below rejects any entry without a
      // colon.
      Common.getGroupInput(tf_fg_conf, inputSet, null);
      System.out.println("[ InputSet ]" + inputSet);

      JSONObject fgConfJson = Common.readFgConfig(tf_fg_conf);
      if (fgConfJson.containsKey("separator")) {
        separator = fgConfJson.getString("separator");
      }
      if (fgConfJson.containsKey("multi_val_sep")) {
        multi_val_sep = fgConfJson.getString("multi_val_sep");
      }
      System.out.println("separator = " + separator + " multi_val_sep = " + multi_val_sep);

      columns = new Column[inputSet.size()];

      int colId = 0;
      // Example: "user:age" becomes key "user__age" with its column index, and inputNorm maps both
      // "age" and "user__age" to "user__age". If the joined key contains "sequence", the bare name
      // after the colon is used as the key instead. HashSet order sets the column indices, which
      // stay fixed within the task.
      for (String key : inputSet) {
        String[] toks = key.split(":");
        if (toks.length < 2) {
          throw new IllegalArgumentException("invalid feature input: " + key);
        }
        key = key.replace(":", "__");
        if (key.indexOf("sequence") >= 0) {
          key = toks[1];
        }
        inputMap.put(key, colId);
        inputNorm.put(toks[1], key);
        inputNorm.put(key, key);
        columns[colId++] = new Column(key, OdpsType.STRING);
      }
      System.out.println("total number of input cols: " + colId);

      // An init failure is printed and then fails the task setup.
      try {
        // The generator receives the same columns array, so the indices in inputMap match what
        // genFeatureStr reads.
        fg = new FeatureGenerator(tf_fg_conf, columns);
        System.out.println("FeatureGenerator Init Succeed!");
      } catch (Exception e) {
        System.out.println("FeatureGenerator init Failed!");
        e.printStackTrace();
        throw new IOException("FeatureGenerator init failed", e);
      }

      // Entries with sequence_name expand into one father name per sub-feature plus one pair per
      // position; e.g. sequence "click", length 3, feature "item_id" gives father "click__item_id"
      // and subs "click_0_item_id" to "click_2_item_id".
      JSONArray features = fgObj.getJSONArray("features");
      for (int i = 0; i < features.size(); i++) {
        JSONObject feature = features.getJSONObject(i);
        String name = feature.getString("feature_name");
        if (name != null) {
          featureNames.add(name);

          String autofe_map = feature.getString("autofe_map");
          if (autofe_map != null) {
            autofeFeatureNames.add(name);
            autofeFeatureValues.add(autofe_map);
          }
        } else if (feature.getString("sequence_name") != null) {
          Integer seqlen = feature.getInteger("sequence_length");
          String seqname = feature.getString("sequence_name");
          String seq_delim = feature.getString("sequence_delim");
          JSONArray feaarray = feature.getJSONArray("features");
          for (int j = 0; j < feaarray.size(); j++) {
            JSONObject fea = feaarray.getJSONObject(j);
            String seqfeaname = fea.getString("feature_name");
            String father_seqfeaname = seqname + "__" + seqfeaname;
            subSeqFeatureToSeqDelim.put(father_seqfeaname, seq_delim);
            featureNames.add(father_seqfeaname);
            for (int k = 0; k < seqlen.intValue(); k++) {
              String sub_seqfeaname = seqname + "_" + k + "_" + seqfeaname;
              ArrayList<String> cur_feature = new ArrayList<String>();
              cur_feature.add(sub_seqfeaname);
              cur_feature.add(father_seqfeaname);
              subFeatureToFatherFeature.add(cur_feature);
            }
          }
        }
      }
    }

    /**
     * Copies each record column known to inputNorm under its normalized name; null and empty
     * values are not stored but still count as present for the missing-input check.
     */
    private void parseDense(Record record, HashMap<String, String> fgInMap) {
      Column[] tmpCols = record.getColumns();
      HashSet<String> tmpSet = new HashSet<String>();
      for (int i = 0; i < tmpCols.length; i++) {
        String colName = tmpCols[i].getName();
        if (inputNorm.containsKey(colName)) {
          String normName = inputNorm.get(colName);
          Object val = record.get(i);
          if (val != null && !val.toString().equals("")) {
            String valStr = val.toString();
            if (multi_val_sep != null && !multi_val_sep.equals("\u001D")) {
              valStr = valStr.replace(multi_val_sep, "\u001D");
            }
            fgInMap.put(normName, valStr);
          }
          if (!dense_checked) {
            tmpSet.add(normName);
          }
        } else {
          unUsedInputs.add(colName);
        }
      }
      // autofe features: the input value is the feature's autofe_map expression
      for (int i = 0; i < autofeFeatureNames.size(); i++) {
        String colName = autofeFeatureNames.get(i);
        String val = autofeFeatureValues.get(i);
        if (inputNorm.containsKey(colName)) {
          String normName = inputNorm.get(colName);
          fgInMap.put(normName, val);
          if (!dense_checked) {
            tmpSet.add(normName);
          }
        } else {
          System.err.println("Autofe feature: " + colName + ", is not match with expression.");
        }
      }

      // check input
      if (!dense_checked) {
        for (Column col : columns) {
          if (!tmpSet.contains(col.getName())) {
            System.err.println("missing input: " + col.getName());
            System.exit(1);
          }
        }
        dense_checked = true;
      }
    }

    /**
     * Sparse rows carry one packed string per side; each is expanded by Common.buildInput with the
     * "context", "user" or "item" prefix.
     */
    private void parseSparse(Record record, HashMap<String, String> fgInMap) {
      try {
        // context_feature is optional: when the column is absent getString throws
        // IllegalArgumentException, which is ignored.
        String context_feature = record.getString("context_feature");
        if (context_feature != null) {
          Common.buildInput(context_feature, "context", fgInMap, separator, multi_val_sep);
        }
      } catch (IllegalArgumentException e) {
      }

      String user_feature = record.getString("user_feature");
      if (user_feature != null) {
        Common.buildInput(user_feature, "user", fgInMap, separator, multi_val_sep);
      } else {
        System.err.println("user_feature is null");
      }

      String item_feature = record.getString("item_feature");
      if (item_feature != null) {
        Common.buildInput(item_feature, "item", fgInMap, separator, multi_val_sep);
      } else {
        System.err.println("item_feature is null");
      }
    }

    @Override
    public void map(long recordNum, Record record, TaskContext context) throws IOException {

      // The check uses the value before the increment and prints the value after it, so the log
      // shows 1, 50001, 100001 and so on.
      if (cnt++ % 50000 == 0) {
        System.out.println("rtp fg processed: " + cnt);
      }

      HashMap<String, String> fgInMap = new HashMap<String, String>();
      // Probing both sparse columns on the first row decides the format: if either is missing,
      // getString throws and the input is treated as dense.
      if (input_format == InputFormat.UNK) {
        try {
          record.getString("user_feature");
          record.getString("item_feature");
          input_format = InputFormat.SPARSE;
          System.out.println("input is of sparse format");
        } catch (IllegalArgumentException ex) {
          input_format = InputFormat.DENSE;
          System.out.println("input is of dense format");
        }
      }

      if (input_format == InputFormat.SPARSE) {
        parseSparse(record, fgInMap);
      } else {
        parseDense(record, fgInMap);
      }

      // Keys with no generator column are recorded as unused and dropped; columns that got no
      // value stay unset in tmpInput.
      Record tmpInput = new ArrayRecord(columns);
      for (String key : fgInMap.keySet()) {
        if (!inputMap.containsKey(key)) {
          unUsedInputs.add(key);
          continue;
        }
        int tmpColId = inputMap.get(key);
        tmpInput.set(tmpColId, fgInMap.get(key));
      }

      String fgOutMapStr = null;
      try {
        fgOutMapStr = fg.genFeatureStr(tmpInput);
        context.getCounter(Counters.FG_SUCCESS).increment(1);
      } catch (Exception e) {
        context.getCounter(Counters.FG_ERROR).increment(1);
        System.err.println("error with fg : " + fgInMap.toString());
        System.err.println("error with fg : " + e.toString());
        System.err.println("error with fg : " + Arrays.toString(e.getStackTrace()));
        // Any generator exception drops this row only; the task goes on with the next record.
        return;// ignore error and continue
      }

      // NormOutput orders the output by featureNames, fills defaults from DefaultFeaMap and uses
      // the sequence maps for sub-features.
      String finalResult = Common.NormOutput(fgOutMapStr, this.featureNames, DefaultFeaMap,
          this.subFeatureToFatherFeature, this.subSeqFeatureToSeqDelim);
      // Field counts here come from splitting on \002.
      if (debug && this.cnt % 10000 == 0) {
        System.out.println("fg fgInMap size: " + fgInMap.size() + " fgOutMapStr size: "
            + fgOutMapStr.length() + " fgOutMap size: " + fgOutMapStr.split("\002").length
            + " outStr size: " + finalResult.length() + " fieldNum: "
            + finalResult.split("\002").length);
      }
      Record result = context.createOutputRecord();
      // Reserved columns are copied by name from the input row, so each must exist in both input
      // and output tables.
      for (String reserveName : reserveColNames) {
        result.set(reserveName, record.get(reserveName));
      }

      // This local list shadows the field of the same name and holds the output columns starting
      // with "features", in schema order.
      ArrayList<String> featureNames = new ArrayList<String>();
      for (Column col : result.getColumns()) {
        if (col.getName().startsWith("features")) {
          featureNames.add(col.getName());
        }
      }
      if (featureNames.size() == 1) {
        result.set("features", finalResult);
      } else {
        // evenly distribute finalResult string
        int splitNum = featureNames.size();
        int strLen = finalResult.length();
        int splitSize = (strLen / splitNum);
        int resSize = (strLen % splitNum);
        for (int i = 0; i < splitNum; ++i) {
          int s = (splitSize * i) + Math.min(i, resSize);
          int e = (splitSize * (i + 1)) + Math.min(i + 1, resSize);
          result.set(featureNames.get(i), finalResult.substring(s, e));
        }
      }
      context.write(result);
      context.getCounter(Counters.SUCCESS).increment(1);
    }
  }

  /**
   * Job entry point: parses options, configures tables and runs the job.
   */
  public static void main(String[] args) throws Exception {
    Options opts = new Options();
    Option inputOption = new Option("i", "in_table", true, "input table");
    // in_table accepts up to 1024 table values.
    inputOption.setArgs(1024);
    opts.addOption(inputOption);
    opts.addOption(new Option("o", "out_table", true, "output table"));
    opts.addOption(new Option("f", "fg_path", true, "fg.json path"));
    opts.addOption(new Option("m", "memory", true, "memory size"));
    CommandLineParser parser = new PosixParser();
    CommandLine cmd = parser.parse(opts, args);
    // Input, output and fg path are required; without them usage is printed and the process exits
    // with status 1.
    if (!cmd.hasOption("i") || !cmd.hasOption("o") || !cmd.hasOption("f")) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("EasyRecFGMapper", opts);
      System.out.println();
      System.exit(1);
    }

    String fgPath = cmd.getOptionValue("f");
    String[] inputTables = cmd.getOptionValues("in_table");
    String outputTable = cmd.getOptionValue("out_table");

    System.out.println("fgPath = " + fgPath);
    for (String input : inputTables) {
      System.out.println("inputTable = " + input);
    }
    System.out.println("outputTable = " + outputTable);

    JobConf job = new JobConf();
    job.setMapperClass(FeatureGeneratorMap.class);
    job.setNumReduceTasks(0);
    // setup reads this key back to find the config resource.
    job.set("conf_name", fgPath);

    // Each input has the form "[project.]table[/k1=v1,k2=v2]"; e.g. "proj.tbl/ds=a,hr=b" gives
    // project proj, table tbl and partitions ds=a, hr=b, kept in order.
    for (String input : inputTables) {
      LinkedHashMap<String, String> input_partition = new LinkedHashMap<String, String>();
      if (input.contains("/")) {
        String project_table_name = input.split("/")[0];
        String partition_str = input.split("/")[1];
        String[] partition_list = partition_str.split(",");
        for (int i = 0; i < partition_list.length; i++) {
          String temp_partition_str = partition_list[i];
          String ds = temp_partition_str.split("\\=")[0];
          String ds_name = temp_partition_str.split("\\=")[1];
          input_partition.put(ds, ds_name);
          System.err.println("input partition : " + ds + "=" + ds_name);
        }
        if (project_table_name.contains(".")) {
          String project_name = project_table_name.split("\\.")[0];
          String table_name = project_table_name.split("\\.")[1];
          InputUtils.addTable(TableInfo.builder().projectName(project_name).tableName(table_name)
              .partSpec(input_partition).build(), job);
        } else {
          String table_name = project_table_name;
          InputUtils.addTable(
              TableInfo.builder().tableName(table_name).partSpec(input_partition).build(), job);
        }
      } else if (input.contains(".")) {
        String project_name = input.split("\\.")[0];
        String table_name = input.split("\\.")[1];
        InputUtils.addTable(TableInfo.builder().projectName(project_name).tableName(table_name)
            .build(), job);
      } else {
        String table_name = input;
        InputUtils.addTable(TableInfo.builder().tableName(table_name).build(), job);
      }
    }

    // The output table uses the same "[project.]table[/k=v,...]" form as the inputs.
    LinkedHashMap<String, String> output_partition = new LinkedHashMap<String, String>();
    if (outputTable.contains("/")) {
      String project_table_name = outputTable.split("/")[0];
      String partition_str = outputTable.split("/")[1];
      String[] partition_list = partition_str.split(",");
      for (int i = 0; i < partition_list.length; i++) {
        String temp_partition_str = partition_list[i];
        String ds = temp_partition_str.split("\\=")[0];
        String ds_name = temp_partition_str.split("\\=")[1];
        output_partition.put(ds, ds_name);
      }
      if (project_table_name.contains(".")) {
        String project_name = project_table_name.split("\\.")[0];
        String table_name = project_table_name.split("\\.")[1];
        OutputUtils.addTable(TableInfo.builder().projectName(project_name).tableName(table_name)
            .partSpec(output_partition).build(), job);
      } else {
        String table_name = project_table_name;
        OutputUtils.addTable(TableInfo.builder().tableName(table_name).partSpec(output_partition)
            .build(), job);
      }
    } else {
      if (outputTable.contains(".")) {
        String project_name = outputTable.split("\\.")[0];
        String table_name = outputTable.split("\\.")[1];
        OutputUtils.addTable(TableInfo.builder().projectName(project_name).tableName(table_name)
            .build(), job);
      } else {
        String table_name = outputTable;
        OutputUtils.addTable(TableInfo.builder().tableName(table_name).build(), job);
      }
    }

    // The memory value must parse as an int; it is passed to setSplitSize only when positive.
    if (cmd.hasOption("m")) {
      String memory = cmd.getOptionValue("m");
      System.out.println("memory size: " + memory);
      int mem = Integer.parseInt(memory);
      if (mem > 0)
        job.setSplitSize(mem);
    }

    JobClient.runJob(job);
  }

}
