/*
 * Reads, writes and deletes rows of the OTS table named by the global flag odps_g_ots_tableName,
 * each under a given transaction id. Every row key has four parts: PARTITION_KEY and NAME come
 * from the MetaUtil.PrimaryKey, and TYPE and CATALOG are empty strings. Read, write and delete
 * build the key the same way, so they address the same row. readCell retries service and client
 * errors but rethrows not-found errors at once, while writes and deletes go through
 * FunctionUtils.retry with a count of 3.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.CellNotFoundException;
import com.aliyun.odps.sqltask.FunctionUtils;
import com.aliyun.odps.sqltask.MetaNotFoundException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.ServiceException;
import com.aliyun.openservices.ots.OTS;
import com.aliyun.openservices.ots.model.ColumnValue;
import com.aliyun.openservices.ots.model.PrimaryKeyValue;
import com.aliyun.openservices.ots.model.Row;
import com.aliyun.openservices.ots.model.RowDeleteChange;
import com.aliyun.openservices.ots.model.RowPutChange;
import com.aliyun.openservices.ots.model.SingleRowQueryCriteria;

import java.util.HashMap;
import java.util.Map;

public class MetaSystem{

  private final Context context;
  private final Logger logger;
  private OTS ots = null;

  private MetaSystem(OTS ots) {
    this.ots = ots;
    this.context = Context.getInstance();
    this.logger = DependencyProvider.getDependencyFactory().getLogger();
  }

  /**
   * Builds a new instance on each call, around the OTS client from the context's dependency
   * factory.
   */
  public static MetaSystem getInstance() {
    OTS ots = Context.getInstance().getDependencyFactory().getOTS();
    return new MetaSystem(ots);
  }

  public String readCell(MetaUtil.PrimaryKey pk, String columnName, String transactionId) {
    final int tryCount = 3;
    return readCell(pk, columnName, transactionId, tryCount);
  }

  /**
   * tried starts at 0 and an error is rethrown only once tried reaches tryCount, so up to tryCount
   * + 1 reads run. With the default of 3, the fourth failure in a row propagates, and each retry
   * follows a one-second pause. Not-found errors are logged as warnings and rethrown without a
   * retry. An interrupt during the pause is logged and the loop goes on.
   */
  public String readCell(MetaUtil.PrimaryKey pk, String columnName, String transactionId, int tryCount) {
    int tried = 0;
    do {
      try {
        return readCellInternal(pk, columnName, transactionId);
      } catch (CellNotFoundException | MetaNotFoundException e) {
        logger.warning(e.getMessage());
        throw e;
      } catch (ServiceException t) {
        if (tried >= tryCount) {
          throw t;
        }
        logger.logError(t.getErrorCode() + " " + t.getRequestId() + " " + t.getHostId() + " " + OdpsSqlTaskException.getStackTraceString(t));
        tried++;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
          logger.logError(OdpsSqlTaskException.debugString(ignored));
        }
      } catch (ClientException t) {
        if (tried >= tryCount) {
          throw t;
        }
        logger.logError(t.getErrorCode() + " " + OdpsSqlTaskException.getStackTraceString(t));
        tried++;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
          logger.logError(OdpsSqlTaskException.debugString(ignored));
        }
      }
    } while (true);
  }

  /**
   * A null row means the row key does not exist. Since only one column is requested, any column
   * count other than one means that cell is missing. The value is returned through
   * ColumnValue.toString.
   */
  public String readCellInternal(MetaUtil.PrimaryKey pk, String columnName, String transactionId) {
    Row row = readFromOts(pk, columnName, transactionId);
    if (row == null)
      throw new MetaNotFoundException("Row not found " + pk.getPartitionKey());

    if (row.getColumns().size() != 1)
      throw new CellNotFoundException("Cell notfound on " + pk.getPartitionKey() + " column:" + columnName);

    return row.getColumns().entrySet().iterator().next().getValue().toString();
  }

  /**
   * Sends a put that lists only this one attribute column.
   */
  public void writeCell(MetaUtil.PrimaryKey pk, String cellName, String content, String transactionId) {
    Map<String, String> columns = new HashMap<>();
    columns.put(cellName, content);

    writeToOts(pk, columns, transactionId);
  }

  private void writeToOts(MetaUtil.PrimaryKey pk, Map<String, String> columns, String transactionId) {
    String odps_g_ots_tableName = DependencyProvider.getDependencyFactory().getGlobalFlag().getStringValue("odps_g_ots_tableName");

    RowPutChange rowPutChange = new RowPutChange();
    rowPutChange.addPrimaryKey("PARTITION_KEY", PrimaryKeyValue.fromString(pk.getPartitionKey()));
    rowPutChange.addPrimaryKey("TYPE", PrimaryKeyValue.fromString(""));
    rowPutChange.addPrimaryKey("CATALOG", PrimaryKeyValue.fromString(""));
    rowPutChange.addPrimaryKey("NAME", PrimaryKeyValue.fromString(pk.getObjectName()));

    for (Map.Entry<String, String> entry : columns.entrySet()) {
      rowPutChange.addAttributeColumn(entry.getKey(), ColumnValue.fromString(entry.getValue()));
    }

    FunctionUtils.retry(() -> ots.putRow(odps_g_ots_tableName, rowPutChange, transactionId), 3, logger);
  }

  /**
   * The table-name flag is read on each call, so a changed name takes effect on the next request.
   */
  public Row readFromOts(MetaUtil.PrimaryKey pk, String columnName, String transactionId) {
    String odps_g_ots_tableName = DependencyProvider.getDependencyFactory().getGlobalFlag().getStringValue("odps_g_ots_tableName");

    SingleRowQueryCriteria query = new SingleRowQueryCriteria(odps_g_ots_tableName);
    query.addPrimaryKey("PARTITION_KEY", PrimaryKeyValue.fromString(pk.getPartitionKey()));
    query.addPrimaryKey("TYPE", PrimaryKeyValue.fromString(""));
    query.addPrimaryKey("CATALOG", PrimaryKeyValue.fromString(""));
    query.addPrimaryKey("NAME", PrimaryKeyValue.fromString(pk.getObjectName()));
    query.addColumnName(columnName);

    return ots.getRow(query, transactionId);
  }

  /**
   * deleteAllColumns makes this remove the whole row rather than a single cell.
   */
  public void deleteRow(MetaUtil.PrimaryKey pk, String transactionId) {
    String odps_g_ots_tableName = DependencyProvider.getDependencyFactory().getGlobalFlag().getStringValue("odps_g_ots_tableName");

    RowDeleteChange query = new RowDeleteChange();
    query.addPrimaryKey("PARTITION_KEY", PrimaryKeyValue.fromString(pk.getPartitionKey()));
    query.addPrimaryKey("TYPE", PrimaryKeyValue.fromString(""));
    query.addPrimaryKey("CATALOG", PrimaryKeyValue.fromString(""));
    query.addPrimaryKey("NAME", PrimaryKeyValue.fromString(pk.getObjectName()));
    query.deleteAllColumns();

    FunctionUtils.retry(() -> ots.deleteRow(odps_g_ots_tableName, query, transactionId), 3, logger);
  }


}
