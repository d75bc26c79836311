/*
 * Turns a map of LinearSVM prediction settings into script text through an anonymous
 * ParamGenerator. initParam gives every key a default, isList tells the generator which keys hold
 * string lists, and initTemplate builds a two-line template that loads a model and then predicts
 * with it. parse and generate only forward to that generator, so all checking and substitution
 * happen there.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;

public class LinearSVMPredict {
  private static final String INPUT_TABLE_NAME = "inputTableName";
  private static final String MODEL = "model";
  private static final String OUTPUT_TABLE_NAME = "outputTableName";
  private static final String INPUT_PARTITIONS = "inputPartitions";
  private static final String APPEND_COL_NAMES = "appendColNames";
  private static final String OUTPUT_PARTITION = "outputPartition";
  private ParamGenerator paramGenerator = null;

  public LinearSVMPredict(Map<String, String> algoParams) {
    paramGenerator = new ParamGenerator(algoParams) {
      public void initTemplate() {
        StringBuilder sb = new StringBuilder();
        String split = ", ";
        String newline = "\n";

        // The first line binds the loaded model to a script variable called model. The predict
        // line below passes that variable as the bare MODEL text rather than through combine, so
        // the MODEL key string also serves as the variable name; changing one changes the other.
        sb.append("model = Classification.LinearSVM.loadModel(");
        sb.append(StringFormatter.quote(StringFormatter.combine(MODEL)));
        sb.append(")");
        sb.append(newline);
        sb.append("Classification.LinearSVM.predict(");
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

      public ListProperty isList(String key) {
        if (key.equals(APPEND_COL_NAMES) ||
            key.equals(INPUT_PARTITIONS)) {
          return ListProperty.LIST_STRING;
        }
        return ListProperty.LIST_NONE;
      }

      // The table and model keys start as empty strings, and the optional partition and column
      // keys start as the text None.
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
