/*
 * Packs a table, partitioned or not, into one table and unpacks it again. serialize numbers each
 * source row into a temporary table with a leading xlib_id column. writeSerializeTable then copies
 * those rows into the destination's xlib_part='data' partition, with the original partition values
 * as plain columns, and writes two key/value rows into xlib_part='conf': the xlib meta and the
 * comma-joined partition column names. deserialize reads those two rows, re-partitions the data
 * rows by the stored names, sorts each partition by xlib_id and copies the original columns into
 * the destination, then restores the meta. Per-partition work runs in a fixed pool whose tasks
 * return null or an error message. Temporary tables are dropped on both success and failure.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Column;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.OdpsTableSort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ModelTools 表存储工具<br />
 */
public class ModelTools {

    /**
     * Key of the conf row whose value is the source table's xlib meta string; deserialize looks it
     * up by the same constant.
     */
    private static final String META_KEY = "meta";
    /**
     * Key of the conf row holding the comma-joined partition column names, empty for an
     * unpartitioned source.
     */
    private static final String PART_KEY = "part_column";
    /**
     * Size of each fixed thread pool, and also the scale of the random pre-task delay: 5 gives 0
     * to 5000 ms.
     */
    private static final int threadSize = 5;

    /** serialize:复杂分区表序列化<br />
     * <pre>
     *  e.g.
     *  import ...
     *  public class Demo {
     *      public static void main(String args[]) {
     *          String a = "pai_temp_86663_2347471_1";
     *          String b = "pai_temp_86663_23476471_1";
     *          ModelTools.serialize(a, b);
     *      }
     *  }
     * </pre>
     *
     * @param src
     *  序列化表名
     * @param dest
     *  输出表名
     * @throws Exception
     */
    public static void serialize(String src, String dest) throws Exception {
        OdpsTable srcTable = new OdpsTable(src);
        // A null or empty list sends the source down the unpartitioned branch below.
        List<OdpsTablePartition> pList = srcTable.listPartitionsInfo();
        String dataTableName = XLibSession.getTempTableName();     // 存储数据分区信息
        System.out.println(dataTableName);
        // The check sits before the try, so a name clash throws without reaching the catch that
        // drops the table.
        if (OdpsTable.exists(dataTableName))
            throw new RuntimeException("Temp table [ " + dataTableName + " ] should not exist!");
        try {
            String meta = XLibMeta.getXlibMeta(src);        // 表注释
            String partColName = "";     // 分区列名
            if (pList != null && !pList.isEmpty()) {
                // 多线程写入数据
                // 定义 thredPool
                ExecutorService executor = Executors.newFixedThreadPool(ModelTools.threadSize);
                List<Future<String>> resultList = new ArrayList<Future<String>>();
                // One extra slot puts xlib_id at position 0 and shifts the source columns right by
                // one, e.g. source (a, b) gives (xlib_id, a, b).
                String[] outputTableColNames = new String[srcTable.getColNum() + 1];   // 分区数据表列名
                Class[] outputTableColTypes = new Class[srcTable.getColNum() + 1];      // 分区数据表列类型
                outputTableColNames[0] = "xlib_id";
                outputTableColTypes[0] = Long.class;
                for (int i = 1; i < srcTable.getColNum() + 1; i++) {
                    outputTableColNames[i] = srcTable.getColNames()[i - 1];
                    outputTableColTypes[i] = srcTable.getTypes()[i - 1];
                }
                // Constructed only for its effect on dataTableName, given every partition string,
                // column name and type before any task writes.
                new OdpsOutputData(dataTableName,
                        OdpsTablePartition.toString(pList), outputTableColNames, outputTableColTypes);
                // Partition key names are read from the first partition only, since all partitions
                // of one table share the same keys.
                partColName = ModelTools.getPartKeyString(pList.get(0));
                for (final OdpsTablePartition p : pList) {
                    Callable callable = new Callable() {
                        @Override
                        public Object call() {
                            try {
                                OdpsInputData odpsInputData = new OdpsInputData(src, new String[]{p.getPartitionPath()});
                                // An empty partition is only added to the temp table; appendID is
                                // skipped for it.
                                if (odpsInputData.getRecordCount() == 0) {    // 处理空分区
                                    OdpsTable.addPartition(dataTableName, p);
                                    return null;
                                }
                                List<String[]> tmpPList = new ArrayList<String[]>();
                                tmpPList.add(new String[]{p.getPartitionPath()});
                                // Each task waits a random 0 to threadSize seconds before writing,
                                // so concurrent appends start at staggered times.
                                Thread.sleep((long)(Math.random()*threadSize*1000)); //睡眠
                                // Writes this source partition into the matching temp partition
                                // with a generated xlib_id column; deserialize later sorts on that
                                // column to restore the row order.
                                DataTools.appendID(src, null, new String[]{p.getPartitionPath()}, dataTableName, p.getPartitionPath(), "xlib_id");
                            } catch (Exception ex) {
                                Logger.getLogger(OdpsTableReader.class.getName()).log(Level.SEVERE, null, ex);
                                // Errors become the Future's value instead of propagating; the
                                // message falls back to toString when getMessage is null.
                                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                            }
                            return null;
                        }
                    };
                    Future<String> future = executor.submit(callable);     // 添加到线程池返回结果集
                    resultList.add(future);
                }
                // shutdown lets queued tasks finish; the loop polls every 300 ms until all are
                // done, so the get calls below do not block.
                executor.shutdown();
                while (!executor.isTerminated()) {
                    Thread.sleep(300);
                }
                // Results are checked in submission order, so the thrown message comes from the
                // earliest-submitted failing partition, not the first to fail in time.
                for (Future<String> future : resultList) {     // 获取并行任务执行结果
                    if (future.get() != null) {
                        throw new Exception(future.get());
                    }
                }
            } else {        // 非分区表
                // Unpartitioned source: IDs are appended in one pass without the pool, and the
                // empty partColName marks the conf row as unpartitioned.
                DataTools.appendID(src, null, null, dataTableName, null, "xlib_id");
                partColName = "";
            }
            // Reached only when every task returned null, since any message has already been
            // thrown to the catch.
            ModelTools.writeSerializeTable(dataTableName, meta, partColName, dest);
        } catch (Exception ex) {
            // Drops the temp table on any failure, then rethrows the original exception.
            OdpsTable.drop(dataTableName);
            throw ex;
        }
        OdpsTable.drop(dataTableName);
    }

    /** deserialize:复杂分区表反序列化<br />
     * <pre>
     *  e.g.
     *  import ...
     *  public class Demo {
     *      public static void main(String args[]) {
     *          String a = "pai_temp_86663_2347471_1";
     *          String b = "pai_temp_86663_23476471_1";
     *          ModelTools.deserialize(a, b);
     *      }
     *  }
     * </pre>
     *
     * @param src
     * 反序列化表名
     * @param dest
     * 输出表名
     * @throws Exception
     *  异常
     */
    public static void deserialize(String src, String dest) throws Exception {
        // Holds the re-partitioned data rows for a partitioned source, or the sorted rows for an
        // unpartitioned one.
        String tempTableName = XLibSession.getTempTableName();     // 存储序列化数据表
        System.out.println(tempTableName);
        if (OdpsTable.exists(tempTableName))
            throw new RuntimeException("Temp table [ " + tempTableName + " ] should not exist!");
        try {
            OdpsTable srcTable = new OdpsTable(src);
            String[] srcTableColNames = srcTable.getColNames();
            // Reads only the conf partition written by writeSerializeTable; column 0 of each row
            // is the key and column 1 the value.
            OdpsTableReader otr = new OdpsTableReader(srcTable, "xlib_part=conf", 2);
            HashMap<String, String> confMap = new HashMap<String, String>();
            ArrayList<List<Object>> buf = new ArrayList<List<Object>>();
            List<Object> rec = null;
            while ((rec = otr.next()) != null) {
                buf.add(rec);
            }
            otr.close();
            // Anything other than exactly the meta and part_column rows is rejected before the map
            // is built.
            if (buf.size() != 2)    // xlib_part=conf 分区只能存储两个KV值
                throw new Exception("Illegal Conf Partition!");
            for (int i = 0; i < buf.size(); i++) {
                confMap.put(String.valueOf(buf.get(i).get(0)), String.valueOf(buf.get(i).get(1)));
            }
            // A null or empty value selects the unpartitioned branch.
            String partStr = confMap.get(ModelTools.PART_KEY);
            if (partStr != null && !partStr.isEmpty()) {       // 处理分区表
                String[] partColNames = partStr.split(",");
                // Column count minus partition columns, e.g. (xlib_key, xlib_value, xlib_id, a, b,
                // ds) with part_column "ds" gives 5. removeAll keeps the rest in table order, so
                // xlib_key, xlib_value and xlib_id stay first.
                String[] selectColNames = new String[srcTable.getColNum() - partColNames.length];
                List<String> srcColNamesList = ModelTools.toList(srcTable.getColNames());
                List<String> partColNamesList = ModelTools.toList(partColNames);
                srcColNamesList.removeAll(partColNamesList);
                for (int i = 0; i < selectColNames.length; i++) {
                    selectColNames[i] = srcColNamesList.get(i);
                }
                // 动态分区 -> tempTableName
                DataTools.dynamicPartition(src, new String[]{"xlib_part=data"},
                                            tempTableName, selectColNames, partColNames, null, null, null);
                OdpsTable tempTable = new OdpsTable(tempTableName);
                // 定义 thredPool
                List<OdpsTablePartition> pList = tempTable.listPartitionsInfo();
                String[] tempTableColNames = tempTable.getColNames();
                ExecutorService executor = Executors.newFixedThreadPool(ModelTools.threadSize); // 定义阻塞线程池
                List<Future<String>> resultList = new ArrayList<Future<String>>();    // results
                // 根据原数据结构生成输出表  dest
                List<String[]> inputSelectedColNamesList = ModelTools.getOriginColNames(tempTableColNames);
                String[] outputColNames = inputSelectedColNamesList.get(0);
                Class[] outputColTypes = new Class[outputColNames.length];
                for(int i = 0; i < outputColTypes.length; i++){
                    // Offset 3 skips xlib_key, xlib_value and xlib_id, which lead the temp table's
                    // columns; the types line up with outputColNames only while those three stay
                    // first.
                    outputColTypes[i] = tempTable.getTypes()[i + 3];
                }
                // Sets up dest with every partition before any task runs, following the same
                // pattern as serialize.
                new OdpsOutputData(dest, OdpsTablePartition.toString(pList), outputColNames, outputColTypes);
                for (final OdpsTablePartition p : pList) {
                    Callable callable = new Callable() {
                        @Override
                        public Object call() throws Exception {
                            // Each task gets its own sort table, dropped on both the success and
                            // the failure path.
                            String sortTempTableName = XLibSession.getTempTableName();     // 排序临时表
                            try {
                                System.out.println(sortTempTableName);
                                if (OdpsTable.exists(sortTempTableName))
                                    throw new RuntimeException("Temp table [ " + sortTempTableName + " ] should not exist!");
                                OdpsInputData odpsInputData = new OdpsInputData(tempTableName, new String[]{p.getPartitionPath()});
                                // Empty partitions are only added to dest; the sort and copy are
                                // skipped.
                                if (odpsInputData.getRecordCount() == 0) {    // 处理空分区
                                    OdpsTable.addPartition(dest, p);
                                    return null;
                                }
                                List<String[]> tmpPList = new ArrayList<String[]>();
                                tmpPList.add(new String[]{p.getPartitionPath()});
                                // Sorts the partition ascending on column index 2, which is
                                // xlib_id, into the task's sort table, recovering the order
                                // numbered during serialize.
                                OdpsTableSort.sort(tempTableName, new String[] {p.getPartitionPath()},
                                        null, new int[0], new int[]{2}, new String[]{"+"}, null, 100, sortTempTableName, null, null, null);
                                List<String[]> inputSelectedColNamesList = ModelTools.getOriginColNames(tempTableColNames);
                                Thread.sleep((long)(Math.random()*ModelTools.threadSize*1000)); //睡眠
                                // Copies only the original columns from the sorted table into the
                                // matching dest partition.
                                DataTools.appendColumns(new String[]{sortTempTableName}, inputSelectedColNamesList, null, false,
                                        dest, p.getPartitionPath());
                            } catch (Exception ex) {
                                Logger.getLogger(OdpsTableReader.class.getName()).log(Level.SEVERE, null, ex);
                                OdpsTable.drop(sortTempTableName);
                                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                            }
                            OdpsTable.drop(sortTempTableName);
                            return null;
                        }
                    };
                    Future<String> future = executor.submit(callable);     // 添加到线程池返回结果集
                    resultList.add(future);
                }
                executor.shutdown();
                while (!executor.isTerminated()) {
                    Thread.sleep(300);
                }
                // As in serialize, the first non-null message in submission order becomes the
                // thrown exception.
                for (Future<String> future : resultList) {     // 获取并行任务执行结果
                    if (future.get() != null) {
                        throw new Exception(future.get());
                    }
                }
            } else {    // 非分区表
                // Unpartitioned source: the data partition is sorted on xlib_id straight into the
                // temp table, with no re-partitioning.
                OdpsTableSort.sort(src, new String[]{"xlib_part=data"},
                        null, new int[0], new int[]{2}, new String[]{"+"}, null, 100, tempTableName, null, null, null);
                List<String[]> inputSelectedColNamesList = ModelTools.getOriginColNames(srcTableColNames);
                DataTools.appendColumns(new String[]{tempTableName}, inputSelectedColNamesList, null, false, dest, null);
            }
            // Meta is written last, after dest holds its data; an empty value leaves dest without
            // meta.
            String metaStr = confMap.get(ModelTools.META_KEY);
            if (metaStr != null && !metaStr.isEmpty())
                XLibMeta.setXlibMeta(dest, metaStr);
        } catch (Exception ex) {
            // Drops the temp table and rethrows, as serialize does.
            OdpsTable.drop(tempTableName);
            throw ex;
        }
        OdpsTable.drop(tempTableName);
    }

    /**
     * Copies into an ArrayList because a list from Arrays.asList has a fixed size and rejects the
     * removals made by removeAll.
     */
    private static List<String> toList(String[] array) {
        List<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(array));
        return list;
    }

    /**
     * Prefixes the data table's columns with xlib_key and xlib_value, appends its partition keys
     * as ordinary columns, and partitions the result by one string key, xlib_part.
     */
    private static void writeSerializeTable(String dataTableName, String meta, String partColName, String outputTableName) throws Exception {
        OdpsTable dataTable = new OdpsTable(dataTableName);
        List<Column> parts = dataTable.getPartitionKeys();
        // 创建结果表
        String[] outputTableColNames = new String[dataTable.getColNum() + 2 + parts.size()];        // 输出表列名
        // Worked size: data table (xlib_id, a, b) with partition key ds gives 3 + 2 + 1 = 6
        // columns.
        Class[] outputTableColTypes = new Class[dataTable.getColNum() + 2 + parts.size()];          // 输出表列类型
        outputTableColNames[0] = "xlib_key";
        outputTableColNames[1] = "xlib_value";
        outputTableColTypes[0] = String.class;
        outputTableColTypes[1] = String.class;
        for (int i = 2; i < dataTable.getColNum() + 2; i++) {
            outputTableColNames[i] = dataTable.getColNames()[i - 2];
            outputTableColTypes[i] = dataTable.getTypes()[i - 2];
        }
        for (int i = 0; i < parts.size(); i++)
        {
            outputTableColNames[dataTable.getColNum()+2+i] = parts.get(i).getName();
            // Partition key types come as ODPS types and are converted to Java classes so they can
            // sit beside the data columns.
            outputTableColTypes[dataTable.getColNum()+2+i] = TypeConvert.odpsTypeToClass(parts.get(i).getType());
        }
        OdpsTable.createWithPartition(outputTableName, outputTableColNames, outputTableColTypes, new String[]{"xlib_part"}, new String[]{"string"});
        // The two empty strings fill xlib_key and xlib_value; the column list built above expects
        // * to yield the data columns followed by the partition values.
        String dataSql = "INSERT INTO TABLE " + outputTableName + " PARTITION(xlib_part='data') SELECT \"\",\"\",* FROM " + dataTableName;
        System.out.println(dataSql);
        SQLExecutor.execSQL(dataSql);
        // Conf
        Object[][] data = new Object[2][outputTableColNames.length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = null;
            }
        }
        // Row 0 carries the meta and row 1 the partition names; every other column of both conf
        // rows is null.
        data[0][0] = ModelTools.META_KEY;
        data[0][1] = meta;
        data[1][0] = ModelTools.PART_KEY;
        data[1][1] = partColName;
        MTable mt = new MTable(outputTableColNames, outputTableColTypes, data);
        // A false result becomes an exception, which serialize's catch handles by dropping its
        // temp table.
        if (!OdpsTableWriter.write(outputTableName, "xlib_part=conf", mt))
            throw new Exception("write meta fail!");
    }

    /**
     * Joins the key names with commas in the key set's iteration order, e.g. keys ds and hr give
     * "ds,hr"; returns null when there are no keys.
     */
    private static String getPartKeyString(OdpsTablePartition part) {
        String partColName = null;
        Set<String> pKeySet = part.getPartitionPair().keySet();
        if (pKeySet != null && !pKeySet.isEmpty()) {
            StringBuilder sbd = new StringBuilder();
            for (String string : pKeySet) {
                sbd.append(string).append(",");
            }
            // Cuts the trailing comma left by the loop.
            partColName = sbd.substring(0, sbd.length() - 1);
            return partColName;
        }
        return null;
    }

    /**
     * Removes xlib_key, xlib_value and xlib_id, keeps the other names in order, and wraps the
     * array as the single entry of the list appendColumns receives.
     */
    private static List<String[]> getOriginColNames(String[] colNames) {
        List<String> srcColNamesList = ModelTools.toList(colNames);
        List<String> extendColNameList = ModelTools.toList(new String[]{"xlib_key", "xlib_value", "xlib_id"});
        srcColNamesList.removeAll(extendColNameList);
        String[] selectColNames = srcColNamesList.toArray(new String[srcColNamesList.size()]);
        List<String[]> inputSelectedColNamesList = new ArrayList<String[]>();
        inputSelectedColNamesList.add(selectColNames);
        return inputSelectedColNamesList;
    }
}
