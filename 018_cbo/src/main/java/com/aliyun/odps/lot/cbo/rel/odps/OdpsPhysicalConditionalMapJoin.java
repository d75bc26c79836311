package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;

/**
 * A map join whose plan is chosen at run time among several paths (e.g. a map join and a hash
 * join). All paths are built on the same inputs, the boundary operators every path shares.
 */
public class OdpsPhysicalConditionalMapJoin extends AbstractRelNode implements OdpsRel {

  private final List<RelNode> inputs;
  /** The inputs the paths are currently built on. */
  private List<RelNode> pathInputs;
  private List<RelNode> paths;

  public OdpsPhysicalConditionalMapJoin(RelOptCluster cluster, RelTraitSet traitSet,
                                        List<RelNode> inputs, List<RelNode> paths) {
    super(cluster, traitSet);
    // Both lists start with the same nodes. rebuild later locates the old inputs inside the paths
    // by identity through pathInputs.
    this.inputs = new ArrayList<>(inputs);
    this.pathInputs = new ArrayList<>(inputs);
    this.paths = new ArrayList<>(paths);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    OdpsPhysicalConditionalMapJoin copy =
        new OdpsPhysicalConditionalMapJoin(getCluster(), traitSet, inputs, paths);
    // The copy keeps the paths together with the inputs they were built on, so a later
    // recomputePaths can move them onto the copy's inputs.
    copy.pathInputs = new ArrayList<>(pathInputs);
    return copy;
  }

  @Override
  public List<RelNode> getInputs() {
    return inputs;
  }

  @Override
  public void replaceInput(int ordinalInParent, RelNode p) {
    // The paths still point at the old input until recomputePaths is called.
    inputs.set(ordinalInParent, p);
  }

  @Override
  protected RelDataType deriveRowType() {
    // The paths list must not be empty; the first path's row type stands for the whole node.
    return paths.get(0).getRowType();
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    for (int i = 0; i < inputs.size(); i++) {
      pw.input("input#" + i, inputs.get(i));
    }
    return pw.item("paths", paths.size());
  }

  public List<RelNode> getPaths() {
    return paths;
  }

  /** Rebuilds every path on the current inputs, after inputs have been replaced. */
  public void recomputePaths() {
    List<RelNode> newPaths = new ArrayList<>();
    for (RelNode path : paths) {
      newPaths.add(rebuild(path));
    }
    paths = newPaths;
    // Updated after the rebuild, so the next recompute maps from these inputs.
    pathInputs = new ArrayList<>(inputs);
  }

  private RelNode rebuild(RelNode node) {
    for (int i = 0; i < pathInputs.size(); i++) {
      // Inputs are compared by identity, not equals. A node that merely equals an old input is
      // walked into instead of being replaced.
      if (pathInputs.get(i) == node) {
        return inputs.get(i);
      }
    }
    List<RelNode> newInputs = new ArrayList<>();
    boolean changed = false;
    for (RelNode input : node.getInputs()) {
      RelNode newInput = rebuild(input);
      changed |= newInput != input;
      newInputs.add(newInput);
    }
    // Subtrees that contain no replaced input are reused rather than copied.
    return changed ? node.copy(node.getTraitSet(), newInputs) : node;
  }
}
