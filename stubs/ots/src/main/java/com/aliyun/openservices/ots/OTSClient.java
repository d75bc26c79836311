// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls. The
// table store service can't be had: single rows are put, read and deleted in local files
// (model.LocalRows); the other calls are not served.
package com.aliyun.openservices.ots;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.ots.internal.datachannel.BulkExportDataBlockReader;
import com.aliyun.openservices.ots.internal.datachannel.BulkImportDataBlockWriter;
import com.aliyun.openservices.ots.model.MultiDeleteRowItem;
import com.aliyun.openservices.ots.model.MultiGetRowItem;
import com.aliyun.openservices.ots.model.MultiPutRowItem;
import com.aliyun.openservices.ots.model.PartitionKeyType;
import com.aliyun.openservices.ots.model.PartitionKeyValue;
import com.aliyun.openservices.ots.model.PartitionSchema;
import com.aliyun.openservices.ots.model.PrimaryKeyValue;
import com.aliyun.openservices.ots.model.RangeRowQueryCriteria;
import com.aliyun.openservices.ots.model.LocalRows;
import com.aliyun.openservices.ots.model.Row;
import com.aliyun.openservices.ots.model.RowChange;
import com.aliyun.openservices.ots.model.RowDeleteChange;
import com.aliyun.openservices.ots.model.RowListing;
import com.aliyun.openservices.ots.model.RowOperationStatus;
import com.aliyun.openservices.ots.model.RowPutChange;
import com.aliyun.openservices.ots.model.SingleRowQueryCriteria;
import com.aliyun.openservices.ots.model.TableMeta;
import com.aliyun.openservices.ots.model.datachannel.DataTransferStatus;
import com.aliyun.openservices.ots.model.datachannel.DataTransferType;
import com.aliyun.openservices.ots.model.datachannel.PartitionDescriptor;
import com.aliyun.openservices.ots.model.datachannel.TablePartitionDescriptor;
import java.util.Collection;
import java.util.List;

public class OTSClient implements OTS {
  private final String instance;

  public OTSClient(String endpoint, String accessId, String accessKey, String instanceName) {
    // Unlike the SDK client, which signs requests with the access id and key and sends them to the
    // endpoint, this one never uses the keys or opens a connection; the instance name (or the
    // endpoint when it is null) only names the local folder of rows.
    this.instance = (instanceName != null ? instanceName : endpoint).replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private static RuntimeException notServed() {
    return new UnsupportedOperationException("not served by the local table store stand-in");
  }

  @Override
  public Row getRow(SingleRowQueryCriteria criteria, String transactionId) {
    // The transaction id is ignored here and in putRow and deleteRow, where the SDK sends it with
    // the request; each call reads the table's file again.
    return new LocalRows(instance, criteria.getTableName()).get(criteria);
  }

  @Override
  public void putRow(String tableName, RowPutChange rowPutChange, String transactionId) {
    new LocalRows(instance, tableName).put(rowPutChange);
  }

  @Override
  public void deleteRow(String tableName, RowDeleteChange rowDeleteChange, String transactionId) {
    new LocalRows(instance, tableName).delete(rowDeleteChange);
  }

  @Override
  public void createTableGroupEx(String tableGroupName, PartitionSchema partitionSchema) {
    // This call and every call below throw UnsupportedOperationException at once, where the SDK
    // would send the request to the service.
    throw notServed();
  }

  @Override
  public void createTableGroup(String tableGroupName, PartitionKeyType partitionKeyType) {
    throw notServed();
  }

  @Override
  public List<String> listTableGroups() {
    throw notServed();
  }

  @Override
  public void deleteTableGroup(String tableGroupName) {
    throw notServed();
  }

  @Override
  public void createTable(TableMeta tableMeta) {
    throw notServed();
  }

  @Override
  public void createTableEx(TableMeta tableMeta, PartitionSchema partitionSchema) {
    throw notServed();
  }

  @Override
  public TableMeta getTableMeta(String tableName) {
    throw notServed();
  }

  @Override
  public List<String> listTables() {
    throw notServed();
  }

  @Override
  public void deleteTable(String tableName) {
    throw notServed();
  }

  @Override
  public String startTransaction(String tableName, PartitionKeyValue partitionKeyValue) {
    throw notServed();
  }

  @Override
  public String startTransaction(String tableName, List<PrimaryKeyValue> primaryKeyList) {
    throw notServed();
  }

  @Override
  public void commitTransaction(String transactionId) {
    throw notServed();
  }

  @Override
  public void abortTransaction(String transactionId) {
    throw notServed();
  }

  @Override
  public List<Row> getRowsByRange(RangeRowQueryCriteria criteria, String transactionId) {
    throw notServed();
  }

  @Override
  public RowListing getRowsByRange(RangeRowQueryCriteria criteria, String transactionId, String certificate) {
    throw notServed();
  }

  @Override
  public List<MultiGetRowItem> multiGetRow(List<SingleRowQueryCriteria> criteriaList) {
    throw notServed();
  }

  @Override
  public List<RowOperationStatus> multiDeleteRow(List<MultiDeleteRowItem> items) {
    throw notServed();
  }

  @Override
  public List<RowOperationStatus> multiPutRow(List<MultiPutRowItem> items) {
    throw notServed();
  }

  @Override
  public void batchModifyRow(String transactionId, Collection<RowChange> rowChanges, String tableName) {
    throw notServed();
  }

  @Override
  public TablePartitionDescriptor getPartitions(String tableName) {
    throw notServed();
  }

  @Override
  public String openSession(String tableName, PartitionDescriptor partition, DataTransferType type) {
    throw notServed();
  }

  @Override
  public void closeSession(String tableName, String sessionId, String a) {
    throw notServed();
  }

  @Override
  public void destroySession(String tableName, String sessionId, String a) {
    throw notServed();
  }

  @Override
  public DataTransferStatus getSessionStatus(String tableName, String sessionId, String a) {
    throw notServed();
  }

  @Override
  public void bulkImportData(String tableName, String a, String b, BulkImportDataBlockWriter writer) {
    throw notServed();
  }

  @Override
  public void bulkImportData(String tableName, String a, String b, byte[] bytes) {
    throw notServed();
  }

  @Override
  public BulkExportDataBlockReader bulkExportData(String tableName, String a, String b, String c) {
    throw notServed();
  }
}
