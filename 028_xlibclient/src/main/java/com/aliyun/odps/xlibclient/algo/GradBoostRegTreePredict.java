/*
 * Generates a Python script that loads a model through Regression.GradBoostRegTree.loadModel and
 * converts the input table into a temporary sparse matrix table. It predicts from that matrix into
 * the output table and drops the matrix table in a finally block. The anonymous ParamGenerator
 * subclass supplies the script template, which key is an integer list, and the default parameter
 * values. parse and generate simply delegate to it.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;
import java.util.UUID;

public class GradBoostRegTreePredict {
  private static final String INPUT_TABLE_NAME = "inputTableName";
  private static final String INPUT_TABLE_SELECTED_COL_INDEX = "inputTableSelectedColIndex";
  private static final String MODEL = "model";
  private static final String OUTPUT_TABLE_NAME = "outputTableName";
  private static final String OUTPUT_PARTITION = "outputPartition";

  private ParamGenerator paramGenerator = null;

  /**
   * Key under which initParam stores the generated temporary matrix table name, so the template
   * references it like any other parameter.
   */
  private static final String TEMP_MATRIX_NAME = "_matrix_";

  public GradBoostRegTreePredict(Map<String, String> algoParams) {
    paramGenerator = new ParamGenerator(algoParams) {
      @Override
      public void initTemplate() {
        StringBuilder sb = new StringBuilder();
        String split = ", ";
        String newline = "\n";
        String space = "    ";
        // try/finally makes Table.drop remove the temporary matrix even when loading, conversion
        // or prediction raises.
        sb.append("try:");
        sb.append(newline);
        sb.append(space);
        sb.append("model = Regression.GradBoostRegTree.loadModel(");
        sb.append(StringFormatter.quote(StringFormatter.combine(MODEL)));
        sb.append(")");
        sb.append(newline);

        sb.append(space);
        sb.append("DataConvert.tableToSparseMatrix(");
        sb.append(StringFormatter.quote(StringFormatter.combine(INPUT_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(TEMP_MATRIX_NAME)));
        sb.append(split);
        // The selected column index is appended without StringFormatter.quote, unlike the table
        // names, so its None default or integer list is not wrapped.
        sb.append(StringFormatter.combine(INPUT_TABLE_SELECTED_COL_INDEX));
        sb.append(")");
        sb.append(newline);

        sb.append(space);
        sb.append("Regression.GradBoostRegTree.predictSparse(");
        sb.append(StringFormatter.quote(StringFormatter.combine(TEMP_MATRIX_NAME)));
        sb.append(split);
        sb.append("model");
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(OUTPUT_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(OUTPUT_PARTITION)));
        sb.append(")");
        sb.append(newline);

        sb.append("finally:");
        sb.append(newline);
        sb.append(space);
        sb.append("Table.drop(");
        sb.append(StringFormatter.quote(StringFormatter.combine(TEMP_MATRIX_NAME)));
        sb.append(")");
        
        template = sb.toString();
      }

      @Override
      public ListProperty isList(String key) {
        // Only the column index key is LIST_INT; every other key is LIST_NONE.
        if (key.equals(INPUT_TABLE_SELECTED_COL_INDEX)) {
          return ListProperty.LIST_INT;
        }
        return ListProperty.LIST_NONE;
      }

      @Override
      public void initParam() {
        // The input table, model and output table default to empty strings, while the partition
        // and column index default to None.
        algoParams.put(INPUT_TABLE_NAME, "");
        algoParams.put(MODEL, "");
        algoParams.put(OUTPUT_TABLE_NAME, "");

        algoParams.put(OUTPUT_PARTITION, "None");
        algoParams.put(INPUT_TABLE_SELECTED_COL_INDEX, "None");
        // Every call draws a new random UUID. With its four dashes removed it leaves 32 hex digits
        // after temp_, so the matrix name differs between runs.
        String tmp_matrix = "temp_" + UUID.randomUUID().toString().replace("-", "");
        algoParams.put(TEMP_MATRIX_NAME, tmp_matrix);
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
