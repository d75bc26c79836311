/*
 * Turns a map of LinearSVM training settings into a single train call through an anonymous
 * ParamGenerator. initParam gives each key a default, isList tells the generator which keys carry
 * lists and of what element kind, and initTemplate fixes the argument order of the call. parse and
 * generate forward straight to that generator.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;

public class LinearSVMTrain {
  private static final String INPUT_TABLE_NAME = "inputTableName";
  private static final String FEATURE_COL_NAMES = "featureColNames";
  private static final String LABEL_COL_NAME = "labelColName";
  private static final String MODEL_TABLE_NAME = "modelTableName";
  private static final String INPUT_PARTITIONS = "inputPartitions";
  private static final String COST = "cost";
  private static final String EPSILON = "epsilon";
  private static final String POSITIVE_LABEL_VALUE = "positiveLabelValue";
  private static final String WEIGHT = "weight";
  private ParamGenerator paramGenerator = null;

  public LinearSVMTrain(Map<String, String> algoParams) {
    paramGenerator = new ParamGenerator(algoParams) {
      public void initTemplate() {
        StringBuilder sb = new StringBuilder();
        String split = ", ";

        // Arguments are placed by position, so reordering these appends changes which value lands
        // in which slot. The table, label, model and positive-label values are wrapped with quote,
        // while lists and numbers go through combine alone.
        sb.append("Classification.LinearSVM.train(");
        sb.append(StringFormatter.quote(StringFormatter.combine(INPUT_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.combine(FEATURE_COL_NAMES));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(LABEL_COL_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(MODEL_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.combine(INPUT_PARTITIONS));
        sb.append(split);
        sb.append(StringFormatter.combine(COST));
        sb.append(split);
        sb.append(StringFormatter.combine(EPSILON));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(POSITIVE_LABEL_VALUE)));
        sb.append(split);
        sb.append(StringFormatter.combine(WEIGHT));
        sb.append(")");
        template = sb.toString();
      }

      // Feature columns and partitions are string lists and weight is the only integer-list key.
      // Any other key, including cost and epsilon, is treated as a single value.
      public ListProperty isList(String key) {
        if (key.equals(FEATURE_COL_NAMES) ||
            key.equals(INPUT_PARTITIONS)) {
          return ListProperty.LIST_STRING;
        } else if (key.equals(WEIGHT)) {
          return ListProperty.LIST_INT;
        }
        return ListProperty.LIST_NONE;
      }

      // Defaults are cost 1, epsilon 0.001 and a two-entry weight list. The table, feature, label
      // and model keys start empty, and partitions and positive label start as None.
      public void initParam() {
        algoParams.put(INPUT_TABLE_NAME, "");
        algoParams.put(FEATURE_COL_NAMES, "");
        algoParams.put(LABEL_COL_NAME, "");
        algoParams.put(MODEL_TABLE_NAME, "");
        algoParams.put(INPUT_PARTITIONS, "None");
        algoParams.put(COST, "1");
        algoParams.put(EPSILON, "0.001");
        algoParams.put(POSITIVE_LABEL_VALUE, "None");
        algoParams.put(WEIGHT, "[1.0, 1.0]");
      }
    };
  }

  public void parse() throws AlgoParamErrorException {
    paramGenerator.parse();
  }

  public String generate() {
    return paramGenerator.generate();
  }
}
