/*
 * Runs an upload session against a local warehouse folder: it creates a partitioned table, writes
 * blocks through two sessions built from the same settings map, then commits and reads the
 * partition back. The map is shared state: the first session records its upload id under
 * resume-upload-id so the second one reattaches, and resume-block-id is set before complete. The
 * expected rows show that the block written in scan mode is left out of the committed data.
 */
package com.aliyun.odps.ship.upload;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.data.RecordWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TunnelUploadSessionTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static void write(RecordWriter writer, TableSchema schema, Object... values) throws Exception {
        // Values follow the schema's column order, id then name; the partition column ds is not
        // among them.
        Record r = new ArrayRecord(schema);
        r.set(values);
        writer.write(r);
    }

    @Test
    public void uploadTwoBlocksAndCommit() throws Exception {
        // Points odps.local.warehouse at a temporary folder that the class rule deletes after the
        // tests.
        System.setProperty("odps.local.warehouse", tmp.newFolder("warehouse").getPath());
        Odps odps = new Odps(new AliyunAccount("id", "key"));
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("id", OdpsType.BIGINT));
        schema.addColumn(new Column("name", OdpsType.STRING));
        schema.addPartitionColumn(new Column("ds", OdpsType.STRING));
        odps.tables().create("ship", "items", schema);
        odps.tables().get("ship", "items").createPartition(new PartitionSpec("ds=1"));

        Map<String, String> ctx = new HashMap<>();
        ctx.put("id", "id");
        ctx.put("key", "key");
        ctx.put("project", "ship");
        ctx.put("table", "items");
        ctx.put("partition-spec", "ds=1");
        TunnelUploadSession session = new TunnelUploadSession(ctx);
        // The constructor writes its upload id back into ctx, which is what this assertion checks.
        assertEquals(session.getUploadId(), ctx.get("resume-upload-id"));
        RecordWriter block1 = session.getWriter(1);
        write(block1, session.getSchema(), 1L, "a");
        write(block1, session.getSchema(), 2L, "b");
        // Each block writer is closed before another session opens, so block 1 is finished when
        // the second session attaches.
        block1.close();

        // A second run reattaches through the id written back into the settings.
        TunnelUploadSession resumed = new TunnelUploadSession(ctx);
        assertEquals(session.getUploadId(), resumed.getUploadId());
        RecordWriter block2 = resumed.getWriter(2);
        write(block2, resumed.getSchema(), 3L, "c");
        block2.close();
        resumed.setScan(true);
        // Block 3 is written in scan mode, and its row must not appear when the partition is read
        // back.
        RecordWriter scan = resumed.getWriter(3);
        write(scan, resumed.getSchema(), 4L, "scanned only");
        scan.close();
        // Set in the shared map just before complete, with the value 2, matching the last block
        // written in normal mode.
        ctx.put("resume-block-id", "2");
        resumed.complete();

        RecordReader reader = odps.tables().get("ship", "items").read(new PartitionSpec("ds=1"), null, 100);
        List<String> rows = new ArrayList<>();
        for (Record r; (r = reader.read()) != null; ) {
            rows.add(r.getBigint("id") + r.getString("name"));
        }
        // The rows come back in block order, 1a and 2b from the first session and 3c from the
        // second, without the scanned row.
        assertEquals(Arrays.asList("1a", "2b", "3c"), rows);
    }
}
