/*
 * Turns a map of NaiveBayes training settings into one train call through an anonymous
 * ParamGenerator. The generator receives defaults from initParam, list kinds from isList and the
 * call layout from initTemplate. parse and generate just pass through to it.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;

public class NaiveBayesTrain {
  private static final String INPUT_TABLE_NAME = "inputTableName";
  private static final String FEATURE_COL_NAMES = "featureColNames";
  private static final String LABEL_COL_NAME = "labelColName";
  private static final String MODEL_TABLE_NAME = "modelTableName";
  private static final String INPUT_PARTITIONS = "inputPartitions";
  private static final String CATEGORY_COL_NAMES = "categoryColNames";
  private ParamGenerator paramGenerator = null;

  public NaiveBayesTrain(Map<String, String> algoParams) {
    paramGenerator = new ParamGenerator(algoParams) {
      public void initTemplate() {
        StringBuilder sb = new StringBuilder();
        String split = ", ";

        // Values are placed by position. The table, label and model names are quoted, while the
        // feature, partition and category lists are emitted through combine without quotes.
        sb.append("Classification.NaiveBayes.train(");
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
        sb.append(StringFormatter.combine(CATEGORY_COL_NAMES));
        sb.append(")");
        template = sb.toString();
      }

      // Three keys are string lists, and nothing in this algorithm is an integer list.
      public ListProperty isList(String key) {
        if (key.equals(FEATURE_COL_NAMES) ||
            key.equals(INPUT_PARTITIONS) ||
            key.equals(CATEGORY_COL_NAMES)) {
          return ListProperty.LIST_STRING;
        }
        return ListProperty.LIST_NONE;
      }

      // Required keys start empty, while partitions and category columns default to the text None.
      public void initParam() {
        algoParams.put(INPUT_TABLE_NAME, "");
        algoParams.put(FEATURE_COL_NAMES, "");
        algoParams.put(LABEL_COL_NAME, "");
        algoParams.put(MODEL_TABLE_NAME, "");
        algoParams.put(INPUT_PARTITIONS, "None");
        algoParams.put(CATEGORY_COL_NAMES, "None");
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
