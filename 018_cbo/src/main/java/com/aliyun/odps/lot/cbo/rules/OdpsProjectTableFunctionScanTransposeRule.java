/*
 * Prunes the columns that a logical Project above a table function scan does not need, by pushing
 * a narrower Project beneath the scan. The output columns of the scan are laid out as pass-through
 * columns copied from its single input, followed by the output fields of each wrapped function.
 * applyTableFunction first works out which input columns are still needed by the used pass-through
 * columns, by the wrapped functions and by the input's trait keys. createBottomProject then builds
 * the narrower input and fills an old-to-new index array. createTableFunctionScan rebuilds the
 * scan over that input, and the top Project's references are remapped through pushApplyShuttle.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsProjectTableFunctionScanTransposeRule extends OdpsRelOptRule {

    public static final OdpsProjectTableFunctionScanTransposeRule INSTANCE =
            new OdpsProjectTableFunctionScanTransposeRule();

    public OdpsProjectTableFunctionScanTransposeRule() {
        // Only fires for a Project that has no physical convention yet, sitting directly on any
        // TableFunctionScan.
        super(operand(Project.class, Convention.NONE, (p) -> true,
                        operand(TableFunctionScan.class, any())),
                "OdpsProjectTableFunctionScanTransposeRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final TableFunctionScan tableFunctionScan = call.rel(1);
        applyTableFunction(call, project, tableFunctionScan);
    }

    /**
     * Returns without a transform when no column can be dropped, both above the scan and below it;
     * otherwise it registers a Project over a rebuilt scan over a narrower Project.
     */
    protected void applyTableFunction(
            RelOptRuleCall call, Project project, TableFunctionScan tableFunctionScan) {
        // 1. project 上面的project使用字段
        final ImmutableBitSet
                projectBitSet = RelOptUtil.InputFinder.bits(project.getProjects(), null);
        // Counts distinct input references, so a column used twice counts once.
        final int projectSize = projectBitSet.cardinality();
        final int tablefunctionFieldCnt = tableFunctionScan.getRowType().getFieldCount();
        // The Project already reads every scan output, so there is nothing to prune.
        if (projectSize == tablefunctionFieldCnt) {
            return;
        }

        // References can only point at existing scan outputs, so the used count cannot exceed the
        // field count.
        assert projectSize < tablefunctionFieldCnt;

        // 2. 获取project下面的表达式函数信息
        final RexCall rexCall = (RexCall) tableFunctionScan.getCall();
        assert rexCall.getOperator() instanceof OdpsSqlFunction.WrapApplySqlFunction;
        // 3. 获取project下面的表达式函数中使用的字段信息
        final Iterable<RexNode> calls =
                ((OdpsSqlFunction.WrapApplySqlFunction) rexCall.getOperator()).getFunctions();

        // Collects the input columns read by the wrapped functions and adds up the field count of
        // each function's row type, which gives the number of function-produced outputs at the end
        // of the scan row.
        RelOptUtil.InputFinder bottomInputFinder = new RelOptUtil.InputFinder();
        int totalField = 0;
        for (RexNode rexNode : calls) {
            rexNode.accept(bottomInputFinder);
            totalField += rexNode.getType().getFieldCount();
        }

        assert tablefunctionFieldCnt >= totalField;

        // 4. 考虑table function对input/output的映射信息
        //    以下获取输入算子中需要传递的字段
        final RelNode input = tableFunctionScan.getInput(0);
        // Number of leading pass-through outputs; e.g. 5 scan outputs with 2 function fields gives
        // 3, so outputs 0..2 are pass-through and 3..4 are function results.
        final int totalInputNeedProject = tablefunctionFieldCnt - totalField;
        ImmutableBitSet topProjectWithInput = ImmutableBitSet.of();
        ImmutableBitSet bottomProjectBitSet = bottomInputFinder.inputBitSet.build();
        // 从project使用的字段中找出由输入透传上来的字段，并记录在bottomProjectBitSet里
        for (Integer i : projectBitSet) {
            // 只处理来自输入透传的列
            if (i < totalInputNeedProject) {
                // A pass-through output is kept only if a column mapping names it; its source
                // input column must then survive in the bottom Project.
                for (RelColumnMapping columnMapping : tableFunctionScan.getColumnMappings()) {
                    if (columnMapping.iOutputColumn == i) {
                        bottomProjectBitSet = bottomProjectBitSet.set(columnMapping.iInputColumn);
                        topProjectWithInput = topProjectWithInput.set(i);
                    }
                }
            }
        }
        // Columns referenced by the input's traits are always kept, so those traits still point at
        // existing columns after pruning.
        ImmutableBitSet traitColumns = OdpsRelOptUtils.gatherTraitKeys(input.getTraitSet());
        bottomProjectBitSet = bottomProjectBitSet.union(traitColumns);
        final int bottomProjectSize = bottomProjectBitSet.cardinality();

        assert tableFunctionScan.getInputs().size() == 1;
        final int inputFieldCnt = input.getRowType().getFieldCount();
        // Skips the rewrite when the bottom Project would keep every input column and every
        // pass-through output is still used, as the new plan would be no narrower.
        if (bottomProjectSize == inputFieldCnt
                && topProjectWithInput.cardinality() == totalInputNeedProject) {
            return;
        }

        final RexBuilder rexBuilder = call.builder().getRexBuilder();
        // 从input的转换结果到新input转换的过程
        final int[] mapping = new int[inputFieldCnt];
        // 原TableFunction输出列到新TableFunction输出列的映射
        final int[] rexCallMapping = new int[tablefunctionFieldCnt];

        // 5. 根据表达式抽取出需要的project中,并创建input为新project的TableFunction
        // 5.1 创建下层新的Project信息，需要的字段+trait字段
        RelNode bottomProject =
                createBottomProject(call, input, rexBuilder, bottomProjectBitSet, mapping,
                        tablefunctionFieldCnt);
        // 5.2 导出上层新的TableFunctionScan信息
        RelNode newTableFunction = createTableFunctionScan(tableFunctionScan, bottomProject,
                rexBuilder, calls, topProjectWithInput,
                mapping, rexCallMapping, inputFieldCnt, tablefunctionFieldCnt,
                totalInputNeedProject);

        // 6. 生成新的上层project
        final List<RexNode> newExprList = new ArrayList<>();
        final List<String> newFieldNames = new ArrayList<>();
        int newNthField = 0;
        for (RexNode rexNode : project.getProjects()) {
            newExprList.add(rexNode.accept(pushApplyShuttle(newTableFunction, rexBuilder,
                    mapping, rexCallMapping, tableFunctionScan.getColumnMappings(),
                    totalInputNeedProject)));
            // Keeps the original output names position by position, so the new top Project has the
            // same row type names as the matched one.
            newFieldNames.add(project.getRowType().getFieldNames().get(newNthField));
            newNthField++;
        }
        final RelNode newProject = call.builder()
                .push(newTableFunction)
                .project(newExprList, newFieldNames, true)
                .build();

        // Zero importance tells the Volcano planner to deprioritise the matched Project in favour
        // of the rewritten tree.
        call.getPlanner().setImportance(project, 0.0);
        call.transformTo(newProject);
    }

    /**
     * Builds a Project over the input that keeps only the bits of bottomProjectBitSet and records
     * in mapping where each kept column ends up.
     */
    private RelNode createBottomProject(RelOptRuleCall call, RelNode input,
                                        RexBuilder rexBuilder,
                                        ImmutableBitSet bottomProjectBitSet,
                                        int[] mapping, int tablefunctionFieldCnt) {
        final List<RexNode> bottomExprList = new ArrayList<RexNode>();
        final List<String> bottomFieldNames = new ArrayList<>();
        // 默认-1表示该列未被投影
        for (int nthMapping = 0; nthMapping < input.getRowType().getFieldCount(); nthMapping++) {
            mapping[nthMapping] = -1;
        }
        int nthField = 0;
        // Bits are iterated in ascending order, so kept columns keep their relative order; e.g.
        // keeping {1,2} of 4 columns gives mapping [-1,0,1,-1].
        for (Integer ref : bottomProjectBitSet) {
            bottomExprList.add(rexBuilder.makeInputRef(input, ref));
            bottomFieldNames.add(input.getRowType().getFieldNames().get(ref));
            mapping[ref] = nthField;
            nthField++;
        }
        return call.builder()
                .push(input)
                .project(bottomExprList, bottomFieldNames, true)
                .build();
    }

    // the outputs order is (column from table,  column from table function)
    private RelNode createTableFunctionScan(TableFunctionScan tableFunctionScan, RelNode bottomProject,
                                            RexBuilder rexBuilder, Iterable<RexNode> calls,
                                            ImmutableBitSet topProjectWithInput,
                                            int[] mapping,
                                            int[] topMapping,
                                            int inputFieldCnt,
                                            int tablefunctionFieldCnt,
                                            int totalInputNeedProject) {
        // New scan outputs start with the used pass-through columns in ascending order of their
        // old output index, each remapped to its column in the bottom Project.
        Set<RelColumnMapping> newColumnMapping = new HashSet<>();
        // 从tablefunctionscan中的input中保存的field,调整了顺序
        List<RelDataTypeField> extraFields = new ArrayList<>();
        int nth = 0;
        //topProjectWithInput 是上层project使用到的、由输入透传的字段
        for (Integer ref : topProjectWithInput) {
            extraFields.add(tableFunctionScan.getRowType().getFieldList().get(ref));
            RelColumnMapping tmpMapping = null;
            for (RelColumnMapping columnMapping : tableFunctionScan.getColumnMappings()) {
                if (columnMapping.iOutputColumn == ref) {
                    tmpMapping = columnMapping;
                    break;
                }
            }

            assert tmpMapping != null;
            assert mapping[tmpMapping.iInputColumn] != -1;
            // The new mapping reads input 0 (the bottom Project) at the pruned column index, and
            // is marked non-derived like a plain copy.
            newColumnMapping.add(new RelColumnMapping(nth, 0,
                    mapping[tmpMapping.iInputColumn], false));
            nth++;
        }
        assert nth < inputFieldCnt;
        // Every function output is kept and moves to just after the kept pass-through columns;
        // e.g. with one kept pass-through column, old outputs 3 and 4 become 1 and 2.
        for (int nthCall = totalInputNeedProject; nthCall < tablefunctionFieldCnt; nthCall++) {
            // 函数输出字段接在透传字段之后，保持原来的顺序
            assert nthCall > nth;
            topMapping[nthCall] = nth;
            nth++;
        }

        final ImmutableList.Builder<RelDataTypeField> callFields = ImmutableList.builder();
        final List<RexNode> newCallList = new ArrayList<>();
        for (RexNode rexNode : calls) {
            // bottomProject is not a TableFunctionScan, so the shuttle rewrites each function's
            // input references straight through mapping.
            RexNode tempRexcall = rexNode.accept(pushApplyShuttle(bottomProject, rexBuilder,
                    mapping, mapping, tableFunctionScan.getColumnMappings(),
                    totalInputNeedProject));
            newCallList.add(tempRexcall);
            callFields.addAll(tempRexcall.getType().getFieldList());
        }

        // The new row type mirrors the layout: kept pass-through fields first, then all function
        // fields.
        RelDataType type = rexBuilder.getTypeFactory().builder()
                .addAll(extraFields)
                .addAll(callFields.build())
                .build();
        SqlOperator wrapfunction = new OdpsSqlFunction.WrapApplySqlFunction(newCallList);
        final RexNode newcall = rexBuilder.makeCall(type, wrapfunction, ImmutableList.of());

        // Keeps the traits, element type and call kind of the matched scan, but swaps in the
        // narrower input, new call, new row type and new column mappings.
        RelNode newTableFunction = tableFunctionScan.copy(
                tableFunctionScan.getTraitSet(),
                ImmutableList.of(bottomProject),
                newcall, tableFunctionScan.getElementType(),
                type, newColumnMapping);
        return newTableFunction;
    }

    /**
     * Returns a shuttle that rewrites input references against the given node: over a
     * TableFunctionScan it splits references into function outputs and pass-through columns, and
     * over any other node it just applies prjtMapping.
     */
    private static RexShuttle pushApplyShuttle(
            final RelNode tableFunctionScan, RexBuilder inRexBuilder,
            final int[] prjtMapping, final int[] topMapping,
            final Set<RelColumnMapping> orgColumnMapping,
            final int totalInputNeedProject) {
        final int[] filedMap = prjtMapping;
        final RexBuilder rexBuilder = inRexBuilder;
        return new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                if (tableFunctionScan instanceof TableFunctionScan) {
                    Set<RelColumnMapping> mappings = ((TableFunctionScan) tableFunctionScan).getColumnMappings();
                    // References at or past the pass-through block are function outputs and move
                    // by topMapping alone.
                    if (ref.getIndex() >= totalInputNeedProject) {
                        return rexBuilder.makeInputRef(tableFunctionScan,
                                topMapping[ref.getIndex()]);
                    } else {
                        // A pass-through reference is traced to its old input column, then through
                        // prjtMapping to the bottom Project column, then to the new scan output
                        // that copies that column.
                        RelColumnMapping orgMapping = null;
                        for (RelColumnMapping columnMapping : orgColumnMapping) {
                            if (ref.getIndex() == columnMapping.iOutputColumn) {
                                orgMapping = columnMapping;
                                break;
                            }
                        }
                        assert orgMapping != null;
                        RelColumnMapping targetMapping = null;
                        for (RelColumnMapping columnMapping : mappings) {
                            if (prjtMapping[orgMapping.iInputColumn] == columnMapping.iInputColumn) {
                                targetMapping = columnMapping;
                                break;
                            }
                        }
                        assert targetMapping != null;
                        return rexBuilder.makeInputRef(tableFunctionScan,
                                targetMapping.iOutputColumn);
                    }
                }
                // Used when rewriting the wrapped functions over the bottom Project; the index
                // must map to a kept column.
                return rexBuilder.makeInputRef(tableFunctionScan, filedMap[ref.getIndex()]);
            }
        };
    }
}
