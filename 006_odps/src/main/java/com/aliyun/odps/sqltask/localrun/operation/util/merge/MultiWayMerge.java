/*
 * Merges several row lists, each already ordered by the sort specs, into one ordered list. init
 * must run before sort: it fills a TreeSet with each list's first row and its iterator, and sort
 * repeatedly takes the smallest head, emits it and re-inserts that list with its next row. Each
 * row pulled from a list raises the input count and each emitted row raises the output count.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.merge;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.OperationStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class MultiWayMerge {

  /**
   * Current row of one input list plus the iterator over its remaining rows.
   */
  private static class ListHead {
    public DataRow head;
    public Iterator<DataRow> iterator;
  }

  private List<DataRow>[] inputData;
  private List<ColumnSortSpec> sortSpecs;
  private OperationStats opStat;

  private TreeSet<ListHead> heads;

  public MultiWayMerge(List<DataRow>[] inputData, List<ColumnSortSpec> sortSpecs,
                       OperationStats opStat) {
    this.inputData = inputData;
    this.sortSpecs = sortSpecs;
    this.opStat = opStat;
  }

  public void init() {
    // equal heads compare as 1 so that the set keeps duplicates
    heads = new TreeSet<>((a, b) -> {
      int r = DataRow.compareByColSortSpec(a.head, b.head, sortSpecs);
      return r == 0 ? 1 : r;
    });

    for (int i = 0; i < inputData.length; ++i) {
      ListHead lh = new ListHead();
      lh.iterator = inputData[i].iterator();
      lh.head = lh.iterator.hasNext() ? lh.iterator.next() : null;
      // An empty input list contributes no head and is never visited again.
      if (lh.head != null) {
        heads.add(lh);
        opStat.incInputRowCount(1);
      }
    }
  }

  public List<DataRow> sort() {
    List<DataRow> ret = new ArrayList<>();

    opStat.opStart();
    // The iterators are consumed here, so a second call returns an empty list.
    while (!heads.isEmpty()) {
      ListHead minHead = heads.pollFirst();
      ret.add(minHead.head);
      opStat.incOutputRowCount(1);

      if (minHead.iterator.hasNext()) {
        minHead.head = minHead.iterator.next();
        heads.add(minHead);
        opStat.incInputRowCount(1);
      }
    }
    opStat.opEnd();
    return ret;
  }
}
