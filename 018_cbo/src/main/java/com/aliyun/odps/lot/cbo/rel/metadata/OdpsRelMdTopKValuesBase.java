/*
 * Estimates, for a plan node and a set of its output columns, a map from frequent column values to
 * their row counts, where an empty map means nothing is known. Most node types forward the
 * question to their input through OdpsRelMetadataQuery.getTopKValue, which is why each such method
 * asserts the query is of that type. Project, Aggregate and Join first remap the key to input
 * column positions; Union adds counts per value and Join multiplies counts for values found on
 * both sides. For table scans, fetchFromSkewInfo parses the odps.sql.skewinfo setting and
 * fetchFromColumnStats reads stored column statistics; both convert string keys to the column's
 * SQL type.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.freeride.ColumnStatRef;
import com.aliyun.odps.lot.cbo.plan.OdpsColMetadata;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;

public class OdpsRelMdTopKValuesBase {
  /**
   * Catch-all signature for any node without a more specific overload; it reports no known values.
   */
  public Map<Object, Double> getTopKValues(RelNode rel, RelMetadataQuery mq,
      ImmutableBitSet groupKey) {
    return ImmutableMap.of();
  }

  // use regex to avoid illegal string
  private static Pattern SKEW_VALUES_PATTERN =
      Pattern.compile("\\(\\s*\"([^\"]*)\"\\s*\\)(?:,\\s*\\(\\s*\"([^\"]*)\"\\s*\\))*");

  /**
   * skewinfo format: tablename:(key)[("value1"),("value2"), ...]
   */
  protected Map<Object, Double> fetchFromSkewInfo(TableScan rel, RelMetadataQuery mq,
                                                  ImmutableBitSet groupKey) {
    // Only a single-column key can be matched against the one key column that skew info names.
    if (groupKey.cardinality() == 1) {
      int columnIndex = groupKey.asList().get(0);
      String columnName =
          rel.getRowType().getFieldList().get(columnIndex).getName();
      OdpsRelContext ctx = OdpsRelContext.getInstance(rel.getCluster());
      String skewInfo = ctx.getConfig().get("odps.sql.skewinfo", "");
      // Example: t1:(c1)[("a"),("b")] gives table name t1 and remainder (c1)[("a"),("b")]; without
      // a ":" the key is taken from the whole string.
      String[] kv = skewInfo.split(":", 2);
      String tableName = kv[0].trim();
      String name = ((OdpsRelOptTable) rel.getTable()).getTable().getName();
      if (kv.length == 2) {
        // split into key and value parts at the first ")"
        kv = kv[1].trim().split("\\)", 2);
      }
      String key = kv[0].trim();
      if (!key.isEmpty()) {
        // remove the leading "("
        key = key.substring(1).trim();
      }

      // Stays empty when nothing follows the key's ")", and an empty value fails the pattern
      // below.
      String value = "";
      if (kv.length == 2) {
        value = kv[1].trim();
        if (!value.isEmpty()) {
          // just remove the "[" and "]"
          value = value.substring(1, value.lastIndexOf("]")).trim();
        }
      }
      // Both table and column names are compared ignoring case.
      if (tableName.equalsIgnoreCase(name) && key.equalsIgnoreCase(columnName)) {
        Matcher values = SKEW_VALUES_PATTERN.matcher(value);
        Map<Object, Double> topKValues = Maps.newHashMap();
        if (values.matches()) {
          // Each ("...") entry is read whole, so a comma inside the quotes stays part of its value.
          Matcher entries = Pattern.compile("\\(\\s*\"([^\"]*)\"\\s*\\)").matcher(value);
          while (entries.find()) {
            // Takes the text between the quotes, e.g. ("abc") gives abc.
            String v = entries.group(1);
            // Every listed value gets count positive infinity, marking it as skewed with no
            // measured frequency.
            topKValues.put(v, Double.POSITIVE_INFINITY);
          }
          return parseTypeIfRequried(topKValues, rel, columnIndex);
        }
      }
    }
    return ImmutableMap.of();
  }

  protected Map<Object, Double> fetchFromColumnStats(TableScan rel, RelMetadataQuery mq,
                                                     ImmutableBitSet groupKey) {
    ColumnStatRef csRef = OdpsRelContext.getInstance(rel.getCluster()).getColumnStatRef();
    if (groupKey.cardinality() == 1) {
      int columnIndex = groupKey.asList().get(0);
      String columnName =
          rel.getRowType().getFieldList().get(columnIndex).getName();
      OdpsRelOptTable tbl = (OdpsRelOptTable) rel.getTable();
      // Non-partition columns are registered in the shared ColumnStatRef as needing TOPK
      // statistics, even when no statistics come back below.
      if (!tbl.getTable().getPartitionColumnNames().contains(columnName)) {
        csRef.addColumnStatRef(tbl.getName(), columnName,
                ColumnStatRef.ColumnStatItem.TOPK);
      }
      List<OdpsColMetadata> colStats =
          ((OdpsRelOptTable) rel.getTable()).getColStats(ImmutableList.of(columnName));
      OdpsColMetadata colMetadata;
      // Missing or empty statistics lead to the empty result.
      if (colStats == null || colStats.isEmpty()) {
        colMetadata = null;
      } else {
        assert colStats.size() == 1;
        colMetadata = colStats.get(0);
      }
      if (colMetadata != null && colMetadata.getTopK() != null) {
        Map<Object, Double> topKValues = colMetadata.getTopK();
        return parseTypeIfRequried(topKValues, rel, columnIndex);
      }
    }
    return ImmutableMap.of();
  }

  /**
   * Returns a new HashMap and leaves the input unchanged; only String keys of non-VARCHAR columns
   * are parsed into the column's type, and if two strings parse to the same value the later entry
   * wins.
   */
  private Map<Object, Double> parseTypeIfRequried(Map<Object, Double> topKValues, RelNode rel,
                                                  int columnIndex) {
    Map<Object, Double> newMap = Maps.newHashMap();
    SqlTypeName dataType = rel.getRowType().getFieldList().get(columnIndex).getType().getSqlTypeName();
    for (Map.Entry<Object, Double> entry : topKValues.entrySet()) {
      Object key = entry.getKey();
      Double value = entry.getValue();
      if (key instanceof String && dataType != SqlTypeName.VARCHAR) {
        // parse the string to value
        key = OdpsRelOptUtils.getValue(dataType, (String) key);
      }
      newMap.put(key, value);
    }
    return newMap;
  }

  /**
   * Counts are summed per value across inputs, e.g. {x:3} and {x:5, y:1} give {x:8, y:1}; an
   * infinite count stays infinite.
   */
  public Map<Object, Double> getTopKValues(Union rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;

    Map<Object, Double> newTopKValues = Maps.newHashMap();
    for (RelNode input : rel.getInputs()) {
      Map<Object, Double> inputTopKValues = ((OdpsRelMetadataQuery) mq).getTopKValue(input, groupKey);
      for (Map.Entry<Object, Double> entry : inputTopKValues.entrySet()) {
        Object value = entry.getKey();
        Double count = entry.getValue();
        if (newTopKValues.containsKey(value)) {
          newTopKValues.put(value, newTopKValues.get(value) + count);
        } else {
          newTopKValues.put(value, count);
        }
      }
    }
    return newTopKValues;
  }

  /**
   * Forwards the same key unchanged to the single input.
   */
  public Map<Object, Double> getTopKValues(Sort rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), groupKey);
  }

  /**
   * Forwards the same key unchanged to the single input.
   */
  public Map<Object, Double> getTopKValues(Exchange rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), groupKey);
  }

  public Map<Object, Double> getTopKValues(Filter rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    if (groupKey.isEmpty()) {
      return ImmutableMap.of();
    }
    assert mq instanceof OdpsRelMetadataQuery;
    ImmutableBitSet bitSet = RelOptUtil.InputFinder.bits(rel.getCondition());

    // isA checks only the top-level operator, so a condition on a key column is accepted only when
    // it is exactly IS NOT NULL; an AND containing IS NOT NULL still gives the empty result.
    if (groupKey.intersects(bitSet) && !rel.getCondition().isA(SqlKind.IS_NOT_NULL)) {
      // the column is in the filter key
      return ImmutableMap.of();
    }

    // A filter on other columns passes the input's values and counts through unchanged.
    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), groupKey);
  }

  public Map<Object, Double> getTopKValues(Join rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    if (groupKey.isEmpty()) {
      return ImmutableMap.of();
    }
    final ImmutableBitSet.Builder leftMask = ImmutableBitSet.builder();
    final ImmutableBitSet.Builder rightMask = ImmutableBitSet.builder();
    RelNode left = rel.getLeft();
    RelNode right = rel.getRight();

    // Left-side key bits keep their index; right-side bits are shifted down by the left field
    // count so they address the right input's columns.
    RelMdUtil.setLeftRightBitmaps(groupKey, leftMask, rightMask, left.getRowType().getFieldCount());
    Map<Object, Double> topKValues = new HashMap<>();

    // The left side is skipped for a RIGHT join and the right side for a LEFT join.
    if (rel.getJoinType() != JoinRelType.RIGHT) {
      topKValues.putAll(((OdpsRelMetadataQuery) mq).getTopKValue(left, leftMask.build()));
    }
    Map<Object, Double> rightTopKValues = new HashMap<>();
    if (rel.getJoinType() != JoinRelType.LEFT) {
      rightTopKValues = ((OdpsRelMetadataQuery) mq).getTopKValue(right, rightMask.build());
    }
    // A value seen on both sides gets the product of its counts, e.g. left {k:10} and right {k:3}
    // give {k:30}; a value seen on one side keeps its count.
    for (Map.Entry<Object, Double> entry : rightTopKValues.entrySet()) {
      Object value = entry.getKey();
      if (topKValues.containsKey(value)) {
        topKValues.put(value, topKValues.get(value) * entry.getValue());
      } else {
        topKValues.put(value, entry.getValue());
      }
    }
    return topKValues;
  }

  public Map<Object, Double> getTopKValues(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq,
                                           ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), groupKey);
  }

  public Map<Object, Double> getTopKValues(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq,
                                           ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), groupKey);
  }

  public Map<Object, Double> getTopKValues(Aggregate rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    if (groupKey.isEmpty()) {
      return ImmutableMap.of();
    }
    ImmutableBitSet.Builder childKey = ImmutableBitSet.builder();
    // Group columns map to input columns, and aggregate-call columns map to their argument
    // columns.
    OdpsRelMdUtils.setAggChildKeys(groupKey, rel, childKey);
    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), childKey.build());
  }

  public Map<Object, Double> getTopKValues(AbstractAggregate aggRel, RelMetadataQuery mq,
                                           ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    if (groupKey.isEmpty()) {
      return ImmutableMap.of();
    }
    ImmutableBitSet.Builder childKey = ImmutableBitSet.builder();
    // Only group-by outputs are mapped, e.g. group set {2,5} and key {1} give child key {5};
    // aggregate-result bits are dropped, so the input may be asked with an empty key.
    for (int bit : groupKey) {
      if (bit < aggRel.getGroupCount()) {
        childKey.set(aggRel.getGroupSet().nth(bit));
      }
    }
    return ((OdpsRelMetadataQuery) mq).getTopKValue(aggRel.getInput(), childKey.build());
  }

  /**
   * Literal rows carry no statistics, so nothing is reported.
   */
  public Map<Object, Double> getTopKValues(Values rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    return ImmutableMap.of();
  }

  public Map<Object, Double> getTopKValues(Project rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    if (groupKey.isEmpty()) {
      return ImmutableMap.of();
    }
    final ImmutableBitSet.Builder baseCols = ImmutableBitSet.builder();
    final ImmutableBitSet.Builder projCols = ImmutableBitSet.builder();
    List<RexNode> projExprs = rel.getProjects();
    // Key columns whose expression is a plain input reference go into baseCols as input indices;
    // computed ones go into projCols, which is ignored, so their values are not tracked.
    RelMdUtil.splitCols(projExprs, groupKey, baseCols, projCols);

    return ((OdpsRelMetadataQuery) mq).getTopKValue(rel.getInput(), baseCols.build());
  }

  public Map<Object, Double> getTopKValues(RelSubset rel, RelMetadataQuery mq,
                                           ImmutableBitSet groupKey) {
    assert mq instanceof OdpsRelMetadataQuery;
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    // Uses the subset's best node if one is set, otherwise its original node.
    return omq.getTopKValue(Util.first(rel.getBest(), rel.getOriginal()), groupKey);
  }
}
