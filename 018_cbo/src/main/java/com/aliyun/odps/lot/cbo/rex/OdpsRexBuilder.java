/*
 * Builds Calcite row expressions in the engine's own forms. Literals become OdpsRexLiteral values
 * holding engine-specific Java classes, and array and map values become ARRAY and MAP calls. Calls
 * pass through a table that swaps standard null tests and comparisons for engine operators before
 * an OdpsRexCall is made. makeLiteral(Object, ...) turns raw Java values into typed nodes,
 * recursing into elements and fields, while the protected makeLiteral(Comparable, ...) wraps
 * values that are already converted. makeCast keeps TIME and TIMESTAMP literals as literals when
 * the cast is removable, and addAggCall trims COUNT arguments that cannot be null before it
 * registers the call.
 */
package com.aliyun.odps.lot.cbo.rex;

import com.aliyun.odps.data.Struct;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.type.TypeUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.runtime.FlatLists;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.MultisetSqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Pair;

public class OdpsRexBuilder extends RexBuilder {
  /**
   * Creates a RexBuilder.
   *
   * @param typeFactory Type factory
   */
  public OdpsRexBuilder(RelDataTypeFactory typeFactory) {
    super(typeFactory);
  }

  @Override
  public RexNode makeLiteral(Object value, RelDataType type, boolean allowCast) {
    // A null value gives a NULL cast to the requested type rather than a literal.
    if (value == null) {
      return this.makeCast(type, this.constantNull());
    }
    // Any literal built from a non-null value is typed NOT NULL.
    type = this.typeFactory.createTypeWithNullability(type, false);
    switch (type.getSqlTypeName()) {
      case VARCHAR:
        // A plain String is turned into an NlsString that takes the type's charset and collation.
        if (!(value instanceof NlsString)) {
          value = nlsString((String) value, type);
        }
        // String-typed targets become unbounded VARCHAR literals through makeStringLiteral; other
        // targets keep their own type.
        if (TypeUtil.isStringType(type)) {
          return this.makeStringLiteral((NlsString) value);
        }
        return this.makeLiteral((NlsString) value, type, SqlTypeName.VARCHAR);
      case TIME: {
        // Accepts either a Date or epoch milliseconds as a Long, and stores the instant as a
        // Calendar in the default time zone, the class OdpsRexLiteral expects for TIME.
        Calendar dt = Calendar.getInstance();
        long millis = (value instanceof Date) ? ((Date) value).getTime() : (Long) value;
        dt.setTimeInMillis(millis);
        return new OdpsRexLiteral(dt, type, SqlTypeName.TIME);
      }
      case DATE: {
        Calendar d = Calendar.getInstance();
        // Only a Long of epoch milliseconds is accepted here; any other class fails the cast.
        d.setTimeInMillis((Long) value);
        return new OdpsRexLiteral(d, type, SqlTypeName.DATE);
      }
      case TIMESTAMP:
        // Epoch milliseconds become a Timestamp, and a Timestamp is used as it is.
        if (value instanceof Long) {
          value = new Timestamp((Long) value);
        }
        return new OdpsRexLiteral((Timestamp) value, type, SqlTypeName.TIMESTAMP);
      case FLOAT:
        return new OdpsRexLiteral((Float) value, type, type.getSqlTypeName());
      case DOUBLE:
        return new OdpsRexLiteral((Double) value, type, type.getSqlTypeName());
      case ARRAY: {
        List array = (List) value;
        List<RexNode> operands = new ArrayList<>(array.size());
        for (Object val : array) {
          // Elements that are already literals are kept, and every other element is built
          // recursively with the component type.
          operands.add(val instanceof RexLiteral ? (RexNode) val
                                                 : this.makeLiteral(val, type.getComponentType(),
                                                                    allowCast));
        }
        return makeCall(OdpsSqlStdOperatorTable.ARRAY, operands);
      }
      case MAP: {
        List list;
        if (value instanceof Map) {
          // A Map is flattened into an alternating list, so {k1=v1, k2=v2} becomes [k1, v1, k2,
          // v2]; a List is taken to be in that form already.
          list = new ArrayList(((Map) value).size() * 2);
          for (Object ent : ((Map) value).entrySet()) {
            list.add(((Map.Entry) ent).getKey());
            list.add(((Map.Entry) ent).getValue());
          }
        } else {
          list = (List) value;
        }
        List<RexNode> operands = new ArrayList<>(list.size());
        for (Object val : list) {
          // Operands alternate key, value: keys are built with the key type and values with the
          // value type.
          RelDataType elementType = operands.size() % 2 == 0 ? type.getKeyType()
                                                             : type.getValueType();
          operands.add(val instanceof RexLiteral ? (RexNode) val
                                                 : this.makeLiteral(val, elementType,
                                                                    allowCast));
        }
        return makeCall(OdpsSqlStdOperatorTable.MAP, operands);
      }
      case ROW: {
        // Field values come from a Struct or a List and are matched to the row type's fields in
        // order; Pair.zip stops at the shorter of the two.
        List fieldValues = value instanceof Struct ? ((Struct) value).getFieldValues()
                                                   : (List) value;
        List<RexNode> operands = new ArrayList<>();
        for (Pair<RelDataTypeField, Object> pair : (List<Pair<RelDataTypeField, Object>>) (List) Pair.zip(
            type.getFieldList(), fieldValues)) {
          RexNode e = pair.right instanceof RexLiteral ? (RexNode) pair.right
                                                       : this.makeLiteral(pair.right,
                                                                          pair.left.getType(),
                                                                          allowCast);
          operands.add(e);
        }
        // Unlike ARRAY and MAP, a row stays one literal whose value is the flat list of its field
        // nodes.
        return new OdpsRexLiteral((Comparable) FlatLists.of(operands), type, type.getSqlTypeName());
      }
      case MULTISET:
        MultisetSqlType multisetType = (MultisetSqlType) type;
        List<RexNode> operands = new ArrayList<>();
        for (Object entry : (List) value) {
          RexNode e = entry instanceof RexLiteral ? (RexNode) entry
                                                  : this.makeLiteral(entry,
                                                                     multisetType.getComponentType(),
                                                                     allowCast);
          operands.add(e);
        }
        // With allowCast the multiset becomes a MULTISET_VALUE call; otherwise it stays one
        // literal holding the element nodes.
        if (allowCast) {
          return makeCall(SqlStdOperatorTable.MULTISET_VALUE, operands);
        } else {
          return new OdpsRexLiteral((Comparable) FlatLists.of(operands), type,
                                    type.getSqlTypeName());
        }
      default:
        // Other types, such as integers and booleans, use Calcite's handling.
        return super.makeLiteral(value, type, allowCast);
    }
  }

  private NlsString nlsString(String value, RelDataType type) {
    return new NlsString(value, type.getCharset().name(), type.getCollation());
  }

  public RexLiteral makeStringLiteral(NlsString str) {
    assert str != null;
    // The type is always VARCHAR with precision Integer.MAX_VALUE, which OdpsRexLiteral prints
    // with an S prefix.
    final RelDataType type = typeFactory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
    return makeLiteral(str, type, SqlTypeName.VARCHAR);
  }

  @Override
  protected RexLiteral makeLiteral(Comparable o, RelDataType type, SqlTypeName typeName) {
    // Nullability follows the value: a null value gives a nullable type and any other value a NOT
    // NULL one.
    type = this.typeFactory.createTypeWithNullability(type, o == null);
    switch (typeName) {
      case VARCHAR:
        if (!(o instanceof NlsString)) {
          o = nlsString((String) o, type);
        }
        return new OdpsRexLiteral(o, type, typeName);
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
      case CHAR: {
        // A CHAR string that lacks a charset or collation is rebuilt with the type's, and control
        // then falls through to the shared construction below.
        assert o instanceof NlsString;
        NlsString nlsString = (NlsString) o;
        if (nlsString.getCollation() == null || nlsString.getCharset() == null) {
          assert type.getSqlTypeName() == SqlTypeName.CHAR;
          assert type.getCharset().name() != null;
          assert type.getCollation() != null;
          o = new NlsString(nlsString.getValue(),
                            type.getCharset().name(),
                            type.getCollation());
        }
      }
      default:
        break;
    }
    return new OdpsRexLiteral(o, type, typeName);
  }

  /**
   * A cast of a literal to toType can be dropped only if the value's class fits the target type,
   * the source is not a datetime type cast to a different type, and a string or binary value fits
   * the target precision.
   */
  public boolean canRemoveCastFromLiteral(RelDataType toType,
                                          Comparable value,
                                          SqlTypeName fromTypeName) {
    final SqlTypeName sqlType = toType.getSqlTypeName();
    if (!makeLiteral(true).valueMatchesType(value, sqlType, false)) {
      return false;
    } else {
      if (toType.getSqlTypeName() != fromTypeName) {
        if (SqlTypeFamily.DATETIME.getTypeNames().contains(fromTypeName)) {
          // casts from a datetime type to another type are kept
          return false;
        }
      }
    }

    if (value instanceof NlsString) {
      final int length = ((NlsString) value).getValue().length();
      switch (toType.getSqlTypeName()) {
        case VARCHAR:
          // removing the cast must not shrink the precision, e.g.
          // from varchar(10) [value 'c.txt' length of 5] to varchar(5).
          return toType.getPrecision() >= length;
        case CHAR:
          // CHAR needs an exact length, so 'abc' fits CHAR(3) but not CHAR(5), while VARCHAR above
          // only needs enough room.
          return toType.getPrecision() == length;
        default:
          throw new AssertionError(toType);
      }
    } else if (value instanceof ByteString) {
      final int length = ((ByteString) value).length();
      switch (toType.getSqlTypeName()) {
        case BINARY:
          // Binary values follow the same rule: BINARY needs an exact length and VARBINARY only
          // enough room.
          return toType.getPrecision() == length;
        case VARBINARY:
          return toType.getPrecision() >= length;
        default:
          throw new AssertionError(toType);
      }
    }
    // Values of other classes, such as numbers, need no length check.
    return true;
  }

  public RexNode makeCast(RelDataType type, RexNode exp, boolean matchNullability) {
    // Only TIME and TIMESTAMP literals are rebuilt directly in the target type; every other
    // expression, and these two when the cast cannot be dropped, goes to Calcite's makeCast.
    if (exp instanceof RexLiteral) {
      final RexLiteral literal = (RexLiteral) exp;
      final Comparable value = literal.getValue();
      final SqlTypeName typeName = literal.getTypeName();
      if (canRemoveCastFromLiteral(type, value, typeName)) {
        switch (typeName) {
          case TIME:
          case TIMESTAMP: {
            final RexLiteral literal2 = makeLiteral(value, type, typeName);
            // A non-null value gives a NOT NULL literal, so when the target is nullable and
            // matchNullability is set, the literal is wrapped in a CAST to the target type.
            if (type.isNullable() && !literal2.getType().isNullable() && matchNullability) {
              return makeAbstractCast(type, literal2);
            } else {
              return literal2;
            }
          }
          default:
            // fall through
        }
      }
    }
    return super.makeCast(type, exp, matchNullability);
  }

  // Calcite's IS NULL, IS NOT NULL and comparisons (its simplifier and predicate inference make
  // them, e.g. a <= 2 of not (a > 2)) are the engine's operators of the same kinds
  private static final Map<SqlOperator, SqlOperator> ENGINE_OPERATORS =
      ImmutableMap.<SqlOperator, SqlOperator>builder()
      .put(SqlStdOperatorTable.IS_NULL, OdpsSqlStdOperatorTable.ISNULL)
      .put(SqlStdOperatorTable.IS_NOT_NULL, OdpsSqlStdOperatorTable.ISNOTNULL)
      .put(SqlStdOperatorTable.EQUALS, OdpsSqlStdOperatorTable.EQ)
      .put(SqlStdOperatorTable.NOT_EQUALS, OdpsSqlStdOperatorTable.NEQ)
      .put(SqlStdOperatorTable.GREATER_THAN, OdpsSqlStdOperatorTable.GT)
      .put(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, OdpsSqlStdOperatorTable.GE)
      .put(SqlStdOperatorTable.LESS_THAN, OdpsSqlStdOperatorTable.LT)
      .put(SqlStdOperatorTable.LESS_THAN_OR_EQUAL, OdpsSqlStdOperatorTable.LE).build();

  public RexNode makeCall(SqlOperator op, List<? extends RexNode> exprs) {
    // Operators absent from the table are used unchanged, and the return type is derived after the
    // swap, so it comes from the engine operator.
    op = ENGINE_OPERATORS.getOrDefault(op, op);
    final RelDataType type = deriveReturnType(op, exprs);
    return new OdpsRexCall(type, op, "", ImmutableList.copyOf(exprs), null);
  }

  @Override
  public RexNode makeNullLiteral(SqlTypeName typeName) {
    // A VARCHAR NULL needs an explicit precision, which a bare type name cannot carry, so it is
    // refused.
    if (typeName == SqlTypeName.VARCHAR) {
      throw new UnsupportedOperationException("Null with varchar type should be created with precision");
    }
    return super.makeNullLiteral(typeName);

  }

  @Override public RexNode addAggCall(AggregateCall aggCall,
          int groupCount,
          boolean indicator,
          List<AggregateCall> aggCalls,
          Map<AggregateCall, RexNode> aggCallMapping,
          List<RelDataType> aggArgTypes) {
    // COUNT(x) without DISTINCT counts only non-null x, so arguments that are never null are
    // dropped: args [0, 2] with only column 2 nullable become [2], and with none nullable the call
    // becomes COUNT(*).
    if (aggCall.getAggregation() == OdpsSqlStdOperatorTable.COUNT && !aggCall.isDistinct()) {
      List<Integer> args = aggCall.getArgList();
      final List<Integer> nullableArgs = nullableArgs(args, aggArgTypes);
      if (!nullableArgs.equals(args)) {
        aggCall = aggCall.copy(nullableArgs, aggCall.filterArg);
      }
    }
    // An equal call that was registered before reuses its input reference, so duplicates add no
    // output column.
    RexNode rex = aggCallMapping.get(aggCall);
    if (rex == null) {
      // Aggregate outputs follow the group columns and the optional indicator column; with 2 group
      // keys, no indicator and 1 earlier call, the new call maps to field 3.
      int index = aggCalls.size() + groupCount + (indicator ? 1 : 0);
      aggCalls.add(aggCall);
      rex = makeInputRef(aggCall.getType(), index);
      aggCallMapping.put(aggCall, rex);
    }
    return rex;
  }

  /**
   * Keeps each argument whose type is nullable, in order, and pairs arguments with types by
   * position, stopping at the shorter list.
   */
  private static List<Integer> nullableArgs(List<Integer> argList,
          List<RelDataType> types) {
    final List<Integer> list = new ArrayList<>();
    for (Pair<Integer, RelDataType> pair : Pair.zip(argList, types)) {
      if (pair.right.isNullable()) {
        list.add(pair.left);
      }
    }
    return list;
  }
}
