/*
 * Command-line tool that reads a delimited text file line by line, runs each line's context, user
 * and item columns through a FeatureGenerator built from an fg.json config, and writes one output
 * line per input line. Setup happens once: options are parsed, the config's input names become
 * STRING columns whose positions are kept in inputMap, and feature names and sequence sub-feature
 * mappings are collected from the config's features array. Each line then fills a Record by those
 * positions, calls genFeatureStr, and appends the Common.NormOutput result after the kept raw
 * columns. Input keys that match no column are gathered across all lines and printed at the end.
 */
package com.taobao.fg_on_odps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.taobao.gen_feature.FeatureGenerator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class Test {
    public static void main(String[] args)
            throws Exception {

        // Only -f, -i and -o are required; without them usage is printed and the process exits
        // with status 1. The sequence path is used only when the -seq value contains "true".
        Options options = new Options();
        options.addOption(new Option("f", "fg_path", true, "fg.json path"));
        options.addOption(new Option("i", "input_path", true, "input path"));
        options.addOption(new Option("o", "output_path", true, "output data path"));
        options.addOption(new Option("d", "is_debug", false,
                "whether in debug mode, the program will pause so that could be debugged with intellij"));
        options.addOption(new Option("cs", "column_separator", true,
                "separator between columns in input data"));
        options.addOption(new Option("rs", "rtp_separator", true,
                "separator between rtp_columns for output data"));
        options.addOption(new Option("ufid", "user_fea_id", true,
                "user feature column id"));
        options.addOption(new Option("cfid", "ctxt_fea_id", true,
                "context feature column id"));
        options.addOption(new Option("ifid", "item_fea_id", true,
                "item feature column id"));
        options.addOption(new Option("ks", "keep_ids", true,
                "kept column ids, default to keep all columns except user_fea, ctxt_fea, item_fea"));
        options.addOption(new Option("seq", "have_sequence_feature", true,
                "false"));

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (!cmd.hasOption("f") || !cmd.hasOption("i") || !cmd.hasOption("o")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("EasyrecProcessor", options);
            System.out.println();
            System.exit(1);
        }

        String fgPath = cmd.getOptionValue("f");
        String inputPath = cmd.getOptionValue("i");
        String outPath = cmd.getOptionValue("o");
        // String.split treats this value as a regular expression, so a separator such as "|" must
        // be escaped.
        String column_separator = ";";
        String have_sequence_feature = cmd.getOptionValue("seq");
        if (cmd.hasOption("cs")) {
            column_separator = cmd.getOptionValue("cs");
        }
        System.out.println("column separator = " + column_separator);
        String separator = ",";
        // Defaults to the single control character with code 0x1D; the fg config can replace both
        // this and separator further down.
        String multi_val_sep = String.valueOf(Character.toChars(0x1D));
        System.out.println("fg.json = " + fgPath);
        System.out.println("input = " + inputPath);
        System.out.println("output = " + outPath);
        String rtp_separator = ";";
        if (cmd.hasOption("rs")) {
            rtp_separator = cmd.getOptionValue("rs");
        }
        System.out.println("rtp_separator = " + rtp_separator);


        // Blocks until a line is read from stdin, so a debugger can attach before any work starts.
        if (cmd.hasOption("d")) {
            System.out.println("Press Enter to continue:");
            System.in.read();
        }

        // parse args
        int[] keep_cols = null;
        if (cmd.hasOption("ks")) {
            String ks = cmd.getOptionValue("ks");
            System.out.println("keep cols: " + ks);
            if (!ks.equals("")) {
                String[] ks_toks = ks.split(",");
                keep_cols = new int[ks_toks.length];
                for (int i = 0; i < ks_toks.length; ++i) {
                    keep_cols[i] = Integer.parseInt(ks_toks[i]);
                }
            } else {
                keep_cols = new int[0];
            }
        }
        // Indices are zero-based. A missing -ufid becomes cfid + 1 and a missing -ifid becomes
        // ufid + 1: -cfid 2 alone gives 2, 3, 4, and no flags give 3, 4, 5.
        int cfid = 3;
        int ufid = 4;
        int ifid = 5;
        if (cmd.hasOption("cfid")) {
            cfid = Integer.parseInt(cmd.getOptionValue("cfid"));
        }
        if (cmd.hasOption("ufid")) {
            ufid = Integer.parseInt(cmd.getOptionValue("ufid"));
        } else {
            ufid = cfid + 1;
        }

        if (cmd.hasOption("ifid")) {
            ifid = Integer.parseInt(cmd.getOptionValue("ifid"));
        } else {
            ifid = ufid + 1;
        }
        System.out.println("context feature column index: " + cfid);
        System.out.println("user feature column index: " + ufid);
        System.out.println("item feature column index: " + ifid);

        // prepare FG, init column
        HashSet<String> inputSet = new HashSet<String>();
        Common.getGroupInput(fgPath, inputSet, null);
        Column[] columns = new Column[inputSet.size()];
        HashMap<String, Integer> inputMap = new HashMap<String, Integer>();
        int colId = 0;
        // Column ids follow HashSet iteration order, so rows must be filled through inputMap, not
        // by assumed positions. Names containing "sequence" keep the token after the first colon;
        // others turn each colon into "__", e.g. "user:age" becomes "user__age".
        for (String key : inputSet) {
            if (key.indexOf("sequence") >= 0) {
                key = key.split(":")[1];
            } else {
                key = key.replace(":", "__");
            }
            inputMap.put(key, colId);
            columns[colId++] = new Column(key, OdpsType.STRING);
        }

        // init fg
        FeatureGenerator fg = new FeatureGenerator(fgPath, columns);
        System.out.println("init fg done");
        JSONObject fgObj = Common.readFgConfig(fgPath);
        if (fgObj.containsKey("separator")) {
            separator = fgObj.getString("separator");
        }
        if (fgObj.containsKey("multi_val_sep")) {
            multi_val_sep = fgObj.getString("multi_val_sep");
        }
        System.out.println("separator = " + separator + " multi_val_sep = " + multi_val_sep);

        List<String> reserveColNames = new ArrayList<String>();
        Common.getReserveColNames(fgPath, reserveColNames);
        JSONArray features = fgObj.getJSONArray("features");
        ArrayList<String> featureNames = new ArrayList<String>();
        ArrayList<ArrayList<String>> subFeatureToFatherFeature = new ArrayList<ArrayList<String>>();
        HashMap<String, String> subSeqFeatureToSeqDelim = new HashMap<String, String>();
        // A plain feature adds its feature_name. A sequence group adds parent sequence_name + "__"
        // + sub name per sub-feature, maps it to the group's sequence_delim, and records a [child,
        // parent] pair per position: sequence "clk", length 2, sub-feature "cate" gives parent
        // "clk__cate" with children "clk_0_cate" and "clk_1_cate".
        for (int i = 0; i < features.size(); ++i) {
            JSONObject feature = features.getJSONObject(i);
            String name = feature.getString("feature_name");
            if (name != null) {
                featureNames.add(name);
            } else {
                String seqname = feature.getString("sequence_name") ;
                if (seqname != null) {
                    Integer seqlen = feature.getInteger("sequence_length");
                    String seq_delim = feature.getString("sequence_delim");
                    JSONArray feaarray =  feature.getJSONArray("features");

                    for (int j = 0; j < feaarray.size(); j++) {
                        JSONObject fea = feaarray.getJSONObject(j);
                        String seqfeaname = fea.getString("feature_name");
                        String father_seqfeaname = seqname + "__" + seqfeaname;
                        subSeqFeatureToSeqDelim.put(father_seqfeaname, seq_delim);
                        featureNames.add(father_seqfeaname);
                        for (int k = 0; k < seqlen; k++) {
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

        Map<String, String> defaultFeaMap = new HashMap<String, String>();
        Common.getDefaultResult(fgPath, defaultFeaMap);

        System.out.println("raw feature file: " + inputPath);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(inputPath)
        ));
        System.out.println("output file: " + outPath);
        PrintWriter writer = new PrintWriter(outPath);
        HashSet<String> unUsedInputs = new HashSet<String>();
        String rawInput = null;
        while ((rawInput = bufferedReader.readLine()) != null) {
            HashMap<String, String> fgInMap = new HashMap<String, String>();
            // The -1 limit keeps trailing empty fields, so every column index stays valid. Even on
            // the sequence path the line needs more than cfid fields, because the context column
            // is read first.
            String[] colVals = rawInput.split(column_separator, -1);
            String context_feature = colVals[cfid];
            // On the sequence path the whole raw line becomes one value under
            // "opt_content_long_seq" and the user and item columns are not parsed; otherwise
            // Common.buildInput expands each feature column into fgInMap.
            if (have_sequence_feature != null && have_sequence_feature.indexOf("true") >= 0) {
                String sequence_feature = "";
                sequence_feature = rawInput;
                fgInMap.put("opt_content_long_seq", sequence_feature);
            } else {
                Common.buildInput(context_feature, "context", fgInMap, separator, multi_val_sep);

                String user_feature = colVals[ufid];
                Common.buildInput(user_feature, "user", fgInMap, separator, multi_val_sep);
                String item_feature = colVals[ifid];
                Common.buildInput(item_feature, "item", fgInMap, separator, multi_val_sep);

            }

            // init fg input
            Record tmpInput = new ArrayRecord(columns);
            for (String key : fgInMap.keySet()) {
                if (!inputMap.containsKey(key)) {
                    unUsedInputs.add(key);
                    continue;
                }
                int tmpColId = inputMap.get(key);
                tmpInput.set(tmpColId, fgInMap.get(key));
            }

            //process fg
            String fgOutMapStr = null;
            // A generator exception prints the failing input and ends the whole run, so later
            // lines are not processed.
            try {
                fgOutMapStr = fg.genFeatureStr(tmpInput);
            } catch (Exception e) {
                System.err.println("error with fg : " + fgInMap.toString());
                System.err.println("error with fg : " + e.toString());
                System.err.println("error with fg : " + e.getStackTrace());
                return;
            }

            //result
            ArrayList<String> output = new ArrayList<String>();


            // Raw columns come first in their original order and the feature string is always
            // last; a 7-column line with default ids outputs columns 0, 1, 2, 6, then the
            // features.
            if (keep_cols == null) {
                for (int cid = 0; cid < colVals.length; ++cid) {
                    if (cid == ufid || cid == ifid || cid == cfid) {
                        continue;
                    }
                    output.add(colVals[cid]);
                }
            } else {
                for (int cid : keep_cols) {
                    output.add(colVals[cid]);
                }
            }
            output.add(Common.NormOutput(fgOutMapStr, featureNames, defaultFeaMap, subFeatureToFatherFeature, subSeqFeatureToSeqDelim));
            writer.println(String.join(rtp_separator, output));

        }
        writer.close();
        System.out.println("unUsed Inputs:");
        System.out.println(unUsedInputs);
        System.out.println("Generate features done, save to " + outPath);
    }




}
