/*
 * Stands in for the OTS table-store client with fixed, in-memory answers: almost every operation
 * either does nothing or returns null, and only getRow produces data. getRow reads the partition
 * key of the query and uses the nested RowOperator to build a Row whose columns depend on which
 * key prefix matched. RowOperator reaches Row's declared no-argument constructor and its addColumn
 * method by reflection and forces them accessible, so rows can be assembled without a server. No
 * state is kept between calls, so call order does not matter and writes never show up in later
 * reads.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.ots.OTS;
import com.aliyun.openservices.ots.OTSException;
import com.aliyun.openservices.ots.internal.datachannel.BulkExportDataBlockReader;
import com.aliyun.openservices.ots.internal.datachannel.BulkImportDataBlockWriter;
import com.aliyun.openservices.ots.model.ColumnValue;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

public class MockOTS implements OTS {
    /**
     * Table-group and table management calls accept their arguments and do nothing, so a create
     * followed by getTableMeta or listTables still yields null.
     */
    @Override
    public void createTableGroupEx(String tableGroupName, PartitionSchema partitionSchema) throws OTSException,
            ClientException {

    }

    @Override
    public void createTableGroup(String tableGroupName, PartitionKeyType partitionKeyType) throws OTSException,
            ClientException {

    }

    /**
     * Returns null rather than an empty list, so a caller must null-check before iterating;
     * getTableMeta and listTables below follow the same rule.
     */
    @Override
    public List<String> listTableGroups() throws OTSException, ClientException {
        return null;
    }

    @Override
    public void deleteTableGroup(String tableGroupName) throws OTSException, ClientException {

    }

    @Override
    public void createTable(TableMeta tableMeta) throws OTSException, ClientException {

    }

    @Override
    public void createTableEx(TableMeta tableMeta, PartitionSchema partitionSchema) throws
            OTSException, ClientException {

    }

    @Override
    public TableMeta getTableMeta(String tableName) throws OTSException, ClientException {
        return null;
    }

    @Override
    public List<String> listTables() throws OTSException, ClientException {
        return null;
    }

    @Override
    public void deleteTable(String tableName) throws OTSException, ClientException {

    }

    /**
     * Both startTransaction overloads return null as the transaction id, and commit and abort
     * ignore any id they are given, so a transaction flow runs end to end with no effect.
     */
    @Override
    public String startTransaction(String tableName, PartitionKeyValue partitionKeyValue) throws OTSException, ClientException {
        return null;
    }

    @Override
    public String startTransaction(String tableName, List<PrimaryKeyValue> primaryKeyList) throws OTSException, ClientException {
        return null;
    }

    @Override
    public void commitTransaction(String transactionId) throws OTSException, ClientException {

    }

    @Override
    public void abortTransaction(String transactionId) throws OTSException, ClientException {

    }

    /**
     * Ignores tableName and any requested columns; only the "PARTITION_KEY" entry of the query's
     * primary keys decides the result.
     */
    @Override
    public Row getRow(SingleRowQueryCriteria singleRowQueryCriteria, String tableName) throws OTSException, ClientException {
        // The lookup is by exact key name, so a query whose primary keys lack "PARTITION_KEY" gets
        // null here and the method returns null.
        PrimaryKeyValue cell_key = singleRowQueryCriteria.getPrimaryKeys().get("PARTITION_KEY");
        // Created before the key is tested, so every path that does not return null hands back
        // this operator's Row, even when no column is added.
        RowOperator oper = new RowOperator();

        // A missing partition key is the only case that returns null; any other key returns a Row,
        // which has no columns when neither prefix below matches.
        if (cell_key == null) {
            return null;
        } else {
            // Matching uses startsWith, so any suffix after the prefix takes the same branch; a
            // key such as "51332.project_list.projectA" gets one BASIC_CELL column holding the
            // empty JSON object "{}".
            if (cell_key.getValue().startsWith("51332.project_list.project")) {
                oper.addColumn("BASIC_CELL","{}");
            }else if(cell_key.getValue().startsWith("51815.system.config.default.cluster")){
                oper.addColumn("cluster_config", new String(Base64.getDecoder().decode("IHsKICAgICJBVC1FVDItREUzIjogewogICAgICAgICJOdXdhIjogIkFULUVUMi1ERTM6MTAyNDAiLAogICAgICAgICJQYW5ndVBhdGgiOiAiL3Byb2R1Y3QvYWxpeXVuL29kcHMvIiwKICAgICAgICAiU2V0dGluZ3MiOiB7CiAgICAgICAgICAgICJmdXhpX1Rhc2tJbnN0YW5jZUNvdW50TGltaXRQZXJNYWNoaW5lIjogIjEwMDAiLAogICAgICAgICAgICAiam9iX3N5c19mbGFnLmZ1eGlfQ2h1bmtTZXJ2ZXJMaXN0IjogInBhbmd1IiwKICAgICAgICAgICAgImpvYl9zeXNfZmxhZy5mdXhpX0VuYWJsZUpvYkZhaWxvdmVyIjogInRydWUiLAogICAgICAgICAgICAiam9iX3N5c19mbGFnLmZ1eGlfVGFza092ZXJTb2xkUGVyY2VudGFnZSI6ICIxMDAiLAogICAgICAgICAgICAiam9iX3Rhc2tfY2dyb3VwLkxvY2tCaW5hcnkiOiAidHJ1ZSIsCiAgICAgICAgICAgICJqb2JfdGFza19mbGFnLmZ1eGlfU3RhdGVGbG93SW50ZXJ2YWwiOiAiMTAwMDAwMCIsCiAgICAgICAgICAgICJrZGMuc2VydmljZS5wYXNzd29yZCI6ICJSb290QERFMDEwOSIsCiAgICAgICAgICAgICJvZHBzLmZpbmlzaC5yZXBsaWNhdGlvbi50aW1lLnRocmVzaG9sZCI6ICItMSIsCiAgICAgICAgICAgICJvZHBzLmdyYXBoLnZpcnR1YWwucmVzb3VyY2UiOiAiR3JhcGhJbnN0YW5jZToxIiwKICAgICAgICAgICAgIm9kcHMuaXNvbGF0aW9uLmdyYXBoLmVuYWJsZSI6ICJ0cnVlIiwKICAgICAgICAgICAgIm9kcHMuam9iLm91dHB1dC5hcHBuYW1lIjogIkJJR0ZJTEVfQVBQTkFNRSIsCiAgICAgICAgICAgICJvZHBzLmpvYi5vdXRwdXQucGFydG5hbWUiOiAiQklHRklMRV9QQVJUTkFNRSIsCiAgICAgICAgICAgICJvZHBzLmpvYi5zaHVmZmxlLm1heGNvcHkiOiAiMSIsCiAgICAgICAgICAgICJvZHBzLmpvYi5zaHVmZmxlLm1pbmNvcHkiOiAiMSIsCiAgICAgICAgICAgICJvZHBzLm1hcC5tYXguYXNzaWduLmNvdW50LmVhY2gubWFjaGluZSI6ICIxNSIsCiAgICAgICAgICAgICJvZHBzLnJlYWQucm91dGUuZGVmYXVsdC5hbGdvcml0aG0iOiAiV2FpdFRpbWVPdXRSb3V0ZSIsCiAgICAgICAgICAgICJvZHBzLnJlYWQucm91dGUucGFyYW1ldGVyIjogInt9IiwKICAgICAgICAgICAgIm9kcHMucmVkdWNlLm1heC5hc3NpZ24uY291bnQuZWFjaC5tYWNoaW5lIjogIjgiLAogICAgICAgICAgICAib2Rwcy5zaGFyZWRjYWNoZS5yZXBsaWNhIjogIjEwIiwKICAgICAgICAgICAgIm9kcHMuc3FsLmJhY2t1cGluc3RhbmNlLmVuYWJsZWQiOiAidHJ1ZSIsCiAgICAgICAgICAgICJvZHBzLnNxbC5jb21wcmVzcy5pbnRlcm1lZGlhdGUuY29kZWMiOiAiR3ppcCIsCiAgICAgICAgICAgICJvZHBzLnNxbC51c2UudGVtcGZpbGUuc2h1ZmZsZSI6ICJ0cnVlIn19LAogICAgImNsdXN0ZXJuYW1lIjogewogICAgICAgICJOdXdhIjogImNsdXN0ZXJuYW1lOjEwMjQwIiwKICAgICAgICAiUGFuZ3VQYXRoIjogIi9wcm9kdWN0L2FsaXl1bi9vZHBzLyIsCiAgICAgICAgIlNldHRpbmdzIjogewogICAgICAgICAgICAiam9iX3N5c19mbGFnLmZ1eGlfRW5hYmxlSm9iRmFpbG92ZXIiOiAidHJ1ZSIsCiAgICAgICAgICAgICJqb2JfdGFza19jZ3JvdXAuTG9ja0JpbmFyeSI6ICJ0cnVlIiwKICAgICAgICAgICAgImpvYl90YXNrX2ZsYWcuZnV4aV9TdGF0ZUZsb3dJbnRlcnZhbCI6ICIxMDAwMDAwIiwKICAgICAgICAgICAgImtkYy5zZXJ2aWNlLnBhc3N3b3JkIjogIlJvb3RAREUwMTA5IiwKICAgICAgICAgICAgIm9kcHMuZmluaXNoLnJlcGxpY2F0aW9uLnRpbWUudGhyZXNob2xkIjogIi0xIiwKICAgICAgICAgICAgIm9kcHMuZ3JhcGgudmlydHVhbC5yZXNvdXJjZSI6ICJHcmFwaEluc3RhbmNlOjEiLAogICAgICAgICAgICAib2Rwcy5pc29sYXRpb24uZ3JhcGguZW5hYmxlIjogInRydWUiLAogICAgICAgICAgICAib2Rwcy5qb2Iub3V0cHV0LmFwcG5hbWUiOiAiQklHRklMRV9BUFBOQU1FIiwKICAgICAgICAgICAgIm9kcHMuam9iLm91dHB1dC5wYXJ0bmFtZSI6ICJCSUdGSUxFX1BBUlROQU1FIiwKICAgICAgICAgICAgIm9kcHMubWFwLm1heC5hc3NpZ24uY291bnQuZWFjaC5tYWNoaW5lIjogIjE1IiwKICAgICAgICAgICAgIm9kcHMubXIudXNlLnRlbXBmaWxlLnNwaWxsIjogInRydWUiLAogICAgICAgICAgICAib2Rwcy5yZWFkLnJvdXRlLmRlZmF1bHQuYWxnb3JpdGhtIjogIldhaXRUaW1lT3V0Um91dGUiLAogICAgICAgICAgICAib2Rwcy5yZWFkLnJvdXRlLnBhcmFtZXRlciI6ICJ7fSIsCiAgICAgICAgICAgICJvZHBzLnJlZHVjZS5tYXguYXNzaWduLmNvdW50LmVhY2gubWFjaGluZSI6ICI4IiwKICAgICAgICAgICAgIm9kcHMuc2hhcmVkY2FjaGUucmVwbGljYSI6ICIxMCIsCiAgICAgICAgICAgICJvZHBzLnNxbC5iYWNrdXBpbnN0YW5jZS5lbmFibGVkIjogInRydWUiLAogICAgICAgICAgICAib2Rwcy5zcWwudXNlLnRlbXBmaWxlLnNodWZmbGUiOiAidHJ1ZSJ9fQogICB9")));
            }
        }
        // Returns the row filled above; if the reflective setup inside RowOperator failed, this is
        // null.
        return oper.getRow();
    }

    /**
     * Each instance owns one Row, filled by repeated addColumn calls and handed out by getRow; the
     * instance is used once per getRow call and is not shared.
     */
    static class RowOperator
    {
        /**
         * Kept as a raw Class, which is why the constructor lookup below needs an unchecked
         * suppression to be typed as Constructor<Row>.
         */
        @SuppressWarnings("rawtypes")
        Class rowClass = null;
        Row row = null;
        public RowOperator()
        {
            rowClass = Row.class;

            // Each reflection failure is only printed, not rethrown, leaving row or
            // addColumnMethod null so the caller sees a null Row instead of an exception.
            try {
                @SuppressWarnings("unchecked")
                Constructor<Row> cons = rowClass.getDeclaredConstructor();
                cons.setAccessible(true);
                row = cons.newInstance();
                // Resolved by exact parameter types String and ColumnValue; if Row has no such
                // declared method, NoSuchMethodException is caught below and addColumnMethod stays
                // null.
                addColumnMethod = rowClass.getDeclaredMethod("addColumn", String.class, ColumnValue.class);
                addColumnMethod.setAccessible(true);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch ( InvocationTargetException e ) {
                e.printStackTrace();
            }
        }

        /**
         * Set once in the constructor and reused for every addColumn call on this instance.
         */
        private Method addColumnMethod;
        /**
         * Wraps the value as a string ColumnValue and calls Row.addColumn reflectively; an
         * exception inside that call or an access error is printed and that column is left out.
         */
        public void addColumn(String key, String value) {
            try {
                addColumnMethod.invoke(row, key, ColumnValue.fromString(value));
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        public Row  getRow() {
            return row;
        }
    }

    /**
     * Range reads, multi-get and the write calls below keep nothing: puts and deletes are
     * discarded, and every method with a result returns null, so callers get no row listing,
     * per-item status or batch outcome.
     */
    @Override
    public List<Row> getRowsByRange(RangeRowQueryCriteria rangeRowQueryCriteria, String tableName) throws OTSException, ClientException {
        return null;
    }

    @Override
    public RowListing getRowsByRange(RangeRowQueryCriteria rangeRowQueryCriteria, String tableName, String certificate) throws OTSException, ClientException {
        return null;
    }

    @Override
    public List<MultiGetRowItem> multiGetRow(List<SingleRowQueryCriteria> srQueryCriteriaList) throws OTSException, ClientException {
        return null;
    }

    @Override
    public void putRow(String tableName, RowPutChange rowPutChange, String transactionId) throws OTSException, ClientException {

    }

    @Override
    public void deleteRow(String tableName, RowDeleteChange rowDeleteChange, String transactionId) throws OTSException, ClientException {

    }

    @Override
    public List<RowOperationStatus> multiDeleteRow(List<MultiDeleteRowItem> rowDeleteChangeList) throws OTSException, ClientException {
        return null;
    }

    @Override
    public List<RowOperationStatus> multiPutRow(List<MultiPutRowItem> rowPutChangeList) throws OTSException, ClientException {
        return null;
    }

    @Override
    public void batchModifyRow(String transactionId, Collection<RowChange> rowChangeCollection, String s) throws OTSException, ClientException {

    }

    /**
     * Partition and data-channel calls: openSession returns null as the session id, close and
     * destroy ignore the id, bulk import drops its data, and bulk export returns no reader.
     */
    @Override
    public TablePartitionDescriptor getPartitions(String tableName) throws OTSException, ClientException {
        return null;
    }

    @Override
    public String openSession(String tableName, PartitionDescriptor partitionDescriptor, DataTransferType dataTransferType) throws OTSException, ClientException {
        return null;
    }

    @Override
    public void closeSession(String tableName, String sessionId, String s) throws OTSException, ClientException {

    }

    @Override
    public void destroySession(String tableName, String sessionId, String s) throws OTSException, ClientException {

    }

    @Override
    public DataTransferStatus getSessionStatus(String tableName, String sessionId, String s) throws OTSException, ClientException {
        return null;
    }

    @Override
    public void bulkImportData(String tableName, String s, String s1, BulkImportDataBlockWriter bulkImportDataBlockWriter) throws OTSException, ClientException {

    }

    @Override
    public void bulkImportData(String tableName, String s, String s1, byte[] bytes) throws OTSException, ClientException {

    }

    @Override
    public BulkExportDataBlockReader bulkExportData(String tableName, String s, String s1, String s2) throws OTSException, ClientException {
        return null;
    }
}
