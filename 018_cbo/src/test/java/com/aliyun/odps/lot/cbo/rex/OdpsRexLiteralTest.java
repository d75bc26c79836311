package com.aliyun.odps.lot.cbo.rex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** Literals keep the engine's value forms and digests on stock Calcite. */
public class OdpsRexLiteralTest {
  private final SqlTypeFactoryImpl types = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);

  /**
   * Plain Calcite types from the default type system, without going through the engine's type
   * factory.
   */
  private RelDataType type(SqlTypeName name) {
    return types.createSqlType(name);
  }

  @Test
  public void keepsEngineValuesAndPrintsThemInTheDigest() {
    // Nanoseconds survive: getValue hands back the same Timestamp, and the digest prints all nine
    // fraction digits.
    Timestamp ts = Timestamp.valueOf("2020-01-02 03:04:05.123456789");
    OdpsRexLiteral t = new OdpsRexLiteral(ts, type(SqlTypeName.TIMESTAMP), SqlTypeName.TIMESTAMP);
    assertSame(ts, t.getValue());
    assertEquals("2020-01-02 03:04:05.123456789", t.toString());

    // Doubles print in scientific form. RexLiteral.value gives a BigDecimal, checked with
    // compareTo so a different scale still counts as 1.5.
    OdpsRexLiteral d = new OdpsRexLiteral(1.5d, type(SqlTypeName.DOUBLE), SqlTypeName.DOUBLE);
    assertEquals("1.5E0", d.toString());
    assertEquals(1.5d, ((Number) d.getValue3()).doubleValue(), 0);
    assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) RexLiteral.value(d)));

    // A cleared UTC calendar leaves no time of day or zone offset to shift the date, which prints
    // as 2021-03-04.
    Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    day.clear();
    day.set(2021, Calendar.MARCH, 4);
    OdpsRexLiteral date = new OdpsRexLiteral(day, type(SqlTypeName.DATE), SqlTypeName.DATE);
    assertEquals("2021-03-04", date.toString());
  }

  @Test
  public void mapConstantBuildsKeysWithTheKeyTypeAndValuesWithTheValueType() {
    RelDataType map = types.createMapType(types.createSqlType(SqlTypeName.VARCHAR, 10),
        type(SqlTypeName.DOUBLE));
    // A map constant becomes a call whose operands alternate key, value: "a" as VARCHAR, then 1.5
    // as DOUBLE.
    RexCall literal = (RexCall) new OdpsRexBuilder(types)
        .makeLiteral(Collections.singletonMap("a", 1.5d), map, false);
    assertEquals(SqlTypeName.VARCHAR, literal.getOperands().get(0).getType().getSqlTypeName());
    assertEquals(SqlTypeName.DOUBLE, literal.getOperands().get(1).getType().getSqlTypeName());
    assertEquals("1.5E0", literal.getOperands().get(1).toString());
  }

  @Test
  public void equalValuesGiveEqualLiteralsAndTypeChecksFollowTheEngine() {
    RelDataType f = type(SqlTypeName.FLOAT);
    // Literals compare by value; a FLOAT digest carries an F suffix, as in 2.0F.
    assertEquals(new OdpsRexLiteral(2.0f, f, SqlTypeName.FLOAT),
        new OdpsRexLiteral(2.0f, f, SqlTypeName.FLOAT));
    assertNotEquals(new OdpsRexLiteral(2.0f, f, SqlTypeName.FLOAT),
        new OdpsRexLiteral(2.5f, f, SqlTypeName.FLOAT));
    assertEquals("2.0F", new OdpsRexLiteral(2.0f, f, SqlTypeName.FLOAT).toString());

    // Calendar passes for TIME and Timestamp for TIMESTAMP; a String fails for VARCHAR, and null
    // passes for any type.
    assertTrue(OdpsRexLiteral.valueMatchesType(Calendar.getInstance(), SqlTypeName.TIME, true));
    assertTrue(OdpsRexLiteral.valueMatchesType(new Timestamp(0), SqlTypeName.TIMESTAMP, true));
    assertFalse(OdpsRexLiteral.valueMatchesType("x", SqlTypeName.VARCHAR, true));
    assertTrue(OdpsRexLiteral.valueMatchesType(null, SqlTypeName.INTEGER, true));
  }
}
