/*
 * Writes an MTable to an ODPS table. The table is encoded into one text payload, a synchronous
 * task described by an MRJson is run, and the method returns true only when the task status is
 * SUCCESS. encodeMTable produces a comma-separated list of lowercased column type names and the
 * row data. The row data is joined with single control-character separators and then
 * Base64-encoded. The encoded data's length is checked against a cap before submission. A table
 * with no rows returns true without submitting a task.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class OdpsTableWriter {

    /**
     * Each separator is a single control character: one between cells, one between rows, and one
     * marking a null String cell.
     */
    final static String colSeparator = String.valueOf((char) 1);
    final static String rowSeparator = String.valueOf((char) 2);
    final static String nullSeparator = String.valueOf((char) 5);
    /**
     * Compared with the length of the Base64 text, not with the raw data.
     */
    final static int maxWriteLength = 838860;

    public static boolean write(String targetTableName, MTable mt) throws Exception {

        if (mt.getRowCount() == 0) {
            OdpsOutputData oid = new OdpsOutputData(targetTableName, mt.colNames, mt.colTypes);
            return true;
        }

        String[] r = encodeMTable(mt);
        if (r[1].length() > maxWriteLength) {
            throw new Exception("data is too large!");
        }

        OdpsOutputData oid = new OdpsOutputData(targetTableName, mt.colNames, mt.colTypes);
        // An empty partition string is passed for an unpartitioned write.
        MRJson json = MRJsonBuilder.getOdpsTableWriteMRJson("write_table", "", oid.toJson(), "", r[0], r[1], "package://odps_xlib_mr_matrix/xtable_write");
        Instance.TaskStatus result = XLibExecutor.syncExec(json);
        return Instance.TaskStatus.Status.SUCCESS == result.getStatus();
    }

    public static boolean write(String targetTableName, String partition, MTable mt) throws Exception {
        if (mt.getRowCount() == 0) {
            // Passes the partition both to OdpsOutputData, as a one-element array, and to the task
            // JSON.
            OdpsOutputData oid = new OdpsOutputData(targetTableName, new String[]{partition}, mt.colNames, mt.colTypes);
            return true;
        }

        String[] r = encodeMTable(mt);
        if (r[1].length() > maxWriteLength) {
            throw new Exception("data is too large!");
        }

        OdpsOutputData oid = new OdpsOutputData(targetTableName, new String[]{partition}, mt.colNames, mt.colTypes);

        MRJson json = MRJsonBuilder.getOdpsTableWriteMRJson("write_table", "", oid.toJson(), partition, r[0], r[1], "package://odps_xlib_mr_matrix/xtable_write");
        Instance.TaskStatus result = XLibExecutor.syncExec(json);
        return Instance.TaskStatus.Status.SUCCESS == result.getStatus();
    }

    /**
     * Returns {type list, encoded data}. For example, the column classes Long, String and Double
     * give "long,string,double". The table needs at least one column type, because index 0 is read
     * unconditionally.
     */
    private static String[] encodeMTable(MTable mt) throws UnsupportedEncodingException {
        String[] result = new String[2];
        StringBuilder sbd = new StringBuilder();
        sbd.append(mt.colTypes[0].getSimpleName().toLowerCase());
        for (int i = 1; i < mt.colTypes.length; i++) {
            sbd.append(",").append(mt.colTypes[i].getSimpleName().toLowerCase());
        }
        result[0] = sbd.toString();

        sbd = new StringBuilder();
        // Rows are joined by rowSeparator and cells by colSeparator. A Date is written as epoch
        // milliseconds and a Double as its doubleToLongBits long, so the exact bits survive. Other
        // values use toString.
        for (int r = 0; r < mt.getRowCount(); r++) {
            if (r > 0) {
                sbd.append(rowSeparator);
            }
            for (int c = 0; c < mt.getColumnCount(); c++) {
                if (c > 0) {
                    sbd.append(colSeparator);
                }

                if (mt.getValueAt(r, c) != null) {
                    if (mt.colTypes[c] == Date.class) {
                        sbd.append(((Date) mt.getValueAt(r, c)).getTime());
                    } else if (mt.colTypes[c] == Double.class) {
                        sbd.append(Double.doubleToLongBits(((Double) mt.getValueAt(r, c)).doubleValue()));
                    } else {
                        String tmp = mt.getValueAt(r, c).toString();
                        sbd.append(tmp);
                    }
                } else if (mt.colTypes[c] == String.class) {
                    sbd.append(nullSeparator);
                }
            }
        }

        // The text is encoded with the platform default charset. Surrounding whitespace and any
        // CRLF breaks are stripped, so the payload is one line.
        result[1] = Base64.encodeBase64String((sbd.toString()).getBytes());
        result[1] = result[1].trim().replaceAll("\r\n", "");
        return result;
    }
}
