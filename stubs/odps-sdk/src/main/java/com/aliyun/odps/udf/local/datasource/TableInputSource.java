/*
 * Stand-in for the service SDK's local input from a warehouse table: the rows of the given
 * partitions (all when null), cut down to the given columns and constants. A table the current
 * local warehouse lacks is downloaded first.
 */
package com.aliyun.odps.udf.local.datasource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.local.common.ColumnOrConstant;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.local.common.utils.DownloadUtils;
import com.aliyun.odps.local.common.utils.LocalRunUtils;
import com.aliyun.odps.local.common.utils.PartitionUtils;
import com.aliyun.odps.local.common.utils.SchemaUtils;
import com.aliyun.odps.type.TypeInfo;

public class TableInputSource extends InputSource {

  private final List<ColumnOrConstant> columns;
  private final TypeInfo[] types;
  private final Iterator<File> files;
  private Iterator<Object[]> rows;

  public TableInputSource(String project, String table, String[] partitions, String[] columns)
      throws IOException, OdpsException {
    WareHouse wh = WareHouse.getInstance();
    PartitionSpec spec = partitions == null ? null : PartitionUtils.convert(partitions);
    if (!wh.existsTable(project, table)) {
      DownloadUtils.downloadTable(wh, project, table, spec);
    }
    TableMeta meta = wh.getTableMeta(project, table);
    this.columns = SchemaUtils.parseColumnConstant(columns, meta);
    types = new TypeInfo[meta.getCols().length];
    for (int i = 0; i < types.length; i++) {
      types[i] = meta.getCols()[i].getTypeInfo();
    }
    List<File> dataFiles = new ArrayList<>();
    if (meta.getPartitions() == null || meta.getPartitions().length == 0) {
      dataFiles.addAll(LocalRunUtils.listDataFiles(wh.getTableDir(project, table)));
    } else {
      for (Map.Entry<PartitionSpec, File> e : wh.getPartitionToPathMap(project, table).entrySet()) {
        if (spec == null || PartitionUtils.match(spec, e.getKey())) {
          dataFiles.addAll(LocalRunUtils.listDataFiles(e.getValue()));
        }
      }
    }
    files = dataFiles.iterator();
  }

  @Override
  public Object[] getNextRow() throws IOException {
    while (rows == null || !rows.hasNext()) {
      if (!files.hasNext()) {
        return null;
      }
      rows = DownloadUtils.readRows(files.next(), types).iterator();
    }
    Object[] row = rows.next();
    Object[] out = new Object[columns.size()];
    for (int i = 0; i < out.length; i++) {
      ColumnOrConstant c = columns.get(i);
      out[i] = c.isConstant() ? c.getConstantValue() : row[c.getColIndex()];
    }
    return out;
  }
}
