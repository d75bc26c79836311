/*
 * Physical ODPS form of a table function scan over exactly one input, created by a converter rule
 * from any no-convention TableFunctionScan. The call's operator is treated as a
 * WrapApplySqlFunction, and its wrapped functions drive refTransform, getSignature and
 * isIdentical. refTransform rebuilds the node after its input is remapped. The new row type is
 * every input field followed by every function's output fields, and the returned mapping is the
 * input mapping extended by an identity over the function columns. Cost is input rows times the
 * call's CPU cycles plus a fixed 100.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableFunctionScan;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsPhysicalTableScanFunctionScan extends TableFunctionScan implements OdpsPRel, OdpsPhysicalIdentifier{
    /**
     * Set only at construction; copy and refTransform carry it over unchanged, and isIdentical
     * compares it.
     */
    boolean outer;

    protected OdpsPhysicalTableScanFunctionScan(
        RelOptCluster cluster,
        RelTraitSet traits,
        List<RelNode> inputs,
        boolean outer,
        RexNode rexCall,
        Type elementType,
        RelDataType rowType,
        Set<RelColumnMapping> columnMappings) {
        // Traits pass through RelTraitSetUtil.convertDelivered before reaching the superclass, so
        // the stored trait set may differ from the argument.
        super(cluster, RelTraitSetUtil.convertDelivered(traits), inputs,
            rexCall, elementType, rowType, columnMappings);
        this.outer = outer;
        assert inputs.size() == 1;
        // Column mappings, when present, can be no more numerous than the input's columns.
        assert columnMappings == null || columnMappings.size() <= inputs.get(0).getRowType().getFieldCount();
    }

    @Override
    public OdpsPhysicalTableScanFunctionScan copy(
        RelTraitSet traitSet,
        List<RelNode> inputs,
        RexNode rexCall,
        Type elementType,
        RelDataType rowType,
        Set<RelColumnMapping> columnMappings) {
        // The copy signature has no outer parameter, so the current flag is kept; the cluster is
        // taken from the first new input.
        return new OdpsPhysicalTableScanFunctionScan(
            inputs.get(0).getCluster(), traitSet, inputs, this.outer, rexCall, elementType, rowType, columnMappings);
    }

    public static OdpsPhysicalTableScanFunctionScan create(
        RelOptCluster cluster,
        RelTraitSet traitSet,
        RelNode input,
        boolean outer,
        RexNode rexCall,
        Type elementType,
        RelDataType rowType,
        Set<RelColumnMapping> columnMappings) {
        return new OdpsPhysicalTableScanFunctionScan(
            cluster, traitSet, ImmutableList.of(input), outer, rexCall, elementType, rowType, columnMappings);
    }

    public static final RelOptRule ODPS_PHYSICAL_TABLE_FUNCTION_SCAN_RULE =
        new OdpsPhysicalTableFunctionScanRule();


    @Override
    public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
        return TraitTransitionInfo.NONE;
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
        assert inputMappings.size() == 1 && newInputs.size() == 1;
        Mapping inputMapping = inputMappings.get(0);
        RelNode input = newInputs.get(0);

        // These casts require the call to be a RexCall whose operator is a WrapApplySqlFunction;
        // any other shape throws ClassCastException.
        RexCall call = (RexCall)getCall();
        RexBuilder rexBuilder = getCluster().getRexBuilder();
        OdpsSqlFunction.WrapApplySqlFunction wrapFunction = (OdpsSqlFunction.WrapApplySqlFunction)call.getOperator();
        Iterable<RexNode> functions = wrapFunction.getFunctions();

        // Example: an input with 3 fields and two functions returning 2 fields each gives a new
        // row type of 7 fields, inputs first.
        List<RelDataTypeField> inputFields = ImmutableList.copyOf(input.getRowType().getFieldList());
        List<RelDataTypeField> callFields = Lists.newArrayList();
        for(RexNode f: functions) {
            callFields.addAll(f.getType().getFieldList());
        }
        RelDataType newType = getCluster().getTypeFactory()
            .builder().addAll(inputFields).addAll(callFields).build();


        // The rebuilt call has no operands; it carries only the wrapper operator and the
        // recomputed row type.
        RexNode newCall = rexBuilder.makeCall(newType, wrapFunction, ImmutableList.of());
        // columnMappings refer to inputs
        Set<RelColumnMapping> columnMappings = new HashSet<>();
        // Each input column i maps output column i to column i of input 0, marked as not derived;
        // function columns get no mapping.
        for (int i = 0; i < inputFields.size(); ++i) {
            columnMappings.add(new RelColumnMapping(i, 0, i, false));
        }

        // Traits are remapped strictly through the input mapping, and the element type is dropped
        // to null.
        RelNode newNode = create(
            getCluster(), RelTraitSetUtil.applyStrict(getTraitSet(), inputMapping), input, outer, newCall, null, newType, columnMappings
        );

        // Example: an input mapping of 5 sources onto 3 targets, plus 2 function fields, gives 7
        // sources onto 5 targets. The function columns keep their relative order after the
        // remapped input columns.
        Mappings.TargetMapping newMapping =
            Mappings.append(inputMapping, Mappings.createIdentity(callFields.size()));
        return Pair.of(newNode, Mappings.target(
            newMapping, newMapping.getSourceCount(), newMapping.getTargetCount())
        );
    }

    private static class OdpsPhysicalTableFunctionScanRule extends ConverterRule {
        private OdpsPhysicalTableFunctionScanRule() {
            super(TableFunctionScan.class, Convention.NONE, OdpsRel.CONVENTION,
                "OdpsPhysicalTableFunctionScanRule");
        }

        public RelNode convert(RelNode rel) {
            TableFunctionScan scan = (TableFunctionScan) rel;
            RelNode input = scan.getInput(0);
            // The outer flag is true only for an OdpsLogicalTableFunctionScan reporting isOuter;
            // any other scan becomes non-outer. The input is converted to the ODPS convention.
            return OdpsPhysicalTableScanFunctionScan.create(
                rel.getCluster(),
                rel.getTraitSet().replace(getOutTrait()),
                OdpsRelOptRule.convertRequired(input, getOutTrait()),
                scan instanceof OdpsLogicalTableFunctionScan && ((OdpsLogicalTableFunctionScan) scan).isOuter(),
                scan.getCall(),
                scan.getElementType(),
                scan.getRowType(),
                scan.getColumnMappings());
        }
    }



    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        double dRows = mq.getRowCount(getInput(0));
        // Example: 1000 input rows and a call costing 20 cycles give 120000 CPU; rows equal input
        // rows and IO is 0.
        double dCpu = (OdpsRelOptUtils.aggregateCpuCycles(getCall()) + 100.0) * dRows;
        return planner.getCostFactory().makeCost(
            dRows,
            dCpu,
            0
        );
    }

    @Override
    public int getSignature(boolean denoise) {
        RexCall call = (RexCall) getCall();
        assert call.getOperator() instanceof OdpsSqlFunction.WrapApplySqlFunction;
        Iterable<RexNode> calls = ((OdpsSqlFunction.WrapApplySqlFunction) call.getOperator()).getFunctions();
        int signature = 0;
        for (RexNode function: calls) {
            // XOR of each function's string hash makes the result independent of function order,
            // and two identical function strings cancel to 0.
            signature ^= function.toString().hashCode();
        }
        return signature;
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        // Cheap checks run first (type, signature, outer flag), then operator equality, then
        // function-by-function text, and finally the inputs.
        if (!(rel instanceof OdpsPhysicalTableScanFunctionScan)) return false;

        OdpsPhysicalTableScanFunctionScan tableScanFunctionScan = (OdpsPhysicalTableScanFunctionScan)rel;
        if (this.getSignature(false) != tableScanFunctionScan.getSignature(false)) return false;
        if (this.outer != tableScanFunctionScan.outer) return false;

        RexCall thisCall = (RexCall)getCall();
        RexCall otherCall = (RexCall)tableScanFunctionScan.getCall();

        List<RexNode> thisFunctionList = Lists.newArrayList(
            ((OdpsSqlFunction.WrapApplySqlFunction)thisCall.getOperator()).getFunctions()
        );
        List<RexNode> otherFunctionList = Lists.newArrayList(
            ((OdpsSqlFunction.WrapApplySqlFunction)otherCall.getOperator()).getFunctions()
        );

        if (!thisCall.getOperator().equals(otherCall.getOperator())) {
            return false;
        }

        if (thisFunctionList.size() != otherFunctionList.size()) {
            return false;
        }
        for(int i = 0 ; i < thisFunctionList.size() ; i ++){
            // Unlike the signature, this comparison is positional, so the same functions in a
            // different order are not identical.
            if (!thisFunctionList.get(i).toString().equals(otherFunctionList.get(i).toString())) {
                return false;
            }
        }

        return OdpsRelOptUtils.isIdenticalInputs(this, rel);
    }

    public boolean isOuter() { return outer; }
}
