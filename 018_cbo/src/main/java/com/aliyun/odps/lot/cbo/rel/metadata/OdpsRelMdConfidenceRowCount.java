/*
 * Derives a "confidence row count" for each relational plan node as Calcite metadata. It is a row
 * count that flows upward only through operators whose output size follows from their inputs; a
 * negative value means there is no confident estimate. Calcite dispatches reflectively to the most
 * specific confidenceRowCount overload for the node's class. Most handlers cast the query to
 * OdpsRelMetadataQuery and recurse into getConfidenceRowCount on their inputs. Counts start at
 * table scans and Values, pass through row-preserving operators, are capped by limits and
 * multiplied by grouping sets, and joins cut the chain with -1.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;

import java.lang.reflect.Method;

import org.apache.calcite.adapter.enumerable.EnumerableLimit;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.util.Util;

public class OdpsRelMdConfidenceRowCount implements MetadataHandler<OdpsMetadata.ConfidenceRowCount> {
    public static final OdpsRelMdConfidenceRowCount INSTANCE = new OdpsRelMdConfidenceRowCount();

    /**
     * Registers only the confidenceRowCount overloads of the shared INSTANCE. Any query passed to
     * them must be an OdpsRelMetadataQuery, or the casts below fail.
     */
    public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
            INSTANCE, new Method[]{Types.lookupMethod(OdpsMetadata.ConfidenceRowCount.class, "confidenceRowCount")});

    @Override
    public MetadataDef<OdpsMetadata.ConfidenceRowCount> getDef() {
        return OdpsMetadata.ConfidenceRowCount.DEF;
    }

    /**
     * Adds the input counts, so inputs of 10 and 5 give 15. A single negative input gives -1 for
     * the whole union, even when the other inputs are confident.
     */
    public Double confidenceRowCount(Union rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        double rowCount = 0.0;
        for (RelNode input : rel.getInputs()) {
            Double partialRowCount = omq.getConfidenceRowCount(input);
            if (partialRowCount < 0) {
                // if any of its input doesn't have confidence, then union returns -1
                return -1.0;
            }
            rowCount += partialRowCount;
        }
        return rowCount;
    }

    /**
     * Keeps the smallest non-null input count, since an intersection can't exceed any input.
     * Inputs of 8 and 3 give 3. A -1 input wins the comparison and so makes the result -1. The
     * first input is taken even when it is null.
     */
    public Double confidenceRowCount(Intersect rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        Double rowCount = null;
        for (RelNode input : rel.getInputs()) {
            Double partialRowCount = omq.getConfidenceRowCount(input);
            if (null == rowCount ||
                    partialRowCount != null && partialRowCount < rowCount) {
                rowCount = partialRowCount;
            }
        }
        return rowCount;
    }

    /**
     * Uses only the first input, because rows from the later inputs are only removed.
     */
    public Double confidenceRowCount(Minus rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        return omq.getConfidenceRowCount(rel.getInput(0));
    }

    /**
     * Passes the input's count through unchanged.
     */
    public Double confidenceRowCount(Filter rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        return omq.getConfidenceRowCount(rel.getInput());
    }

    public Double confidenceRowCount(Project rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        return omq.getConfidenceRowCount(rel.getInput());
    }

    public Double confidenceRowCount(Window rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        return omq.getConfidenceRowCount(rel.getInput());
    }

    /**
     * A null input count is treated as unbounded, so only a fetch can make it finite. A negative
     * count is returned as -1 before offset and fetch are applied.
     */
    public Double confidenceRowCount(Sort rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        Double rowCount = omq.getConfidenceRowCount(rel.getInput());
        if (null == rowCount) {
            rowCount = Double.POSITIVE_INFINITY;
        }

        if (rowCount < 0) {
            return -1.0;
        }

        // The offset is subtracted and floored at zero. With an input of 100, offset 20 and fetch
        // 50, the count goes 100 → 80 → 50. With an input of 10 and offset 20, it gives 0.
        int offset = (rel.offset == null) ? 0 : RexLiteral.intValue(rel.offset);
        rowCount = Math.max(rowCount - offset, 0D);

        // The fetch only lowers the count. A null input with fetch 10 gives 10, and with no fetch
        // it stays infinite.
        if (rel.fetch != null) {
            final int limit = RexLiteral.intValue(rel.fetch);
            if (limit < rowCount) {
                return Double.valueOf(limit);
            }
        }
        return rowCount;
    }

    /**
     * Applies the same offset and fetch arithmetic as the Sort handler, here for EnumerableLimit.
     */
    public Double confidenceRowCount(EnumerableLimit rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        Double rowCount = omq.getConfidenceRowCount(rel.getInput());
        if (null == rowCount) {
            rowCount = Double.POSITIVE_INFINITY;
        }

        if (rowCount < 0) {
            return -1.0;
        }

        int offset = (rel.offset == null) ? 0 : RexLiteral.intValue(rel.offset);
        rowCount = Math.max(rowCount - offset, 0D);

        if (rel.fetch != null) {
            final int limit = RexLiteral.intValue(rel.fetch);
            if (limit < rowCount) {
                return Double.valueOf(limit);
            }
        }
        return rowCount;
    }

    public Double confidenceRowCount(Aggregate rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        if (rel.getGroupSet().isEmpty()) {
            // Aggregate with no GROUP BY always returns 1 row
            return 1.0D;
        }

        // A null input count propagates as null.
        final Double rowCount = omq.getConfidenceRowCount(rel.getInput());
        if (rowCount == null) {
            return null;
        }
        // Aggregate with GROUP BY returns one row per group.
        return rowCount * rel.getGroupSets().size();
    }

    /**
     * Join output size can't be derived from input counts here, so joins always report no
     * confidence.
     */
    public Double confidenceRowCount(Join rel, RelMetadataQuery mq) {
        return -1.0;
    }

    /**
     * Unlike the other handlers, this does not recurse. It takes the scan's own row estimate as
     * confident.
     */
    public Double confidenceRowCount(TableScan rel, RelMetadataQuery mq) {
        return rel.estimateRowCount(mq);
    }

    /**
     * Values holds its rows literally, so the tuple count is exact.
     */
    public Double confidenceRowCount(Values values, RelMetadataQuery mq) {
        return (double) values.getTuples().size();
    }

    public Double confidenceRowCount(RelSubset subset, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        // Uses the best plan found for the subset when one exists, and otherwise falls back to the
        // original node.
        return omq.getConfidenceRowCount((RelNode) Util.first(subset.getBest(), subset.getOriginal()));
    }

    // Catch-all rule when none of the others apply.
    public Double confidenceRowCount(RelNode rel, RelMetadataQuery mq) {
        return -1.0;
    }

    /**
     * Treated like a binary Join, with no confident estimate.
     */
    public Double confidenceRowCount(OdpsMultiJoin rel, RelMetadataQuery mq) {
        return -1.0;
    }


    /**
     * Both physical aggregate kinds share one helper with the same rules as the logical Aggregate
     * handler.
     */
    public Double confidenceRowCount(OdpsPhysicalHashAggregate rel, RelMetadataQuery mq) {
        return getPhysicalAggregateConfidenceRowCount(rel, mq);
    }

    public Double confidenceRowCount(OdpsPhysicalSortedAggregate rel, RelMetadataQuery mq) {
        return getPhysicalAggregateConfidenceRowCount(rel, mq);
    }

    /**
     * Returns 1 when there are no grouping keys. Otherwise it returns the input count times the
     * number of grouping sets, with null passed through.
     */
    private Double getPhysicalAggregateConfidenceRowCount(AbstractAggregate agg, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        if (agg.getGroupSet().isEmpty()) {
            // Aggregate with no GROUP BY always returns 1 row
            return 1.0D;
        }

        final Double rowCount = omq.getConfidenceRowCount(agg.getInput());
        if (rowCount == null) {
            return null;
        }
        // Aggregate with GROUP BY returns one row per group, each of which may have a NULL
        // value due to the union of GROUPING SETS
        return rowCount * agg.getGroupSets().size();
    }

    public Double confidenceRowCount(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        // A limit of -1 means unlimited, so the input count is returned as is.
        long limit = rel.getLimit();
        if (limit != -1) {
            // Takes the smaller of the limit and the input count. Limit 100 over 40 input rows
            // gives 40. A -1 input stays -1 under min, keeping the no-confidence marker.
            return Math.min(limit * 1.0, omq.getConfidenceRowCount(rel.getInput()));
        } else {
            return omq.getConfidenceRowCount(rel.getInput());
        }
    }

    public Double confidenceRowCount(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        // Same limit handling as the streamline read handler.
        long limit = rel.getLimit();
        if (limit != -1) {
            return Math.min(limit * 1.0, omq.getConfidenceRowCount(rel.getInput()));
        } else {
            return omq.getConfidenceRowCount(rel.getInput());
        }
    }

    /**
     * Exchanges only redistribute rows, so the input count passes through.
     */
    public Double confidenceRowCount(Exchange rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        return omq.getConfidenceRowCount(rel.getInput());
    }

    public Double confidenceRowCount(SortExchange rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        return omq.getConfidenceRowCount(rel.getInput());
    }

    public Double confidenceRowCount(AbstractQueryableTableScan rel, RelMetadataQuery mq) {
        OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
        // Delegates to the node returned by getRoot instead of estimating the scan itself.
        return omq.getConfidenceRowCount(rel.getRoot());
    }
}
