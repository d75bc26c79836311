/*
 * Extends Calcite's AggregateCall with constant arguments, keyed by position, and the argument
 * types. Equality, hashing and printing all take the constants into account. The wider create
 * factory infers the return type when none is given and then delegates to the narrower one. copy
 * keeps the constants, types and name but uses the new argument list.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlAggFunction;

public class ExtendedAggregateCall extends AggregateCall {
  /**
   * Keys are positions in the combined argument sequence, where column references and constants
   * are interleaved, as toString shows.
   */
  protected Map<Integer, RexLiteral> constantsMap;
  protected List<RelDataType> argTypes;

  public List<RelDataType> getArgTypes() {
    return argTypes;
  }

  protected ExtendedAggregateCall(
      SqlAggFunction aggFunction,
      boolean distinct,
      List<Integer> argList,
      RelDataType type,
      String name,
      Map<Integer, RexLiteral> constantsMap,
      List<RelDataType> argTypes) {

    super(aggFunction, distinct, argList, type, name);
    this.argTypes = Lists.newArrayList();
    this.constantsMap = constantsMap;
    this.argTypes = argTypes;
  }

  public static ExtendedAggregateCall create(SqlAggFunction aggFunction,
                                             boolean distinct,
                                             List<Integer> argList,
                                             int filterArg,
                                             int groupCount,
                                             RelDataTypeFactory typeFactory,
                                             RelDataType type, String name,
                                             Map<Integer, RexLiteral> constantsMap,
                                             List<RelDataType> argTypes) {

    // infer the return type when none is given
    if (type == null) {
      // Return-type inference uses the declared argument types and the group count; a filterArg of
      // 0 or more tells the binding that a filter is present.
      Aggregate.AggCallBinding callBinding =
          new Aggregate.AggCallBinding(typeFactory, aggFunction, argTypes, groupCount,
              filterArg >= 0);
      type = aggFunction.inferReturnType(callBinding);
    }

    return create(aggFunction, distinct, argList, type, name, constantsMap, argTypes);

  }

  public static ExtendedAggregateCall create(SqlAggFunction aggFunction,
                                             boolean distinct,
                                             List<Integer> argList,
                                             RelDataType type,
                                             String name,
                                             Map<Integer, RexLiteral> constantsMap,
                                             List<RelDataType> argTypes) {

    return new ExtendedAggregateCall(aggFunction, distinct, argList, type, name, constantsMap,
        argTypes);
  }

  public Map<Integer, RexLiteral> getConstantsMap() {
    return constantsMap;
  }

  @Override
  public AggregateCall copy(List<Integer> args, int filterArg) {
    return new ExtendedAggregateCall(getAggregation(), isDistinct(),
        args, type, name, constantsMap, argTypes);
  }

  /**
   * Uses the same fields as equals (function, distinct flag, arguments, filter and constants) and
   * leaves out type, name and argTypes, so equal calls hash alike.
   */
  @Override
  public int hashCode(){
    return Objects.hash(getAggregation(), isDistinct(), getArgList(),
        filterArg, constantsMap);
  }

  @Override
  public boolean equals(Object o) {
    // Requires an exact class match, so an instance of a subclass is never equal to an instance of
    // this class.
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }

    ExtendedAggregateCall other = (ExtendedAggregateCall) o;

    boolean isConstantsEqual = true;
    if (constantsMap == null) {
      isConstantsEqual = (other.getConstantsMap() == null);
    } else {
      isConstantsEqual = constantsMap.equals(other.getConstantsMap());
    }

    return getAggregation().equals(other.getAggregation())
        && isDistinct() == other.isDistinct()
        && getArgList().equals(other.getArgList())
        && filterArg == other.filterArg
        && isConstantsEqual;
  }

  @Override
  public String toString() {
    final StringBuilder buf = new StringBuilder(getAggregation().getName());
    buf.append("(");
    if (isDistinct()) {
      // The trailing space is dropped when nothing follows DISTINCT.
      buf.append(
          getArgList().size() == 0 && (constantsMap == null || constantsMap.size() == 0)
              ? "DISTINCT"
              : "DISTINCT ");
    }
    int i = -1;
    // Walks argument count plus constant count positions, printing a literal where one is mapped
    // and otherwise the next column reference. For example, args [3] with a constant at key 0
    // prints the literal first, then "$3".
    if (constantsMap != null && constantsMap.size() != 0) {
      int ref = 0;
      int size = getArgList().size() + constantsMap.size();
      for (int j = 0; j < size; j++) {
        if (++i > 0) {
          buf.append(", ");
        }

        if (constantsMap.containsKey(j)) {
          buf.append(constantsMap.get(j));
        } else {
          buf.append("$");
          buf.append(getArgList().get(ref++));
        }
      }
    } else {
      for (Integer arg : getArgList()) {
        if (++i > 0) {
          buf.append(", ");
        }
        buf.append("$");
        buf.append(arg);
      }
    }
    buf.append(")");
    if (filterArg >= 0) {
      buf.append(" FILTER $");
      buf.append(filterArg);
    }
    return buf.toString();
  }
}
