/*
 * Command-line entry point that reads table and partition names for the queries, the ground truth
 * and the KNN results, builds a RecallUtil from them, and prints the map that its computeRecall
 * method returns, one entry per line. Apache Commons CLI parses the options once. Absent optional
 * values are filled with defaults before anything else runs.
 */
package com.alibaba.proxima2.ce.tool;

import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.RecallUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RecallTool {

  public static void main(String[] args) throws ParseException, ProximaCEException {
    Options options = new Options();

    // Every option takes a value and none is marked required, so an omitted table or partition
    // option reaches RecallUtil as null.
    options.addOption("query_table", true, "")
        .addOption("query_partition", true, "")
        .addOption("ground_truth_table", true, "")
        .addOption("ground_truth_partition", true, "")
        .addOption("knn_table", true, "")
        .addOption("knn_partition", true, "")
        .addOption("compute_count", true, "")
        .addOption("topk", true, "")
        .addOption("desc", true, "");

    CommandLineParser parser = new DefaultParser();
    CommandLine cmd = parser.parse(options, args);

    String queryTable = cmd.getOptionValue("query_table");
    String queryPartition = cmd.getOptionValue("query_partition");
    String groundTruthTable = cmd.getOptionValue("ground_truth_table");
    String groundTruthPartition = cmd.getOptionValue("ground_truth_partition");
    String knnTable = cmd.getOptionValue("knn_table");
    String knnPartition = cmd.getOptionValue("knn_partition");
    // Defaults apply only when the option is absent. topk is passed on as the raw comma-separated
    // string. desc becomes true only for the text true in any letter case, because
    // Boolean.parseBoolean turns anything else into false.
    String topk = cmd.getOptionValue("topk", "1,50,100,200");
    boolean desc = Boolean.parseBoolean(cmd.getOptionValue("desc", "false"));
    // A non-numeric compute_count makes Integer.parseInt throw NumberFormatException before
    // RecallUtil is built.
    int computeCount = Integer.parseInt(cmd.getOptionValue("compute_count", String.valueOf(Constants.RECALL_VECTOR_COUNT)));

    // OdpsUtil is built with an empty settings map and is handed to computeRecall as its only
    // argument.
    OdpsUtil odpsUtil = new OdpsUtil(new HashMap<>());
    RecallUtil recallUtil = new RecallUtil(queryTable, queryPartition, groundTruthTable,
                                           groundTruthPartition, knnTable, knnPartition,
                                           computeCount, topk, desc);
    Map<Integer, Double> recalls = recallUtil.computeRecall(odpsUtil);
    // Each entry prints as key -> value, in whatever order the returned map iterates.
    recalls.forEach((k, v) -> System.out.printf("%s -> %s\n", k, v));
  }
}
