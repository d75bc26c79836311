/*
 * Reads values from a table and concatenates them into one string. The two readOdpsTable variants
 * walk the rows of the first column through OdpsTableInputStream. The readTableThread variants
 * instead read the first row of consecutive columns named "v" + index. They run ReadTableThread in
 * batches of 10 and stop appending at the first null result.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.ArrayList;

public class StatReadTable {

    /**
     * Returns the first column of rows [startRow, endRow). The stream limit is endRow, and i <
     * endRow is tested before each read, so the limit is never hit. For example, startRow 2 and
     * endRow 5 append rows 2, 3 and 4. If the table has fewer than startRow rows, i stops short
     * and the result is empty.
     */
    public static String readOdpsTable(String tableName, String partitionSpec, long startRow, long endRow) throws Exception {
        String result = "";
        OdpsTableInputStream xti = new OdpsTableInputStream(new OdpsTable(tableName), partitionSpec, (int) endRow);
        ArrayList r = xti.getRecordTemplate();
        long i = 0;
        for (; i < startRow && xti.read(r); i++) {
            ;
        }
        if (i == startRow) {
            for (; i < endRow && xti.read(r); i++) {
                result = result + String.valueOf(r.get(0));
            }
        }
        xti.close();
        return result;
    }

    /**
     * Discards the first start rows and then appends the first column of every remaining row,
     * using the stream's default read limit.
     */
    public static String readOdpsTable(String tableName, String partitionSpec, int start) throws Exception {
        String result = "";
        OdpsTableInputStream xti = new OdpsTableInputStream(new OdpsTable(tableName), partitionSpec);
        ArrayList r = xti.getRecordTemplate();
        for (int i = 0; i < start && xti.read(r); i++) {
            ;
        }
        while (xti.read(r)) {
            result = result + String.valueOf(r.get(0));
        }
        xti.close();
        return result;
    }

    public static String readTableThread(String tableName, String partitionSpec, int start, int end) throws Exception {
        OdpsTable table = new OdpsTable(tableName);
        return readTableThread(table, partitionSpec, start, end);
    }

    /**
     * Reads end - start columns. For example, start 0 and end 25 give num 2 and mod 5, so batches
     * of 10, 10 and 5 cover v0 through v24. Each batch is joined before its results are appended
     * in column order. A null result stops appending and skips the remaining batches.
     */
    public static String readTableThread(OdpsTable table, String partitionSpec, int start, int end) throws Exception {
        int len = end - start;
        int maxThreadLen = 10;
        int num = len / maxThreadLen;
        int mod = len % maxThreadLen;
        StringBuilder sr = new StringBuilder();
        ReadTableThread[] summaryJobThread;
        boolean isBreak = false;
        //每批最多10个线程
        for (int j = 0; j < num; j++) {
            summaryJobThread = new ReadTableThread[maxThreadLen];
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i] = new ReadTableThread(table, partitionSpec, j * maxThreadLen + i, start);
                summaryJobThread[i].start();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i].join();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                String tmp = summaryJobThread[i].getResult();
                if (tmp == null) {
                    isBreak = true;
                    break;
                } else {
                    sr.append(tmp);
                }
            }
            if (isBreak) {
                break;
            }
        }
        if (!isBreak) {
            // The remainder batch runs only if no full batch produced a null, and a null here
            // stops only this batch's appending.
            summaryJobThread = new ReadTableThread[mod];
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i] = new ReadTableThread(table, partitionSpec, num * maxThreadLen + i, start);
                summaryJobThread[i].start();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                summaryJobThread[i].join();
            }
            for (int i = 0; i < summaryJobThread.length; i++) {
                String tmp = summaryJobThread[i].getResult();
                if (tmp == null) {
                    break;
                } else {
                    sr.append(tmp);
                }
            }
        }
        return sr.toString();
    }
}
