/*
 * Translates Calcite plan pieces (row expressions, window groups, aggregate calls, join and
 * distribution types, collations) into the protobuf messages of the pot plan format. Every input
 * column is resolved to a Reference (producer id and column name) by walking the owning node's
 * inputs. A leaf input supplies its origin op id from ctx; any other input supplies the schema
 * column that ctx already holds for it, so inputs must be converted and registered in ctx before
 * their parents. Scalar expressions are converted recursively: convertRexNode2ScalarExpr and
 * convertRexCall2ScalarFunction call each other for nested calls. Signatures and properties come
 * from the Odps operator wrappers, and convertAggregateFunction can write new properties back onto
 * the aggregate function object.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.DynamicPartitionSpecProtos;
import alsario.odps.ExpressionProtos;
import alsario.odps.JoinTypeProtos;
import alsario.odps.OrderProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.TypesProtos;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.WindowProtos;

import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.converter.pot.PotConverter.ConvertContext;
import com.aliyun.odps.lot.cbo.converter.rex.OdpsRexWindowBound;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRexWinAggCall;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.lot.cbo.utils.UdtCodeGenerator;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlCastFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers; the one piece of state is the constant NECESSARY_PROPERTIES set, so
 * calls share nothing but what ctx and the passed nodes carry.
 */
public class ProtoExpressions {

    /**
     * Fixed property keys, used as they stand. If an OdpsRexCall's own property map holds one of
     * them, its value is copied into the emitted scalar function properties and replaces the
     * operator's value for that key.
     */
    private static final Set<String> NECESSARY_PROPERTIES = ImmutableSet.<String>builder()
        .add("64656a756e2e786965646a40616c69626162612d696e632e636f6d")
        .add("676172722e66656e6740616c69626162612d696e632e636f6d")
        .add("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d").build();

    /**
     * Builds a Reference straight from a producer id and a column name, with no lookup.
     */
    public static ExpressionProtos.Reference reference(String from, String name) {
        return ExpressionProtos.Reference.newBuilder().setFrom(from).setName(name).build();
    }

    /**
     * The index counts across the concatenated columns of relNode's inputs, or across relNode's
     * own columns when it has no inputs; the found Reference is rebuilt field by field.
     */
    public static ExpressionProtos.Reference reference(int index, RelNode relNode, ConvertContext ctx) {
        ExpressionProtos.Reference ref = findReference(index, relNode, ctx);
        return reference(ref.getFrom(), ref.getName());
    }

    public static ExpressionProtos.Reference convertRexInputRef2Reference(
        RexNode rexNode, RelNode relNode, ConvertContext ctx) {
        // The assertion runs only with assertions enabled; without it a node that is not a
        // RexInputRef fails at the cast on the next line.
        assert rexNode instanceof RexInputRef;
        ExpressionProtos.Reference ref = findReference(((RexInputRef) rexNode).getIndex(), relNode, ctx);
        return reference(ref.getFrom(), ref.getName());
    }

    /**
     * Keeps the input order, one Reference per node; an empty list gives an empty list.
     */
    public static List<ExpressionProtos.Reference> convertRexInputRef2Reference(
        List<RexNode> rexNodeList, RelNode relNode, ConvertContext ctx) {
        List<ExpressionProtos.Reference> refList = new ArrayList<>();
        for (RexNode subNode : rexNodeList) {
            assert subNode instanceof RexInputRef;
            refList.add(convertRexInputRef2Reference(subNode, relNode, ctx));
        }
        return refList;
    }

    /**
     * Resolves a column index to its producer. The index counts across the inputs' row types laid
     * end to end. Example: inputs with 3 and 4 fields and index 5; the first input is skipped (5
     * >= 3, findIndex becomes 2), so column 2 of the second input is used. An index past the last
     * input throws.
     */
    private static ExpressionProtos.Reference findReference(int index, RelNode relNode, ConvertContext ctx) {
        // A Spool's index is remapped to the position of that index within its common projects
        // list before any lookup.
        if (relNode instanceof Spool) {
            index = ((Spool) relNode).getCommonProjects().indexOf(index);
        }
        // A node with no inputs is its own producer; here the raw field name is used, while the
        // leaf-input branch below passes the name through ConvertUtils.getReferenceName.
        if (relNode.getInputs().isEmpty()) {

            String fieldName = relNode.getRowType().getFieldNames().get(index);
            return reference(ctx.getNode2OpIdMapping().getOpOriginId(relNode), fieldName);
        }

        int findIndex = index;
        for (RelNode subNode : relNode.getInputs()) {
            if (findIndex < subNode.getRowType().getFieldCount()) {
                if (subNode.getInputs().isEmpty()) {
                    String fieldName = subNode.getRowType().getFieldNames().get(findIndex);
                    return reference(
                        ctx.getNode2OpIdMapping().getOpOriginId(subNode),
                        ConvertUtils.getReferenceName(fieldName));
                } else {
                    // Non-leaf inputs must already have their schema recorded in ctx; the
                    // Reference is taken from that column rather than from the field name.
                    SchemaProtos.Schema.Columns column = ctx.getSchemaColumn(subNode, findIndex);
                    assert column != null;
                    return reference(column.getReference().getFrom(), column.getReference().getName());
                }
            } else {
                // Moves the index past this input's columns so it becomes relative to the next
                // input.
                findIndex -= subNode.getRowType().getFieldCount();
                assert findIndex >= 0;
            }
        }
        throw new RuntimeException("Can not find Reference:" + index + " in RelNode " + relNode);
    }

    /**
     * Uses the same input walk as findReference. It returns the literal when the matching input
     * column comes from a Project, directly or through a StreamlineRead over a StreamlineWrite
     * over a Project, and that Project's expression at that position is a RexLiteral. Otherwise it
     * returns null, and it throws when the index runs past all inputs.
     */
    private static RexLiteral findRexLiteral(int index, RelNode relNode) {

        int findIndex = index;
        for (RelNode subNode : relNode.getInputs()) {
            if (findIndex < subNode.getRowType().getFieldCount()) {
                Project project = null;
                if (subNode instanceof Project) {
                    project = (Project) subNode;
                } else if (subNode instanceof OdpsPhysicalStreamlineRead) {
                    if (subNode.getInput(0) instanceof OdpsPhysicalStreamlineWrite) {
                        if (subNode.getInput(0).getInput(0) instanceof Project) {
                            project = (Project) subNode.getInput(0).getInput(0);
                        }
                    }
                }
                if (project != null) {
                    RexNode rexNode = project.getProjects().get(findIndex);
                    if (rexNode instanceof RexLiteral) {
                        return (RexLiteral) rexNode;
                    }
                }
                return null;
            } else {
                findIndex -= subNode.getRowType().getFieldCount();
                assert findIndex >= 0;
            }
        }
        throw new RuntimeException("Can not found Reference:" + index + " in RelNode " + relNode);
    }

    /**
     * Builds a table-valued function message. Signature types, parameters and output schema are
     * all taken from the call, and references are resolved against rel. Each output column of the
     * call's row type is named after its field and attributed to rel's origin op id, so downstream
     * operators refer to rel.
     */
    public static Expression.TableValuedFunction convertTableValuedFunction(
        RexCall rexCall,
        OdpsPhysicalTableScanFunctionScan rel,
        ConvertContext ctx) {
        OdpsSqlFunction op = OdpsSqlFunction.copy(rexCall.getOperator());
        int params = rexCall.getOperands().size();
        List<Expression.Parameter> paramValues = new ArrayList<>(params);
        Expression.FunctionSignature.Builder func = Expression.FunctionSignature.newBuilder()
            .setProject(op.getProject())
            .setName(op.getName());
        // Signature types come from the actual operand types here; the declared parameter types
        // used for scalar functions are not consulted.
        for (RexNode node : rexCall.getOperands()) {
            func.addParameters(ConvertUtils.convertType(node.getType()))
                .addParameterTypeInfos(ConvertUtils.convertType2(node.getType()));
            paramValues.add(convertRexNode2Parameter(node, rel, ctx));
        }
        Expression.TableValuedFunction.Builder tableValueFunction = Expression.TableValuedFunction.newBuilder();

        for (String key : op.getProperties().keySet()) {
            tableValueFunction.addProperties(Expression.TableValuedFunction.Properties.newBuilder()
                .setKey(key).setValue(op.getProperties().get(key)).build());
        }
        SchemaProtos.Schema.Builder schema = SchemaProtos.Schema.newBuilder();
        for (RelDataTypeField f : rexCall.getType().getFieldList()) {
            schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
                .setReference(ExpressionProtos.Reference.newBuilder()
                    .setFrom(ctx.getNode2OpIdMapping().getOpOriginId(rel))
                    .setName(f.getName()))
                .setType(ConvertUtils.convertType(f.getType()))
                .setTypeInfo(ConvertUtils.convertType2(f.getType())));
        }
        return tableValueFunction.setFunction(func)
            .setIsBuiltin(op.isBuiltin())
            .addAllParameters(paramValues)
            .setSchema(schema)
            .build();
    }

    /**
     * Builds a ScalarFunction from a call. The call is first unflattened, then each operand is
     * converted through convertRexNode2ScalarExpr, which recurses back here for nested calls.
     * Declared parameter types on the operator win over the operand types when there are any.
     * Properties are merged from the operator and the call, with extra UDT entries added when
     * needed.
     */
    public static Expression.ScalarFunction convertRexCall2ScalarFunction(
        RexCall inRexCall, RelNode relNode, ConvertContext ctx) {
        // Operands are read from the unflattened call, and the cast on the next line requires the
        // result to still be a RexCall.
        RexNode newRexNode = OdpsRelOptUtils.deepUnflatten(inRexCall);
        RexCall rexCall = (RexCall) newRexNode;

        OdpsSqlFunction op = OdpsSqlFunction.copy(rexCall.getOperator());
        int params = rexCall.getOperands().size();
        List<TypesProtos.Type> paramType = new ArrayList<>(params);
        List<TypeInfoProtos.TypeInfo> paramTypeInfo = Lists.newArrayList();
        List<Expression.ScalarExpression> paramValues = new ArrayList<Expression.ScalarExpression>(params);
        for (RexNode node : rexCall.getOperands()) {
            paramType.add(ConvertUtils.convertType(node.getType()));
            paramTypeInfo.add(ConvertUtils.convertType2(node.getType()));
            paramValues.add(convertRexNode2ScalarExpr(node, relNode, ctx));
        }
        Expression.FunctionSignature.Builder func = Expression.FunctionSignature.newBuilder()
            .setProject(op.getProject())
            .setName(op.getName());

        // Only the signature's type lists change; the parameter values always come from the real
        // operands, so the signature may list declared types that differ from the operand types.
        if (op.getParamTypes() != null && op.getParamTypes().size() > 0) {
            func.addAllParameters(
                op.getParamTypes().stream()
                    .map(ConvertUtils::convertType).collect(Collectors.toList()))
                .addAllParameterTypeInfos(
                    op.getParamTypes().stream()
                        .map(ConvertUtils::convertType2).collect(Collectors.toList()));
        } else {
            func.addAllParameters(paramType).addAllParameterTypeInfos(paramTypeInfo);
        }

        // A new HashMap is built so that adding call-level keys never alters the operator's own
        // property map; its iteration order sets the order of the emitted properties.
        Map<String, String> allProperties = Maps.newHashMap(op.getProperties());

        if (rexCall instanceof OdpsRexCall) {
            OdpsRexCall odpsRexCall = (OdpsRexCall) rexCall;
            if (odpsRexCall.getProperties() != null) {
                // Only the fixed keys are lifted from the call; any other call-level property is
                // dropped.
                for (String prop : NECESSARY_PROPERTIES) {
                    if (odpsRexCall.getProperties().containsKey(prop)) {
                        allProperties.put(prop, odpsRexCall.getProperties().get(prop));
                    }
                }
            }
        }

        List<Expression.ScalarFunction.Properties> properties = new ArrayList<Expression.ScalarFunction.Properties>();
        for (Map.Entry<String, String> p : allProperties.entrySet()) {
            properties.add(Expression.ScalarFunction.Properties.newBuilder()
                .setKey(p.getKey())
                .setValue(p.getValue())
                .build());

            // When UDF_VERSION is UDT_V0, a CODEGEN_CLASS property carrying code from
            // UdtCodeGenerator follows it, and UDT_GENERATOR=true is added as well when the call's
            // result type is a Java type.
            if (p.getKey().equals("UDF_VERSION") && p.getValue().equals("UDT_V0")) {
                properties.add(Expression.ScalarFunction.Properties.newBuilder()
                    .setKey("CODEGEN_CLASS")
                    .setValue(new UdtCodeGenerator((OdpsRexCall) rexCall).gen())
                    .build());

                if (rexCall.getType() instanceof RelDataTypeFactoryImpl.JavaType) {
                    properties.add(Expression.ScalarFunction.Properties.newBuilder()
                        .setKey("UDT_GENERATOR")
                        .setValue("true")
                        .build());
                }
            }
        }

        Expression.ScalarFunction.Builder scalarFunction = Expression.ScalarFunction.newBuilder();
        // The parent operator is read from the call as passed in, before unflattening, not from
        // the unflattened copy.
        if (inRexCall instanceof OdpsRexCall) {
            String parentOperator = ((OdpsRexCall) inRexCall).getParentOperator();
            if (parentOperator != null) {
                scalarFunction.setParentFunction(parentOperator);
            }
        }
        return scalarFunction
            .setFunction(func)
            .setIsBuiltin(op.isBuiltin())
            .addAllParameters(paramValues)
            .addAllProperties(properties)
            .build();
    }

    /**
     * Type fields are set from the node first. Literals become null or constant, input refs become
     * references, and calls become constants or functions. Any other kind of node yields an
     * expression with only its type fields set.
     */
    public static Expression.ScalarExpression convertRexNode2ScalarExpr(
        RexNode rexNode, RelNode relNode, ConvertContext ctx) {
        Expression.ScalarExpression.Builder expr = Expression.ScalarExpression.newBuilder()
            .setType(ConvertUtils.convertType(rexNode.getType()))
            .setTypeInfo(ConvertUtils.convertType2(rexNode.getType()));
        if (rexNode instanceof RexLiteral) {
            if (RexLiteral.isNullLiteral(rexNode)) {
                expr.setNull(ExpressionProtos.Null.newBuilder());
            } else {
                expr.setConstant(ConvertUtils.convertConstant(rexNode));
            }
        } else if (rexNode instanceof RexInputRef) {
            RexInputRef rexRef = (RexInputRef) rexNode;
            ExpressionProtos.Reference ref = findReference(rexRef.getIndex(), relNode, ctx);
            expr.setReference(ref);
        } else if (rexNode instanceof RexCall) {
            RexCall rexCall = (RexCall) rexNode;
            // A standard CAST is dropped: the operand's own conversion is returned, so the result
            // carries the operand's type rather than the cast target type.
            if (rexCall.getOperator() == SqlStdOperatorTable.CAST) {
                return convertRexNode2ScalarExpr(rexCall.getOperands().get(0), relNode, ctx);
            } else if (canConvertToConstant(rexCall)) {
                expr.setConstant(ConvertUtils.convertConstant(rexCall));
            } else {
                expr.setFunction(convertRexCall2ScalarFunction(rexCall, relNode, ctx));
            }
        }
        return expr.build();
    }

    /**
     * Recursive check: literals pass, and a cast, ARRAY or MAP call passes only if every operand
     * passes. For example ARRAY(1, CAST(2)) passes while ARRAY(1, $0) fails; a call of one of
     * these operators with no operands passes.
     */
    private static boolean canConvertToConstant(RexNode node) {
        if (node instanceof RexLiteral) {
            return true;
        }
        if (node instanceof RexCall) {
            RexCall rexCall = (RexCall) node;
            if (rexCall.getOperator() instanceof SqlCastFunction
                || rexCall.getOperator() == OdpsSqlStdOperatorTable.ARRAY
                || rexCall.getOperator() == OdpsSqlStdOperatorTable.MAP) {
                for (RexNode rexNode : rexCall.getOperands()) {
                    if (!canConvertToConstant(rexNode)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Converts one window group, using only its first aggregate call. References are resolved
     * against window, so findReference walks window's input and indexes count over parent's
     * columns. Order-by and partition-by keys are turned into input refs over parent and converted
     * the same way. Frame bounds are emitted only when a lower bound exists.
     */
    public static WindowProtos.Window.Functions convertWindowAggregateFunction(
        Window.Group g, Window window, ConvertContext ctx) {
        RelNode parent = window.getInput(0);
        assert g.aggCalls.get(0) instanceof OdpsRexWinAggCall;
        OdpsRexWinAggCall call = (OdpsRexWinAggCall) g.aggCalls.get(0);
        int params = call.getOperands().size();
        assert call.getOperator() instanceof OdpsSqlAggFunction;
        OdpsSqlAggFunction aggFunc = (OdpsSqlAggFunction) call.getOperator();
        Expression.FunctionSignature.Builder sig = Expression.FunctionSignature.newBuilder()
            .setProject(aggFunc.getProject())
            .setName(aggFunc.getName());
        call.getOperands().forEach(
            n ->
                sig.addParameters(ConvertUtils.convertType(n.getType()))
                    .addParameterTypeInfos(ConvertUtils.convertType2(n.getType())));
        List<Expression.Parameter> paramValues = new ArrayList<>(params);
        for (RexNode n : call.getOperands()) {
            paramValues.add(convertRexNode2Parameter(n, window, ctx));
        }

        List<Expression.WindowFunction.OrderBy> orders = new ArrayList<>();
        RexBuilder rexBuilder = window.getCluster().getRexBuilder();
        for (RelFieldCollation c : g.collation().getFieldCollations()) {
            // The collation index is wrapped as an input ref over parent so it takes the same
            // reference path as the function parameters.
            RexNode rexNode = rexBuilder.makeInputRef(parent, c.getFieldIndex());
            Expression.Parameter param = convertRexNode2Parameter(rexNode, window, ctx);
            orders.add(Expression.WindowFunction.OrderBy.newBuilder()
                .setParameter(param)
                .setIsAsc(c.direction == RelFieldCollation.Direction.ASCENDING)
                .build());
        }

        List<Expression.Parameter> partitionby = new ArrayList<>();
        for (Integer c : g.keys.asList()) {
            RexNode rexNode = rexBuilder.makeInputRef(parent, c);
            partitionby.add(convertRexNode2Parameter(rexNode, window, ctx));
        }

        Expression.WindowFunction.Builder wf = Expression.WindowFunction.newBuilder();
        // No lower bound means no frame, and then the upper bound must also be absent; neither
        // Boundary nor WindowingClause is set.
        if (g.lowerBound == null) {
            assert g.upperBound == null;
        } else {
            long lowerBound = OdpsRexWindowBound.extractBound(g.lowerBound);
            long upperBound = OdpsRexWindowBound.extractBound(g.upperBound);
            wf.setBoundary(
                Expression.WindowFunction.Boundary.newBuilder()
                    .setBegin(lowerBound)
                    .setEnd(upperBound)
            );
            // The windowing clause holds ints, so clamp the long bounds
            wf.setWindowingClause(
                Expression.WindowFunction.WindowingClause.newBuilder()
                    .setBegin(lowerBound < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) lowerBound)
                    .setEnd(upperBound > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) upperBound)
            );
        }

        wf.setIsBuiltin(aggFunc.isBuiltin())
            .setFunction(sig)
            .addAllParameters(paramValues)
            .setResultType(ConvertUtils.convertType(call.getType()))
            .setResultTypeInfo(ConvertUtils.convertType2(call.getType()))
            .addAllOrderBy(orders)
            .addAllPartitionBy(partitionby)
            .setIsBuiltin(aggFunc.isBuiltin());
        // The distinct flag is written only when the call carries one, so the proto field
        // otherwise stays at its default.
        if (call.hasDistinct()) {
            wf.setIsDistinct(call.isDistinct());
        }
        return WindowProtos.Window.Functions.newBuilder()
            .setFunction(wf.build())
            .setAlias(call.getName())
            .build();
    }

    /**
     * Every map value must be a RexInputRef, or the cast fails. Each partition key is lowercased
     * (for example DS becomes ds) and paired with the resolved reference, in the map's iteration
     * order.
     */
    public static DynamicPartitionSpecProtos.DynamicPartitionSpec convertDynamicPartition(RelNode relNode,
                                                        Map<String, Object> dynamicPart, ConvertContext ctx) {
        DynamicPartitionSpecProtos.DynamicPartitionSpec.Builder dynamicBuilder =
            DynamicPartitionSpecProtos.DynamicPartitionSpec.newBuilder();
        for (Map.Entry<String, Object> i : dynamicPart.entrySet()) {
            RexInputRef rexRef = (RexInputRef) i.getValue();
            ExpressionProtos.Reference ref = findReference(rexRef.getIndex(), relNode, ctx);
            dynamicBuilder.addItems(DynamicPartitionSpecProtos.DynamicPartitionSpec.Items.newBuilder()
                .setKey(i.getKey().toLowerCase())
                .setValue(ref));
        }
        return dynamicBuilder.build();
    }

    /**
     * A narrower form of convertRexNode2Parameter's scalar counterpart: it never emits functions.
     * Literals and input refs are handled as in the scalar case, and ARRAY or MAP calls become
     * constants. Any other call, a CAST included, yields a parameter with only its type fields
     * set.
     */
    private static Expression.Parameter convertRexNode2Parameter(
        RexNode rexNode, RelNode relNode, ConvertContext ctx) {
        Expression.Parameter.Builder expr = Expression.Parameter.newBuilder()
            .setType(ConvertUtils.convertType(rexNode.getType()))
            .setTypeInfo(ConvertUtils.convertType2(rexNode.getType()));
        if (rexNode instanceof RexLiteral) {
            if (RexLiteral.isNullLiteral(rexNode)) {
                expr.setNull(ExpressionProtos.Null.newBuilder());
            } else {
                expr.setConstant(ConvertUtils.convertConstant(rexNode));
            }
        } else if (rexNode instanceof RexInputRef) {
            RexInputRef rexRef = (RexInputRef) rexNode;
            ExpressionProtos.Reference ref = findReference(rexRef.getIndex(), relNode, ctx);
            expr.setReference(ref);
        } else if (rexNode instanceof RexCall
            && (((RexCall) rexNode).getOperator() == OdpsSqlStdOperatorTable.ARRAY
            || ((RexCall) rexNode).getOperator() == OdpsSqlStdOperatorTable.MAP)) {

            expr.setConstant(ConvertUtils.convertConstant(rexNode));
        }
        return expr.build();
    }

    /**
     * The semi-join type is checked before the join type and overrides it: LEFT and ANTILEFT give
     * the two semi-join kinds whatever the JoinRelType. The remaining join types map one to one,
     * and any other throws.
     */
    public static JoinTypeProtos.JoinType convertJoinType(OdpsJoinItem joinItem) {

        if (joinItem.getSemiJoinType() == OdpsSemiJoinType.LEFT) {
            return JoinTypeProtos.JoinType.LeftSemiJoin;
        }
        if (joinItem.getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
            return JoinTypeProtos.JoinType.AntiLeftSemiJoin;
        }
        JoinRelType joinRelType = joinItem.getJoinType();
        if (joinRelType == JoinRelType.INNER) {
            return JoinTypeProtos.JoinType.InnerJoin;
        } else if (joinRelType == JoinRelType.LEFT) {
            return JoinTypeProtos.JoinType.LeftJoin;
        } else if (joinRelType == JoinRelType.RIGHT) {
            return JoinTypeProtos.JoinType.RightJoin;
        } else if (joinRelType == JoinRelType.FULL) {
            return JoinTypeProtos.JoinType.FullOuterJoin;
        }
        throw new UnsupportedOperationException("Not supported JoinType:" + joinRelType);
    }

    /**
     * Builds an aggregation item. Parameters merge input columns and literal constants, and
     * partial-result columns are declared for Partial_1, Partial_2 and Complete stages. The result
     * type is set only for Complete and Final, so a Deduplicate stage gets neither partial results
     * nor a result type.
     */
    public static AggregateProtos.AggregationItem convertAggregateFunction(
        OdpsAggregateCall call, RelNode agg, ConvertContext ctx) {
        assert call.getAggregation() instanceof OdpsSqlAggFunction;
        OdpsSqlAggFunction function = (OdpsSqlAggFunction) call.getAggregation();
        Map<Integer, RexLiteral> constantsMap = call.getConstantsMap();
        List<Integer> argList = call.getArgList();
        // Keys of constantsMap are positions in the full parameter list, and argList fills the
        // remaining positions in order, so the total is the sum of both sizes.
        int paramsSize = constantsMap == null ? argList.size() : argList.size() + constantsMap.size();
        RelNode input = agg.getInput(0);
        RelDataType inputRowType = input.getRowType();
        List<Expression.Parameter> paramValues = new ArrayList<>(paramsSize);
        List<Expression.AggregationFunction.Properties> prop = new ArrayList<>();
        Expression.FunctionSignature.Builder sig = Expression.FunctionSignature.newBuilder()
            .setProject(function.getProject())
            .setName(call.getAggregation().getName());

        // Example: argList [4, 7] and constantsMap {1: 'x'} give three parameters. Position 0 is
        // input column 4, position 1 is the literal 'x', and position 2 is input column 7, because
        // index advances only on column positions.
        if (constantsMap != null && constantsMap.size() != 0) {
            int index = 0;
            for (int i = 0; i < paramsSize; i++) {
                RelDataType fieldType;
                if (constantsMap.containsKey(i)) {
                    fieldType = constantsMap.get(i).getType();
                } else {
                    fieldType = inputRowType.getFieldList().get(argList.get(index)).getType();
                }

                TypesProtos.Type type = ConvertUtils.convertType(fieldType);
                TypeInfoProtos.TypeInfo typeInfo = ConvertUtils.convertType2(fieldType);
                sig.addParameters(type).addParameterTypeInfos(typeInfo);

                Expression.Parameter.Builder paramBuilder =
                    Expression.Parameter.newBuilder().setType(type).setTypeInfo(typeInfo);

                if (constantsMap.containsKey(i)) {
                    RexLiteral rexLiteral = constantsMap.get(i);
                    if (RexLiteral.isNullLiteral(rexLiteral)) {
                        paramBuilder.setNull(ExpressionProtos.Null.newBuilder());
                    } else {
                        paramBuilder.setConstant(ConvertUtils.convertConstant(rexLiteral));
                    }
                } else {
                    // References go through agg, so argList indexes count across agg's inputs,
                    // with input 0 first.
                    ExpressionProtos.Reference ref = findReference(argList.get(index++), agg, ctx);
                    paramBuilder.setReference(ref);
                }
                paramValues.add(paramBuilder.build());
            }
        } else {
            for (Integer i : call.getArgList()) {
                RelDataType fieldType = inputRowType.getFieldList().get(i).getType();
                TypesProtos.Type type = ConvertUtils.convertType(fieldType);
                TypeInfoProtos.TypeInfo typeInfo = ConvertUtils.convertType2(fieldType);
                sig.addParameters(type).addParameterTypeInfos(typeInfo);

                Expression.Parameter.Builder paramBuilder =
                    Expression.Parameter.newBuilder().setType(type).setTypeInfo(typeInfo);
                ExpressionProtos.Reference ref = findReference(i, agg, ctx);
                paramBuilder.setReference(ref);

                paramValues.add(paramBuilder.build());
            }
        }

        prop.addAll(function.getProperties().entrySet().stream().map(e ->
            Expression.AggregationFunction.Properties.newBuilder()
                .setKey(e.getKey()).setValue(e.getValue()).build())
            .collect(Collectors.toList()));
        Expression.AggregationFunction.Builder func =
            Expression.AggregationFunction.newBuilder().setStage(convertAggregateStage(call.getStage()))
                .setFunction(sig)
                .setIsBuiltin(function.isBuiltin())
                .setIsDistinct(call.isDistinct())
                .addAllParameters(paramValues);
        ImmutableMap.Builder<String, String> additionalPropBuilder = ImmutableMap.builder();
        // Only stages that produce intermediate state get a partial-results schema; every column
        // there is attributed to agg's origin op id.
        if (call.getStage() == OdpsAggregateCall.Stage.Partial_1 || call.getStage() == OdpsAggregateCall.Stage.Partial_2
            || call.getStage() == OdpsAggregateCall.Stage.Complete) {
            SchemaProtos.Schema.Builder builder = SchemaProtos.Schema.newBuilder();
            RelDataType partialType = call.getPartialType();
            // A struct partial type gives one column per field, named call name, underscore, field
            // name. For example a call s whose partial fields are SUM and CNT gives s_SUM and
            // s_CNT.
            if (OdpsRexUtil.isAggregatePartialStruct(partialType)) {
                for (RelDataTypeField f : partialType.getFieldList()) {
                    String alias = call.getName() + "_" + f.getName();
                    builder.addColumns(SchemaProtos.Schema.Columns.newBuilder()
                        .setReference(ExpressionProtos.Reference.newBuilder()
                            .setFrom(ctx.getNode2OpIdMapping().getOpOriginId(agg))
                            .setName(alias))
                        .setType(ConvertUtils.convertType(f.getType()))
                        .setTypeInfo(ConvertUtils.convertType2(f.getType())));
                    // For a non-builtin function whose property under the fixed key equals java
                    // (ignoring case), each alias also becomes a property mapped to its field
                    // name. Aliases the function does not yet hold are collected for write-back.
                    if (!function.isBuiltin()) {
                        if (StringUtils.equalsIgnoreCase(
                                function.getProperties().get("676172722e66656e6740616c69626162612d696e632e636f6d"), "java")) {
                            prop.add(Expression.AggregationFunction.Properties.newBuilder()
                                .setKey(alias)
                                .setValue(f.getName())
                                .build());
                            if (!function.getProperties().containsKey(alias)) {
                                additionalPropBuilder.put(alias, f.getName());
                            }
                        }
                    }
                }
            } else {
                // A non-struct partial type gives a single column named after the call with the
                // suffix _PARTIAL0.
                String alias = call.getName() + "_PARTIAL0";
                builder.addColumns(SchemaProtos.Schema.Columns.newBuilder()
                    .setReference(ExpressionProtos.Reference.newBuilder()
                        .setFrom(ctx.getNode2OpIdMapping().getOpOriginId(agg))
                        .setName(alias))
                    .setType(ConvertUtils.convertType(partialType))
                    .setTypeInfo(ConvertUtils.convertType2(partialType)));
                if (!function.isBuiltin()) {
                    String partialTypeStr = ConvertUtils.getPartialTypeStr(function.getProperties());
                    if (partialTypeStr != null) {
                        Splitter splitterSpace = Splitter.on(' ');
                        Iterator<String> ntItr = splitterSpace.split(partialTypeStr).iterator();
                        // Only the first space-separated token of the partial type string is used
                        // as the value for the alias.
                        String userDefinedName = ntItr.next();
                        if (StringUtils.equalsIgnoreCase(
                                function.getProperties().get("676172722e66656e6740616c69626162612d696e632e636f6d"), "java")) {
                            prop.add(Expression.AggregationFunction.Properties.newBuilder()
                                .setKey(alias)
                                .setValue(userDefinedName)
                                .build());
                            if (!function.getProperties().containsKey(alias)) {
                                additionalPropBuilder.put(alias, userDefinedName);
                            }
                        }
                    }
                }
            }
            func.setPartialResults(builder);
        }
        func.addAllProperties(prop);
        ImmutableMap<String, String> additionalProps = additionalPropBuilder.build();
        // The function's property map is replaced with a merged copy. A later conversion using the
        // same function object then finds these aliases already present and does not collect them
        // again.
        if (!additionalProps.isEmpty()) {
            function.setProperties(ImmutableMap.<String, String>builder()
                .putAll(function.getProperties())
                .putAll(additionalProps)
                .build());
        }
        // Partial stages and Deduplicate leave the result type unset; only the stages that emit
        // the final value carry it.
        if (call.getStage() == OdpsAggregateCall.Stage.Complete || call.getStage() == OdpsAggregateCall.Stage.Final) {
            func.setResultType(ConvertUtils.convertType(call.getType()))
                .setResultTypeInfo(ConvertUtils.convertType2(call.getType()));
        }
        return AggregateProtos.AggregationItem.newBuilder().setAlias(call.getName()).setFunction(func).build();
    }

    /**
     * SINGLETON is sent as HASH. Types with no case here, such as ANY, throw.
     */
    public static Streamlinewrite.StreamlineWrite.Distribution convertStreamlineWriteType(RelDistribution.Type type) {
        switch (type) {
            case HASH_DISTRIBUTED:
                return Streamlinewrite.StreamlineWrite.Distribution.HASH;
            case RANGE_DISTRIBUTED:
                return Streamlinewrite.StreamlineWrite.Distribution.RANGE;
            case RANDOM_DISTRIBUTED:
                return Streamlinewrite.StreamlineWrite.Distribution.RANDOM;
            case SINGLETON:
                return Streamlinewrite.StreamlineWrite.Distribution.HASH;
            case BROADCAST_DISTRIBUTED:
                return Streamlinewrite.StreamlineWrite.Distribution.BROADCAST;
            default:
                throw new UnsupportedOperationException("Not supported StreamlineWrite type:" + type);
        }
    }

    /**
     * Maps each stage to the proto stage of the same name; a stage with no case throws.
     */
    private static Expression.AggregationFunction.FunctionStage convertAggregateStage(OdpsAggregateCall.Stage stage) {
        switch (stage) {
            case Deduplicate:
                return Expression.AggregationFunction.FunctionStage.Deduplicate;
            case Partial_1:
                return Expression.AggregationFunction.FunctionStage.Partial_1;
            case Partial_2:
                return Expression.AggregationFunction.FunctionStage.Partial_2;
            case Final:
                return Expression.AggregationFunction.FunctionStage.Final;
            case Complete:
                return Expression.AggregationFunction.FunctionStage.Complete;
            default:
                throw new UnsupportedOperationException("Unexpected aggregate stage:" + stage);
        }
    }

    /**
     * Each field collation becomes one Order. Its reference is resolved through node's inputs, and
     * it carries the direction and null direction. An empty collation gives an empty list.
     */
    public static List<OrderProtos.Order> convertCollationToOrder(
        RelCollation collation, RelNode node, ConvertContext ctx) {
        List<OrderProtos.Order> orders = Lists.newArrayList();
        for (RelFieldCollation f : collation.getFieldCollations()) {
            orders.add(OdpsRelFieldCollation.createOrderBuilder(
                reference(f.getFieldIndex(), node, ctx), f.getDirection(), f.nullDirection).build());
        }
        return orders;
    }
}
