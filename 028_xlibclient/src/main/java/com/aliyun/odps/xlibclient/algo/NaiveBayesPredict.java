/*
 * Turns a map of NaiveBayes prediction settings into script text through an anonymous
 * ParamGenerator. initParam seeds defaults, isList marks the string-list keys, and initTemplate
 * produces one line that loads the model and a second that runs predict on it. The public parse
 * and generate simply delegate to the generator.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;

public class NaiveBayesPredict {
  private static final String INPUT_TABLE_NAME = "inputTableName";
  private static final String MODEL = "model";
  private static final String OUTPUT_TABLE_NAME = "outputTableName";
  private static final String INPUT_PARTITIONS = "inputPartitions";
  private static final String APPEND_COL_NAMES = "appendColNames";
  private static final String OUTPUT_PARTITION = "outputPartition";
  private ParamGenerator paramGenerator = null;

  public NaiveBayesPredict(Map<String, String> algoParams) {
    paramGenerator = new ParamGenerator(algoParams) {
      public void initTemplate() {
        StringBuilder sb = new StringBuilder();
        String split = ", ";
        String newline = "\n";

        // The loaded model is assigned to the script variable model, and the predict call refers
        // to it by appending the MODEL constant unformatted. The key name and the variable name
        // are therefore the same string and must stay in step.
        sb.append("model = Classification.NaiveBayes.loadModel(");
        sb.append(StringFormatter.quote(StringFormatter.combine(MODEL)));
        sb.append(")");
        sb.append(newline);
        sb.append("Classification.NaiveBayes.predict(");
        sb.append(StringFormatter.quote(StringFormatter.combine(INPUT_TABLE_NAME)));
        sb.append(split);
        sb.append(MODEL);
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(OUTPUT_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.combine(INPUT_PARTITIONS));
        sb.append(split);
        sb.append(StringFormatter.combine(APPEND_COL_NAMES));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(OUTPUT_PARTITION)));
        sb.append(")");
        template = sb.toString();
      }

      // Only appendColNames and inputPartitions are lists; every other key, output partition
      // included, is a single value.
      public ListProperty isList(String key) {
        if (key.equals(APPEND_COL_NAMES) ||
            key.equals(INPUT_PARTITIONS)) {
          return ListProperty.LIST_STRING;
        }
        return ListProperty.LIST_NONE;
      }

      public void initParam() {
        algoParams.put(INPUT_TABLE_NAME, "");
        algoParams.put(MODEL, "");
        algoParams.put(OUTPUT_TABLE_NAME, "");
        algoParams.put(APPEND_COL_NAMES, "None");
        algoParams.put(INPUT_PARTITIONS, "None");
        algoParams.put(OUTPUT_PARTITION, "None");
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
