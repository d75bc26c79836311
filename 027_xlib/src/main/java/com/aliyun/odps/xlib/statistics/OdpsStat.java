/*
 * Builds and launches distributed sort-and-rank jobs over a table. Each public method checks the
 * column indexes, derives two output schemas (a sorted-values table and a rank table), and packs
 * the column selections and output descriptions into one space-separated parameter string. It then
 * runs the "groupby" MPI task synchronously. SortAndRank ranks whole columns, while GroupBy ranks
 * within groups and also passes the group-by selection and each group column's position. Both
 * methods reject matrix-format input and size the instance count from the row count and the number
 * of sort columns; the OdpsMatrix descriptor is the one object whose selection is overwritten
 * before each JSON snapshot.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.matrix.OdpsMatrix;

import java.util.Arrays;
import java.util.TreeSet;

public class OdpsStat {


    /**
     * Runs the MPI "groupby" task that sorts the selected columns of tableA, optionally keyed by
     * the ID columns. The ID columns and sorted columns go to outTable; rank rows
     * (xlibcolname, xlibrank, xlibvalue) go to outTable4Rank.
     *
     * @return true if the task finished successfully
     */
    public static boolean SortAndRank(String tableA, int[] selectedCols4ID,
                                      int[] selectedCols4Sort, int percentage, String outTable,
                                      String outTable4Rank) throws Exception {

        // Only the sort columns and percentage are required; a null ID array is treated below as
        // no ID columns.
        if(selectedCols4Sort == null || percentage < 1) throw new Exception("param error!");

        // Neither output table may exist yet; the task creates them, so an existing name fails
        // here before any work starts.
        if(OdpsTable.exists(outTable))
            throw new Exception(outTable + " exsit!");

        if(OdpsTable.exists(outTable4Rank))
            throw new Exception(outTable4Rank + " exsit!");

        if(selectedCols4ID == null) selectedCols4ID = new int[0];

        // The ints are boxed so that Arrays.asList yields a list of Integer rather than a single
        // int[] element, letting the TreeSet hold each index.
        Integer[] selectedCols4IDI = new Integer[selectedCols4ID.length];
        for(int i = 0; i < selectedCols4ID.length; i++)
            selectedCols4IDI[i] = selectedCols4ID[i];

        TreeSet<Integer> checkIndex4Group = new TreeSet<Integer>();
        checkIndex4Group.addAll(Arrays.asList(selectedCols4IDI));

        // A set smaller than the array means a repeated index; for example, ID columns {3, 1, 3}
        // give a set of size 2 against a length of 3.
        if(checkIndex4Group.size() != selectedCols4ID.length)
            throw new Exception("there are duplicate col index!");

        // TreeSet iterates in ascending order, so sortedIndex2Int lists the ID columns sorted: {4,
        // 0} becomes [0, 4], whatever order the caller gave.
        Object[] sortedIndex = new Object[checkIndex4Group.size()];
        int[] sortedIndex2Int = new int[checkIndex4Group.size()];
        checkIndex4Group.toArray(sortedIndex);
        for(int i = 0; i < sortedIndex.length; i++)
            sortedIndex2Int[i] = ((Integer)sortedIndex[i]);

        Integer[] selectedCols4SortI = new Integer[selectedCols4Sort.length];
        for(int i = 0; i < selectedCols4Sort.length; i++)
            selectedCols4SortI[i] = selectedCols4Sort[i];

        TreeSet<Integer> checkIndex4Sort = new TreeSet<Integer>();
        checkIndex4Sort.addAll(Arrays.asList(selectedCols4SortI));

        if(checkIndex4Sort.size() != selectedCols4Sort.length)
            throw new Exception("there are duplicate col index!");
        // Sorts the caller's array in place, so the sort columns appear in ascending index order
        // in the schema, the name list and the JSON below, and the caller sees the reordered
        // array.
        Arrays.sort(selectedCols4Sort);

        OdpsMatrix A = new OdpsMatrix(tableA);
        OdpsTable otable = new OdpsTable(tableA);

        // Output layout is the ID columns first with their source types, then each sort column
        // under its table name but typed Double.
        String[] nameCols = new String[checkIndex4Group.size() + selectedCols4Sort.length];
        Class[] types = new Class[checkIndex4Group.size() + selectedCols4Sort.length];

        String[] tableColNames = otable.getColNames();
        Class[] tableColTypes = otable.getTypes();
        for(int i = 0; i < sortedIndex2Int.length; i++)
        {
            nameCols[i] = tableColNames[sortedIndex2Int[i]];
            types[i] = tableColTypes[sortedIndex2Int[i]];
        }

        for(int i = 0; i < selectedCols4Sort.length; i++)
        {
            nameCols[i + sortedIndex2Int.length] = tableColNames[selectedCols4Sort[i]];
            types[i + sortedIndex2Int.length] = Double.class;
        }

        // The rank table has a fixed three-column schema of column name, rank and value.
        final int RANKNUM = 2;
        String[] nameCols4Rank = new String[RANKNUM + 1];
        Class[] types4Rank = new Class[RANKNUM + 1];

        nameCols4Rank[0] = "xlibcolname";
        types4Rank[0] = String.class;
        nameCols4Rank[1] = "xlibrank";
        types4Rank[1] = Double.class;
        nameCols4Rank[2] = "xlibvalue";
        types4Rank[2] = Double.class;

        OdpsOutputData outTableData = new OdpsOutputData(outTable, nameCols, types);
        OdpsOutputData outTableData4Rank = new OdpsOutputData(outTable4Rank, nameCols4Rank, types4Rank);

        // Column names are joined with character 1 rather than a space, so the list stays one
        // token in the space-separated parameters; columns a and b give a, char 1, b.
        String strColsName2Sort = "";

        for(int i = 0; i < selectedCols4Sort.length; i++)
        {
            strColsName2Sort += otable.getColNames()[selectedCols4Sort[i]];
            if(i != selectedCols4Sort.length - 1)
                strColsName2Sort += (char)(1);
        }

        String method = "groupby";

        // One descriptor is re-pointed at each selection and serialised straight away, so each
        // toJson captures the selection set just before it; swapping these calls would swap the
        // JSON contents. The descriptor is left selecting the ID columns.
        A.desc.setSelectedColsIndex(selectedCols4Sort);
        String sortJson = A.desc.toJson();
        A.desc.setSelectedColsIndex(sortedIndex2Int);
        String groupWithIdJson = A.desc.toJson();

        String parameters = "";
        // The ID-column selection is appended only when there are ID columns; otherwise the string
        // ends at percentage.
        if(sortedIndex2Int.length == 0)
            parameters = sortJson + " " + outTableData.toJson() + " " + outTableData4Rank.toJson() + " " + strColsName2Sort + " " + percentage;
        else
            parameters = sortJson + " " + outTableData.toJson() + " " + outTableData4Rank.toJson() + " " + strColsName2Sort + " " + percentage + " " + groupWithIdJson;

        int instanceNum = 0;

        // Per-instance memory budget of 1500 MiB, which is 1,572,864,000 bytes.
        long oneInstanceMem = (long)1500*1024*1024;

        // Only table-format input is accepted; matrix format throws before any task starts.
        if (A.isMatrixFormat())
        {
            throw new Exception("unsupport matirx!");
        }
        else
        {
            // Instances are rows times sort columns times 32 bytes, divided by the budget minus 2
            // MiB per table column, plus one. For example, 100,000,000 rows, 2 sort columns and 10
            // table columns give 6,400,000,000 / 1,551,892,480, truncated to 4, so 5 instances;
            // the +1 keeps at least one.
            instanceNum = (int)(A.desc.getRowSize() * selectedCols4Sort.length * 8L * 4L / (oneInstanceMem - A.desc.getColSize() * 2L * 1024L * 1024L)) + 1;
        }

        // Blocks until the MPI task ends; the package path names the executable that runs the
        // task.
        Instance.TaskStatus result = MPIExecutor.syncExec(method, parameters,
                instanceNum, "package://odps_xlib_mpi_matrix/mpimatrixexe",
                null);

        // Any status other than SUCCESS yields false rather than an exception.
        return result.getStatus() == Instance.TaskStatus.Status.SUCCESS;
    }


    /**
     * Runs the MPI "groupby" task that sorts the selected columns of tableA within groups formed by
     * the group-by columns, optionally keyed by the ID columns. The ID, group-by and sorted columns
     * go to outTable; the group-by columns plus rank rows (xlibcolname, xlibrank, xlibvalue) go to
     * outTable4Rank.
     *
     * @return true if the task finished successfully
     */
    public static boolean GroupBy(String tableA, int[] selectedCols4ID, int[] selectedCols4GroupBy,
                                  int[] selectedCols4Sort, int percentage, String outTable,
                                  String outTable4Rank) throws Exception, Exception {

        // Group-by and sort columns are both required; ID columns stay optional.
        if(selectedCols4GroupBy == null || selectedCols4Sort == null || percentage < 1)
            throw new Exception("param error!");

        // Either output table already existing aborts the call before any work.
        if(OdpsTable.exists(outTable) || OdpsTable.exists(outTable4Rank))
            throw new Exception(outTable + " exsit!");

        if(selectedCols4ID == null) selectedCols4ID = new int[0];

        Integer[] selectedCols4IDI = new Integer[selectedCols4ID.length];
        for(int i = 0; i < selectedCols4ID.length; i++)
            selectedCols4IDI[i] = selectedCols4ID[i];

        Integer[] selectedCols4GroupByI = new Integer[selectedCols4GroupBy.length];
        for(int i = 0; i < selectedCols4GroupBy.length; i++)
            selectedCols4GroupByI[i] = selectedCols4GroupBy[i];

        Integer[] selectedCols4SortI = new Integer[selectedCols4Sort.length];
        for(int i = 0; i < selectedCols4Sort.length; i++)
            selectedCols4SortI[i] = selectedCols4Sort[i];

        TreeSet<Integer> checkIndex4Group = new TreeSet<Integer>();
        TreeSet<Integer> checkIndex4Sort = new TreeSet<Integer>();

        // ID and group-by indexes share one set, so an index listed in both counts as a duplicate;
        // ID {1} with group-by {1, 4} gives a set of 2 against 3 entries and throws.
        checkIndex4Group.addAll(Arrays.asList(selectedCols4IDI));
        checkIndex4Group.addAll(Arrays.asList(selectedCols4GroupByI));

        checkIndex4Sort.addAll(Arrays.asList(selectedCols4SortI));

        if(checkIndex4Group.size() != (selectedCols4ID.length + selectedCols4GroupBy.length) || checkIndex4Sort.size() != selectedCols4Sort.length)
            throw new Exception("there are Duplicate col index!");

        // Both caller arrays are sorted in place, so the schemas, names and JSON follow ascending
        // column order.
        Arrays.sort(selectedCols4GroupBy);
        Arrays.sort(selectedCols4Sort);

        Object[] sortedIndex = new Object[checkIndex4Group.size()];
        int[] sortedIndex2Int = new int[checkIndex4Group.size()];
        checkIndex4Group.toArray(sortedIndex);
        for(int i = 0; i < sortedIndex.length; i++)
            sortedIndex2Int[i] = ((Integer)sortedIndex[i]);

        // positions of the group-by columns within the combined ID + group-by columns, '#'-separated
        String groupNoIdIndex = "";
        // Each group-by index is looked up in the sorted combined array. With ID {5} and group-by
        // {7, 2}, the combined array is [2, 5, 7] and the string is 0#2. The search always hits,
        // since every group-by index was put in the set.
        for(int i = 0; i < selectedCols4GroupBy.length; i++)
        {
            groupNoIdIndex += Arrays.binarySearch(sortedIndex2Int, selectedCols4GroupBy[i]);
            if(i != selectedCols4GroupBy.length - 1) groupNoIdIndex += '#';
        }

        OdpsMatrix A = new OdpsMatrix(tableA);
        OdpsTable otable = new OdpsTable(tableA);

        String[] nameCols = new String[checkIndex4Group.size() + selectedCols4Sort.length];
        Class[] types = new Class[checkIndex4Group.size() + selectedCols4Sort.length];

        String[] tableColNames = otable.getColNames();
        Class[] tableColTypes = otable.getTypes();
        for(int i = 0; i < sortedIndex2Int.length; i++)
        {
            nameCols[i] = tableColNames[sortedIndex2Int[i]];
            types[i] = tableColTypes[sortedIndex2Int[i]];
        }

        for(int i = 0; i < selectedCols4Sort.length; i++)
        {
            nameCols[i + sortedIndex2Int.length] = tableColNames[selectedCols4Sort[i]];
            types[i + sortedIndex2Int.length] = Double.class;
        }

        final int RANKNUM = 2;
        // The rank table starts with the group-by columns in their source types, followed by the
        // same three rank columns as in SortAndRank.
        String[] nameCols4Rank = new String[selectedCols4GroupBy.length + RANKNUM + 1];
        Class[] types4Rank = new Class[selectedCols4GroupBy.length + RANKNUM + 1];

        for(int i = 0; i < selectedCols4GroupBy.length; i++)
        {
            nameCols4Rank[i] = tableColNames[selectedCols4GroupBy[i]];
            types4Rank[i] = tableColTypes[selectedCols4GroupBy[i]];
        }

        nameCols4Rank[selectedCols4GroupBy.length] = "xlibcolname";
        types4Rank[selectedCols4GroupBy.length] = String.class;
        nameCols4Rank[selectedCols4GroupBy.length + 1] = "xlibrank";
        types4Rank[selectedCols4GroupBy.length + 1] = Double.class;
        nameCols4Rank[selectedCols4GroupBy.length + 2] = "xlibvalue";
        types4Rank[selectedCols4GroupBy.length + 2] = Double.class;

        OdpsOutputData outTableData = new OdpsOutputData(outTable, nameCols, types);
        OdpsOutputData outTableData4Rank = new OdpsOutputData(outTable4Rank, nameCols4Rank, types4Rank);

        String strColsName2Sort = "";

        for(int i = 0; i < selectedCols4Sort.length; i++)
        {
            strColsName2Sort += otable.getColNames()[selectedCols4Sort[i]];
            if(i != selectedCols4Sort.length - 1)
                strColsName2Sort += (char)(1);
        }

        String method = "groupby";

        // Three snapshots of one descriptor: each toJson must follow its own setSelectedColsIndex,
        // and the descriptor ends up selecting the combined ID and group-by columns.
        A.desc.setSelectedColsIndex(selectedCols4GroupBy);
        String groupByJson = A.desc.toJson();
        A.desc.setSelectedColsIndex(selectedCols4Sort);
        String sortJson = A.desc.toJson();
        A.desc.setSelectedColsIndex(sortedIndex2Int);
        String groupWithIdJson = A.desc.toJson();

        // Unlike SortAndRank, the combined selection is always sent, followed by the group-by
        // selection and the group positions, in this fixed order.
        String parameters = sortJson + " " + outTableData.toJson() + " " + outTableData4Rank.toJson() + " " + strColsName2Sort + " " + percentage + " " + groupWithIdJson + " " + groupByJson + " " + groupNoIdIndex;

        int instanceNum = 0;

        long oneInstanceMem = (long)1500*1024*1024;

        if (A.isMatrixFormat())
        {
            throw new Exception("unsupport matirx!");
        }
        else
        {
            // Same sizing as SortAndRank: only the sort columns count toward the data volume, not
            // the group-by or ID columns.
            instanceNum = (int)(A.desc.getRowSize() * selectedCols4Sort.length * 8L * 4L / (oneInstanceMem - A.desc.getColSize() * 2L * 1024L * 1024L)) + 1;
        }

        Instance.TaskStatus result = MPIExecutor.syncExec(method, parameters,
                instanceNum, "package://odps_xlib_mpi_matrix/mpimatrixexe",
                null);

        return result.getStatus() == Instance.TaskStatus.Status.SUCCESS;
    }
}
