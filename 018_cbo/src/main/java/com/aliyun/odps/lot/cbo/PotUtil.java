/*
 * Loads a binary ExecutionPlan from a file and lists each operator that has a data source as its
 * table name and schema column names, one line each. As main shows, getPotPlan's result feeds
 * getTableScanSchema.
 */
package com.aliyun.odps.lot.cbo;

import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.calcite.linq4j.Ord;

/**
 * Util class for Pot.
 */
public class PotUtil {

    public static Pot.ExecutionPlan getPotPlan(String filePath) {
        // On an IOException only a message is printed and null is returned; getTableScanSchema
        // turns that null into an empty string.
        Pot.ExecutionPlan origin = null;
        try {
            InputStream in = new FileInputStream(filePath);
            origin = Pot.ExecutionPlan.newBuilder().mergeFrom(in).build();
        } catch (IOException e) {
            System.out.println("Get Pot exception");
        }
        return origin;
    }

    public static String getTableScanSchema(Pot.ExecutionPlan pot, boolean appendDS) {
        String tableScanColumns = "";
        if (pot == null) {
            return tableScanColumns;
        }
        StringBuilder builder = new StringBuilder();
        for (Pot.Task task : pot.getPot().getTasksList()) {
            for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
                if (operator.hasDataSource()) {
                    DataSourceProtos.DataSource dataSource = operator.getDataSource();
                    int count = 0;
                    builder.append(dataSource.getTableScan().getTable()).append("(");
                    // Ord.zip pairs each column with its index, so a comma is written before every
                    // column except the first.
                    for (Ord<SchemaProtos.Schema.Columns> ord : Ord.zip(dataSource.getSchema().getColumnsList())) {
                        if (ord.i > 0) {
                            builder.append(",");
                        }
                        builder.append(ord.e.getReference().getName());
                        count++;
                    }
                    // count records whether any column was written, so the extra ds column gets a
                    // leading comma only when needed. Table t with columns a and b gives
                    // "t(a,b,ds)"; with no columns it gives "t(ds)".
                    if (appendDS) {
                        if (count > 0) {
                            builder.append(",");
                        }
                        builder.append("ds");
                    }
                    builder.append(")").append("\n");
                }
            }
        }
        return builder.toString();
    }

    public static void main(String[] args) throws IOException {
        Pot.ExecutionPlan origin = getPotPlan(args[0]);
        String columns = getTableScanSchema(origin, true);
        System.out.println(columns);
    }
}
