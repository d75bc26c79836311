/*
 * Represents a single-input node that writes chosen input columns under given names, tagged with a
 * seq string. deriveRowType builds the output row from the referenced input types and the given
 * names. isRefTrivial tells whether the fields simply repeat the input row, and explainTerms
 * prints the referenced indexes. Subclasses supply copy for a new trait set and input.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.Pair;

/**
 * Relational expression that writes named input fields to an ad-hoc sink.
 */
public abstract class AdhocSink extends SingleRel {

  /**
   * Each expression must be a RexInputRef, as deriveRowType and explainTerms assert.
   */
  protected final List<Pair<RexNode, String>> fields;
  protected final String seq;

  protected AdhocSink(RelOptCluster cluster, RelTraitSet traits,
                      RelNode input, List<Pair<RexNode, String>> fields, String seq) {
    super(cluster, traits, input);
    this.fields = fields;
    this.seq = seq;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return copy(traitSet, sole(inputs));
  }

  protected abstract RelNode copy(RelTraitSet traitSet, RelNode input);

  public List<Pair<RexNode, String>> getFields() {
    return fields;
  }

  public String getSeq() {
    return seq;
  }

  /**
   * For input (a, b), fields [($0,a),($1,b)] are trivial, but a reordered list such as
   * [($1,b),($0,a)] or a renamed field is not.
   */
  public boolean isRefTrivial() {
    RelDataType inputRowType = input.getRowType();
    return RexUtil.isIdentity(Pair.left(fields), inputRowType) &&
           Pair.right(fields).equals(inputRowType.getFieldNames());
  }

  public List<Pair<RexNode, String>> projects() {
    return fields;
  }

  /**
   * Example: input (a INT, b STRING) with fields [($1, y)] gives a one-column row y STRING.
   */
  protected RelDataType deriveRowType() {
    RelDataTypeFactory factory =
        getCluster().getTypeFactory();
    List<RelDataType> dataTypes = Lists.newArrayList();
    List<String> fields = Lists.newArrayList();
    List<RelDataTypeField> inputDataFields = input.getRowType().getFieldList();
    for (Pair<RexNode, String> p : projects()) {
      RexNode r = p.left;
      assert r instanceof RexInputRef;
      RelDataTypeField f = inputDataFields.get(((RexInputRef) r).getIndex());
      dataTypes.add(f.getType());
      fields.add(p.right);
    }

    return factory.createStructType(dataTypes, fields);
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    // seq must not be null here; an empty seq is left out of the plan.
    pw.itemIf("seq", seq, !seq.isEmpty());
    List<Integer> keys = Lists.newArrayList();
    for(RexNode r : Pair.left(fields)) {
      assert r instanceof RexInputRef;
      keys.add(((RexInputRef) r).getIndex());
    }
    // Only input indexes are printed, not the output names.
    pw.item("fields", keys);
    return pw;
  }
}

// End AdhocSink.java
