/*
 * Generates a Python training script that converts the independent table into a temporary sparse
 * matrix table. It calls Regression.GradBoostRegTree.trainSparse with that matrix, the dependent
 * table and column, the model table and the tuning settings, and drops the matrix in a finally
 * block. An anonymous ParamGenerator subclass holds the template, the list typing of keys and the
 * defaults, all referring to the same key constants. parse and generate only delegate to it.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;
import java.util.UUID;

public class GradBoostRegTreeTrain {
  private static final String INDEPENDENT_TABLE_NAME = "independentTableName";
  private static final String INDEPENDENT_TABLE_SELECTED_COL_INDEX = "independentTableSelectedColIndex";
  private static final String DEPENDENT_TABLE_NAME = "dependentTableName";
  private static final String DEPENDENT_COL_NAME = "dependentColName";
  private static final String MODEL_TABLE_NAME = "modelTableName";
  private static final String DEPENDENT_PARTITIONS = "dependentPartitions";
  private static final String TREE_DEPTH = "treeDepth";
  private static final String TREES_NUM = "treesNum";
  private static final String LEARNING_RATE = "learningRate";
  private static final String MIN_SAMPLE_LEAF = "minSampleLeaf";
  private static final String COL_TYPES = "colTypes";

  /**
   * Key for the generated temporary matrix name, filled in by initParam rather than by the caller.
   */
  private static final String TEMP_MATRIX_NAME = "_matrix_";

  private ParamGenerator paramGenerator = null;

  public GradBoostRegTreeTrain(Map<String, String> algoParams) {
    paramGenerator = new ParamGenerator(algoParams) {
      @Override
      public void initTemplate() {
        StringBuilder sb = new StringBuilder();
        String split = ", ";
        String newline = "\n";
        String space = "    ";
        // try/finally makes Table.drop run on the temporary matrix whether conversion or training
        // succeeds or raises.
        sb.append("try:");
        sb.append(newline);
        sb.append(space);
        sb.append("DataConvert.tableToSparseMatrix(");
        sb.append(StringFormatter.quote(StringFormatter.combine(INDEPENDENT_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(TEMP_MATRIX_NAME)));
        sb.append(split);
        sb.append(StringFormatter.combine(INDEPENDENT_TABLE_SELECTED_COL_INDEX));
        sb.append(")");
        sb.append(newline);

        sb.append(space);
        // The trainSparse arguments are positional, so the order of these appends fixes which
        // value fills which argument of the generated call.
        sb.append("Regression.GradBoostRegTree.trainSparse(");
        sb.append(StringFormatter.quote(StringFormatter.combine(TEMP_MATRIX_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(DEPENDENT_TABLE_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(DEPENDENT_COL_NAME)));
        sb.append(split);
        sb.append(StringFormatter.quote(StringFormatter.combine(MODEL_TABLE_NAME)));
        sb.append(split);
        // From here on, values are appended without StringFormatter.quote, so defaults such as
        // None, 5, 100, 0.1, 2 and True are written unwrapped.
        sb.append(StringFormatter.combine(DEPENDENT_PARTITIONS));
        sb.append(split);
        sb.append(StringFormatter.combine(TREE_DEPTH));
        sb.append(split);
        sb.append(StringFormatter.combine(TREES_NUM));
        sb.append(split);
        sb.append(StringFormatter.combine(LEARNING_RATE));
        sb.append(split);
        sb.append(StringFormatter.combine(MIN_SAMPLE_LEAF));
        sb.append(split);
        sb.append(StringFormatter.combine(COL_TYPES));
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
        // Dependent partitions are a string list, while column types and selected column indexes
        // are integer lists. Any other key is LIST_NONE.
        if (key.equals(DEPENDENT_PARTITIONS)) {
          return ListProperty.LIST_STRING;
        }
        if (key.equals(COL_TYPES) || key.equals(INDEPENDENT_TABLE_SELECTED_COL_INDEX)) {
          return ListProperty.LIST_INT;
        }
        return ListProperty.LIST_NONE;
      }

      @Override
      public void initParam() {
        // Table and column names default to empty strings, and the selected column index defaults
        // to None.
        algoParams.put(INDEPENDENT_TABLE_NAME, "");
        algoParams.put(INDEPENDENT_TABLE_SELECTED_COL_INDEX, "None");
        algoParams.put(DEPENDENT_TABLE_NAME, "");
        algoParams.put(DEPENDENT_COL_NAME, "");
        algoParams.put(MODEL_TABLE_NAME, "");

        algoParams.put(DEPENDENT_PARTITIONS, "None");
        // Training defaults: partitions None, depth 5, 100 trees, learning rate 0.1, minimum leaf
        // sample 2 and colTypes True.
        algoParams.put(TREE_DEPTH, "5");
        algoParams.put(TREES_NUM, "100");
        algoParams.put(LEARNING_RATE, "0.1");
        algoParams.put(MIN_SAMPLE_LEAF, "2");
        algoParams.put(COL_TYPES, "True");

        // A fresh UUID without its dashes gives temp_ plus 32 hex digits, so each initParam call
        // names a different matrix table.
        String tmp_matrix = "temp_" + UUID.randomUUID().toString().replace("-", "");

        algoParams.put(TEMP_MATRIX_NAME, tmp_matrix);
      }

    };
  }

  /**
   * Any AlgoParamErrorException comes from ParamGenerator.parse, since this only delegates.
   */
  public void parse() throws AlgoParamErrorException {
    paramGenerator.parse();
  }

  public String generate() {
    return paramGenerator.generate();
  }

}
