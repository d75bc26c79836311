/*
 * Reads a square table of per-class counts and answers per-class counts and scores from it. The
 * first table row holds a JSON object in the mapping column, which is parsed into mapping and
 * sizes a square Matrix. Each later row carries a class label in column 1, followed by one count
 * per mapping entry. Each count and score method first calls load(), whose table reading runs only
 * while the inherited loaded flag is false. Labels are resolved through classIndex, which is
 * filled only while data rows are read.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;
import com.aliyun.odps.xlibclient.tools.TableReader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfusionMatrix extends Model {
  private TableReader tableReader;
  private Map<String, String> mapping;
  /**
   * Maps each label to the position of its data row (the first data row is 0), which is the matrix
   * column index; the mapping's own order plays no part.
   */
  private Map<String, Integer> classIndex = new HashMap<String, Integer>();
  private Matrix matrix;

  private static final String COL_MAPPING = "mapping";
  private static final String COL_LABEL = "label";

  public ConfusionMatrix(String tableName, String partition, Odps odps) {
    super(odps);
    tableReader = new TableReader(tableName, partition);
  }

  public ConfusionMatrix(String tableName, Odps odps) {
    super(odps);
    tableReader = new TableReader(tableName, "");
  }

  public ConfusionMatrix(String tableName, String endpoint, String accessId, String accessKey,
                    String project) {
    super(endpoint, accessId, accessKey, project);
    tableReader = new TableReader(tableName, "");
  }

  public ConfusionMatrix(String tableName, String partition, String endpoint, String accessId,
                    String accessKey, String project) {
    super(endpoint, accessId, accessKey, project);
    tableReader = new TableReader(tableName, partition);
  }

  /**
   * Unlike the count and score methods this does not call load(); matrix is assigned only during
   * loading, so a loading method must run first, and the same holds for size and toString.
   */
  public long[][] get() {
    return matrix.get();
  }

  public int size() {
    return matrix.size();
  }

  /**
   * Does no loading either; an unknown label, or any label before load, raises
   * ModelBadDataSchemaException.
   */
  public int getClassIndex(String cls) throws ModelBadDataSchemaException {
    Integer idx = classIndex.get(cls);
    if (idx == null) {
      throw new ModelBadDataSchemaException("class not found:"+cls);
    }
    return idx.intValue();
  }

  private String getMappingStr() {
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> entry : mapping.entrySet()) {
      sb.append(entry.getKey());
      sb.append(":");
      sb.append(entry.getValue());
      sb.append("\n");
    }
    return sb.toString();
  }

  public long truePositives(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    return matrix.get(idx, idx);
  }

  public long trueNegatives(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    return matrix.get_exclude(idx, idx);
  }

  public long falsePositives(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    return matrix.sum_row(idx) - matrix.get(idx, idx);
  }

  public long falseNegatives(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    return matrix.sum_col(idx) - matrix.get(idx, idx);
  }

  public long positives(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    return matrix.sum_col(idx);
  }

  public long negatives(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    return matrix.sum_col_exclude(idx);
  }

  public double precision(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    // Diagonal over the row sum as a double: diagonal 3 and row sum 4 give 0.75, and a zero row
    // sum yields NaN or Infinity rather than an exception.
    return ((double)matrix.get(idx, idx)) / matrix.sum_row(idx);
  }

  public double recall(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    // Diagonal over the column sum: diagonal 3 and column sum 6 give 0.5.
    return ((double)matrix.get(idx, idx)) / matrix.sum_col(idx);
  }

  public double f1(String cls) throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    int idx = getClassIndex(cls);
    // Equals the harmonic mean of precision and recall: with diagonal 3, row sum 4 and column sum
    // 6 this is 6.0 / 10 = 0.6, the same as 2 * 0.75 * 0.5 / 1.25.
    return 2.0 * matrix.get(idx, idx) / (matrix.sum_row(idx) + matrix.sum_col(idx));
  }

  public Map<String, String> getMapping() throws ModelBadDataSchemaException, ModelInternalErrorException {
    load();
    return mapping;
  }

  @Override
  public String toString() {
    return matrix.toString();
  }

  private void load() throws ModelInternalErrorException, ModelBadDataSchemaException {
    // init() runs on every call; only the table reading below is skipped once loaded is set.
    init();
    if (loaded) return;

    // check table schema
    OdpsTable table = tableReader.create();
    checkSchema(table);

    // read data
    OdpsTableReader reader = tableReader.open();
    readData(reader);
    tableReader.close();

    loaded = true;
  }

  private void checkSchema(OdpsTable table) throws ModelBadDataSchemaException {
    List<Column> columns = table.getColumns();
    // Only the first two columns are checked, by type and by case-insensitive name; the width of
    // each row is enforced later in readData.
    if (columns.get(0).getType() != OdpsType.STRING) {
      throw new ModelBadDataSchemaException("Found confusion matrix column is not STRING, column index:0");
    }
    if (!columns.get(0).getName().equalsIgnoreCase(COL_MAPPING)) {
      throw new ModelBadDataSchemaException("Found confusion matrix column name:"+columns.get(0).getName()
          +", but should be:"+COL_MAPPING);
    }

    if (columns.get(1).getType() != OdpsType.STRING) {
      throw new ModelBadDataSchemaException("Found confusion matrix column is not STRING, column index:1");
    }
    if (!columns.get(1).getName().equalsIgnoreCase(COL_LABEL)) {
      throw new ModelBadDataSchemaException("Found confusion matrix column name:"+columns.get(1).getName()
          +", but should be:"+COL_LABEL);
    }
  }

  private void readData(OdpsTableReader reader) throws ModelInternalErrorException, ModelBadDataSchemaException {
    // Row 0 is the mapping row and row i >= 1 becomes data row i-1; any exception inside,
    // including a ModelBadDataSchemaException from a bad data row, is rethrown as
    // ModelInternalErrorException with the same message.
    for (int i = 0; i < tableReader.getTotalSize(); i++) {
      try {
        List records = reader.next();
        if (i == 0) {
          readMapping(records);
        } else {
          readData(records, i-1);
        }
      } catch (Exception e) {
        e.printStackTrace();
        throw new ModelInternalErrorException(e.getMessage());
      }
    }
  }

  private void checkMapping(String labelKey, int colIdx) throws ModelBadDataSchemaException {
    if (!mapping.containsKey(labelKey)) {
      throw new ModelBadDataSchemaException(labelKey+" doesn't find in mapping, mapping is : "+getMappingStr());
    }
    classIndex.put(labelKey, colIdx);
  }

  private void readData(List records, int index) throws ModelBadDataSchemaException {
    // Each data row must hold the mapping and label cells plus one count per mapping entry: with
    // two classes, 2 + 2 = 4 cells.
    if (records.size() != 2 + mapping.size()) {
      throw new ModelBadDataSchemaException("Error record size :"+
          records.size()+", should be:"+(2+mapping.size()));
    }
    // The label must be a mapping key and is bound to this row's position, so the third table row
    // (index 1) gives its label column 1.
    checkMapping(records.get(1).toString(), index);
    for (int i = 0; i < mapping.size(); i++) {
      try {
        Object val = records.get(i+2);
        if (val == null) {
          throw new ModelBadDataSchemaException("Found null value at [" + (index+1) + "," + i + "]");
        }
        // Cell i+2 goes to matrix row i in this row's column, so each table row fills one matrix
        // column: with two classes, index 1 sets [0][1] and [1][1].
        matrix.set(i, index, Long.valueOf(val.toString()));
      } catch (NumberFormatException e) {
        throw new ModelBadDataSchemaException("Error schema at row "+(index+1)+",details:"+e.getMessage());
      }
    }
  }

  private void readMapping(List records) {
    Object rec = records.get(0);
    // A null mapping cell yields an empty mapping and leaves matrix unset; every later data row is
    // then rejected, since no label can be a key of an empty mapping.
    if (rec == null ) {
      mapping = new HashMap<String, String>();
    } else {
      Gson gson = new com.google.gson.Gson();
      java.lang.reflect.Type stringStringMap = new TypeToken<Map<String, String>>() {}
          .getType();
      // The JSON must be an object of string keys to string values; its entry count fixes the
      // matrix size and the expected row width.
      mapping = gson.fromJson(rec.toString(), stringStringMap);
      matrix = new Matrix(new long[mapping.size()][mapping.size()], mapping.size());
    }
  }
}
