/*
 * Helpers for merging results: one concatenates two arrays of any element type into a new array,
 * the other builds a TableMeta that keeps only those input columns and partition columns named in
 * an output schema, in that schema's order.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.merge;

import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.Column;
import com.aliyun.odps.local.common.TableMeta;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeUtils {
  /**
   * A null array counts as empty, and null is returned only when both are null; lengths 2 and 3
   * give a length-5 array with arr2[0] at index 2.
   */
  public static <T> T[] mergeArrays(T[] arr1, T[] arr2) {
    if (arr1 == null && arr2 == null) {
      return null;
    }

    // The result takes arr1's component type whenever arr1 is present, so arr2's elements must be
    // storable in it or the copy throws ArrayStoreException.
    Class<T> type = arr1 != null ? (Class<T>) arr1.getClass().getComponentType() :
        (Class<T>) arr2.getClass().getComponentType();

    int len1 = arr1 == null ? 0 : arr1.length;
    int len2 = arr2 == null ? 0 : arr2.length;

    T[] ret = (T[]) Array.newInstance(type, len1 + len2);

    for (int i = 0; i < len1; ++i) {
      ret[i] = arr1[i];
    }
    for (int i = 0; i < len2; ++i) {
      ret[i + len1] = arr2[i];
    }
    return ret;
  }

  public static TableMeta constructTableMeta(TableMeta inputMeta, SchemaProtos.Schema outputSchema) {
    Map<String, Column> columnMap = new HashMap<>();
    if (inputMeta.getCols() != null) {
      Arrays.stream(inputMeta.getCols()).forEach(col -> {
        columnMap.put(col.getName(), col);
      });
    }

    Map<String, Column> partitionMap = new HashMap<>();
    if (inputMeta.getPartitions() != null) {
      Arrays.stream(inputMeta.getPartitions()).forEach(part ->{
        partitionMap.put(part.getName(), part);
      });
    }

    List<Column> outputCols = new ArrayList<>();
    List<Column> outputParts = new ArrayList<>();
    // A name found in both maps goes to both lists, names found in neither are skipped, and among
    // duplicate input names the later column wins.
    for (SchemaProtos.Schema.Columns col : outputSchema.getColumnsList()) {
      String colName = col.getReference().getName();
      if (columnMap.get(colName) != null) {
        outputCols.add(columnMap.get(colName));
      }
      if (partitionMap.get(colName) != null) {
        outputParts.add(partitionMap.get(colName));
      }
    }

    // An empty selection yields null rather than a zero-length array.
    Column[] cols = null;
    if (!outputCols.isEmpty()) {
      cols = new Column[outputCols.size()];
      outputCols.toArray(cols);
    }

    Column[] parts = null;
    if (!outputParts.isEmpty()) {
      parts = new Column[outputParts.size()];
      outputParts.toArray(parts);
    }
    return new TableMeta(inputMeta.getProjName(), inputMeta.getTableName(), cols, parts);
  }
}
