/*
 * Character literal that returns its stored value directly and prints it as an NlsString.
 */
package com.aliyun.odps.lot.cbo.rex;

import java.io.PrintWriter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;

/**
 * A character literal that keeps its value as a plain String instead of an NlsString.
 */
public class OdpsSimplifiedRexLiteral extends OdpsRexLiteral {

  public OdpsSimplifiedRexLiteral(Comparable value, RelDataType type, SqlTypeName typeName) {
    super(value, type, typeName);
  }

  @Override
  public Comparable getValue() {
    // Returns the raw stored value, a String here, without conversion.
    return value;
  }

  @Override
  protected void printAsJava(Comparable value, PrintWriter pw, RelDataType type,
      SqlTypeName typeName, boolean java) {
    // A String is wrapped in an NlsString with no charset or collation, so printing handles it
    // like a standard character literal.
    super.printAsJava(value instanceof String ? new NlsString((String) value, null, null) : value,
        pw, type, typeName, java);
  }
}
