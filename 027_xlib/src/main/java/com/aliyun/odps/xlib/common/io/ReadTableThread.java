/*
 * A thread that fetches one value: the first row of the column named "v" + (i + start), read
 * through OdpsTableReader limited to one record. The value is stored as a string for getResult,
 * which is meant to be called after join. If the first attempt throws, the read is retried once.
 * If the retry also fails, the result stays null, the same as for a null cell.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.List;

class ReadTableThread extends Thread {

    private final OdpsTable table;
    private final String partitionSpec;
    private final int i;
    private final int start;
    /**
     * Stays null until run assigns it, and it is read only through getResult.
     */
    private String result;

    public ReadTableThread(OdpsTable table, String partitionSpec, int i, int start) {
        this.table = table;
        this.partitionSpec = partitionSpec;
        this.i = i;
        this.start = start;
    }

    String getResult() {
        return result;
    }

    @Override
    public void run() {
        try {
            OdpsTableReader xti = new OdpsTableReader(table, partitionSpec, 1, "v" + String.valueOf(i + start));
            List<Object> tmp = xti.next();
            xti.close();
            if (tmp.get(0) != null) {
                result = String.valueOf(tmp.get(0));
            } else {
                result = null;
            }
            xti.close();
        } catch (Exception ex) {
        	try{
        		OdpsTableReader xti = new OdpsTableReader(table, partitionSpec, 1, "v" + String.valueOf(i + start));
        		List<Object> tmp = xti.next();
        		xti.close();
        		if (tmp.get(0) != null) {
        			result = String.valueOf(tmp.get(0));
        		} else {
        			result = null;
        		}
        		xti.close();
        	}catch(Exception ex1){
        		;
        	}
        }
    }
}
