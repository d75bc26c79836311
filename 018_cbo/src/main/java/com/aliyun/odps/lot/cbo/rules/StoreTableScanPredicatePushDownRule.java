/*
 * Copies filter predicates on the key columns of an external table-store table into the table
 * object of the scan beneath that filter. getTableKeys reads the key columns from the column
 * mapping; matches uses it to admit only such tables. onMatch asks predicatesPushdown for a new
 * table with per-column predicates, builds a new scan over it and places a copy of the unchanged
 * filter on top. It then sets the old filter's importance to zero. predicatesPushdown returns null
 * when nothing new can be added, and the rule then does nothing.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoreTableScanPredicatePushDownRule extends OdpsRelOptRule {
  private static final Log LOG = LogFactory.getLog(StoreTableScanPredicatePushDownRule.class);
  public static final RelOptRule INSTANCE = new StoreTableScanPredicatePushDownRule();

  StoreTableScanPredicatePushDownRule() {
    super(operand(Filter.class, Convention.NONE, relNode -> true,
        operand(OdpsLogicalTableScan.class, Convention.NONE, scan -> true,
            any())), "StoreTableScanPredicatePushDownRule");
  }

  /**
   * Returns key column names, or null when the EXTERNAL property is not "true" (case-insensitive),
   * the mapping is absent, the mapping's entry count differs from the field count, or no entry is
   * marked.
   */
  private static List<String> getTableKeys(OdpsRelOptTable table) {
    String keyExternal = "EXTERNAL";
    String keyMapping = "tablestore.columns.mapping";
    if (table.getTable().getProperties().containsKey(keyExternal) &&
        table.getTable().getProperties().get(keyExternal).toUpperCase().equals("TRUE") ) {
      Map<String, String> params = table.getTable().getStorageDescriptor().getSerDeInfo().getParameters();
      if (params.containsKey(keyMapping)) {
        String mapping = params.get(keyMapping);
        // Mapping entries line up with table fields by position; for example, the mapping
        // ":id,name" over fields (id, name) yields [id].
        String[] list = mapping.split(",");
        List<String> names = table.getTable().getFieldNames();
        if (names.size() != list.length) {
          LOG.warn(String.format("Col size not match %d != %d", names.size(), list.length));
          return null;
        }
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
          String col = list[i].trim();
          // key columns are marked with a leading ':' in the mapping
          if (col.length() > 0) {
            if (col.substring(0,1).equals(":")) {
              keys.add(names.get(i));
            }
          }
        }
        if (keys.size() > 0) {
          return keys;
        }
      }
    }
    return null;

  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    TableScan tableScan = call.rel(1);
    OdpsRelOptTable table = (OdpsRelOptTable) tableScan.getTable();
    // The same test guards predicatesPushdown, so keys there are non-null when reached through
    // this rule.
    return getTableKeys(table) != null;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Filter filter = call.rel(0);
    TableScan scan = call.rel(1);
    assert (scan.getTable() instanceof OdpsRelOptTable);
    OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();

    OdpsRelOptTable newTable = predicatesPushdown(scan.getCluster(), table, filter.getCondition());
    if (newTable == null) {
      // no predicates need to push down
      return;
    }

    RelNode newScan = OdpsLogicalTableScan.create(scan.getCluster(), newTable);
    // The filter keeps its full condition; the pushed predicates are copied into the table, not
    // removed from the filter.
    Filter newFilter = filter.copy(filter.getTraitSet(), newScan, filter.getCondition());

    call.transformTo(newFilter);
    // Zero importance on the old filter steers the planner towards the new filter and scan.
    call.getPlanner().setImportance(filter, 0);
  }

  OdpsRelOptTable predicatesPushdown(RelOptCluster cluster, OdpsRelOptTable table, RexNode filter) {

    List<String> keys = getTableKeys(table);
    if (table.getTable().isPartitioned()) {
      // pushdown is not supported for partitioned tables
      return null;
    }
    // Maps each column name to its field index so key names can be turned into column bits.
    Map<String, Integer> nameMap = new HashMap<>();
    for (int i = 0; i < table.getTable().numColumns(); i++) {
      nameMap.put(table.getTable().getFieldName(i), i);
    }

    // Starts from the predicates already attached to the table, so predicates from earlier firings
    // are merged rather than replaced.
    Map<Integer, RexNode> predicates = table.getTableSortedColumnPred();
    if (predicates == null) {
      predicates = new LinkedHashMap<>();
    }
    RexNode next = filter;
    boolean isChanged = false;

    // Key columns are handled in mapping order, and each takes its predicate from what earlier
    // keys left over, so one conjunct goes to at most one key; a null remainder means nothing is
    // left to extract.
    for (String cname : keys) {
      if (next == null) {
        break;
      }
      if (nameMap.containsKey(cname)) {
        int index = nameMap.get(cname);

        // The pair's key is the part of the condition that uses only this column; its value is the
        // remainder passed on to the next key.
        Pair<RexNode, RexNode> extract = OdpsRelOptUtils.extractInterestedPred(
            cluster, next, new TableScanRules.OdpsTableScanPPRRule.DeterministicRexNodeChecker(ImmutableBitSet.of(index)));

        RexNode pred = extract.getKey();
        if (pred != null) {
          RexNode old = predicates.get(index);
          if (old != null) {
            pred = RexUtil.composeConjunction(
                cluster.getRexBuilder(),
                ImmutableList.of(pred, old), true);
            // If ANDing with the old predicate gives back the old one, nothing new was learned;
            // the column is skipped without marking a change and without consuming the remainder.
            if (RexUtil.eq(old, pred)) {
              continue;
            }
          }
          isChanged = true;
          predicates.put(index, pred);
          next = extract.getValue();
        }
      }
    }

    // Returning null tells onMatch that there is nothing to push down, which avoids producing an
    // identical new scan.
    if (!isChanged) {
      return null;
    }

    // The new table keeps the original qualified partitions and carries the merged per-column
    // predicates.
    return OdpsRelOptTable.create(table, table.getQualifiedPartitions(), predicates);
  }
}
