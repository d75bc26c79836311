/*
 * Builds field collations that fill in the null direction through odpsDefaultNullDirection when
 * the caller gives none, converts Calcite collations into this type, and writes sort keys into the
 * plan's order protobuf. The one- and two-argument constructors chain down to the three-argument
 * one. copy and shift return this subclass, so rewrites of field indexes keep the ODPS type
 * instead of falling back to Calcite's.
 */
package com.aliyun.odps.lot.cbo.rel;

import alsario.odps.ExpressionProtos;
import alsario.odps.OrderProtos;
import java.util.ArrayList;
import java.util.List;
import org.apache.calcite.rel.RelFieldCollation;

/**
 * A sort key whose nulls sort as the smallest value when no null direction is given: first when
 * ascending, last when descending.
 */
public class OdpsRelFieldCollation extends RelFieldCollation {

  public OdpsRelFieldCollation(int fieldIndex) {
    this(fieldIndex, Direction.ASCENDING);
  }

  public OdpsRelFieldCollation(int fieldIndex, Direction direction) {
    this(fieldIndex, direction, odpsDefaultNullDirection(direction));
  }

  public OdpsRelFieldCollation(int fieldIndex, Direction direction, NullDirection nullDirection) {
    super(fieldIndex, direction, nullDirection);
  }

  /**
   * CLUSTERED, Calcite's remaining direction, falls to the default branch and gets UNSPECIFIED.
   */
  public static NullDirection odpsDefaultNullDirection(Direction direction) {
    switch (direction) {
      case ASCENDING:
      case STRICTLY_ASCENDING:
        return NullDirection.FIRST;
      case DESCENDING:
      case STRICTLY_DESCENDING:
        return NullDirection.LAST;
      default:
        return NullDirection.UNSPECIFIED;
    }
  }

  public static OdpsRelFieldCollation convert(RelFieldCollation c) {
    if (c instanceof OdpsRelFieldCollation) {
      return (OdpsRelFieldCollation) c;
    }
    // The source's null direction is kept as it is, even UNSPECIFIED; the default rule applies
    // only through the constructors that take no null direction.
    return new OdpsRelFieldCollation(c.getFieldIndex(), c.direction, c.nullDirection);
  }

  public static List<OdpsRelFieldCollation> convert(List<RelFieldCollation> collations) {
    // Keeps the input order; an empty list yields an empty list.
    List<OdpsRelFieldCollation> list = new ArrayList<>(collations.size());
    for (RelFieldCollation c : collations) {
      list.add(convert(c));
    }
    return list;
  }

  /** The plan's sort key on the column {@code ref}; the plan orders nulls as the smallest value. */
  public static OrderProtos.Order.Builder createOrderBuilder(ExpressionProtos.Reference ref,
      Direction direction, NullDirection nullDirection) {
    // Only the column and the ascending flag are set; for example, DESCENDING gives asc false and
    // ASCENDING gives asc true.
    return OrderProtos.Order.newBuilder().setColumn(ref)
        .setAsc(!direction.isDescending());
  }

  @Override
  public OdpsRelFieldCollation copy(int target) {
    // Returns the same object when the index does not change; otherwise direction and null
    // direction carry over to the new index.
    return getFieldIndex() == target ? this
        : new OdpsRelFieldCollation(target, direction, nullDirection);
  }

  @Override
  public OdpsRelFieldCollation shift(int offset) {
    // No range check is made here; for example, field 5 shifted by -3 becomes field 2.
    return copy(getFieldIndex() + offset);
  }
}
