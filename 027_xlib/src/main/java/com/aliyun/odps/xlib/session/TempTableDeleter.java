/*
 * Drops each named temp table through OdpsTable.dropTempTable, writing its output to System.out. A
 * failure on one table is ignored so the rest are still tried. setTempTables must be called before
 * run.
 */
package com.aliyun.odps.xlib.session;

import com.aliyun.odps.xlib.common.listener.TerminateJobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.List;

class TempTableDeleter implements Runnable {
	
    private List<String> tempTables;
    
    @Override
    public void run() {    
    	try {
			for (String table : tempTables) {
				try{
					OdpsTable.dropTempTable(table, System.out, new TerminateJobEventListener());
				}catch(Exception ex){
				}
			}
		} catch (Exception ex) {
		}
    }
    
    public void setTempTables(List<String> tempTables) {
        this.tempTables = tempTables;
    }
}
