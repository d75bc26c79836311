/*
 * Opens ODPS record readers on a table and joins their output column-wise into one row per next
 * call. The selected columns are split into groups of at most 100, and each group gets its own
 * RecordReader. The readers are opened in parallel on a pool of 20 threads. next reads one record
 * from every reader in group order and concatenates the values. If any reader fails to open, init
 * rethrows that task's message as an Exception.
 */
package com.aliyun.odps.xlib.common.io;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OdpsTableReader {

    /**
     * Ordered like the column groups, so the concatenated values follow the selected column order.
     */
    private List<RecordReader> recordReaderList = new ArrayList<RecordReader>();

    public OdpsTableReader(OdpsTable odpsTable, String partition, int topNRecords) throws Exception {
        init(odpsTable, partition, topNRecords, null);
    }

    /**
     * Turns "k1=v1/k2=v2" into the spec text "k1='v1',k2='v2'", and the substring drops the
     * trailing comma. For example, "ds=1/hr=2" becomes "ds='1',hr='2'". A null or empty path gives
     * null, and a segment without exactly one '=' throws.
     */
    private static PartitionSpec pathToSpec(String path) throws Exception {
        if (path == null || path.isEmpty()) {
            return null;
        }
        StringBuilder sbd = new StringBuilder();
        String[] tmpArray = path.split("/");
        for (String string : tmpArray) {
            String[] kv = string.split("=");
            if (kv.length != 2) {
                throw new Exception("Illegal partition path!");
            }
            sbd.append(kv[0]);
            sbd.append("=");
            sbd.append("'");
            sbd.append(kv[1]);
            sbd.append("'");
            sbd.append(",");
        }
        return new PartitionSpec(sbd.toString().substring(0, sbd.length() - 1));
    }

    public OdpsTableReader(OdpsTable odpsTable, String partition, int topNRecords, String selectedColName) throws Exception {
        List<String> selectedCols = new ArrayList<String>();
        selectedCols.add(selectedColName);
        init(odpsTable, partition, topNRecords, selectedCols);
    }

    public OdpsTableReader(OdpsTable odpsTable, String partition, int topNRecords, String[] selectedColNames) throws Exception {
        if (selectedColNames != null) {
            init(odpsTable, partition, topNRecords, Arrays.asList(selectedColNames));
        } else {
            init(odpsTable, partition, topNRecords, null);
        }
    }

    public OdpsTableReader(OdpsTable odpsTable, String partition, int topNRecords, List<String> selectedCols) throws Exception {
        init(odpsTable, partition, topNRecords, selectedCols);
    }

    /**
     * Splits the list in order into sublists of at most subSize, with the last one shorter. For
     * example, 250 names with subSize 100 give groups of 100, 100 and 50. An empty list gives an
     * empty result, and null gives null.
     */
    static List<List<String>> splitList(List<String> list, int subSize) {
        if (list == null) {
            return null;
        }
        List<List<String>> rstList = new ArrayList<List<String>>();
        List<String> tempList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            tempList.add(list.get(i));
            if (tempList.size() == subSize || i == list.size() - 1) {
                rstList.add(tempList);
                tempList = new ArrayList<String>();
            }
        }
        return rstList;
    }

    private void init(final OdpsTable odpsTable, final String partition, final int topNRecords, List<String> selectedCols) throws Exception {
        if (selectedCols == null) {
            selectedCols = Arrays.asList(odpsTable.getColNames());
        }
        final List<List<String>> selectedColsList = splitList(selectedCols, 100);

        // Each task writes only its own readerArray slot, picked by the captured index, so the
        // tasks never share a slot.
        ExecutorService executor = Executors.newFixedThreadPool(20);
        final RecordReader[] readerArray = new RecordReader[selectedColsList.size()];
        // 每组最多100列，各开一个reader
        List<Future<String>> resultList = new ArrayList<Future<String>>();
        for (int i = 0; i < selectedColsList.size(); i++) {
            final List<String> list = selectedColsList.get(i);
            final int index = i;
            Callable callable = new Callable() {
                public Object call() {
                    try {
                        // Maps each name to its schema Column and opens a reader on the partition,
                        // limited to topNRecords rows.
                        readerArray[index] = odpsTable.otableschema.table.read(pathToSpec(partition), list.stream().map(odpsTable.otableschema.table.getSchema()::getColumn).collect(java.util.stream.Collectors.toList()), topNRecords);
                        return null;
                    } catch (Exception ex) {
                        Logger.getLogger(OdpsTableReader.class.getName()).log(Level.SEVERE, null, ex);
                        // The error is returned as a string rather than thrown, so the loop below
                        // can report the first failing group in submission order.
                        return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    }
                }
            };
            resultList.add(executor.submit(callable));
        }

        // shutdown accepts no new tasks. The loop then polls every 300 ms until all tasks finish,
        // so readerArray is fully written before it is read.
        executor.shutdown();
        while (true) {
            if (executor.isTerminated()) {
                break;
            }
            Thread.sleep(300);
        }
        for (Future<String> future : resultList) {
            // The futures are checked in submission order, and the first non-null message ends
            // init with an Exception.
            if (future.get() != null) {
                throw new Exception(future.get());
            }
        }
        recordReaderList.addAll(Arrays.asList(readerArray));
    }

    /**
     * One record is taken from each reader. For example, with 150 columns a row is the first
     * reader's 100 values followed by the second reader's 50. If any reader is exhausted the
     * method returns null, which callers treat as end of data.
     */
    public List<Object> next() throws Exception {
        List<Object> rst = new ArrayList<Object>();
        for (RecordReader reader : recordReaderList) {
            Record rec = reader.read();
            if (rec == null) {
                return null;
            } else {
                rst.addAll(Arrays.asList(rec.toArray()));
            }
        }
        return rst;
    }

    public void close() throws IOException {
        for (RecordReader reader : recordReaderList) {
            reader.close();
        }
    }
}
