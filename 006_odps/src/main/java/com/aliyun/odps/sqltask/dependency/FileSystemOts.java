/*
 * Serves OTS single-row reads from rows loaded out of a local text file; getRow is the only method
 * overridden here.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.ots.OTSException;
import com.aliyun.openservices.ots.model.PrimaryKeyValue;
import com.aliyun.openservices.ots.model.Row;
import com.aliyun.openservices.ots.model.SingleRowQueryCriteria;

import java.util.Base64;
import java.util.Map;

public class FileSystemOts extends MockOTS {

  private final FileSystemOtsTable fileSystemOtsTable;

  public FileSystemOts(String filePath) {
    fileSystemOtsTable = new FileSystemOtsTable(filePath);
  }

  @Override
  public Row getRow(SingleRowQueryCriteria criteria, String txId)
      throws OTSException, ClientException {
    Map<String, PrimaryKeyValue> pts = criteria.getPrimaryKeys();
    Map<String, String> matchRow = null;
    for (Map<String, String> otsRow : fileSystemOtsTable.otsRows) {
      boolean rowMatch = true;
      for (Map.Entry<String, PrimaryKeyValue> pt : pts.entrySet()) {
        String pkv = pt.getValue().getValue();
        if (pkv.isEmpty()) {
          continue;
        }
        String key = pt.getKey();
        if (!otsRow.containsKey(key) || !otsRow.get(key).equals(pt.getValue().toString())) {
          rowMatch = false;
          break;
        }
      }
      if (rowMatch) {
        matchRow = otsRow;
        break;
      }
    }
    if (matchRow == null) {
      return null;
    }
    RowOperator rowOperator = new RowOperator();
    // Every requested column must exist in the matched row, or a RuntimeException names it. Each
    // value is Base64-decoded, and text that fails to decode is passed on unchanged after its
    // stack trace is printed.
    for (String col : criteria.getColumnNames()) {
      String value = matchRow.get(col);
      if (value == null) {
        throw new RuntimeException("Do not contains row " + col);
      }
      try {
        byte[] decode = Base64.getDecoder().decode(value);
        value = new String(decode);
      } catch (Exception t) {
        t.printStackTrace();
      }
      rowOperator.addColumn(col, value);
    }
    return rowOperator.getRow();
  }
}
