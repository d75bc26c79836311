/*
 * Turns a physical window node into a Window protobuf operator and registers it under its origin
 * id. Each window group becomes one Functions entry, in group order, and the single parent id
 * comes from the node's first input.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Pot;
import alsario.odps.pot.WindowProtos;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Window;

public class WindowToPot implements PotConverter.ConvertFunction<OdpsPhysicalWindow> {

  @Override
  public void apply(OdpsPhysicalWindow node, int ordinal, RelNode parent,
                    PotConverter.ConvertContext ctx) {
    String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    // Only input 0 is read, so the operator records exactly one parent, through the target lookup.
    String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
    List<WindowProtos.Window.Functions> functions = new ArrayList<WindowProtos.Window.Functions>();

    // Each group is converted on its own, so the list index matches the group index in
    // node.groups.
    for (int i = 0; i< node.groups.size(); i++) {
      Window.Group g = node.groups.get(i);
      WindowProtos.Window.Functions f = ProtoExpressions.convertWindowAggregateFunction(g, node, ctx);
      functions.add(f);
    }

    // The id, the parent, the schema derived from parent and node, and all the functions are set
    // on one builder.
    WindowProtos.Window.Builder w = WindowProtos.Window.newBuilder()
      .setId(opId)
      .setParentId(parentId)
      .setSchema(Schemas.schema(parent, node, ctx))
      .addAllFunctions(functions);

    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setWindow(w), opId, node);
  }
}
