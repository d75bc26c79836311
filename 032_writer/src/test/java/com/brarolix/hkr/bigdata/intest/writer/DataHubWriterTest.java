/*
 * Writes RecordSchema samples with DataHubWriter into a table of a warehouse folder named by the
 * odps.local.warehouse system property, then reads them back with the ODPS SDK. Before the table
 * exists, existTable reports false. The test then creates the table with the record's columns, an
 * extra battery column and a string partition column pt. A write then lands in the partition named
 * after the record's vin, and a record with a null vin leaves neither a second partition nor a
 * second row.
 */
package com.brarolix.hkr.bigdata.intest.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.brarolix.hkr.bigdata.intest.domain.RecordSchema;

import java.text.SimpleDateFormat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataHubWriterTest {

    /**
     * One folder serves the whole class, so newFolder("warehouse") can be called only once in it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesRecordIntoVinPartition() throws Exception {
        System.setProperty("odps.local.warehouse", tmp.newFolder("warehouse").getPath());
        DataHubWriter writer = new DataHubWriter();
        RecordSchema sample = new RecordSchema("LVIN0001", "2026-12-12 15:00:00", 88.5, 1234L, true);
        // No table yet: the call only logs.
        writer.writer(sample);
        assertFalse(writer.existTable("data_db11_reach"));

        Odps odps = new Odps(new AliyunAccount("id", "key"));
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("vin", OdpsType.STRING));
        // Column names are lower case because the writer matches each field's lower-cased name, so
        // collectTime becomes collecttime.
        schema.addColumn(new Column("collecttime", OdpsType.DATETIME));
        schema.addColumn(new Column("speed", OdpsType.DOUBLE));
        schema.addColumn(new Column("mileage", OdpsType.BIGINT));
        schema.addColumn(new Column("charging", OdpsType.BOOLEAN));
        // RecordSchema has no battery field, so this column is left unset and reads back as null.
        schema.addColumn(new Column("battery", OdpsType.DECIMAL));
        schema.addPartitionColumn(new Column("pt", OdpsType.STRING));
        // The project and table names must be the ones the writer uses; existTable above checks
        // the same table name.
        odps.tables().create("hkrgo_car_db11", "data_db11_reach", schema);

        writer.writer(sample);
        writer.writer(new RecordSchema(null, "2026-12-12 15:00:01", 1.0, 1L, false));

        Table table = odps.tables().get("hkrgo_car_db11", "data_db11_reach");
        assertEquals(1, table.getPartitions().size());
        RecordReader reader = table.read(new PartitionSpec("pt=LVIN0001"), null, 10);
        Record r = reader.read();
        assertEquals("LVIN0001", r.getString("vin"));
        // The text is parsed with the same pattern in the default time zone, the form the record's
        // date string must take.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 15:00:00"), r.getDatetime("collecttime"));
        assertEquals(88.5, r.getDouble("speed"), 0);
        assertEquals(Long.valueOf(1234), r.getBigint("mileage"));
        assertEquals(Boolean.TRUE, r.getBoolean("charging"));
        assertNull(r.get("battery"));
        // The partition holds exactly one row: the null-vin record did not land here.
        assertNull(reader.read());
    }
}
