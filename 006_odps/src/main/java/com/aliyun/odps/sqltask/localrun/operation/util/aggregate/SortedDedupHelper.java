/*
 * Removes rows that repeat the values in the given columns. It uses a linear pass when the input
 * is already ordered on those columns and a sorted set otherwise. sortByCols describes the order
 * the caller's input is in, and deduplicate checks whether dedupCols is a leading part of it
 * before choosing a path. Both paths keep the first row seen for each key; the linear path keeps
 * input order, and the other returns rows ordered by the dedup columns.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SortedDedupHelper {

    private List<ColumnMeta> sortByCols;

    public SortedDedupHelper(List<ColumnMeta> sortByCols) {
        this.sortByCols = sortByCols;
    }

    // 判断去重列是否为排序列的前缀
    private boolean isSortedBy (List<ColumnMeta> dedupCols) {
        // With sort columns (a,b,c): dedup (a,b) gives true, (b) gives false at i=0, and (a,b,c,d)
        // gives false because the loop stops at 3 while the size is 4. Empty dedup columns give
        // true.
        int i = 0;
        for(; i < sortByCols.size() && i < dedupCols.size(); i++) {
            if(!sortByCols.get(i).equals(dedupCols.get(i))) {
                return false;
            }
        }
        return i == dedupCols.size();
    }

    public List<DataRow> deduplicate(List<DataRow> input, List<ColumnMeta> dedupCols){
        if(isSortedBy(dedupCols)) {
            return deduplicateSorted(input, dedupCols);
        } else {
            return deduplicateUnSorted(input, dedupCols);
        }
    }

    /**
     * When the input is sorted by a prefix covering dedupCols, equal rows are adjacent, so
     * comparing each row with the last kept one is enough. Empty input gives an empty list.
     */
    private List<DataRow> deduplicateSorted(List<DataRow> inputRows, List<ColumnMeta> dedupCols) {
        List<DataRow> ret = new ArrayList<>();
        for(DataRow curRow : inputRows) {
            if(ret.isEmpty()) {
                ret.add(curRow);
            } else {
                DataRow lastRow = ret.get(ret.size() - 1);
                if(DataRow.compareByCols(curRow, lastRow, dedupCols, dedupCols) == 0) {
                    // 对于相等的行直接丢弃
                    continue;
                } else {
                    ret.add(curRow);
                }
            }
        }
        return ret;
    }

    private List<DataRow> deduplicateUnSorted(List<DataRow> input, List<ColumnMeta> dedupCols) {
        // addAll keeps the first row for each key, because adding an element the comparator finds
        // equal leaves the TreeSet unchanged. The result follows comparator order, not input
        // order.
        TreeSet<DataRow> ret = new TreeSet<>(((a, b) -> DataRow.compareByCols(a, b, dedupCols, dedupCols)));
        ret.addAll(input);
        return new ArrayList<>(ret);
    }
}
