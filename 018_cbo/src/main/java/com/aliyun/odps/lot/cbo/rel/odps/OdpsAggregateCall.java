/*
 * An aggregate call that records which stage of a split aggregation it belongs to, plus a
 * partial-result type beside its result type. The create methods gather argument types from the
 * input row and pass them to deriveType to get the type for the requested stage. For stages other
 * than the two partial ones, create derives the partial type separately; for partial stages both
 * types are the same. transform remaps argument positions and keeps everything else. equals and
 * hashCode include the stage and the partial type.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsAggregateCall extends ExtendedAggregateCall {
  private final Stage stage;
  private final RelDataType partialType;

  /**
   * deriveType builds a struct of the argument columns for Deduplicate. Both Partial values use
   * the function's partial return-type inference, and Final and Complete use its normal inference.
   */
  public enum Stage {
    Deduplicate, Partial_1, Partial_2, Final, Complete
  }

  private OdpsAggregateCall(
      SqlAggFunction aggFunction,
      boolean distinct,
      List<Integer> argList,
      RelDataType type,
      RelDataType partialType,
      String name,
      Stage stage,
      Map<Integer, RexLiteral> constantsMap,
      List<RelDataType> argTypes) {
    super(
        aggFunction,
        distinct,
        argList,
        type,
        name,
        constantsMap,
        argTypes);
    this.stage = stage;
    this.partialType = partialType;
  }

  @Override
  public boolean equals(Object o) {
    // Only instances of this class can be equal; the stage and partial type are checked before
    // delegating to the inherited comparison.
    if (!(o instanceof OdpsAggregateCall)) {
      return false;
    }
    final OdpsAggregateCall other = (OdpsAggregateCall) o;
    return this.stage == other.stage
        && this.partialType.equals(other.partialType)
        && super.equals(o);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (stage != null ? stage.hashCode() : 0);
    result = 31 * result + (partialType != null ? partialType.hashCode() : 0);
    return result;
  }

  public Stage getStage() {
    return stage;
  }

  @Override
  public AggregateCall transform(Mappings.TargetMapping mapping) {
    // Copies the constants map so the remapped call and this one do not share it; a null map stays
    // null.
    Map<Integer, RexLiteral> newConstantsMap =
        constantsMap == null ? null : Maps.newHashMap(constantsMap);
    // Only argument positions pass through the mapping. Type, partial type, name, stage and
    // argTypes carry over, since the arguments keep their types.
    return new OdpsAggregateCall(
        getAggregation(), isDistinct(), Mappings.apply2((Mapping) mapping, getArgList()),
        type, partialType, name, stage, newConstantsMap, argTypes);
  }

  /**
   * input and argList are read only for Deduplicate; the other stages infer from argTypes and
   * groupCount.
   */
  private static RelDataType deriveType(
      RelDataType input, int groupCount, List<Integer> argList, OdpsSqlAggFunction aggFunction,
      Stage stage,
      RelDataTypeFactory typeFactory, List<RelDataType> argTypes) {

    switch (stage) {
      case Deduplicate:
        // For example, argList [2,0] over input (a INT, b VARCHAR, c BIGINT) yields the struct (c
        // BIGINT, a INT), with fields in argument order.
        List<RelDataType> typeList = new ArrayList<>();
        List<String> fieldNames = new ArrayList<>();
        for (Integer i : argList) {
          typeList.add(input.getFieldList().get(i).getType());
          fieldNames.add(input.getFieldList().get(i).getName());
        }
        return typeFactory.createStructType(StructKind.NONE, typeList, fieldNames);
      case Partial_1:
      case Partial_2:
        Aggregate.AggCallBinding callBinding = new Aggregate.AggCallBinding(typeFactory, aggFunction, argTypes, groupCount, false);
        return aggFunction.getPartialReturnTypeInference().inferReturnType(callBinding);
      default:
        callBinding = new Aggregate.AggCallBinding(typeFactory, aggFunction, argTypes, groupCount, false);
        return aggFunction.getReturnTypeInference().inferReturnType(callBinding);
    }
  }

  public RelDataType getPartialType() {
    return partialType;
  }

  public static AggregateCall create(
      OdpsSqlAggFunction aggFunction,
      boolean distinct,
      List<Integer> argList,
      int groupCount,
      RelDataType inputType,
      RelDataTypeFactory typeFactory,
      String name,
      Stage stage,
      Map<Integer, RexLiteral> constantsMap) {
    // Argument types are read from inputType in argList order.
    List<RelDataType> argTypes = Lists.newArrayList();
    for (Integer index : argList) {
      argTypes.add(inputType.getFieldList().get(index).getType());
    }
    return create(aggFunction, distinct, argList, groupCount, inputType, typeFactory, name, stage, constantsMap, argTypes);
  }

  public static AggregateCall create(
      OdpsSqlAggFunction aggFunction,
      boolean distinct,
      List<Integer> argList,
      int groupCount,
      RelDataType inputType,
      RelDataTypeFactory typeFactory,
      String name,
      Stage stage,
      Map<Integer, RexLiteral> constantsMap,
      List<RelDataType> argTypes) {
    RelDataType type = deriveType(inputType, groupCount, argList, aggFunction, stage, typeFactory, argTypes);
    // For partial stages the result type is the partial type. Other stages derive it again as
    // Partial_1, so a Final call gets a normal-inference type plus a partial-inference
    // partialType.
    RelDataType partialType = type;
    if (stage != Stage.Partial_1 && stage != Stage.Partial_2) {
      partialType = deriveType(inputType, groupCount, argList, aggFunction, Stage.Partial_1, typeFactory, argTypes);
    }
    return new OdpsAggregateCall(
        aggFunction, distinct, argList, type, partialType, name, stage, constantsMap, argTypes);
  }
}
