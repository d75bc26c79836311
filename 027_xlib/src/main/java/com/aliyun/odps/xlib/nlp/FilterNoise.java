/*
 * Removes noise rows from a table with an anti-join: input rows whose selected column equals any
 * value in the noise table's column are dropped, and the rest are written to the output table.
 * calc validates the names, checks that the noise and append columns exist, builds the output
 * schema from the input table's column classes, and prepares the output through OdpsOutputData. It
 * then builds one INSERT OVERWRITE statement using LEFT OUTER JOIN with a WHERE t2 column IS NULL
 * filter, and runs it. The output columns are the selected column followed by the append columns
 * in the order given.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.util.TableUtil;

public class FilterNoise {
    /**
     * Same as the full overload with a null listener.
     */
    public static void calc(String inputTableName, String[] inputPartitions, String selectedColName,
                            String noiseTableName, String[] noisePartitions, String noiseColName,
                            String outputTableName, String outputPartition, String[] appendColNames) throws Exception {
        calc(inputTableName, inputPartitions, selectedColName, noiseTableName, noisePartitions, noiseColName,
                outputTableName, outputPartition, appendColNames, null);
    }

    /**
     * The partition arrays may be null or empty, meaning whole tables; a null or empty
     * outputPartition writes without a partition clause.
     */
    public static void calc(String inputTableName, String[] inputPartitions, String selectedColName,
                            String noiseTableName, String[] noisePartitions, String noiseColName,
                            String outputTableName, String outputPartition, String[] appendColNames, JobEventListener jel) throws Exception {

        if (null == inputTableName || inputTableName.isEmpty()) {
            throw new Exception("inputTableName is null or empty!");
        }

        if (null == selectedColName || selectedColName.isEmpty()) {
            throw new Exception(" selectedColName is null or empty!");
        }

        if (null == noiseTableName || noiseTableName.isEmpty()) {
            throw new Exception("noiseTableName is null or empty!");
        }

        if (null == noiseColName || noiseColName.isEmpty()) {
            throw new Exception(" noiseColName is null or empty!");
        }

        if (null == outputTableName || outputTableName.isEmpty()) {
            throw new Exception("outputTableName is null or empty!");
        }


        OdpsTable inTable = new OdpsTable(inputTableName);

        String[] colNames = inTable.getColNames();

        OdpsTable noiseTable = new OdpsTable(noiseTableName);
        // selectedColName is not checked with isFind; a missing name shows up instead as a null
        // class from getColClassByName below.
        if (!NLPUtil.isFind(noiseTable.getColNames(), noiseColName)) {
            throw new Exception(noiseColName + " is not colNames of noiseTable!");
        }

        // cols counts the output columns: the selected column plus one per append column, so two
        // append names give 3.
        int cols = 1;

        if (appendColNames != null && appendColNames.length > 0) {
            cols = appendColNames.length + 1 ;
            for ( int i = 0 ; i < appendColNames.length; i++) {
                if (!NLPUtil.isFind(colNames, appendColNames[i])) {
                    throw new Exception(appendColNames[i] + " is not colNames of intputTable!");
                }
            }
        }

        String[] outputColNames = new String[cols];
        Class<?>[] outputColTypes = new Class<?>[cols];
        outputColNames[0] = selectedColName;
        outputColTypes[0] = inTable.getColClassByName(selectedColName);
        if (outputColTypes[0] == null) {
            throw new Exception("class type of selectedColName is null");
        }

        if (null != appendColNames && appendColNames.length > 0) {
            // j starts at 1 because slot 0 already holds the selected column.
            int j = 1;
            for ( int i = 0 ; i < appendColNames.length; i++) {
                outputColNames[j] = appendColNames[i];
                outputColTypes[j] = inTable.getColClassByName(appendColNames[i]);
                if (outputColTypes[j] == null) {
                    throw new Exception("class type of " + appendColNames[i] + " is null");
                }
                j++;
            }
        }

        StringBuffer sql = new StringBuffer();
        if (null != outputPartition && !outputPartition.isEmpty()) {
            // The OdpsOutputData instance is not kept; it is built only for what its constructor
            // does with the table name, partition and schema before the SQL runs.
            new OdpsOutputData(outputTableName, new String[]{outputPartition}, outputColNames, outputColTypes);
            // A partition spec such as "ds=1/hr=2" becomes "ds=1,hr=2" for the SQL partition
            // clause.
            outputPartition = outputPartition.replaceAll("/", ",");
            sql.append("insert overwrite table ").append(outputTableName).append(" partition(").append(
                    outputPartition).append(")");
        } else {
            new OdpsOutputData(outputTableName, outputColNames, outputColTypes);
            sql.append("insert overwrite table ").append(outputTableName);
        }

        // Each output column is taken from t1 and aliased to its own name, giving for example
        // "select t1.word as word, t1.id as id".
        sql.append(" select ").append("t1.");

        for (int i = 0; i < cols; i++) {
            if (i != 0) {
                sql.append(", ").append("t1.");
            }
            sql.append(outputColNames[i]).append(" as ").append(outputColNames[i]);
        }
        sql.append(" from ");
        sql.append("( ").append("select *");
        sql.append(" from ").append(inputTableName);
        // Input partitions become a WHERE inside the t1 subquery, so the join sees only rows from
        // those partitions; noise partitions are applied the same way for t2.
        if (inputPartitions != null && inputPartitions.length != 0) {
            sql.append(" where");
            sql.append(" (").append(TableUtil.convertPartitionListToCondition(inputPartitions)).append(")");
        }
        sql.append(" )").append(" t1");
        // The left outer join keeps every t1 row; rows that matched a noise value have a non-null
        // t2 column and are removed by the IS NULL filter. An input row whose selected value is
        // null never matches under SQL equality, so it is kept.
        sql.append(" left outer join ");
        sql.append("( ").append("select *");
        sql.append(" from ").append(noiseTableName);
        if (noisePartitions != null && noisePartitions.length != 0) {
            sql.append(" where");
            sql.append(" (").append(TableUtil.convertPartitionListToCondition(noisePartitions)).append(")");
        }
        sql.append(" )").append(" t2");
        sql.append(" on ").append("t1.").append(selectedColName).append(" = " + "t2.").append(noiseColName);
        sql.append(" where");
        sql.append(" t2.").append(noiseColName).append(" is null");
        sql.append(";");
        // Runs the finished statement with the given listener, which is null when called through
        // the shorter overload.
        SQLExecutor.execSQL(sql.toString(), jel);
    }
}
