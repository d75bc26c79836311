/*
 * Writes one RecordSchema object as a single row into an ODPS table through the DataHub streaming
 * client, in a partition named after the object's vin. The writer method sets up a static ODPS
 * connection on first use and checks that the table exists. It then creates the vin partition and
 * sets up a static DataHub client on first use. findSchemaMap turns the object's fields into a
 * lower-case-name-to-string map by reflection, and getRecord and setField convert those strings
 * into typed columns. existTable shares the same lazily created connection.
 */
package com.brarolix.hkr.bigdata.intest.writer;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.datahub.DatahubClient;
import com.aliyun.odps.datahub.DatahubRecordPack;
import com.aliyun.odps.datahub.DatahubWriter;
import com.brarolix.hkr.bigdata.intest.domain.RecordSchema;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataHubWriter {
    private static final Logger logger = LoggerFactory.getLogger(DataHubWriter.class);

    /**
     * Shared by every instance; whichever of writer or existTable runs first creates it.
     */
    private static Odps odps = null;
    /**
     * Created on the first writer call with a non-null vin, after shard loading has finished, and
     * reused by later calls.
     */
    private static DatahubClient client = null;
    /**
     * Parses DATETIME column values written as year-month-day hour:minute:second in 24-hour form.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns without writing when the table is missing or vin is null, logging only at debug
     * level; ODPS, IO and reflection errors reach the caller.
     */
    public void writer(RecordSchema schema) throws OdpsException, IOException, IllegalArgumentException, IllegalAccessException {

        //初始化操作，获取odps连接
        if(null == odps) {
            Account account = new AliyunAccount("YOUR_ACCESS_ID","YOUR_ACCESS_KEY");
            odps = new Odps(account);
            odps.setDefaultProject("hkrgo_car_db11");
            odps.setEndpoint("http://service.odps.aliyun.com/api");
        }

        //判断表是否存在
        if(false == odps.tables().exists("data_db11_reach")) {
            logger.debug("table is not exist," + "please go to check");
            logger.debug(schema.toString());
            return;
        }

        Table table = odps.tables().get("data_db11_reach");
        //判断vin是否存在并第进行分区插入操作
        if(null != schema.getVin()) {
            // The true flag makes this succeed when the partition already exists, so repeated vins
            // are allowed.
            table.createPartition(new PartitionSpec("pt="+schema.getVin()),true);

            //获取datahub的连接
            if(null == client) {
                client = new DatahubClient(odps, "hkrgo_car_db11", "data_db11_reach", "http://dh.odps.aliyun.com");
                // Loads one shard and blocks until loading completes, before any writer is opened
                // on it.
                client.loadShard(1L);
                client.waitForShardLoad();
            }
            DatahubWriter writer = client.openDatahubWriter(0L);

            // Columns come from the stream schema, so their names, not the table's, are matched
            // against the field map.
            TableSchema ts = client.getStreamSchema();
            DatahubRecordPack pack = new DatahubRecordPack(ts);
            Record record=null;

            Map<String, String> schemaMap = findSchemaMap(schema);

            record = getRecord(schemaMap,ts);

            pack.append(record);

            // Writes to the same vin partition created above; the returned pack id is only logged.
            String packId = writer.write(new PartitionSpec("pt="+schema.getVin()),pack).getPackId();

            logger.debug("record append to the pack: " + packId);

            pack.clear();

        } else {
            logger.debug("vin is null , not partition insert into");
        }
    }

    // Builds a record for the stream schema, looking up each column by its lower-case name
    private Record getRecord(Map<String, String> schemaMap, TableSchema ts) {
        Record record;
        record = new ArrayRecord(ts.getColumns().toArray(new Column[]{}));
        String keyValue = "";
        String fornatValue = "";
        for(int i = 0; i<ts.getColumns().size() ;i++ ) {
            Column tmpColumn = ts.getColumn(i);
            keyValue = tmpColumn.getName();
            // Keys were lower-cased by findSchemaMap, so a column "VIN" matches a field "vin"; a
            // column with no matching field gets null and stays unset.
            fornatValue = schemaMap.get(keyValue.toLowerCase());
            setField(record,keyValue,fornatValue,tmpColumn.getType());
        }
        return  record;
    }

    /**
     * Reads only the fields declared on the object's runtime class, not inherited ones; null
     * fields map to "", which setField treats as unset. Two field names differing only in case
     * collapse into one key, and the later one wins.
     */
    private Map<String, String> findSchemaMap(RecordSchema schema) throws IllegalArgumentException, IllegalAccessException {

        Map<String,String> map = new HashMap<>();

        Class tmpschema = schema.getClass();
        Field[] tmpfs = tmpschema.getDeclaredFields();

        for(int i = 0 ;i<tmpfs.length;i++) {
            Field tmpfield = tmpfs[i];
            // Lets private fields be read.
            tmpfield.setAccessible(true);
            if(null != tmpfield.get(schema)){
                map.put(tmpfield.getName().toLowerCase(),tmpfield.get(schema).toString());
            } else{
                map.put(tmpfield.getName().toLowerCase(),"");
            }
        }
        return map;
    }

    private void setField(Record record, String key, String value, OdpsType odpsType) {
        // An empty or null value leaves the column unset; a malformed number such as "12.5" for
        // BIGINT throws NumberFormatException and aborts the write.
        if(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
            switch(odpsType) {
                case STRING:
                    record.setString(key, value);
                    break;
                case BIGINT:
                    record.setBigint(key, Long.parseLong(value));
                    break;
                case DATETIME:
                    if(dateFormat != null) {
                        try {
                            record.setDatetime(key, dateFormat.parse(value));
                        } catch (ParseException e) {
                            // An unparsable date is logged and the column left unset, unlike
                            // numeric types, which throw.
                            logger.error("OdpsWriter parse date error. Date value = "+ value, e);
                        }
                    }
                    break;
                case DOUBLE:
                    record.setDouble(key, Double.parseDouble(value));
                    break;
                case BOOLEAN:
                    // Only "true" or "false" in any case sets a value; "1" or "yes" leaves the
                    // column unset.
                    if(StringUtils.equalsIgnoreCase(value, "true")) {
                        record.setBoolean(key, Boolean.valueOf(true));
                    } else if(StringUtils.equalsIgnoreCase(value, "false")) {
                        record.setBoolean(key, Boolean.valueOf(false));
                    }
                    break;
                case DECIMAL:
                    record.setDecimal(key, new BigDecimal(value));
                    break;
                default:
                    // A non-empty value for any other column type aborts the whole write.
                    throw new RuntimeException("Unknown column type: " + odpsType);
            }

        }
    }


    /**
     * Returns false both when the table is absent and when the check throws OdpsException, so
     * callers cannot tell the two apart.
     */
    public boolean existTable(String tableName) {
        boolean flag = false;
        if(null == odps) {
            Account account = new AliyunAccount("YOUR_ACCESS_ID","YOUR_ACCESS_KEY");
            odps = new Odps(account);
            odps.setDefaultProject("hkrgo_car_db11");
            odps.setEndpoint("http://service.odps.aliyun.com/api");
        }
        try {
            flag = odps.tables().exists(tableName);
        } catch (OdpsException e) {
            logger.warn("this is the odps exception");
            e.printStackTrace();
        }
        return flag;
    }
}
