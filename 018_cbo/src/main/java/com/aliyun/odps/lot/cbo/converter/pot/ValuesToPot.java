/*
 * Turns a physical values node into a Values protobuf operator that holds its id, its schema and
 * its literal rows, and registers it under its origin id. Each row becomes one Tuples message,
 * with each literal converted to a scalar expression in column order.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.ValuesProtos;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalValues;
import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexLiteral;

public class ValuesToPot implements PotConverter.ConvertFunction<OdpsPhysicalValues> {

  @Override
  public void apply(OdpsPhysicalValues node, int ordinal, RelNode parent,
                    PotConverter.ConvertContext ctx) {
    String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    ValuesProtos.Values.Builder values =
        ValuesProtos.Values.newBuilder()
            .setId(opId)
            .setSchema(Schemas.schema(parent, node, ctx));

    // With two rows of three literals, the loop below yields two Tuples messages of three
    // expressions each, and an empty list yields no Tuples at all.
    ImmutableList<ImmutableList<RexLiteral>> tuples = node.getTuples();
    // no tuples are added for empty values
    if (tuples.size() > 0) {
      for (ImmutableList<RexLiteral> tuple : tuples) {
        ValuesProtos.Values.Tuples.Builder tuplesBuilder = ValuesProtos.Values.Tuples.newBuilder();
        for (RexLiteral rexLiteral : tuple) {
          // Literals go through the general scalar expression converter, with the node and context
          // passed for resolution.
          Expression.ScalarExpression expr =
              ProtoExpressions.convertRexNode2ScalarExpr(rexLiteral, node, ctx);
          tuplesBuilder.addTuple(expr);
        }
        values.addTuples(tuplesBuilder);
      }
    }
    // The operator is registered under the same origin id that was written into the message.
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setValues(values), opId,
                            node);
  }
}
