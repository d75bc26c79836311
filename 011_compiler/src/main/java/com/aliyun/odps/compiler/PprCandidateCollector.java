/*
 * Decides which parts of a filter expression can drive partition pruning. collect walks the AND/OR
 * tree and records, for each leaf predicate, whether it qualifies in a caller-supplied working
 * set. A leaf qualifies only when every column it reads traces back to partition columns of a
 * single data op and every function it calls is scalar and passes the determinism rule. Qualifying
 * leaves get a PPRCandidateInfo attached through TreeExt. getPartitionSource traces columns
 * downward through select and table-scan ops and caches the result per column across calls, which
 * getSourceColumnInfo later reads.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdf;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.operator.OperatorType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PprCandidateCollector {
    /**
     * When true, a non-deterministic non-built-in function no longer blocks pruning, though it
     * still marks the predicate as containing a UDF.
     */
    private boolean udfPprDeterministic;
    /**
     * Per-column verdicts, created lazily on the first getPartitionSource call and kept across
     * later calls; null means nothing has been resolved yet.
     */
    private Map<ColumnInfo, PPRCandidateInfo> colRefFromPartitionCols;
    /**
     * Identity hash codes of select and table-scan ops whose output columns have already been
     * entered in the map.
     */
    private Set<Integer> dataOpResolved;

    PprCandidateCollector(boolean udfPprDeterministic) {
        this.udfPprDeterministic = udfPprDeterministic;
    }

    /**
     * NON_CANDIDATE is a sentinel compared by identity, so any other instance counts as a
     * candidate; sourceColumnInfo is the partition column of the table scan the value comes from.
     */
    static class PPRCandidateInfo {
        final static PPRCandidateInfo NON_CANDIDATE = new PPRCandidateInfo(false, false, null);
        boolean hasUdf;
        boolean isFromTableSource;
        ColumnInfo sourceColumnInfo;

        PPRCandidateInfo(
                boolean hasUdf,
                boolean isFromTableSource,
                ColumnInfo sourceColumnInfo) {
            this.hasUdf = hasUdf;
            this.isFromTableSource = isFromTableSource;
            this.sourceColumnInfo = sourceColumnInfo;
        }

        boolean isPprCandidate() {
            return this != NON_CANDIDATE;
        }

        /**
         * Candidate only through a UDF and read straight from the table scan's partition column.
         */
        boolean isConvertableUdfPprCandidate() {
            return hasUdf && isFromTableSource;
        }

        /**
         * Returns this when both flags already match, so equal-flag copies share one instance and
         * keep the same source column.
         */
        public PPRCandidateInfo copy(boolean hasUdf, boolean isFromTableSource) {
            if (hasUdf == this.hasUdf && isFromTableSource == this.isFromTableSource) {
                return this;
            } else {
                return new PPRCandidateInfo(hasUdf, isFromTableSource, sourceColumnInfo);
            }
        }
    }

    /**
     * Example: for p = 1 AND x > 0 the leaves map to true and false and the AND returns true,
     * because either side alone can prune. For p = 1 OR x > 0 the result is false and the p = 1
     * entries are removed from workingSet, since one branch of an OR cannot prune on its own.
     */
    boolean collect(ColumnResolver columnResolver,
            Expression exp,
            Map<Expression, Boolean> workingSet) {
        boolean isPartitionPruningPossible;
        if (exp instanceof BinaryExpression) {
            BinaryExpression bi = (BinaryExpression) exp;
            OperatorType opType = bi.getOperator().type;
            if (opType == OperatorType.AND || opType == OperatorType.OR) {
                boolean lhsPossible = collect(columnResolver, bi.getLHS(), workingSet);
                boolean rhsPossible = collect(columnResolver, bi.getRHS(), workingSet);
                if (opType == OperatorType.AND) {
                    isPartitionPruningPossible = lhsPossible || rhsPossible;
                } else {
                    // for OR operator, no subnode can be tested separately
                    isPartitionPruningPossible = lhsPossible && rhsPossible;
                    if (!isPartitionPruningPossible) {
                        if (lhsPossible) {
                            clearPartitionPruningPossible(bi.getLHS(), workingSet);
                        } else if (rhsPossible) {
                            clearPartitionPruningPossible(bi.getRHS(), workingSet);
                        }
                    }
                }
            } else {
                // Comparisons and other non-logical binary operators are leaves, tested and
                // recorded as a whole.
                isPartitionPruningPossible = isPartitionPruningPossible(columnResolver, exp);
                workingSet.put(exp, isPartitionPruningPossible);
            }
        } else {
            // for all other expressions it is safe to put them into working set
            // whenever possible
            isPartitionPruningPossible = isPartitionPruningPossible(columnResolver, exp);
            workingSet.put(exp, isPartitionPruningPossible);
        }
        return isPartitionPruningPossible;
    }

    /**
     * Removes every leaf below nested AND/OR nodes, the same leaves that collect would have put
     * into the map.
     */
    private static void clearPartitionPruningPossible(Expression exp,
            Map<Expression, Boolean> workingSet) {
        if (exp instanceof BinaryExpression) {
            BinaryExpression bi = (BinaryExpression) exp;
            OperatorType opType = bi.getOperator().type;
            if (opType == OperatorType.AND || opType == OperatorType.OR) {
                clearPartitionPruningPossible(bi.getLHS(), workingSet);
                clearPartitionPruningPossible(bi.getRHS(), workingSet);
                return;
            }
        }
        workingSet.remove(exp);
    }

    /**
     * Single-element arrays let the anonymous scanner update locals. Slot 0 stays null when no
     * column or function is seen, so a constant predicate such as 1 = 1 returns false. Slot 1
     * stays true only while every column comes straight from a table-scan partition column.
     */
    private Boolean isPartitionPruningPossible(
            final ColumnResolver columnResolver,
            final Expression exp
            ) {
        final PPRCandidateInfo[] prePartitionSource = {null};
        final Boolean[] isPartitionPruningPossible = {null, true};
        final boolean[] hasUdf = {false};
        TreeCurrentQueryExpressionScanner<Void, Void> sc = new TreeCurrentQueryExpressionScanner<Void, Void>() {
            @Override
            public Void visit(ColumnVariableFactor t, Void aVoid) {
                PPRCandidateInfo partitionSource = getPartitionSource(columnResolver, t);
                isPartitionPruningPossible[0] = partitionSource.isPprCandidate();
                if (!isPartitionPruningPossible[0])
                    return null;
                // Columns whose sources come from different data ops, compared by reference (for
                // example a.p = b.q over two scans), cannot prune together.
                if (prePartitionSource[0] != null && prePartitionSource[0].sourceColumnInfo.from != partitionSource.sourceColumnInfo.from) {
                    isPartitionPruningPossible[0] = false;
                    return null;
                }
                prePartitionSource[0] = partitionSource;
                isPartitionPruningPossible[1] = isPartitionPruningPossible[1] && partitionSource.isFromTableSource;
                return null;
            }

            private boolean isSigned(Function fun) {
                return fun instanceof OdpsJavaUdf && ((OdpsJavaUdf) fun).isSigned();
            }

            @Override
            public Void visit(FunctionCall t, Void aVoid) {
                ResolvedFunctionSignature sig = TreeExt.sig(t);
                if (sig == null || sig.getTarget() == null) {
                    isPartitionPruningPossible[0] = false;
                    return null;
                }

                Function fun = sig.getTarget();
                if (fun.getCategory() != FunctionCategory.SCALAR) {
                    isPartitionPruningPossible[0] = false;
                    return null;
                }
                // A non-deterministic function blocks pruning unless it is a signed Java UDF, or
                // it is not built in and udfPprDeterministic is set.
                if (!fun.isDeterministic() && !isSigned(fun) && (fun.isBuiltIn() || !udfPprDeterministic)) {
                    isPartitionPruningPossible[0] = false;
                    return null;
                }
                // Signed Java UDFs and built-ins are not counted as UDFs for
                // isConvertableUdfPprCandidate.
                if (!fun.isBuiltIn() && !isSigned(fun)) {
                    hasUdf[0] = true;
                }
                return super.visit(t, aVoid);
            }

            @Override
            public Void scan(SyntaxTreeNode t, Void aVoid) {
                // Stops descending as soon as any column or function has disqualified the
                // expression.
                if (isPartitionPruningPossible[0] == Boolean.FALSE) {
                    return null;
                }
                return super.scan(t, aVoid);
            }

        };
        exp.accept(sc, null);

        if (isPartitionPruningPossible[0] == Boolean.TRUE) {
            // The info attached keeps the source column of the last column visited and takes
            // hasUdf and the table-source flag from this scan.
            TreeExt.setPprCandidateInfo(exp, prePartitionSource[0].copy(hasUdf[0], isPartitionPruningPossible[1]));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null both before any partition source has been resolved and for columns the walks
     * never reached.
     */
    ColumnInfo getSourceColumnInfo(ColumnInfo col) {
        if (colRefFromPartitionCols == null) {
            return null;
        }
        PPRCandidateInfo pprCandidateInfo = colRefFromPartitionCols.get(col);
        if (pprCandidateInfo == null) {
            return null;
        }
        return pprCandidateInfo.sourceColumnInfo;
    }

    /**
     * The expression is from partition column or data operator above table_scan.
     * Partition columns are resolved from down to up, which is from table scan op to select op,
     * using a map that is filled on the first call and reused by later calls.
     */
    private PPRCandidateInfo getPartitionSource(ColumnResolver colResolver, ColumnVariableFactor c) {
        if (colRefFromPartitionCols == null) {
            colRefFromPartitionCols = new HashMap<>();
            dataOpResolved = new HashSet<>();
        }

        // Resolves by optional table qualifier plus column name; the result is the cache key for
        // this column.
        ColumnInfo colRefSelf = colResolver.resolveColumn(
                c.getTableName() == null ? null : c.getTableName().name(), c.getName().name());
        assert colRefSelf != null;

        PPRCandidateInfo result = colRefFromPartitionCols.get(colRefSelf);
        if (result != null) {
            return result;
        }

        // Walk from the column to the select and table scan ops it comes from,
        // resolving each of these data ops only once.
        new TreeNoSubQueryScanner<Void, Void>() {
            @Override
            protected Void scan(SyntaxTreeNode t, Void aVoid) {
                // The id is added only after the op's subtree has been scanned, and later scans
                // that reach the same op skip it.
                int id = System.identityHashCode(t);
                if (!(t instanceof SelectOp) && !(t instanceof TableScanOp)) {
                    return super.scan(t, null);
                }
                if (dataOpResolved.contains(id)) {
                    return null;
                } else {
                    super.scan(t, null);
                    dataOpResolved.add(id);
                    return null;
                }
            }

            @Override
            public Void visit(ColumnVariableFactor t, Void aVoid) {
                super.visit(t, aVoid);
                // The starting column uses the ref just resolved; other columns use the ref stored
                // on the tree node. The recursion into the source op fills lower ops before the
                // columns above them are classified.
                ColumnInfo colRef = t == c ? colRefSelf : TreeExt.colRef(t);
                assert colRef != null;
                DataOp fromOp = colRef.from;
                if (fromOp instanceof SelectOp || fromOp instanceof TableScanOp) {
                    scan(fromOp, null);
                }
                return null;
            }

            @Override
            public Void visit(SelectOp t, Void aVoid) {
                // Visiting children first scans the column references inside the select list,
                // which resolves their source ops, so their cache entries exist before they are
                // read below.
                super.visit(t, aVoid);
                for (int i = 0; i < t.columns.size(); i++) {
                    // don't consider constant expression
                    final PPRCandidateInfo[] preInfo = {null};
                    final Boolean[] colFromPartitionCol = {null};
                    new TreeNoSubQueryScanner<Void, Void>() {
                        @Override
                        public Void visit(ColumnVariableFactor t, Void aVoid) {
                            // Columns with no cache entry count as non-candidates.
                            PPRCandidateInfo info =
                                    colRefFromPartitionCols.getOrDefault(TreeExt.colRef(t), PPRCandidateInfo.NON_CANDIDATE);
                            colFromPartitionCol[0] = info.isPprCandidate();
                            if (colFromPartitionCol[0]) {
                                if (preInfo[0] != null && preInfo[0].sourceColumnInfo.from != info.sourceColumnInfo.from) {
                                    colFromPartitionCol[0] = false;
                                    return null;
                                }
                                preInfo[0] = info;
                            }
                            return null;
                        }

                        @Override
                        public Void visit(FunctionCall t, Void aVoid) {
                            ResolvedFunctionSignature sig = TreeExt.sig(t);
                            if (sig == null || sig.getTarget() == null) {
                                colFromPartitionCol[0] = false;
                                return null;
                            }
                            if (sig.getTarget().getCategory() != FunctionCategory.SCALAR) {
                                colFromPartitionCol[0] = false;
                                return null;
                            }
                            // Unlike the leaf check, signed Java UDFs get no exemption here and
                            // UDF use is not tracked, so select columns are stored with hasUdf
                            // false.
                            if (!sig.getTarget().isDeterministic()
                                    && (sig.getTarget().isBuiltIn() || !udfPprDeterministic)) {
                                colFromPartitionCol[0] = false;
                                return null;
                            }
                            return super.visit(t, aVoid);
                        }

                        @Override
                        protected Void scan(SyntaxTreeNode t, Void aVoid) {
                            if (colFromPartitionCol[0] == Boolean.FALSE) {
                                return null;
                            }
                            return super.scan(t, aVoid);
                        }
                    }.scan(t.exps.get(i), null);
                    if (colFromPartitionCol[0] != Boolean.TRUE) {
                        colRefFromPartitionCols.put(
                                t.columns().get(i), PPRCandidateInfo.NON_CANDIDATE);
                    } else {
                        // Stays table-sourced only for a bare column reference: select p keeps it
                        // true, while select concat(p, 'x') is still a candidate but with the flag
                        // false.
                        boolean ts = preInfo[0].isFromTableSource
                                && t.exps.get(i).getExpression() instanceof ColumnVariableFactor;
                        colRefFromPartitionCols.put(
                                t.columns().get(i), preInfo[0].copy(false, ts));
                    }
                }
                return null;
            }

            @Override
            public Void visit(TableScanOp t, Void aVoid) {
                Table table = t.getTableTypeInfo().table;
                // Without table metadata, or without partition columns, every output column of the
                // scan is a non-candidate.
                if (table == null) {
                    for (ColumnInfo c: t.columns()) {
                        colRefFromPartitionCols.put(c, PPRCandidateInfo.NON_CANDIDATE);
                    }
                    return null;
                }
                List<Column> partitionCols = table.getSchema().getPartitionColumns();
                if (partitionCols == null || partitionCols.isEmpty()) {
                    for (ColumnInfo c: t.columns()) {
                        colRefFromPartitionCols.put(c, PPRCandidateInfo.NON_CANDIDATE);
                    }
                    return null;
                }

                // Scan columns at indexes below the schema's data-column count are non-candidates
                // and the rest count as partition columns. Example: 3 data columns plus 2
                // partition columns make indexes 0–2 non-candidates and 3–4 candidates whose
                // source is themselves.
                int i = 0;
                for (; i < table.getSchema().getColumns().size(); i++) {
                    colRefFromPartitionCols.put(t.columns.get(i), PPRCandidateInfo.NON_CANDIDATE);
                }
                for (; i < t.columns().size(); i++) {
                    colRefFromPartitionCols.put(
                            t.columns.get(i),
                            new PPRCandidateInfo(false, true, t.columns.get(i)));
                }
                return null;
            }
        }.scan(c, null);

        // Falls back to NON_CANDIDATE when the walk never registered the starting column.
        return colRefFromPartitionCols.getOrDefault(colRefSelf, PPRCandidateInfo.NON_CANDIDATE);
    }
}
