// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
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

public interface OTS {
  void createTableGroupEx(String tableGroupName, PartitionSchema partitionSchema) throws OTSException, ClientException;

  void createTableGroup(String tableGroupName, PartitionKeyType partitionKeyType) throws OTSException, ClientException;

  List<String> listTableGroups() throws OTSException, ClientException;

  void deleteTableGroup(String tableGroupName) throws OTSException, ClientException;

  void createTable(TableMeta tableMeta) throws OTSException, ClientException;

  void createTableEx(TableMeta tableMeta, PartitionSchema partitionSchema) throws OTSException, ClientException;

  TableMeta getTableMeta(String tableName) throws OTSException, ClientException;

  List<String> listTables() throws OTSException, ClientException;

  void deleteTable(String tableName) throws OTSException, ClientException;

  String startTransaction(String tableName, PartitionKeyValue partitionKeyValue) throws OTSException, ClientException;

  String startTransaction(String tableName, List<PrimaryKeyValue> primaryKeyList) throws OTSException, ClientException;

  void commitTransaction(String transactionId) throws OTSException, ClientException;

  void abortTransaction(String transactionId) throws OTSException, ClientException;

  Row getRow(SingleRowQueryCriteria criteria, String transactionId) throws OTSException, ClientException;

  List<Row> getRowsByRange(RangeRowQueryCriteria criteria, String transactionId) throws OTSException, ClientException;

  RowListing getRowsByRange(RangeRowQueryCriteria criteria, String transactionId, String certificate) throws OTSException, ClientException;

  List<MultiGetRowItem> multiGetRow(List<SingleRowQueryCriteria> criteriaList) throws OTSException, ClientException;

  void putRow(String tableName, RowPutChange rowPutChange, String transactionId) throws OTSException, ClientException;

  void deleteRow(String tableName, RowDeleteChange rowDeleteChange, String transactionId) throws OTSException, ClientException;

  List<RowOperationStatus> multiDeleteRow(List<MultiDeleteRowItem> items) throws OTSException, ClientException;

  List<RowOperationStatus> multiPutRow(List<MultiPutRowItem> items) throws OTSException, ClientException;

  void batchModifyRow(String transactionId, Collection<RowChange> rowChanges, String tableName) throws OTSException, ClientException;

  TablePartitionDescriptor getPartitions(String tableName) throws OTSException, ClientException;

  String openSession(String tableName, PartitionDescriptor partition, DataTransferType type) throws OTSException, ClientException;

  void closeSession(String tableName, String sessionId, String a) throws OTSException, ClientException;

  void destroySession(String tableName, String sessionId, String a) throws OTSException, ClientException;

  DataTransferStatus getSessionStatus(String tableName, String sessionId, String a) throws OTSException, ClientException;

  void bulkImportData(String tableName, String a, String b, BulkImportDataBlockWriter writer) throws OTSException, ClientException;

  void bulkImportData(String tableName, String a, String b, byte[] bytes) throws OTSException, ClientException;

  BulkExportDataBlockReader bulkExportData(String tableName, String a, String b, String c) throws OTSException, ClientException;
}
