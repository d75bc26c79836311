/*
 * Represents several inputs joined in one physical node. Input 0 is the leftmost side, and each
 * join item describes one further join: its type, its keys and filters, and the index of its
 * parent input. getJoinKeys and getInputKeyIndex pair the leftmost keys with each item's keys.
 * getSignature and isIdentical compare nodes by row type, keys, items and inputs. Trait transition
 * and reference remapping are not supported and throw.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.OdpsSemiJoinType;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsMultiJoin extends AbstractRelNode implements OdpsPhysicalIdentifier, OdpsPRel {

  /**
   * Ordered inputs, with input 0 as the leftmost side; a join item's getParent() is an index into
   * this list.
   */
  protected ImmutableList<RelNode> inputs;

  /**
   * Keys on the leftmost input; they fill slot 0 of getJoinKeys and getInputKeyIndex.
   */
  protected ImmutableList<RexNode> leftMostParentJoinKeys;

  /**
   * One entry per join; the entry at position k - 1 decides isNullGenerating and
   * isProducerApplicable for input index k.
   */
  protected ImmutableList<OdpsJoinItem> joinItems;

  /**
   * Carried over by the four-argument copy; the six-argument constructor sets it to false.
   */
  protected boolean fromSplit;

  public OdpsMultiJoin(RelOptCluster cluster,
                       RelTraitSet traitSet,
                       List<RexNode> leftMostParentJoinKeys,
                       List<OdpsJoinItem> joinItem,
                       List<RelNode> inputs,
                       RelDataType rowType) {
    this(cluster, traitSet, leftMostParentJoinKeys, joinItem, inputs, rowType, false);
  }

  /**
   * Copies each list into an immutable list; rowType is stored as given, and deriveRowType returns
   * it without recomputing.
   */
  public OdpsMultiJoin(RelOptCluster cluster,
                       RelTraitSet traitSet,
                       List<RexNode> leftMostParentJoinKeys,
                       List<OdpsJoinItem> joinItem,
                       List<RelNode> inputs,
                       RelDataType rowType,
                       boolean fromSplit) {
    super(cluster, traitSet);
    this.leftMostParentJoinKeys = ImmutableList.copyOf(leftMostParentJoinKeys);
    this.joinItems = ImmutableList.copyOf(joinItem);
    this.inputs = ImmutableList.copyOf(inputs);
    this.rowType = rowType;
    this.fromSplit = fromSplit;
  }

  /**
   * Takes its trait set from the four-argument copy, which uses this node's own trait set and
   * fromSplit flag.
   */
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return copy(leftMostParentJoinKeys, joinItems, inputs, rowType);
  }

  public OdpsMultiJoin copy(
      List<RexNode> leftMostParentJoinKeys,
      List<OdpsJoinItem> joinItem,
      List<RelNode> inputs,
      RelDataType rowType) {
    return new OdpsMultiJoin(getCluster(), getTraitSet(), leftMostParentJoinKeys,
                             joinItem, inputs, rowType, fromSplit);
  }

  public boolean fromSplit() {
    return fromSplit;
  }

  /**
   * The item's parent is an index into inputs.
   */
  public RelNode getItemParent(OdpsJoinItem item) {
    return inputs.get(item.getParent());
  }

  public List<RexNode> getLeftMostParentJoinKeys() {
    return leftMostParentJoinKeys;
  }

  public List<OdpsJoinItem> getJoinItems() {
    return joinItems;
  }

  /**
   * Replaces the items after construction; the copy keeps later changes to the caller's list out
   * of this node.
   */
  public void setJoinItems(List<OdpsJoinItem> joinItem) {
    this.joinItems = ImmutableList.copyOf(joinItem);
  }

  @Override
  public RelDataType deriveRowType() {
    return rowType;
  }

  @Override
  public List<RelNode> getInputs() {
    return inputs;
  }

  /**
   * 以joinExprs[0] 为 base
   */
  public List<List<RexNode>> getJoinKeys() {
    // Slot 0 holds the leftmost keys, and slot i + 1 holds the keys of join item i.
    List<List<RexNode>> joinKeys = Lists.newArrayList();
    joinKeys.add(leftMostParentJoinKeys);
    for (OdpsJoinItem joinItem : joinItems) {
      joinKeys.add(joinItem.getJoinKeys());
    }
    return joinKeys;
  }

  /**
   * 以input[0]为base
   */
  public List<List<Integer>> getInputKeyIndex() {
    // offset starts at 0 for the leftmost keys and then grows by the field count of input 0. After
    // each item it grows by the field count of the input at that item's parent index. Example:
    // input 0 has 3 fields, so a leftmost key $1 gives 1 and a first-item key $4, shifted by 3,
    // also gives 1.
    List<List<Integer>> joinKeys = Lists.newArrayList();
    int offset = 0;
    joinKeys.add(getInputKeyIndex(leftMostParentJoinKeys, offset));
    offset += inputs.get(0).getRowType().getFieldCount();
    for (OdpsJoinItem joinItem : joinItems) {
      joinKeys.add(getInputKeyIndex(joinItem.getJoinKeys(), offset));
      offset += inputs.get(joinItem.getParent()).getRowType().getFieldCount();
    }
    return joinKeys;
  }

  private List<Integer> getInputKeyIndex(List<RexNode> xs, int shift) {
    List<Integer> ks = Lists.newArrayList();
    // Shifts each key left by shift. The assertion requires each shifted key to reference exactly
    // one field, whose position is recorded.
    for (RexNode x : RexUtil.shift(xs, -shift)) {
      ImmutableBitSet bits = OdpsRelOptUtils.bits(x);
      assert bits.cardinality() == 1;
      ks.add(bits.nextSetBit(0));
    }
    return ks;
  }

  /**
   * Index 0 is decided by the first item and is true for FULL or RIGHT. Index k > 0 is decided by
   * item k - 1 and is true for FULL or LEFT. Example: with items [LEFT], index 0 gives false and
   * index 1 gives true.
   */
  public boolean isNullGenerating(int index) {
    if (index == 0) {
      switch (joinItems.get(0).getJoinType()) {
        case FULL:
        case RIGHT:
          return true;
        default:
          return false;
      }
    } else {
      switch (joinItems.get(index - 1).getJoinType()) {
        case FULL:
        case LEFT:
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Returns the opposite of isNullGenerating, except that for index k > 0 an INNER item with an
   * ANTILEFT semi-join type also returns false.
   */
  public boolean isProducerApplicable(int index) {
    if (index == 0) {
      switch (joinItems.get(0).getJoinType()) {
        case FULL:
        case RIGHT:
          return false;
        default:
          return true;
      }
    } else {
      switch (joinItems.get(index - 1).getJoinType()) {
        case FULL:
        case LEFT:
          return false;
        case INNER:
          return (joinItems.get(index - 1).getSemiJoinType() != OdpsSemiJoinType.ANTILEFT);
        default:
          return true;
      }
    }
  }

  public boolean hasSemiJoin() {
    for (OdpsJoinItem joinItem : joinItems) {
      if (joinItem.getSemiJoinType() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Labels each input as input#i, then writes the terms of every item in order.
   */
  @Override
  public RelWriter explainTerms(RelWriter pw) {
    for (Ord<RelNode> ord : Ord.zip(inputs)) {
      pw.input("input#" + ord.i, ord.e);
    }
    for (OdpsJoinItem item : joinItems) {
      explainTerms(pw, item);
    }
    return pw;
  }

  protected RelWriter explainTerms(RelWriter pw, OdpsJoinItem item) {
    String joinType;
    // A semi-join type, when set, replaces the plain join type in the output.
    if (item.getSemiJoinType() == OdpsSemiJoinType.LEFT){
      joinType = "LEFTSEMI";
    } else if (item.getSemiJoinType() == OdpsSemiJoinType.ANTILEFT) {
      joinType = "ANTILEFTSEMI";
    } else{
      joinType = item.getJoinType().toString();
    }

    pw.item("type", joinType);

    // The equality expressions are shown only when a condition exists, and the filters and
    // non-equality expressions only when they are non-empty.
    pw.itemIf("equi", item.getEqualExprs(), item.getCondition() != null)
        .itemIf("left", item.getLeftFilter(),
                item.getLeftFilter() != null && item.getLeftFilter().size() > 0)
        .itemIf("right", item.getRightFilter(),
                item.getRightFilter() != null && item.getRightFilter().size() > 0)
        .itemIf("non-equi", item.getNonEqualExprs(), item.getNonEqualExprs() != null && item.getNonEqualExprs().size() > 0);

    pw.itemIf("udj", item.getUserDefineJoinInfo(), item.getUserDefineJoinInfo() != null);

    return pw;
  }

  @Override
  public void replaceInput(int ordinalInParent, RelNode oneInput) {
    // The inputs list is immutable, so it is rebuilt with the one slot replaced. The digest is
    // recomputed so that it reflects the new input.
    final List<RelNode> newInputs = new ArrayList<>(inputs);
    newInputs.set(ordinalInParent, oneInput);
    inputs = ImmutableList.copyOf(newInputs);
    recomputeDigest();
  }

  @Override
  public int getSignature(boolean denoise) {
    // Folds the row type hash, each leftmost key's text hash and the item hashes as h = 31 * h +
    // i, starting from 0. With denoise set, each item contributes the hash of its text rather than
    // the list's hashCode.
    ImmutableList.Builder<Integer> builder = ImmutableList.builder();
    builder.add(rowType.hashCode());
    for (RexNode r : leftMostParentJoinKeys) {
      builder.add(r.toString().hashCode());
    }
    if (!denoise) {
      builder.add(joinItems.hashCode());
    } else {
      for (OdpsJoinItem item : joinItems) {
        builder.add(item.toString().hashCode());
      }
    }

    int hashCode = 0;
    for (Integer i : builder.build()) {
      hashCode = 31 * hashCode + i;
    }
    return hashCode;
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof OdpsMultiJoin)) {
      return false;
    }
    OdpsMultiJoin other = (OdpsMultiJoin) rel;
    // Equal signatures without denoise are required before the inputs are compared.
    if (getSignature(false) != other.getSignature(false)) {
      return false;
    }

    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  /**
   * Maps each position in the concatenated input fields to the index of the input it came from.
   * Example: inputs with 2 and 3 fields map 0–1 to 0 and 2–4 to 1, with a domain and range of 5.
   */
  public Mappings.TargetMapping referenceOriginMapping() {
    int offset = 0;
    Map<Integer, Integer> mapping = Maps.newHashMap();
    for (int i = 0; i < inputs.size(); i++) {
      RelNode input = inputs.get(i);
      int fieldCount = input.getRowType().getFieldCount();
      for (int j = 0; j < fieldCount; j++) {
        mapping.put(offset + j, i);
      }
      offset += fieldCount;
    }
    return Mappings.target(mapping, offset, offset);
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    throw new UnsupportedOperationException();
  }

}
