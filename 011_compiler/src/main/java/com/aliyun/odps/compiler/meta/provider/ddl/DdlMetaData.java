/*
 * Derives table statistics from a table's property map. Record count, file count and byte size are
 * parsed once in the constructor from the "record_num", "file_num" and "size" entries, and hasData
 * reports whether the byte size is positive. Column-level metadata is not provided.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.meta2.util.MetaUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DdlMetaData implements MetaData {

  private Map<String, String> parameters; // table property
  private long recordNumber;
  private long fileNumber;
  private long byteNumber;
  private List<StatisticCounterValue> counterValues;

  public DdlMetaData(Map<String, String> parameters) {
    // A null map is replaced by an empty one and leaves every count at 0.
    if (parameters == null) {
      this.parameters = new LinkedHashMap<String, String>();
    } else {
      this.parameters = parameters;
      String record_num = parameters.get("record_num");
      if (record_num != null && !record_num.isEmpty()) {
        // Long.parseLong throws NumberFormatException for a non-numeric value here and for
        // "file_num" and "size" below.
        recordNumber = Long.parseLong(record_num);
      }
      
      String file_num = parameters.get("file_num");
      if (file_num != null && !file_num.isEmpty()) {
        fileNumber = Long.parseLong(file_num);
      }
      
      // External-store tables start at -1 bytes, so hasData stays false unless a positive "size"
      // follows; e.g. size "0" keeps -1, size "1024" gives 1024.
      if ("true".equals(parameters.get(MetaUtil.IS_EXSTORE))) {
        byteNumber = -1;
      }
      
      String byteNumberStr = parameters.get("size");
      if (byteNumberStr != null && !byteNumberStr.isEmpty()) {
        Long bytes = Long.parseLong(byteNumberStr);
        if (bytes > 0) {
          byteNumber = bytes;
        }
      }
    }
  }

  @Override
  public List<ColumnMetaData> getColumnMetaDatas(Iterable<String> column) {
    return Collections.emptyList();
  }

  public Long getRecordNumber() {
    return recordNumber;
  }

  public Long getFileNumber() {
    return fileNumber;
  }

  @Override
  public Long getByteNumber() {
    return byteNumber;
  }

  @Override
  public Boolean hasData() {
    return byteNumber > 0;
  }

  public ColumnMetaData getColumnMetaData(String column) {
    return null;
  }
}
