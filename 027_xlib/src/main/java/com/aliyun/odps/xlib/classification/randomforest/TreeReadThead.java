/*
 * Reads at most 10000 rows of the chosen columns from one table partition on its own thread and
 * collects each row as an Object[] in returnRes. The constructor only stores its inputs and all
 * work happens in run, so the public result fields mean nothing until the thread has finished. If
 * reading fails, isException and errorMsg record the failure and the exception is rethrown, which
 * ends the thread.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.ArrayList;

public class TreeReadThead extends Thread {
    public final int id;
    public ArrayList<Object[]> returnRes = null;
    public boolean isException = false;
    public String errorMsg = "";
    private final OdpsTable ot;
    private final String partition;
    private final int[] selectColIndex;

    TreeReadThead(int i, OdpsTable ot, String partition, int[] selectColIndex) {
        this.id = i;
        this.ot = ot;
        this.partition = partition;
        this.selectColIndex = selectColIndex;
    }

    @Override
    public void run() {
        try {
            isException = false;
            // Turns the column positions into names, because the input stream selects columns by
            // name; an out-of-range position throws here and takes the error path.
            String[] selectColNames = new String[this.selectColIndex.length];
            for (int i = 0; i < selectColIndex.length; i++) {
                selectColNames[i] = ot.getColNames()[selectColIndex[i]];
            }
            OdpsTableInputStream otis = new OdpsTableInputStream(ot, this.partition, 10000, selectColNames);
            returnRes = new ArrayList<Object[]>();
            ArrayList<Object> rec = otis.getRecordTemplate();

            // Stops at 10000 rows even if the partition holds more. Each toArray call copies rec
            // into a new array, so the next read into rec does not change rows already stored.
            for (int count = 0; count < 10000 && otis.read(rec); count++) {
                Object[] o = rec.toArray();
                returnRes.add(o);
            }
            otis.close();
        } catch (Exception ex) {
            isException = true;
            // Appends with += rather than replacing the message.
            errorMsg += "Thread:" + this.id + " Table:" + ot.tableName + " Partition:" + this.partition
                + " read table error! msg:" + ex.getMessage();
            throw new RuntimeException(ex);
        }
    }
}
