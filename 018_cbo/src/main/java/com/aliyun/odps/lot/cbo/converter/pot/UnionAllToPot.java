/*
 * Converts a union node into a UnionAll operator whose parent ids are the target ids of its
 * inputs, in input order. When the union has a collation, each field collation becomes a sort key
 * on the union's own output field, keeping its direction and null direction.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Unionall;

import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;

public class UnionAllToPot implements PotConverter.ConvertFunction<OdpsPhysicalUnion> {

  @Override
  public void apply(OdpsPhysicalUnion node, int ordinal, RelNode parent,
      PotConverter.ConvertContext ctx) {
    List<String> parents = node.getInputs()
        .stream()
        .map(relNode -> ctx.getNode2OpIdMapping().getOpTargetId(relNode))
        .collect(Collectors.toList());

    String unionId = ctx.getNode2OpIdMapping().getOpOriginId(node);

    Unionall.UnionAll.Builder union = Unionall.UnionAll.newBuilder()
        .setId(unionId)
        .addAllParentIds(parents)
        .setSchema(Schemas.schema(parent, node, ctx));

    List<String> fields = node.getRowType().getFieldNames();
    // A null collation adds no sort keys, and an empty one adds none either.
    if (node.getCollation() != null) {
      for (RelFieldCollation collation : node.getCollation().getFieldCollations()) {
        union.addSortBy(
            OdpsRelFieldCollation.createOrderBuilder(
                ProtoExpressions.reference(unionId,
                    ConvertUtils.getReferenceName(fields.get(collation.getFieldIndex()))),
                collation.getDirection(),
                collation.nullDirection
            ));
      }
    }
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setUnionAll(union), union.getId(),
        node);
  }
}
