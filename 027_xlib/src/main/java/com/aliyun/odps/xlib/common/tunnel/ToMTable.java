/*
 * Pulls a table into memory: it resolves the project and table, opens a tunnel download session on
 * the session's Odps client, maps the schema to column names and Java classes, reads every record
 * into an Object[] row, and builds an MTable from the three.
 */
package com.aliyun.odps.xlib.common.tunnel;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.session.OdpsSession;

import java.util.ArrayList;
import java.util.List;

/** Downloads a whole table, or one partition of it, through the table tunnel into an MTable. */
public class ToMTable {

    /** tableName may be "project.table"; partition is like "p1=a,p2=b", or null. */
    public static MTable download(String tableName, String partition) throws Exception {
        String project = OdpsSession.getPROJECT_NAME();
        String table = tableName;
        // Splits at the first dot, so a.b.c gives project a and table b.c.
        if (tableName.contains(".")) {
            project = tableName.substring(0, tableName.indexOf('.'));
            table = tableName.substring(tableName.indexOf('.') + 1);
        }
        TableTunnel tunnel = new TableTunnel(OdpsSession.getOdps());
        // An empty partition string counts as no partition.
        TableTunnel.DownloadSession session = partition == null || partition.isEmpty()
                ? tunnel.createDownloadSession(project, table)
                : tunnel.createDownloadSession(project, table, new PartitionSpec(partition));
        List<Column> cols = session.getSchema().getColumns();
        String[] names = new String[cols.size()];
        Class[] types = new Class[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).getName();
            types[i] = TypeConvert.odpsTypeToClass(cols.get(i).getType());
        }
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        // Reads the full record range, so every row is held in memory at once.
        RecordReader reader = session.openRecordReader(0, session.getRecordCount());
        Record r;
        while ((r = reader.read()) != null) {
            // Values come in schema order, matching names and types.
            rows.add(r.toArray());
        }
        reader.close();
        return new MTable(names, types, rows);
    }
}
