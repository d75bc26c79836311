/*
 * Gives column statistics for one table by delegating to an injected MetaHiveClient. The project
 * and table are set first through setters, and colMappings can redirect a requested column name to
 * another name before the lookup.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaServiceStatRouter implements StatRouter {

  private String projectName;
  private String tableName;
  /**
   * Keys are requested column names and values are the names actually sent to the client; an
   * unmapped name is used as is.
   */
  private Map<String , String> colMappings = new HashMap<String, String>();
  private static final Log LOG = LogFactory.getLog(MetaServiceStatRouter.class);
  /**
   * Always META_SERVICE for this router; transient, so it is skipped by Java serialization like
   * the client.
   */
  private transient Type type = Type.META_SERVICE;
  /**
   * Filled by Guice field injection, or set with setClient; getColumnMetaData needs it non-null.
   */
  @Inject
  private transient MetaHiveClient client;

  public MetaServiceStatRouter() {
  }

  @Override
  public Type getType() {
    return type;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public MetaHiveClient getClient() {
    return client;
  }

  public void setClient(MetaHiveClient client) {
    this.client = client;
  }

  public Map<String, String> getColMappings() {
    return colMappings;
  }

  public void setColMappings(Map<String, String> colMappings) {
    this.colMappings = colMappings;
  }

  @Override
  public ColumnMetaData getColumnMetaData(String colName) {
    LOG.info("MetaServiceStatRouter.getColumnMetaData: " + colName);
    // 如果表中有一个值在colMappings中，那么使用colMappings中这行对应的值
    String realColName = colMappings.containsKey(colName) ? colMappings.get(colName) : colName;
    List<ColumnMetaData> cmds = client.getTableStatistics(projectName, tableName, ImmutableList.of(realColName));
    // Only one column is requested, so only the first entry counts; a null list, an empty list or
    // a null first entry all give null.
    if (cmds != null && cmds.size() > 0 && cmds.get(0) != null) {
      return cmds.get(0);
    }
    return null;
  }
}
