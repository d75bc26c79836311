package org.apache.calcite.rex;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCollation;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;

/**
 * Opens RexLiteral's package-private constructor to the optimizer's literal, which keeps its own
 * value forms (Calendar for DATE/TIME, Timestamp, Double/Float, plain String for characters): RexLiteral itself gets the same
 * value in the form stock Calcite accepts (FLOAT and REAL as approximate DOUBLE, a VARCHAR
 * string as CHAR, a plain String in the charset of its type), and
 * {@link #value}/{@link #typeName} hold the given ones.
 */
public abstract class OdpsRexLiteralBase extends RexLiteral {
  protected final Comparable value;
  protected final SqlTypeName typeName;

  protected OdpsRexLiteralBase(Comparable value, RelDataType type, SqlTypeName typeName) {
    // The stock form goes to RexLiteral: FLOAT and REAL as DOUBLE, VARCHAR as CHAR. The given
    // value and type name stay in the fields below.
    super(toStock(value, type, typeName), type,
        typeName == SqlTypeName.FLOAT || typeName == SqlTypeName.REAL ? SqlTypeName.DOUBLE
            : typeName == SqlTypeName.VARCHAR ? SqlTypeName.CHAR : typeName);
    this.value = value;
    this.typeName = typeName;
  }

  /**
   * A TIME (DATETIME) value answers as its Calendar, date and time: the TimeString stock Calcite
   * holds keeps the time of day only, so ranges and casts of it would drop the date.
   */
  @Override
  public <T> T getValueAs(Class<T> clazz) {
    // This applies only to TIME, and only when the stored value is an instance of the requested
    // class. Otherwise the stock TimeString form answers.
    return typeName == SqlTypeName.TIME && clazz.isInstance(value) ? clazz.cast(value)
        : super.getValueAs(clazz);
  }

  private static Comparable toStock(Comparable value, RelDataType type, SqlTypeName typeName) {
    switch (typeName) {
      case CHAR:
      case VARCHAR:
        // The charset defaults to ISO-8859-1 when the type has none, and the collation to
        // IMPLICIT.
        return value instanceof String ? new NlsString((String) value,
            type.getCharset() == null ? "ISO-8859-1" : type.getCharset().name(),
            type.getCollation() == null ? SqlCollation.IMPLICIT : type.getCollation()) : value;
      case DATE:
        // Only a Calendar is converted. Values already in stock form pass through unchanged.
        return value instanceof Calendar ? DateString.fromCalendarFields((Calendar) value) : value;
      case TIME:
        return value instanceof Calendar ? TimeString.fromCalendarFields((Calendar) value) : value;
      case TIMESTAMP:
        if (value instanceof Timestamp) {
          Timestamp ts = (Timestamp) value;
          // getTime includes the milliseconds, so it is cut to whole seconds before withNanos adds
          // the full fraction. For .123456789, the .123 is dropped and the nanos restore it, so it
          // is not counted twice.
          return TimestampString.fromMillisSinceEpoch(ts.getTime() / 1000 * 1000)
              .withNanos(ts.getNanos());
        }
        return value;
      case FLOAT:
      case REAL:
      case DOUBLE:
        // Going through toString keeps the decimal digits as printed: 0.1f becomes 0.1, not the
        // binary expansion 0.100000001490116….
        return value instanceof Number && !(value instanceof BigDecimal)
            ? new BigDecimal(value.toString()) : value;
      default:
        return value;
    }
  }
}
