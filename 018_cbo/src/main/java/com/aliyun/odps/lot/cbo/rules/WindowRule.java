/*
 * Converts a logical window operator into a stack of physical window operators in the ODPS
 * convention. onMatch builds one collation per window group (partition keys, then order keys, then
 * columns of distinct aggregates) and buckets the groups by partition keys. It splits each bucket
 * into chains whose collations satisfy one another, and reorderWindowByPulledTraits moves the
 * first chain whose leading group gets traits from TraitChooser to the front. Adjacent groups with
 * equal collations share one physical window, and each window is stacked on the previous one with
 * traits from getWindowTraitSet. A final projection restores the logical column order when
 * emission changed it.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.rel.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRexWinAggCall;
import com.aliyun.odps.lot.cbo.trait.TraitChooser;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.logical.LogicalWindow;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Holder for the rule; its only public member is INSTANCE, one shared instance of the private rule
 * class.
 */
public abstract class WindowRule {
  public final static RelOptRule INSTANCE = new LogicalWindowRule();

  /**
   * Convert a RelOptRuleCall based on LogicalWindow to OdpsPhysicalWindow;
   * 对LogicalWindow转换为OdpsPhysicalWindow，需要满足一个约定：LogicalWindow中的同一个group(partition列的一样)的order列为子集关系;
   * 转换时可以将LogicalWindow拆分为多个OdpsPhysicalWindow;
   */
  private static class LogicalWindowRule extends OdpsRelOptRule {
    private LogicalWindowRule() {
      // Fires only on a LogicalWindow still in the NONE convention, whatever its input.
      super(operand(LogicalWindow.class, Convention.NONE, any()), "LogicalWindowRule");
    }

    /**
     * One logical window group with the collation built for it and the index of its output column
     * in the logical window's row type, which the final projection uses to restore column order.
     */
    private static class WindowGroupSortItem {
      Window.Group windowGroup;
      RelCollation sortKeys;
      int field;

      private WindowGroupSortItem(Window.Group windowGroup, RelCollation sortKeys, int field) {
        this.windowGroup = windowGroup;
        this.sortKeys = sortKeys;
        this.field = field;
      }
    }

    /**
     *  按分区字段降序排列window分组
     */
    public static class WindowGroupItemComparator implements Comparator<WindowGroupItem>, Serializable {
      @Override
      public int compare(WindowGroupItem o1, WindowGroupItem o2) {
        // Negates ImmutableBitSet's natural ordering, so buckets are visited in the reverse of
        // that order; no two buckets have equal keys because they come from distinct groupMap
        // keys.
        int ret = o1.distKeys.compareTo(o2.distKeys);
        return ret * -1;
      }
    }

    public static class WindowGroupSortItemComparator implements Comparator<WindowGroupSortItem>, Serializable {
      @Override
      public int compare(WindowGroupSortItem o1, WindowGroupSortItem o2) {
        // Puts items with more collation fields first; Collections.sort is stable, so items of
        // equal length keep their order of appearance.
        return o2.sortKeys.getFieldCollations().size() - o1.sortKeys.getFieldCollations().size();
      }
    }

    /**
     * All logical groups sharing one set of partition keys, in the order they appear in the
     * logical window.
     */
    public static class WindowGroupItem {
      ImmutableBitSet distKeys;
      List<WindowGroupSortItem> sortItem = new ArrayList<>();

      public WindowGroupItem(ImmutableBitSet distKeys) {
        this.distKeys = distKeys;
      }

      public void addGroupItem(Window.Group windowGroupItem, RelCollation sortKeys, int field) {
        sortItem.add(new WindowGroupSortItem(windowGroupItem, sortKeys, field));
      }
    }

    /**
     * The result passed to transformTo is the last stacked physical window, or a projection over
     * it when the column order must be restored.
     */
    public void onMatch(RelOptRuleCall call) {
      assert call.getRelList().size() == 1;
      LogicalWindow window = (LogicalWindow) call.rel(0);

      Map<ImmutableBitSet, WindowGroupItem> groupMap = new LinkedHashMap<>();
      int nthGroup = 0;
      for (Window.Group group : window.groups) {
        // The LinkedHashSet keeps insertion order, so partition keys lead the collation; an entry
        // equal to one already present (same index, direction and null direction) is kept once,
        // e.g. partition key 1 and an ascending order key 1 with unspecified nulls collapse into
        // one entry.
        Set<RelFieldCollation> fieldCollationSet = new LinkedHashSet<>();
        for (int i : group.keys) {
          fieldCollationSet.add(new RelFieldCollation(i));
        }
        for (RelFieldCollation collation : group.orderKeys.getFieldCollations()) {
          fieldCollationSet.add(
              new RelFieldCollation(collation.getFieldIndex(), collation.getDirection(), collation.nullDirection));
        }
        // Input-column operands of distinct aggregates are appended so the input also arrives
        // sorted on them; literal operands add nothing.
        for (Window.RexWinAggCall aggCall : group.aggCalls) {
          OdpsRexWinAggCall rexWinAggCall = (OdpsRexWinAggCall)aggCall;
          if (rexWinAggCall.hasDistinct() && rexWinAggCall.isDistinct()) {
            for (RexNode aggRexNode : aggCall.getOperands()) {
              if (aggRexNode instanceof RexInputRef) {
                fieldCollationSet.add(new RelFieldCollation(((RexInputRef) aggRexNode).getIndex()));
              } else {
                assert aggRexNode instanceof RexLiteral;
              }
            }
          }
        }
        ImmutableList.Builder<RelFieldCollation> fieldCollations = ImmutableList.builder();
        if (!fieldCollationSet.isEmpty()) {
          fieldCollations.addAll(fieldCollationSet.iterator());
        }
        RelCollation collation = OdpsRelCollations.of(fieldCollations.build());
        // Groups are bucketed by partition keys alone, so groups with different order keys under
        // the same partition land in one bucket.
        ImmutableBitSet hashKeys = ImmutableBitSet.builder(group.keys).build();
        WindowGroupItem windowGroupItem = groupMap.get(hashKeys);
        if (windowGroupItem == null) {
          windowGroupItem = new WindowGroupItem(hashKeys);
          groupMap.put(hashKeys, windowGroupItem);
        }
        // With a three-column input, the first group records field 3 and the second records 4.
        windowGroupItem.addGroupItem(group, collation, nthGroup + window.getInput().getRowType().getFieldCount());
        nthGroup++;
      }

      List<WindowGroupItem> groupItemList = new ArrayList<>(groupMap.values());
      Collections.sort(groupItemList, new WindowGroupItemComparator());

      /**
       * 依次转换LogicalWindow为OdpsPhyiscalWindow
       */
      RelNode tempRelNode = window.getInput();
      // Running position each emitted group takes in the stacked output, starting right after the
      // input columns.
      int nthWindow = window.getInput().getRowType().getFieldCount();
      boolean needProject = false;

      /**
       * 对窗口进行排序
       */
      Map<ImmutableBitSet, List<List<WindowGroupSortItem>>> outputWindows = new LinkedHashMap<>();
      // Each bucket becomes a list of chains of mutually compatible collations, each chain longest
      // collation first.
      for (WindowGroupItem windowGroupItem : groupItemList) {
        outputWindows.put(windowGroupItem.distKeys,
                          groupForSamePartitionKeyWindows((windowGroupItem)));
      }

      List<RelTraitSet> pulledTraits = new ArrayList<>();
      // pulledTraits is filled here with the traits chosen for the chain moved to the front; only
      // the first windows created below use it.
      Map<ImmutableBitSet, List<List<WindowGroupSortItem>>> orderedWindows = reorderWindowByPulledTraits(window, outputWindows, pulledTraits);

      /**
       * 按groupItem中的partition列聚合window算子
       */
      List<WindowGroupSortItem> outSortedWindows = new ArrayList<>();
      // numOptWindow becomes the size of the first chain of the first bucket; nth counts items
      // across all buckets and is never reset.
      int numOptWindow = -1;
      int nth = 0;

      for (Map.Entry<ImmutableBitSet, List<List<WindowGroupSortItem>>> entry : orderedWindows.entrySet()) {
        List<WindowGroupSortItem> oneGroup = new ArrayList<>();
        ImmutableBitSet distKeys = entry.getKey();
        for (List<WindowGroupSortItem> sortItemList : entry.getValue()) {
          for (WindowGroupSortItem sortItem : sortItemList) {
            // Once any group is emitted at a position other than its recorded field, the logical
            // column order no longer holds and a projection is needed at the end.
            if (!needProject && sortItem.field != nthWindow) {
              needProject = true;
            }
            nthWindow++;
            if (nth == 0) {
              numOptWindow = sortItemList.size();
            }
            if (oneGroup.size() == 0) {
              oneGroup.add(sortItem);
            } else {
              // Consecutive items with an equal collation share one physical window; a different
              // collation flushes the pending items into a window stacked on the previous one.
              if (oneGroup.get(0).sortKeys.equals(sortItem.sortKeys)) {
                oneGroup.add(sortItem);
              } else {
                // Pulled traits are dropped once nth passes the first chain's size; with a first
                // chain of two items with different collations, both flushes in that chain still
                // use them.
                if (nth > numOptWindow) {
                  pulledTraits.clear();
                }
                tempRelNode = createWindow(tempRelNode, getWindowTraitSet(window, distKeys, oneGroup.get(0).sortKeys, pulledTraits), oneGroup, window, outSortedWindows);
                oneGroup = new ArrayList<>();
                oneGroup.add(sortItem);
              }
            }
            nth++;
          }
        }

        // The last pending items of each bucket are always flushed into a window.
        assert oneGroup.size() > 0;
        if (nth > numOptWindow) {
          pulledTraits.clear();
        }
        tempRelNode = createWindow(tempRelNode, getWindowTraitSet(window, distKeys, oneGroup.get(0).sortKeys, pulledTraits),
                                   oneGroup, window, outSortedWindows);
        // Cleared after every bucket, so later buckets get plain hash or singleton distributions.
        pulledTraits.clear();
      }
      // Example: three input columns, groups recorded at 3 and 4 but emitted second-first; the
      // stacked row holds the second group at 3, so newField[4] takes stacked column 3 and
      // newField[3] takes stacked column 4.
      if (needProject) {
        RelDataType dataType = tempRelNode.getRowType();
        RelDataTypeField[] newField = new RelDataTypeField[dataType.getFieldCount()];
        int nthDataField = window.getInput().getRowType().getFieldCount();
        for (int i = 0; i < nthDataField; i++) {
          newField[i] = dataType.getFieldList().get(i);
        }

        // outSortedWindows is in emission order, matching the stacked column order after the input
        // columns.
        for (WindowGroupSortItem item : outSortedWindows) {
            newField[item.field] = dataType.getFieldList().get(nthDataField);
            nthDataField++;
        }

        assert (nthDataField == dataType.getFieldCount());
        List<RexNode> exprList = new ArrayList<>();
        RexBuilder rexBuilder = window.getCluster().getRexBuilder();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dataType.getFieldCount(); i++) {
          // Each reference uses the field's stacked index, so the projection only reorders
          // columns.
          exprList.add(rexBuilder.makeInputRef(newField[i].getType(), newField[i].getIndex()));
          names.add(newField[i].getName());
        }
        tempRelNode = OdpsPhysicalProject.create(convert(tempRelNode, OdpsRel.CONVENTION),
                                                 ImmutableList.copyOf(exprList), names);
      }
      call.transformTo(tempRelNode);
    }

    /**
     * Scans buckets and their chains in order for the first chain whose first group gets a
     * non-empty trait list from TraitChooser; that chain moves to the front of its bucket, the
     * bucket is put first, and the traits are appended to inputTrait. Other buckets follow in
     * their earlier order. Both outputWindows and the bucket's chain list are modified in place.
     */
    private Map<ImmutableBitSet, List<List<WindowGroupSortItem>>> reorderWindowByPulledTraits(LogicalWindow window,
                                                                                              Map<ImmutableBitSet, List<List<WindowGroupSortItem>>> outputWindows,
                                                                                              List<RelTraitSet> inputTrait) {
      Map<ImmutableBitSet, List<List<WindowGroupSortItem>>> orderedWindows = new LinkedHashMap<>();
      List<List<WindowGroupSortItem>> foundGroupWindow = null;
      for (Map.Entry<ImmutableBitSet, List<List<WindowGroupSortItem>>> entry : outputWindows.entrySet()) {
        ImmutableBitSet distKeys = entry.getKey();
        int i = 0;
        for (List<WindowGroupSortItem> sortItemList : entry.getValue()) {
          WindowGroupSortItem sortItem = sortItemList.get(0);
          List<RelTraitSet> pulledTraits = new TraitChooser().choose(window, sortItem.windowGroup, null);
          // i tracks the index of the current chain so the matching chain can be removed from its
          // bucket.
          if (pulledTraits.isEmpty()) {
            i++;
            continue;
          }
          foundGroupWindow = outputWindows.get(distKeys);
          outputWindows.remove(distKeys);
          foundGroupWindow.remove(i);
          List<List<WindowGroupSortItem>> newFirstWindows = new ArrayList<>();
          newFirstWindows.add(sortItemList);
          newFirstWindows.addAll(foundGroupWindow);

          orderedWindows.put(distKeys, newFirstWindows);
          inputTrait.addAll(pulledTraits);
          break;
        }
        // Stops scanning buckets after the first match.
        if (foundGroupWindow != null) {
          break;
        }
      }
      // The matched bucket was removed from outputWindows, so it is not added twice.
      orderedWindows.putAll(outputWindows);

      return orderedWindows;
    }

    /**
     * Each item joins the first chain holding a member whose collation satisfies it or is
     * satisfied by it; otherwise it starts a new chain. A single-item bucket is returned as one
     * chain that is the bucket's own list.
     */
    private static List<List<WindowGroupSortItem>> groupForSamePartitionKeyWindows(WindowGroupItem groupItem) {
      List<List<WindowGroupSortItem>> newGroupSortItemList = new ArrayList<>();
      if (groupItem.sortItem.size() == 1) {
        newGroupSortItemList.add(groupItem.sortItem);
        return newGroupSortItemList;
      }

      assert groupItem.sortItem.size() > 1;
      List<WindowGroupSortItem> sortItemList = groupItem.sortItem;
      List<List<WindowGroupSortItem>> subSortItemList = new ArrayList<>();
      for (WindowGroupSortItem item : sortItemList) {
        List<WindowGroupSortItem> matchGroup = null;
        for (List<WindowGroupSortItem> group : subSortItemList) {
          if (satisfies(group, item)) {
            matchGroup = group;
            break;
          }
        }
        if (matchGroup == null) {
          matchGroup = new ArrayList<>();
          subSortItemList.add(matchGroup);
        }
        matchGroup.add(item);
      }
      for (List<WindowGroupSortItem> groupSortItemList : subSortItemList) {
        // 按照字段数量由多到少排序
        Collections.sort(groupSortItemList, new WindowGroupSortItemComparator());
        newGroupSortItemList.add(groupSortItemList);
      }

      return newGroupSortItemList;
    }

    /**
     * group中的一个或多个续集和item满足该item为序集关系
     */
    private static boolean satisfies(List<WindowGroupSortItem> group, WindowGroupSortItem item) {
      for (WindowGroupSortItem one : group) {
        if (item.sortKeys.satisfies(one.sortKeys)) {
          return true;
        }
        if (one.sortKeys.satisfies(item.sortKeys)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Adds one output column per item, named and typed as the item's column in the logical
     * window's row type, after all input columns. Items are appended to outSortedWindows in
     * emission order, which the final projection relies on. The input is converted to the required
     * traits in the ODPS convention.
     */
    private static RelNode createWindow(RelNode input, RelTraitSet requiredTrait, List<WindowGroupSortItem> oneGroup, Window window, List<WindowGroupSortItem> outSortedWindows) {
      ImmutableList.Builder<RelDataTypeField> windowFields = ImmutableList.builder();
      ImmutableList.Builder<Window.Group> windowGroups = ImmutableList.builder();

      for (WindowGroupSortItem subItem : oneGroup) {
        windowGroups.add(subItem.windowGroup);
        RelDataTypeField field = window.getRowType().getFieldList().get(subItem.field);
        windowFields.add(new RelDataTypeFieldImpl(
            field.getName(), -1, field.getType()));

        outSortedWindows.add(subItem);
      }

      RelDataType tempRelDataType = input.getCluster().getTypeFactory()
          .builder()
          .addAll(input.getRowType().getFieldList())
          .addAll(windowFields.build())
          .build();
      return OdpsPhysicalWindow.create(
          convert(input, requiredTrait.replace(OdpsRel.CONVENTION)),
          tempRelDataType,
          windowGroups.build()
      );
    }

    /**
     * Without pulled traits the distribution is singleton for no partition keys and hash on them
     * otherwise. With pulled traits the first trait set's distribution is remapped onto the
     * partition-key columns and must keep its type; its collation is asserted to satisfy sortKeys.
     * The result is the window's trait set with that distribution and sortKeys.
     */
    private static RelTraitSet getWindowTraitSet(Window window, ImmutableBitSet distKeys, RelCollation sortKeys, List<RelTraitSet> pulledTrait) {
      RelDistribution dist;
      if (pulledTrait.isEmpty()) {
        if (distKeys.isEmpty()) {
          dist = OdpsRelDistributions.SINGLETON;
        } else {
          dist = OdpsRelDistributions.hash(distKeys.asList());
        }
      } else {
        RelDistribution pulledDist = pulledTrait.get(0).getTrait(RelDistributionTraitDef.INSTANCE);
        Map<Integer, Integer> distKeysMap = new HashMap<>();
        for (Integer key : distKeys) {
          distKeysMap.put(key, key);
        }
        // Each partition key maps to itself; other columns have no entry in the map.
        Mappings.TargetMapping distKeysMapping = Mappings.target(distKeysMap::get,
                                                                 window.getRowType().getFieldCount(),
                                                                 window.getRowType().getFieldCount());

        dist = pulledDist.apply(distKeysMapping);
        if (!dist.getType().equals(pulledDist.getType())) {
          // Raised when remapping onto the partition keys changes the pulled distribution's type.
          throw new RuntimeException("Not match Distribution type in Window Rule:" + dist.getType() + " is not same as " + pulledDist.getType());
        }
        RelCollation pulledCollation = pulledTrait.get(0).getTrait(RelCollationTraitDef.INSTANCE);
        assert pulledCollation.satisfies(sortKeys);
      }
      // The collation required is always sortKeys, even when traits were pulled.
      return window.getTraitSet().replace(dist).replace(sortKeys).simplify();
    }
  }
}


// End WindowRule.java
