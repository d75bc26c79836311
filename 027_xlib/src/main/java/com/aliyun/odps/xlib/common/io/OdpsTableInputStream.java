/*
 * Presents an ODPS table as a row-at-a-time stream, optionally limited to one partition and a
 * subset of columns. The first read loads up to maxReadRecords rows into memory through
 * OdpsTableReader. Later reads serve rows from that buffer using a position counter. init fixes
 * the column names and classes, and getRecordTemplate returns a list of matching size for read to
 * fill.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OdpsTableInputStream {

    private OdpsTable odpsTable;
    /**
     * posCur is the index of the buffered row returned next. posEnd stays -1 until a read finds
     * fewer buffered rows than maxReadRecords, and then holds the buffered row count.
     */
    private long posCur = 0;
    private long posStart = -1;
    private long posEnd = -1;
    private int maxReadRecords = -1;
    private String partition = null;
    private List<String> selectedColNames = null;
    private List<Class> selectedColTypes = null;
    /**
     * buf stays null until the first read, so the table reader is opened lazily and only once per
     * stream.
     */
    private List<List<Object>> buf = null;

    public OdpsTableInputStream(String tableName) throws Exception {
        this(new OdpsTable(tableName), null, XLibConstant.DEFAULT_READ_RECORDS_NUM);
    }

    public OdpsTableInputStream(String tableName, int maxReadRecords) throws Exception {
        this(new OdpsTable(tableName), null, maxReadRecords);
    }

    public OdpsTableInputStream(OdpsTable odpsTable) throws Exception {
        this(odpsTable, null, XLibConstant.DEFAULT_READ_RECORDS_NUM);
    }

    public OdpsTableInputStream(OdpsTable odpsTable, int maxReadRecords) throws Exception {
        this(odpsTable, null, maxReadRecords);
    }

    public OdpsTableInputStream(OdpsTable odpsTable, String partition) throws Exception {
        this(odpsTable, partition, XLibConstant.DEFAULT_READ_RECORDS_NUM);
    }

    public OdpsTableInputStream(OdpsTable odpsTable, String partition, int maxReadRecords) {
        init(odpsTable, partition, maxReadRecords, null);
    }

    public OdpsTableInputStream(OdpsTable odpsTable, String partition, int maxReadRecords, String selectedColName) throws Exception {
        List<String> selectedCols = new ArrayList<String>();
        selectedCols.add(selectedColName);
        init(odpsTable, partition, maxReadRecords, selectedCols);
    }

    public OdpsTableInputStream(OdpsTable odpsTable, String partition, int maxReadRecords, String[] selectedColNames) throws Exception {
        init(odpsTable, partition, maxReadRecords, Arrays.asList(selectedColNames));
    }

    private void init(OdpsTable odpsTable, String partition, int maxReadRecords, List<String> selectedColNames) {
        this.odpsTable = odpsTable;
        this.maxReadRecords = maxReadRecords;
        this.partition = partition;
        // With no column list, every table column is selected in table order. Otherwise each class
        // is looked up by name, so selectedColTypes lines up index for index with
        // selectedColNames.
        if (null == selectedColNames) {
            this.selectedColNames = Arrays.asList(odpsTable.getColNames());
            selectedColTypes = Arrays.asList(odpsTable.getTypes());
        } else {
            this.selectedColNames = selectedColNames;
            selectedColTypes = new ArrayList<Class>();
            for (String colName : this.selectedColNames) {
                selectedColTypes.add(odpsTable.getColClassByName(colName));
            }
        }
        posStart = 0;
        posEnd = -1;
        posCur = posStart;
    }

    public int getMaxReadRecords() {
        return maxReadRecords;
    }

    public OdpsTable getDeTable() {
        return odpsTable;
    }

    public Class[] getTypes() {
        return selectedColTypes.toArray(new Class[0]);
    }

    public ArrayList getRecordTemplate() {
        ArrayList r = new ArrayList();
        for (int i = 0; i < selectedColNames.size(); i++) {
            r.add(null);
        }
        return r;
    }

    public boolean read(ArrayList r) throws Exception {
        // The limit is checked before the buffer. With maxReadRecords 3 and a 5-row table, three
        // reads return rows and the fourth throws. With a 2-row table, the third read returns
        // false because posCur reaches buf.size() first.
        if (posCur < maxReadRecords) {
            if (null == buf) {
                // The reader is drained completely and closed before any row is returned, so every
                // row up to the limit is held in memory at once.
                OdpsTableReader recReader = new OdpsTableReader(odpsTable, partition, maxReadRecords, selectedColNames);
                buf = new ArrayList<List<Object>>();
                List<Object> rec = null;
                while ((rec = recReader.next()) != null) {
                    buf.add(rec);
                }
                recReader.close();
            }
            if (buf.size() < maxReadRecords) {
                posEnd = buf.size();
            }
            if (posCur >= buf.size()) {
                return false;
            }
            List<Object> row = buf.get((int) posCur++);
            for (int i = 0; i < selectedColNames.size(); i++) {
                // r must already have at least one slot per selected column, such as a list from
                // getRecordTemplate, because set does not grow it.
                r.set(i, row.get(i));
            }
            return true;
        } else {
            throw new Exception("Out of ODPS table read range!");
        }
    }

    public boolean readOnlyFuncParam(LogicFuncLiteral[] fparam) throws IOException, Exception {
        ArrayList rec = getRecordTemplate();
        return readWithFuncParam(rec, fparam);
    }

    /**
     * The same limit and end-of-data rules as read apply here.
     */
    public boolean readWithFuncParam(ArrayList rec, LogicFuncLiteral[] fparam) throws IOException, Exception {
        return this.read(rec);
    }

    /**
     * Only posCur changes and the buffer is kept. After the first read, a position below
     * buf.size() re-reads a buffered row, and a position at or above maxReadRecords makes the next
     * read throw.
     */
    public void setPosition(long pos) throws IOException, Exception {
        posCur = pos;
    }

    long getPositionStart() throws Exception {
        return posStart;
    }

    public long getPositionEnd() throws Exception {
        return posEnd;
    }

    /**
     * Adds to posCur without any bound. The limit is enforced only by the next read.
     */
    public boolean skip(long pos) throws Exception {
        posCur += pos;
        return true;
    }

    public void close() throws IOException {

    }

    public boolean readFromConsle(ArrayList r) throws Exception {
        return this.read(r);
    }
}
