/*
 * Checks TypeUtil's type names. Parsing is case-insensitive and reads nested generics, decimal
 * arguments with spaces and multi-word interval names. Printing normalizes case and lower-cases
 * struct field names. Types survive a round trip through the SDK's TypeInfo, and malformed names
 * give null rather than an exception.
 */
package com.aliyun.odps.compiler.util;

import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.type.TypeInfoParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class TypeUtilTest {

  @Test
  public void typeNamesRoundTrip() {
    Type map = TypeUtil.fromString("map<string,array<bigint>>");
    assertEquals(BuiltInMapTypeDefinition.getInstance().instantiate(PrimitiveTypes.STRING,
        BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.BIGINT)), map);
    assertEquals("MAP<STRING,ARRAY<BIGINT>>", map.toString());
    assertEquals(DecimalType.create(10, 2), TypeUtil.fromString("DECIMAL(10, 2)"));
    // A bare DECIMAL returns the one shared legacy instance, checked here by identity.
    assertSame(DecimalType.DECIMAL_LEGACY, TypeUtil.fromString("DECIMAL"));
    assertSame(PrimitiveTypes.INTERVAL_DAY_TIME, TypeUtil.fromString("interval day time"));

    StructType struct = (StructType) TypeUtil.fromString(
        "STRUCT<Id:BIGINT,tags:MAP<VARCHAR(20),DECIMAL(10,2)>,at:TIMESTAMP>");
    // The field written Id prints as id, yet parsing the printed form gives an equal struct.
    assertEquals("struct<id:BIGINT,tags:MAP<VARCHAR(20),DECIMAL(10,2)>,at:TIMESTAMP>",
                 struct.toString());
    assertEquals(struct, TypeUtil.fromString(struct.toString()));
    // through the SDK's type description and back
    assertEquals(struct, TypeUtil.fromOdpsType(TypeInfoParser.getTypeInfoFromTypeString(
        TypeUtil.toOdpsTypeInfo(struct).getTypeName())));
    // legacy type enum folds narrower kinds
    assertEquals(com.aliyun.odps.OdpsType.BIGINT, TypeUtil.toOdpsType(PrimitiveTypes.INT));
  }

  @Test
  public void spacesAfterCommasAreRead() {
    assertEquals(BuiltInMapTypeDefinition.getInstance().instantiate(PrimitiveTypes.STRING,
        BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.BIGINT)),
        TypeUtil.fromString("map<string, array<bigint>>"));
  }

  @Test
  public void malformedNamesAreRefused() {
    assertNull(TypeUtil.fromString("BIGINTEGER"));
    assertNull(TypeUtil.fromString("CHAR(x)"));
    // An interval name that is cut short is refused, though INTERVAL DAY TIME parses.
    assertNull(TypeUtil.fromString("INTERVAL DAY"));
  }

  @Test
  public void malformedCompositeNamesAreRefused() {
    // Each of these must fail: a map needs two type arguments, a decimal needs both precision and
    // scale, brackets must close, and struct fields need a colon.
    assertNull(TypeUtil.fromString("MAP<STRING>"));
    assertNull(TypeUtil.fromString("DECIMAL(10)"));
    assertNull(TypeUtil.fromString("ARRAY<INT"));
    assertNull(TypeUtil.fromString("STRUCT<a BIGINT>"));
  }
}
