/*
 * Variant of OdpsRexBuilder that wraps VARCHAR values in OdpsSimplifiedRexLiteral as given,
 * without turning them into an NlsString with the type's charset and collation. TIME, DATE,
 * TIMESTAMP, FLOAT and DOUBLE are built as in the parent, and other types are passed to it. The
 * parent recurses through this class's overrides, so VARCHAR elements of arrays, maps and rows
 * also become simplified literals.
 */
package com.aliyun.odps.lot.cbo.rex;

import com.aliyun.odps.data.Struct;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;

public class OdpsSimplifiedRexBuilder extends OdpsRexBuilder {
  /**
   * Creates a RexBuilder.
   *
   * @param typeFactory Type factory
   */
  public OdpsSimplifiedRexBuilder(RelDataTypeFactory typeFactory) {
    super(typeFactory);
  }

  @Override
  public RexNode makeLiteral(Object value, RelDataType type, boolean allowCast) {
    if (value == null) {
      return this.makeCast(type, this.constantNull());
    }
    type = this.typeFactory.createTypeWithNullability(type, false);
    switch (type.getSqlTypeName()) {
      case VARCHAR:
        // The value is only cast to Comparable, so its class reaches the literal unchanged, with
        // the type already NOT NULL.
        return new OdpsSimplifiedRexLiteral((Comparable) value, type, SqlTypeName.VARCHAR);
      case TIME: {
        Calendar dt = Calendar.getInstance();
        long millis = (value instanceof Date) ? ((Date) value).getTime() : (Long) value;
        dt.setTimeInMillis(millis);
        return new OdpsRexLiteral(dt, type, SqlTypeName.TIME);
      }
      case DATE: {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis((Long) value);
        return new OdpsRexLiteral(d, type, SqlTypeName.DATE);
      }
      case TIMESTAMP:
        if (value instanceof Long) {
          value = new Timestamp((Long) value);
        }
        return new OdpsRexLiteral((Timestamp) value, type, SqlTypeName.TIMESTAMP);
      case FLOAT:
        return new OdpsRexLiteral((Float) value, type, type.getSqlTypeName());
      case DOUBLE:
        return new OdpsRexLiteral((Double) value, type, type.getSqlTypeName());
      case ROW: {
        // A Struct is unwrapped to its field values, and the parent then builds the row literal
        // from that list.
        List fieldValues = value instanceof Struct ? ((Struct) value).getFieldValues()
                                                   : (List) value;
        return super.makeLiteral(fieldValues, type, allowCast);
      }
      default:
        return super.makeLiteral(value, type, allowCast);
    }
  }

  @Override
  protected RexLiteral makeLiteral(Comparable o, RelDataType type, SqlTypeName typeName) {
    type = this.typeFactory.createTypeWithNullability(type, o == null);
    switch (typeName) {
      case VARCHAR:
        // VARCHAR keeps its value as given, while nullability still follows whether that value is
        // null.
        return new OdpsSimplifiedRexLiteral(o, type, SqlTypeName.VARCHAR);
      case TIME:
        return new OdpsRexLiteral(o, type, typeName);
      case FLOAT: {
        assert o instanceof Float;
        return new OdpsRexLiteral(o, type, typeName);
      }
      case DOUBLE: {
        assert o instanceof Double || o instanceof BigDecimal;
        return new OdpsRexLiteral(o, type, typeName);
      }
      case NULL: {
        return new OdpsRexLiteral(o, type, typeName);
      }
      default:
        // Other type names, CHAR included, use the parent's handling.
        return super.makeLiteral(o, type, typeName);
    }
  }
}
