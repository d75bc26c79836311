/*
 * Checks how compiler column types, parsed from their text form, become planner types, and how
 * planner type names, legacy plan types and proto categories map to TypeUtil entries. The planner
 * helper does the parse-and-convert step that the first two tests rely on. The third test queries
 * entries directly, without the compiler.
 */
package com.aliyun.odps.lot.cbo.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alsario.odps.TypeInfoProtos.TypeInfo.Category;
import alsario.odps.TypesProtos;
import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.junit.Test;

/** The mapping between the compiler's column types, planner types and plan encodings. */
public class TypeUtilTest {

  /**
   * Parses the compiler's text form of a type and converts it with the shared
   * OdpsRelDataTypeFactory instance, so every planner type in these tests comes from the same
   * factory.
   */
  private static RelDataType planner(String compilerType) {
    return TypeUtil.getRelDataType(OdpsRelDataTypeFactory.INSTANCE,
        com.aliyun.odps.compiler.util.TypeUtil.fromString(compilerType));
  }

  @Test
  public void compilerTypesBecomeNullablePlannerTypes() {
    RelDataType s = planner("string");
    assertTrue(TypeUtil.isStringType(s));
    assertTrue(s.isNullable());
    RelDataType v = planner("varchar(10)");
    // A bounded varchar is not counted as a string type even though both are character types; only
    // the unbounded "string" is.
    assertFalse(TypeUtil.isStringType(v));
    assertEquals(10, v.getPrecision());

    RelDataType m = planner("map<string,decimal(10,2)>");
    assertEquals(SqlTypeName.MAP, m.getSqlTypeName());
    assertTrue(TypeUtil.isStringType(m.getKeyType()));
    assertEquals(10, m.getValueType().getPrecision());
    assertEquals(2, m.getValueType().getScale());
    // Datetime maps to the planner's TIME, not TIMESTAMP, and the legacy Datetime plan type below
    // maps the same way.
    assertEquals(SqlTypeName.TIME, planner("array<datetime>").getComponentType().getSqlTypeName());
  }

  @Test
  public void intervalTypesBecomePlannerIntervalsWithTheirUnits() {
    RelDataType dayTime = planner("interval day time");
    assertEquals(SqlTypeName.INTERVAL_DAY_SECOND, dayTime.getSqlTypeName());
    assertTrue(dayTime.isNullable());
    assertEquals(TimeUnit.DAY, dayTime.getIntervalQualifier().getStartUnit());
    RelDataType yearMonth = planner("interval year month");
    assertEquals(SqlTypeName.INTERVAL_YEAR_MONTH, yearMonth.getSqlTypeName());
    assertEquals(TimeUnit.MONTH, yearMonth.getIntervalQualifier().getEndUnit());
  }

  @Test
  public void entriesSeparateStringFromVarcharAndKeepLegacyPlanTypes() {
    // An unbounded VARCHAR (precision Integer.MAX_VALUE) is the string category; a bounded
    // precision such as 20 gives the VARCHAR category instead.
    assertEquals(Category.STRING,
        TypeUtil.getType(SqlTypeName.VARCHAR, Integer.MAX_VALUE, 0).getProtoCategory());
    TypeUtil.Entry varchar = TypeUtil.getType(SqlTypeName.VARCHAR, 20, 0);
    assertEquals(Category.VARCHAR, varchar.getProtoCategory());
    // VARCHAR has no legacy plan type, so getProtoType is null for it.
    assertNull(varchar.getProtoType());
    assertEquals(SqlTypeName.TIME, TypeUtil.getType(TypesProtos.Type.Datetime).getSqlTypeName());
    assertEquals(SqlTypeName.ROW, TypeUtil.getType(Category.STRUCT).getSqlTypeName());
    // A planner type with no mapping yields null, which callers must check for.
    assertNull(TypeUtil.getType(SqlTypeName.SYMBOL, 0, 0));
  }
}
