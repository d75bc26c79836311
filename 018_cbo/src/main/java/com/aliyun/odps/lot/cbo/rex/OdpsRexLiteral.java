/*
 * Literal node whose value is held in engine-specific Java classes: NlsString for VARCHAR,
 * Timestamp for TIMESTAMP, Float, Double or BigDecimal for the floating types, and Calendar for
 * DATE and TIME. Its digest is a compact typed text that printAsJava builds once in the
 * constructor. valueMatchesType checks those classes, and getValue asserts them when assertions
 * are enabled.
 */
package com.aliyun.odps.lot.cbo.rex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.OdpsRexLiteralBase;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Util;

public class OdpsRexLiteral extends OdpsRexLiteralBase {
  /**
   * DecimalFormat is not thread-safe, so this shared instance is used only while holding its own
   * lock in printAsJava.
   */
  private static final DecimalFormat SCIENTIFIC_NOTATION_FMT =
      new DecimalFormat("0.################E0", DecimalFormatSymbols.getInstance(Locale.US));

  /**
   * Creates a new RexLiteral.
   */
  public OdpsRexLiteral(Comparable value, RelDataType type, SqlTypeName typeName) {
    super(value, type, typeName);
    // The digest is set once here from the value and type name, and it is not recomputed
    // afterwards.
    this.digest = toJavaString(value, typeName);
  }

  public static boolean valueMatchesType(Comparable value, SqlTypeName typeName, boolean strict) {
    // A null value matches every type name.
    if (value == null) {
      return true;
    }
    switch (typeName) {
      case VARCHAR:
        return value instanceof NlsString;
      case TIMESTAMP:
        return value instanceof Timestamp;
      case FLOAT:
        return value instanceof Float;
      case DOUBLE:
        return value instanceof Double || value instanceof BigDecimal;
      case DATE:
      // DATE and TIME values are Calendar objects, as the builders create them; other type names
      // follow Calcite's rules.
      case TIME:
        return value instanceof Calendar;
    }

    return RexLiteral.valueMatchesType(value, typeName, strict);
  }

  protected void printAsJava(
      Comparable value,
      PrintWriter pw,
      RelDataType type,
      SqlTypeName typeName,
      boolean java) {
    // The branch is chosen by the type's SQL name, while the VC or C prefix depends on the
    // typeName argument.
    switch (type.getSqlTypeName()) {
      case VARCHAR:
      case CHAR: {
        int precision = type.getPrecision();
        // Unbounded strings print with an S prefix and bounded ones with VC(n) or C(n) carrying
        // their precision, e.g. VC(10) before the quoted text.
        if (precision == Integer.MAX_VALUE) {
          pw.print("S");
        } else {
          if (typeName == SqlTypeName.VARCHAR) {
            pw.print("VC(");
          } else if (typeName == SqlTypeName.CHAR) {
            pw.print("C(");
          }
          pw.print(precision);
          pw.print(")");
        }
        final NlsString nlsString = (NlsString) value;
        if (java) {
          Util.printJavaString(
              pw,
              nlsString.getValue(),
              true);
        } else {
          pw.print(nlsString.asSql(false, false));
        }
        break;
      }
      case TIMESTAMP: {
        pw.print(value.toString());
        break;
      }
      case FLOAT: {
        pw.print(value.toString());
        pw.print("F");
        break;
      }
      case DOUBLE: {
        final String formatted;
        // Doubles print in scientific notation with up to 16 fraction digits, e.g. 1234.5 prints
        // as 1.2345E3.
        synchronized (SCIENTIFIC_NOTATION_FMT) {
          formatted = SCIENTIFIC_NOTATION_FMT.format(value);
        }
        pw.print(formatted);
        break;
      }
      case DATE: {
        pw.print(
            DateString.fromCalendarFields(
                (Calendar) value));
        break;
      }
      case TIME: {
        // Keeps the first 19 characters of the Timestamp text, the yyyy-mm-dd hh:mm:ss part, which
        // drops fractional seconds.
        pw.print(
            new Timestamp(((Calendar) value).getTimeInMillis()).toString().substring(
                0,
                19));
        break;
      }
      case BOOLEAN: {
        assert value instanceof Boolean;
        pw.print(((Boolean) value).booleanValue());
        break;
      }
      // Integer types carry suffixes: Y for TINYINT, S for SMALLINT, none for INTEGER, BD for
      // DECIMAL and L for BIGINT.
      case TINYINT: {
        assert value instanceof BigDecimal;
        pw.print(value.toString());
        pw.print("Y");
        break;
      }
      case SMALLINT: {
        assert value instanceof BigDecimal;
        pw.print(value.toString());
        pw.print("S");
        break;
      }
      case INTEGER: {
        assert value instanceof BigDecimal;
        pw.print(value.toString());
        break;
      }
      case DECIMAL: {
        assert value instanceof BigDecimal;
        pw.print(value.toString());
        pw.print("BD");
        break;
      }
      case BIGINT: {
        assert value instanceof BigDecimal;
        pw.print(((BigDecimal) value).longValue());
        pw.print('L');
        break;
      }
      case BINARY: {
        assert value instanceof ByteString;
        pw.print("X'");
        pw.print(((ByteString) value).toString(16));
        pw.print("'");
        break;
      }
      case NULL:
        assert value == null;
        pw.print("null");
        break;
      case SYMBOL:
        assert value instanceof Enum;
        pw.print("FLAG(");
        pw.print(value);
        pw.print(")");
        break;
      default:
        super.printAsJava(pw);
    }
  }

  protected String toJavaString(Comparable value, SqlTypeName typeName) {
    if (value == null) {
      // A null value prints as null followed by the type in parentheses, without going through
      // printAsJava.
      return "null(" + getType().toString() + ")";
    }
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    printAsJava(value, pw, getType(), typeName, false);
    pw.flush();
    return sw.toString();
  }

  @Override
  public Comparable getValue() {
    // With assertions enabled, a value whose class does not fit the type name fails here.
    assert valueMatchesType(value, typeName, true) : value;
    return value;
  }

}
