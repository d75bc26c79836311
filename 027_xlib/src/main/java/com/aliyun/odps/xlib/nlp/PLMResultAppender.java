/*
 * Worker thread that merges one temporary topic-model result with its value map table into a final
 * table. The caller sets the three table names, starts the thread, and after join reads
 * isIsException and getReturnException, because an exception thrown inside run does not reach the
 * thread that started it.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.dataproc.DataTools;

import java.util.LinkedList;
import java.util.List;

public class PLMResultAppender extends Thread {

    private String tempResultTable;
    private String valueMapTable;
    private String outTable;
    /**
     * Written only inside run before it rethrows; a caller reading them after join sees the values
     * the thread wrote.
     */
    private boolean isException = false;
    private Exception returnException = null;

    @Override
    public void run() {
        try {
            OdpsTable tempTable = new OdpsTable(tempResultTable);
            OdpsTable mapTable = new OdpsTable(valueMapTable);
            // Both tables need at least one column after the first, since column 0 of each is
            // skipped below.
            if (mapTable.getColNames().length <= 1) {
                throw new Exception("there is only one column in mapTable");
            }
            if (tempTable.getColNames().length <= 1) {
                throw new Exception("there is only one column in mapTable");
            }

            // The map table contributes only its second column, and the result contributes all
            // columns after its first; for example, result columns wordId, topic_0, topic_1
            // contribute topic_0 and topic_1.
            String[] firstTableCol = new String[1];
            firstTableCol[0] = mapTable.getColNames()[1];
            String[] secondTableCol = new String[tempTable.getColNames().length - 1];
            for (int i = 1; i < tempTable.getColNames().length; i++) {
                secondTableCol[i - 1] = tempTable.getColNames()[i];
            }
            String[] inputTables = new String[2];
            inputTables[0] = valueMapTable;
            inputTables[1] = tempResultTable;
            List cols = new LinkedList();
            cols.add(firstTableCol);
            cols.add(secondTableCol);
            DataTools.appendColumns(inputTables, cols, null, false, outTable, null);
        } catch (Exception ex) {
            // Recorded before rethrowing, so the joining caller can report the original exception
            // rather than the wrapped message.
            isException = true;
            returnException = ex;
            throw new RuntimeException(ex.getMessage());
        }
    }

    public String getTempResultTable() {
        return tempResultTable;
    }

    public void setTempResultTable(String tempResultTable) {
        this.tempResultTable = tempResultTable;
    }

    public String getValueMapTable() {
        return valueMapTable;
    }

    public void setValueMapTable(String valueMapTable) {
        this.valueMapTable = valueMapTable;
    }

    public String getOutTable() {
        return outTable;
    }

    public void setOutTable(String outTable) {
        this.outTable = outTable;
    }

    public boolean isIsException() {
        return isException;
    }

    public Exception getReturnException() {
        return returnException;
    }
}
