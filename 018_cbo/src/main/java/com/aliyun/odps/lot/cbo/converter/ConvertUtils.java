/*
 * Converts between the optimizer's Calcite types and literals, the protobuf type, constant, join,
 * partition and clustering messages of the execution plan, and the compiler's own Type model.
 * Types travel in several directions: RelDataType to the flat TypesProtos.Type enum or to the
 * nested TypeInfo message, the enum or TypeInfo back to RelDataType, and TypeInfo to and from
 * compiler Type through the TO_TYPE_INFO visitor and its inverse. Constants go from protobuf
 * Constant to RexNode literals through an OdpsRelBuilder, and back from RexLiteral or array and
 * map RexCall nodes. Key-range helpers turn clustered-by ranges into ConstantRange,
 * ClusterBoundary and DistributionDesc messages. Every member is static, and the only shared state
 * is a set of immutable constants.
 */
package com.aliyun.odps.lot.cbo.converter;

import alsario.odps.ExpressionProtos;
import alsario.odps.ExpressionProtos.ArrayAny;
import alsario.odps.ExpressionProtos.Constant;
import alsario.odps.ExpressionProtos.ConstantMap;
import alsario.odps.ExpressionProtos.ConstantRange;
import alsario.odps.ExpressionProtos.ConstantStruct;
import alsario.odps.ExpressionProtos.Null;
import alsario.odps.ExpressionProtos.Reference;
import alsario.odps.JoinTypeProtos.JoinType;
import alsario.odps.PartitionSpecProtos.PartitionSpec;
import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.ArrayTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.Category;
import alsario.odps.TypeInfoProtos.TypeInfo.CharTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.DecimalTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.MapTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.StructTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.VarCharTypeInfo;
import alsario.odps.TypesProtos;
import alsario.odps.pot.Clusterdescription.ClusterBoundary;
import alsario.odps.pot.Clusterdescription.ColumnValue;
import alsario.odps.pot.Distribution.DistributionDesc;

import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.BinaryType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DateTimeType;
import com.aliyun.odps.compiler.type.DateType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.InstantiatedGenericType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.IntervalDayTimeType;
import com.aliyun.odps.compiler.type.IntervalYearMonthType;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TimestampType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.type.TypeVisitor;
import com.aliyun.odps.compiler.type.UdtTypeVisitor;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.compiler.type.VoidType;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.lot.cbo.converter.pot.SdToPot;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.OdpsRelBuilder;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.type.TypeUtil;
import com.aliyun.odps.lot.cbo.type.TypeUtil.Entry;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl.JavaType;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Pair;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holder of static conversion helpers; nothing here is per-instance, so methods can be called in
 * any order from any caller.
 */
public class ConvertUtils {

  private static final Log LOG = LogFactory.getLog(ConvertUtils.class);

  /**
   * Ten to the ninth power, used to split a day-time interval that is held as a nanosecond count
   * into whole seconds and a nanosecond remainder.
   */
  private static final BigDecimal NANO_SCALE = new BigDecimal(1).scaleByPowerOfTen(9);

  /**
   * A precision of -1 on both ends asks Calcite for its default start and fractional precision,
   * and SqlParserPos.ZERO marks the qualifier as not coming from parsed text. Type creation and
   * interval literal creation both use this same qualifier, so interval types and literals built
   * here agree.
   */
  public static final SqlIntervalQualifier YEARTOMONTH_QUALIFIER =
      new SqlIntervalQualifier(
          TimeUnit.YEAR, -1,
          TimeUnit.MONTH, -1,
          SqlParserPos.ZERO);

  /**
   * Same pattern as the year-to-month qualifier, spanning DAY to SECOND; it is used both for the
   * interval type in convertType(TypeInfo, factory) and for literals built in convertConstant.
   */
  public static final SqlIntervalQualifier DAYTOSECOND_QUALIFIER =
      new SqlIntervalQualifier(
          TimeUnit.DAY, -1,
          TimeUnit.SECOND, -1,
          SqlParserPos.ZERO);

  /**
   * Keys are the map key SqlTypeName, columns the value SqlTypeName. Keys cover BIGINT, VARCHAR,
   * TIMESTAMP and DECIMAL; values cover those four plus BOOLEAN and DOUBLE, giving 24 entries. A
   * pair not listed, such as an INTEGER or BOOLEAN key, makes get return null, which the caller
   * replaces with a default.
   */
  private static final ImmutableTable<SqlTypeName, SqlTypeName, TypesProtos.Type> maptypeDict =
      ImmutableTable.<SqlTypeName, SqlTypeName, TypesProtos.Type>builder()
          .put(SqlTypeName.BIGINT, SqlTypeName.BIGINT, TypesProtos.Type.MapIntegerInteger)
          .put(SqlTypeName.BIGINT, SqlTypeName.VARCHAR, TypesProtos.Type.MapIntegerString)
          .put(SqlTypeName.BIGINT, SqlTypeName.TIMESTAMP, TypesProtos.Type.MapIntegerDatetime)
          .put(SqlTypeName.BIGINT, SqlTypeName.DECIMAL, TypesProtos.Type.MapIntegerDecimal)
          .put(SqlTypeName.BIGINT, SqlTypeName.BOOLEAN, TypesProtos.Type.MapIntegerBool)
          .put(SqlTypeName.BIGINT, SqlTypeName.DOUBLE, TypesProtos.Type.MapIntegerDouble)
          .put(SqlTypeName.VARCHAR, SqlTypeName.BIGINT, TypesProtos.Type.MapStringInteger)
          .put(SqlTypeName.VARCHAR, SqlTypeName.VARCHAR, TypesProtos.Type.MapStringString)
          .put(SqlTypeName.VARCHAR, SqlTypeName.TIMESTAMP, TypesProtos.Type.MapStringDatetime)
          .put(SqlTypeName.VARCHAR, SqlTypeName.DECIMAL, TypesProtos.Type.MapStringDecimal)
          .put(SqlTypeName.VARCHAR, SqlTypeName.BOOLEAN, TypesProtos.Type.MapStringBool)
          .put(SqlTypeName.VARCHAR, SqlTypeName.DOUBLE, TypesProtos.Type.MapStringDouble)
          .put(SqlTypeName.TIMESTAMP, SqlTypeName.BIGINT, TypesProtos.Type.MapDatetimeInteger)
          .put(SqlTypeName.TIMESTAMP, SqlTypeName.VARCHAR, TypesProtos.Type.MapDatetimeString)
          .put(SqlTypeName.TIMESTAMP, SqlTypeName.TIMESTAMP, TypesProtos.Type.MapDatetimeDatetime)
          .put(SqlTypeName.TIMESTAMP, SqlTypeName.DECIMAL, TypesProtos.Type.MapDatetimeDecimal)
          .put(SqlTypeName.TIMESTAMP, SqlTypeName.BOOLEAN, TypesProtos.Type.MapDatetimeBool)
          .put(SqlTypeName.TIMESTAMP, SqlTypeName.DOUBLE, TypesProtos.Type.MapDatetimeDouble)
          .put(SqlTypeName.DECIMAL, SqlTypeName.BIGINT, TypesProtos.Type.MapDecimalInteger)
          .put(SqlTypeName.DECIMAL, SqlTypeName.VARCHAR, TypesProtos.Type.MapDecimalString)
          .put(SqlTypeName.DECIMAL, SqlTypeName.TIMESTAMP, TypesProtos.Type.MapDecimalDatetime)
          .put(SqlTypeName.DECIMAL, SqlTypeName.DECIMAL, TypesProtos.Type.MapDecimalDecimal)
          .put(SqlTypeName.DECIMAL, SqlTypeName.BOOLEAN, TypesProtos.Type.MapDecimalBool)
          .put(SqlTypeName.DECIMAL, SqlTypeName.DOUBLE, TypesProtos.Type.MapDecimalDouble)
          .build();

  /**
   * Collapses a Calcite type into the flat enum, which can only name a scalar or a one-level array
   * or map of a few element kinds. Nested structure beyond that is lost, and unmatched shapes fall
   * back to an integer-based value instead of failing; only a type that TypeUtil cannot map in the
   * default branch throws.
   */
  public static TypesProtos.Type convertType(RelDataType type) {
    switch (type.getSqlTypeName()) {
      case MAP:
        // Example: MAP<VARCHAR, DOUBLE> looks up (VARCHAR, DOUBLE) and yields MapStringDouble,
        // while MAP<INTEGER, VARCHAR> finds no row because only BIGINT is a listed integer key.
        TypesProtos.Type result = maptypeDict.get(type.getKeyType().getSqlTypeName(), type
            .getValueType().getSqlTypeName());
        // Any key/value pair outside the 24 listed combinations becomes MapIntegerInteger.
        if (result == null) {
          result = TypesProtos.Type.MapIntegerInteger;
        }
        return result;
      case ARRAY:
        // An array type without a component type is reported as the scalar Integer, not as an
        // array enum.
        if (type.getComponentType() == null) {
          return TypesProtos.Type.Integer;
        } else {
          // The component is matched by its SqlTypeName alone, so precision and scale of the
          // element are dropped; an element of any other kind leaves the chain and reaches the
          // ArrayInteger default below.
          if (type.getComponentType().getSqlTypeName() == SqlTypeName.BIGINT) {
            return TypesProtos.Type.ArrayInteger;
          } else if (type.getComponentType().getSqlTypeName() ==
              SqlTypeName.VARCHAR) {
            return TypesProtos.Type.ArrayString;
          } else if (type.getComponentType().getSqlTypeName() == SqlTypeName.DOUBLE) {
            return TypesProtos.Type.ArrayDouble;
          } else if (type.getComponentType().getSqlTypeName() == SqlTypeName.BOOLEAN) {
            return TypesProtos.Type.ArrayBool;
          } else if (type.getComponentType().getSqlTypeName() == SqlTypeName.TIME) {
            return TypesProtos.Type.ArrayDatetime;
          } else if (type.getComponentType().getSqlTypeName() == SqlTypeName.DECIMAL) {
            return TypesProtos.Type.ArrayDecimal;
          } else if (type.getComponentType().getSqlTypeName() == SqlTypeName.VARCHAR) {
            return TypesProtos.Type.ArrayString;
          }
        }
        // Reached only when the component matched none of the branches above.
        return TypesProtos.Type.ArrayInteger;
      default:
        // JavaType values are checked before the TypeUtil lookup, so they map to Integer without
        // TypeUtil being consulted.
        if (type instanceof JavaType) {
          return TypesProtos.Type.Integer;
        }
        // The lookup uses precision and scale as well as the name, so two types with the same
        // SqlTypeName can map to different entries.
        Entry e = TypeUtil.getType(type.getSqlTypeName(), type.getPrecision(), type.getScale());
        if (e == null) {
          throw new UnsupportedOperationException("Unsupported type:" + type);
        }
        // An entry known to TypeUtil but without a flat enum counterpart becomes Integer rather
        // than an error.
        if (e.getProtoType() == null) {
          return TypesProtos.Type.Integer;
        }
        return e.getProtoType();
    }
  }

  /**
   * Goes through the TypeInfo message: convertType2 builds the nested description and
   * convertType(TypeInfo) turns it into a compiler Type. Only category and sub-info are read on
   * the second step, so the nullable flag set by convertType2 does not reach the compiler Type.
   */
  public static com.aliyun.odps.compiler.type.Type convertRelDataType2CompileType(
      RelDataType type
  ) {
    return convertType(convertType2(type));
  }

  /**
   * Builds a nested TypeInfo that keeps what the flat enum loses: element, key and value types,
   * struct fields, char lengths and decimal precision and scale. Recursion follows the Calcite
   * type tree, so ARRAY<MAP<VARCHAR(10), DECIMAL(12,2)>> yields an ARRAY whose element is a MAP
   * with a VARCHAR of length 10 and a DECIMAL of 12,2.
   */
  public static TypeInfo convertType2(RelDataType type) {
    SqlTypeName sqlTypeName = type.getSqlTypeName();
    TypeInfo.Builder builder = TypeInfo.newBuilder();
    // Only a non-nullable type writes the flag; a nullable type leaves the protobuf field at its
    // default.
    if (!type.isNullable()) {
      builder.setNullable(false);
    }
    // Read once because CHAR and VARCHAR use it as the length and DECIMAL as the precision.
    int precision = type.getPrecision();

    // This check runs before the TypeUtil lookup, so a type that TypeUtil treats as STRING gets
    // category STRING with no VarCharTypeInfo and no length.
    if (TypeUtil.isStringType(type)) {
      return builder.setCategory(Category.STRING).build();
    }
    // The lookup uses name, precision and scale together, so the category chosen can depend on the
    // precision as well as the SqlTypeName.
    TypeUtil.Entry e = TypeUtil.getType(sqlTypeName, precision, type.getScale());
    if (e == null) {
      // A JavaType that TypeUtil cannot map is described as INT instead of raising the exception
      // below.
      if (type instanceof JavaType) {
        return builder.setCategory(Category.INT).build();
      }
      throw new UnsupportedOperationException("Unsupported type:" + type);
    }
    // A JavaType whose entry says ARRAY has no component type to recurse into, so it is described
    // as INT before the ARRAY branch would read it.
    if (e.getSqlTypeName() == SqlTypeName.ARRAY) {
      if (type instanceof JavaType) {
        return builder.setCategory(Category.INT).build();
      }
    }
    // The category comes from the TypeUtil entry, not directly from the SqlTypeName, and the
    // switch below adds the sub-info that category needs.
    builder.setCategory(e.getProtoCategory());
    switch (e.getProtoCategory()) {
      case ARRAY:
        // Recursion means the element carries its own nullable flag and nested details.
        return builder.setArrayTypeInfo(ArrayTypeInfo.newBuilder().setElementType(
            convertType2(type.getComponentType()))).build();
      case MAP:
        return builder.setMapTypeInfo(MapTypeInfo.newBuilder().setKeyType(convertType2(
            type.getKeyType())).setValueType(convertType2(type.getValueType()))).build();
      case CHAR:
        // Calcite keeps the CHAR length in the precision slot, so precision becomes the length
        // here and likewise for VARCHAR below.
        return builder.setCharTypeInfo(CharTypeInfo.newBuilder().setLength(precision)).build();
      case VARCHAR:
        return builder.setVarCharTypeInfo(VarCharTypeInfo.newBuilder().setLength(precision))
            .build();
      case DECIMAL:
        return builder.setDecimalTypeInfo(
            DecimalTypeInfo.newBuilder().setPrecision(precision).setScale(type.getScale()))
            .build();
      case STRUCT:
        // Checked only with assertions enabled; the field list read next exists only on struct
        // types.
        assert type.isStruct();
        StructTypeInfo.Builder structTypeInfo = StructTypeInfo.newBuilder();
        // Fields are added in Calcite field order, and each field type is converted recursively,
        // so positions line up with the RelDataType's field indexes.
        type.getFieldList().forEach(field ->
                structTypeInfo.addFields(
                    StructTypeInfo.Field.newBuilder()
                        .setName(field.getName())
                        .setType(convertType2(field.getType()))
                )
        );
        return builder.setStructTypeInfo(structTypeInfo).build();
      // Scalar categories such as INT, BOOLEAN or TIMESTAMP need only the category already set.
      default:
        return builder.build();
    }
  }

  /**
   * Inverse of the flat-enum mapping. Each compound enum value is built from recursive calls on
   * its scalar parts, so MapStringDecimal becomes a map whose key is the result for String and
   * whose value is the result for Decimal. The enum carries no precision, length or scale, so
   * those come from the factory defaults.
   */
  private static RelDataType convertType(TypesProtos.Type type, RelDataTypeFactory factory) {
    RelDataType result;
    switch (type) {
      // All map cases follow one shape: the key and value enum names inside the constant name pick
      // the two scalar conversions.
      case MapIntegerInteger:
        result = factory.createMapType(
            convertType(TypesProtos.Type.Integer, factory),
            convertType(TypesProtos.Type.Integer, factory));
        break;
      case MapIntegerDouble:
        result = factory.createMapType(
            convertType(TypesProtos.Type.Integer, factory),
            convertType(TypesProtos.Type.Double, factory));
        break;
      case MapIntegerString:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Integer, factory),
                convertType(TypesProtos.Type.String, factory));
        break;
      case MapIntegerDatetime:
        result = factory.createMapType(
            convertType(TypesProtos.Type.Integer, factory),
            convertType(TypesProtos.Type.Datetime, factory));
        break;
      case MapIntegerBool:
        result = factory.createMapType(
            convertType(TypesProtos.Type.Integer, factory),
            convertType(TypesProtos.Type.Bool, factory));
        break;
      case MapIntegerDecimal:
        result = factory.createMapType(
            convertType(TypesProtos.Type.Integer, factory),
            convertType(TypesProtos.Type.Decimal, factory));
        break;
      case MapStringInteger:
        result = factory.createMapType(
            convertType(TypesProtos.Type.String, factory),
            convertType(TypesProtos.Type.Integer, factory));
        break;
      case MapStringDouble:
        result = factory.createMapType(
            convertType(TypesProtos.Type.String, factory),
            convertType(TypesProtos.Type.Double, factory));
        break;
      case MapStringString:
        result = factory.createMapType(
            convertType(TypesProtos.Type.String, factory),
            convertType(TypesProtos.Type.String, factory));
        break;
      case MapStringDatetime:
        result = factory.createMapType(
            convertType(TypesProtos.Type.String, factory),
            convertType(TypesProtos.Type.Datetime, factory));
        break;
      case MapStringBool:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.String, factory),
                convertType(TypesProtos.Type.Bool, factory));
        break;
      case MapStringDecimal:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.String, factory),
                convertType(TypesProtos.Type.Decimal, factory));
        break;
      case MapDatetimeInteger:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Datetime, factory),
                convertType(TypesProtos.Type.Integer, factory));
        break;
      case MapDatetimeDouble:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Datetime, factory),
                convertType(TypesProtos.Type.Double, factory));
        break;
      case MapDatetimeString:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Datetime, factory),
                convertType(TypesProtos.Type.String, factory));
        break;
      case MapDatetimeDatetime:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Datetime, factory),
                convertType(TypesProtos.Type.Datetime, factory));
        break;
      case MapDatetimeBool:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Datetime, factory),
                convertType(TypesProtos.Type.Bool, factory));
        break;
      case MapDatetimeDecimal:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Datetime, factory),
                convertType(TypesProtos.Type.Decimal, factory));
        break;
      case MapDecimalInteger:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Decimal, factory),
                convertType(TypesProtos.Type.Integer, factory));
        break;
      case MapDecimalDouble:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Decimal, factory),
                convertType(TypesProtos.Type.Double, factory));
        break;
      case MapDecimalString:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Decimal, factory),
                convertType(TypesProtos.Type.String, factory));
        break;
      case MapDecimalDatetime:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Decimal, factory),
                convertType(TypesProtos.Type.Datetime, factory));
        break;
      case MapDecimalBool:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Decimal, factory),
                convertType(TypesProtos.Type.Bool, factory));
        break;
      case MapDecimalDecimal:
        result =
            factory.createMapType(
                convertType(TypesProtos.Type.Decimal, factory),
                convertType(TypesProtos.Type.Decimal, factory));
        break;
      case ArrayInteger:
        // A max cardinality of -1 means the array has no declared size limit.
        result = factory.createArrayType(convertType(TypesProtos.Type.Integer, factory), -1);
        break;
      case ArrayDouble:
        result = factory.createArrayType(convertType(TypesProtos.Type.Double, factory), -1);
        break;
      case ArrayBool:
        result = factory.createArrayType(convertType(TypesProtos.Type.Bool, factory), -1);
        break;
      case ArrayString:
        result = factory.createArrayType(convertType(TypesProtos.Type.String, factory), -1);
        break;
      case ArrayDecimal:
        result = factory.createArrayType(convertType(TypesProtos.Type.Decimal, factory), -1);
        break;
      case ArrayDatetime:
        result = factory.createArrayType(convertType(TypesProtos.Type.Datetime, factory), -1);
        break;
      case String: // VARCHAR 和 STRING 对等， 这里处理修改成VARCHAR
        // Precision Integer.MAX_VALUE makes the VARCHAR unbounded, matching the unbounded STRING
        // built in the TypeInfo overload below.
        result = factory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
        break;
      default:
        // Remaining scalars are resolved through TypeUtil; one without an entry throws.
        Entry e = TypeUtil.getType(type);
        if (e == null) {
          throw new UnsupportedOperationException("Unsupported type:" + type);
        }
        result = factory.createSqlType(e.getSqlTypeName());
        break;
    }
    // Every result, and through the recursive calls every nested key, value and element, is made
    // nullable regardless of the source.
    return factory.createTypeWithNullability(result, true);
  }

  /**
   * Inverse of convertType2. The category picks a TypeUtil entry, and the sub-info supplies what
   * the enum form cannot, such as lengths and decimal precision and scale. The message's nullable
   * flag is not read; the result is made nullable in every case.
   */
  private static RelDataType convertType(TypeInfo typeInfo, RelDataTypeFactory factory) {
    // An unknown category has no entry and raises the exception below before any sub-info is read.
    Entry e = TypeUtil.getType(typeInfo.getCategory());
    if (e == null) {
      throw new UnsupportedOperationException("Unsupported type:" + typeInfo);
    }
    RelDataType result;
    switch (e.getProtoCategory()) {
      case ARRAY:
        RelDataType componentType = convertType(typeInfo.getArrayTypeInfo().getElementType(),
            factory);
        result = factory.createArrayType(componentType, -1);
        break;
      case MAP:
        RelDataType key = convertType(typeInfo.getMapTypeInfo().getKeyType(), factory);
        RelDataType value = convertType(typeInfo.getMapTypeInfo().getValueType(), factory);
        result = factory.createMapType(key, value);
        break;
      case CHAR:
        // The stored length is narrowed to int for the factory call, as are the decimal precision
        // and scale below.
        int precision = (int) typeInfo.getCharTypeInfo().getLength();
        result = factory.createSqlType(e.getSqlTypeName(), precision);
        break;
      case VARCHAR:
        precision = (int) typeInfo.getVarCharTypeInfo().getLength();
        result = factory.createSqlType(e.getSqlTypeName(), precision);
        break;
      case DECIMAL:
        precision = (int) typeInfo.getDecimalTypeInfo().getPrecision();
        int scale = (int) typeInfo.getDecimalTypeInfo().getScale();
        result = factory.createSqlType(e.getSqlTypeName(), precision, scale);
        break;
      case STRUCT:
        List<String> names = new ArrayList<>();
        List<RelDataType> types = new ArrayList<>();
        // Names and types are collected into two parallel lists so index i of each describes the
        // same struct field.
        for (StructTypeInfo.Field field : typeInfo.getStructTypeInfo().getFieldsList()) {
          names.add(field.getName());
          types.add(convertType(field.getType(), factory));
        }
        result = factory.createStructType(types, names);
        break;
      case INTERVAL_YEAR_MONTH:
        // The shared qualifiers give interval types the same form as interval literals built in
        // convertConstant.
        result = factory.createSqlIntervalType(YEARTOMONTH_QUALIFIER);
        break;
      case INTERVAL_DAY_TIME:
        result = factory.createSqlIntervalType(DAYTOSECOND_QUALIFIER);
        break;
      case STRING:
        // STRING shares the unbounded VARCHAR representation with the enum String case above, so a
        // TypeInfo STRING and the flat enum String become the same Calcite type.
        result = factory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
        break;
      default:
        result = factory.createSqlType(e.getSqlTypeName());
        break;
    }
    return factory.createTypeWithNullability(result, true);
  }

  /**
   * Prefers the detailed TypeInfo whenever it is present and not VOID, falling back to the flat
   * enum otherwise. Example: a DECIMAL column whose TypeInfo says 10,2 becomes DECIMAL(10,2),
   * while the enum alone would give the factory's default decimal precision.
   */
  public static RelDataType convertType(TypesProtos.Type type, TypeInfo typeInfo,
                                        RelDataTypeFactory factory) {
    if (typeInfo != null && typeInfo.getCategory() != Category.VOID) {
      return convertType(typeInfo, factory);
    }
    return convertType(type, factory);
  }

  /**
   * Resolves the target Calcite type from the two type descriptions first, then converts the value
   * against that type.
   */
  public static RexNode convertConstant(Constant constant, TypesProtos.Type type, TypeInfo typeInfo,
                                        OdpsRelBuilder builder) {
    RelDataType relType = convertType(type, typeInfo, builder.getTypeFactory());
    return convertConstant(constant, relType, builder);
  }

  /**
   * Reads the Constant field that matches the target SqlTypeName; the type, not the set field,
   * decides which getter is used. DECIMAL, CHAR and VARCHAR literals are built with the full
   * relType so precision and length survive, while most other cases pass only the SqlTypeName to
   * builder.literal. Arrays and intervals are built by their own calls.
   */
  public static RexNode convertConstant(Constant constant, RelDataType relType, OdpsRelBuilder builder) {
    Object obj;
    switch (relType.getSqlTypeName()) {
      case ARRAY:
        List<Object> args = new ArrayList<>();
        // Each item holds either a nested Constant, a null marker, or one primitive slot. A nested
        // value is converted recursively against the component type, while primitive slots are
        // added as plain Java objects.
        for (ArrayAny.ArrayItem item : constant.getArray().getItemList()) {
          if (item.hasValue()) {
            args.add(convertConstant(item.getValue(), relType.getComponentType(), builder));
          } else if (item.hasArrayNull()) {
            // A null marker adds a null entry, keeping the positions of later items unchanged.
            args.add(null);
          } else if (item.hasArrayBool()) {
            args.add(Boolean.valueOf(item.getArrayBool()));
          } else if (item.hasArrayDatetime()) {
            args.add(Long.valueOf(item.getArrayDatetime()));
          } else if (item.hasArrayDecimal()) {
            args.add(new BigDecimal(item.getArrayDecimal()));
          } else if (item.hasArrayDouble()) {
            args.add(Double.valueOf(item.getArrayDouble()));
          } else if (item.hasArrayInteger()) {
            args.add(Long.valueOf(item.getArrayInteger()));
          } else if (item.hasArrayString()) {
            args.add(item.getArrayString());
          } else {
            throw new UnsupportedOperationException(
                "Scalar expression (type):" + constant + " unsupported");
          }
        }
        // Checked only with assertions on; the component type passed next is the array's element
        // type.
        assert relType instanceof ArraySqlType;
        return builder.literalArray(args, relType.getComponentType());
      case BOOLEAN:
        obj = constant.getBool();
        break;
      case TIME:
        obj = constant.getDatetime();
        break;
      case DATE:
        // Scaled by 1000, the inverse of the millisecond-to-second division in
        // convertConstant(RexNode): a stored 86400 becomes 86400000.
        obj = constant.getDate() * 1000;
        break;
      case DECIMAL:
        // The decimal travels as text, so BigDecimal parses it without binary rounding and keeps
        // its scale.
        obj = new BigDecimal(constant.getDecimal());
        return builder.literal(obj, relType);
      case DOUBLE:
        obj = constant.getDouble();
        break;
      case FLOAT:
        obj = constant.getFloat();
        break;
      case INTEGER:
        obj = constant.getInt();
        break;
      case SMALLINT:
        obj = constant.getSmallInt();
        break;
      case BIGINT:
        // The integer field is preferred when present; convertConstant(RexNode) writes both fields
        // for BIGINT, so either source is accepted.
        obj = constant.hasInteger() ? constant.getInteger() : constant.getBigInt();
        break;
      case TINYINT:
        obj = constant.getTinyInt();
        break;
      case CHAR:
        obj = constant.getChar();
        return builder.literal(obj, relType);
      case VARCHAR:
        // STRING-typed literals are written to the string field and VARCHAR ones to the varchar
        // field by the reverse conversion, so both are read here.
        obj = constant.hasString() ? constant.getString() : constant.getVarChar();
        return builder.literal(obj, relType);
      case BINARY:
        obj = constant.getBinary();
        break;
      case INTERVAL_DAY_SECOND:
        long seconds = constant.getIntervalDayTime().getSeconds();
        int nanos = constant.getIntervalDayTime().getNanos();
        // The literal value is a nanosecond count: 3 seconds and 500 nanos become 3000000500. The
        // reverse conversion splits it back with NANO_SCALE.
        BigDecimal dt = new BigDecimal(seconds).scaleByPowerOfTen(9)
            .add(new BigDecimal(nanos));
        return builder.cluster.getRexBuilder().makeIntervalLiteral(dt, DAYTOSECOND_QUALIFIER);
      case INTERVAL_YEAR_MONTH:
        BigDecimal ym = new BigDecimal(constant.getIntervalYearMonth());
        return builder.cluster.getRexBuilder().makeIntervalLiteral(ym, YEARTOMONTH_QUALIFIER);
      case TIMESTAMP:
        // The Timestamp is first set to whole seconds in milliseconds, then setNanos replaces the
        // fractional part. Example: seconds 10 and nanos 123456789 give 10.123456789; seconds -2
        // and nanos 500000000 give -1.5 seconds, which matches the floor division done by
        // seconds().
        Timestamp ts = new Timestamp(constant.getTimestamp().getSeconds() * 1000);
        ts.setNanos(constant.getTimestamp().getNanos());
        obj = ts;
        break;
      default:
        throw new UnsupportedOperationException(
            "Scalar expression (type):" + constant + " unsupported");
    }
    // The shared path for scalars whose literal needs no precision or length beyond the type name.
    return builder.literal(obj, relType.getSqlTypeName());
  }

  /**
   * Reverse of the Constant-to-literal path. A RexLiteral is dispatched on its SqlTypeName and
   * written to the matching Constant field; a RexCall is handed to convertRexCall2Literal for
   * array and map constructors. Anything else, or a literal of an unlisted type, throws.
   */
  public static Constant convertConstant(RexNode rexNode) {
    Constant.Builder constant = Constant.newBuilder();
    if (rexNode instanceof RexLiteral) {
      RexLiteral node = (RexLiteral) rexNode;
      switch (node.getType().getSqlTypeName()) {
        case BOOLEAN:
          return constant.setBool(RexLiteral.booleanValue(node)).build();
        case TIME:
          // The literal's value is a Calendar here, and its epoch milliseconds are stored
          // unchanged.
          return constant.setDatetime(((Calendar) node.getValue()).getTimeInMillis()).build();
        case DATE:
          // Milliseconds are divided to whole seconds, the inverse of the multiply by 1000 on the
          // way in: 86400000 becomes 86400.
          long seconds = ((Calendar) node.getValue()).getTimeInMillis() / 1000;
          return constant.setDate(seconds).build();
        case DECIMAL:
          // toPlainString avoids exponent notation, so a value like 1E+3 is stored as 1000.
          return constant.setDecimal(((BigDecimal) node.getValue3()).toPlainString()).build();
        case DOUBLE:
          return constant.setDouble(((Number) node.getValue3()).doubleValue()).build();
        case FLOAT:
          return constant.setFloat(((Number) node.getValue3()).floatValue()).build();
        case INTEGER:
          return constant.setInt(((Number) node.getValue3()).intValue()).build();
        case SMALLINT:
          // SMALLINT and TINYINT are widened to int because their Constant fields hold int values.
          return constant.setSmallInt(((Number) node.getValue3()).intValue()).build();
        case BIGINT:
          long bigint = ((Number) node.getValue3()).longValue();
          // Both integer fields are written with the same value so readers of either one see it.
          return constant.setInteger(bigint).setBigInt(bigint).build();
        case TINYINT:
          return constant.setTinyInt(((Number) node.getValue3()).intValue()).build();
        case CHAR:
          return constant.setChar(((NlsString) node.getValue()).getValue()).build();
        case VARCHAR:
          // TypeUtil decides whether the VARCHAR stands for STRING; that choice picks the Constant
          // field the value is stored in.
          if (TypeUtil.isStringType(node.getType())) {
            return constant.setString(((NlsString) node.getValue()).getValue()).build();
          } else {
            return constant.setVarChar(((NlsString) node.getValue()).getValue()).build();
          }
        case BINARY:
          try {
            // The bytes are decoded and re-encoded with ISO-8859-1, which maps every byte value
            // to one char and back, so the stored bytes match the input.
            String val = new String(((ByteString) node.getValue()).getBytes(), "ISO-8859-1");
            return constant.setBinary(com.google.protobuf.ByteString.copyFrom(val, "ISO-8859-1")).build();
          } catch (UnsupportedEncodingException exception) {
            assert false;
          }
          break;
        case INTERVAL_DAY_SECOND:
          BigDecimal d = (BigDecimal) node.getValue();
          // divideAndRemainder truncates toward zero, so 1500000000 gives seconds 1 and nanos
          // 500000000, and -1500000000 gives -1 and -500000000. Rebuilding with seconds * 10^9 +
          // nanos on the way in restores the same count in both cases.
          BigDecimal[] divideAndRemainder = d.divideAndRemainder(NANO_SCALE);
          return constant.setIntervalDayTime(
              ExpressionProtos.IntervalDayTime.newBuilder()
                  .setSeconds(divideAndRemainder[0].longValue())
                  .setNanos(divideAndRemainder[1].intValue())
          ).build();
        case INTERVAL_YEAR_MONTH:
          return constant.setIntervalYearMonth(((Number) node.getValue3()).intValue()).build();
        case TIMESTAMP:
          Timestamp ts = (Timestamp) node.getValue();
          // seconds() floors the milliseconds while getNanos is never negative, so the pair
          // describes the instant for times before the epoch as well.
          long secs = seconds(ts);
          int nanos = ts.getNanos();
          return constant.setTimestamp(
              ExpressionProtos.Timestamp.newBuilder()
                  .setSeconds(secs)
                  .setNanos(nanos)
          ).build();
        case ROW:
          ConstantStruct.Builder csb = ConstantStruct.newBuilder();
          // A ROW literal's value is the list of its field expressions, read positionally up to
          // the row type's field count.
          List<RexNode> data = (List<RexNode>) node.getValue();
          for (int i = 0; i < node.getType().getFieldCount(); i++) {
            RexNode fieldValue = data.get(i);
            ConstantStruct.Field.Builder csfb = ConstantStruct.Field.newBuilder();
            // Null fields are marked with Null instead of converting them, since a null literal
            // has no value to convert.
            if (RexLiteral.isNullLiteral(fieldValue)) {
              csfb.setNull(Null.newBuilder());
            } else {
              csfb.setValue(convertConstant(fieldValue));
            }
            csb.addFields(csfb);
          }
          return constant.setStruct(csb).build();
        default:
          throw new UnsupportedOperationException("Literal type not supported: "
          + node.getType() + " of " + node);
      }
    } else if (rexNode instanceof RexCall) {
      // Only a call to the ARRAY or MAP constructor fills the builder; a call to any other
      // operator yields an empty Constant.
      return convertRexCall2Literal((RexCall) rexNode).build();
    }
    throw new UnsupportedOperationException("Literal type not supported: "
        + rexNode.getType() + " of " + rexNode);
  }

  /**
   * Converts array and map constructor calls whose operands are literals or further constructor
   * calls. Operands are converted through convertConstant(RexNode), so nested arrays, maps and
   * rows recurse naturally.
   */
  private static Constant.Builder convertRexCall2Literal(RexCall node) {
    Constant.Builder constant = Constant.newBuilder();
    ArrayAny.Builder array = ArrayAny.newBuilder();
    if (node.getOperator() == OdpsSqlStdOperatorTable.ARRAY) {
      for (RexNode sub : node.getOperands()) {
        ArrayAny.ArrayItem.Builder item = ArrayAny.ArrayItem.newBuilder();
        // A literal whose value is null becomes the array null marker, so the item keeps its
        // position without a value.
        if (sub instanceof RexLiteral && ((RexLiteral)sub).getValue() == null) {
          array.addItem(item.setArrayNull(Null.newBuilder()));
        } else {
          array.addItem(item.setValue(convertConstant(sub)));
        }
      }
      return constant.setArray(array);
    } else if (node.getOperator() == OdpsSqlStdOperatorTable.MAP) {
      ConstantMap.Builder map = ConstantMap.newBuilder();
      // Operands alternate key, value, key, value. Example: MAP('a', 1, 'b', NULL) gives keys [a,
      // b] and values [1, Null]; an odd operand count makes get(i + 1) go out of range.
      for (int i = 0; i < node.getOperands().size(); i += 2) {
        RexNode key = (RexNode) node.getOperands().get(i);
        RexNode value = (RexNode) node.getOperands().get(i + 1);
        map.addKeys(convertConstant(key));
        if (value instanceof  RexLiteral && (((RexLiteral) value).getValue() == null)) {
          map.addValues(ConstantMap.Value.newBuilder().setNull(Null.newBuilder()));
        } else {
          map.addValues(ConstantMap.Value.newBuilder().setValue(convertConstant(value)));
        }
      }
      constant.setMap(map);
    }
    return constant;
  }

  /**
   * Traces output field index down the plan until it reaches a constant argument of wm_concat. A
   * Project either folds the expression to a literal or forwards to its input through a plain
   * input reference. Other single-input nodes pass the index through unchanged. A Union recurses
   * into every branch, and all branches must give equal constants. Anything else throws.
   */
  public static Constant wmconcatGetFirstParameter(RelNode input, int index) {
    if (input instanceof Project) {
      Project project = (Project) input;
      RexNode rexNode = project.getProjects().get(index);
      // The expression is folded to a literal where possible, so a constant expression counts as
      // well as a bare literal.
      RexNode node = OdpsRexUtil.getConstantLiteral(rexNode, true);
      if (node != null) {
        return convertConstant(node);
      } else if (rexNode instanceof RexInputRef) {
        // 递归
        return wmconcatGetFirstParameter(((Project) input).getInput(),
            ((RexInputRef) rexNode).getIndex());
      } else {
        throw new UnsupportedOperationException(
            "Aggregation function: Wm_concat not supported.");
      }
    } else if (input.getInputs().size() == 1) {
      // The index is reused as-is, so the node must keep input fields in their positions.
      return wmconcatGetFirstParameter(input.getInput(0), index);
    } else if (input instanceof Union) {
      // Protobuf messages compare by value, so two branches that supply the same literal produce
      // equal Constants and pass the check.
      Set<Constant> constantSet = Sets.newHashSet();
      Constant constant = null;

      //如果出现多个union的parameter不一致的话，
      //那么就不是wmconcat在处理，直接抛出异常
      for (RelNode relNode : input.getInputs()) {
        constant = wmconcatGetFirstParameter(relNode, index);
        // The first branch's constant is the reference; each later branch must produce a constant
        // equal to it.
        if (constantSet.size() == 0) {
          constantSet.add(constant);
        } else {
          if (!constantSet.contains(constant)) {
            throw new UnsupportedOperationException(
                "Aggregation function: Wm_concat not supported.");
          }
        }
      }
      assert constant != null;
      // All branches matched, so the last branch's constant equals the first and is returned.
      return constant;
    } else {
      throw new UnsupportedOperationException(
          "Aggregation function: Wm_concat not supported.");
    }
  }

  /**
   * INNER, LEFT, RIGHT and FULL are mapped one to one; every other JoinRelType, such as SEMI or
   * ANTI, leaves the switch and throws.
   */
  public static JoinType convertJoinType(JoinRelType joinType) {
    switch (joinType) {
      case INNER:
        return JoinType.InnerJoin;
      case LEFT:
        return JoinType.LeftJoin;
      case RIGHT:
        return JoinType.RightJoin;
      case FULL:
        return JoinType.FullOuterJoin;
    }
    throw new UnsupportedOperationException(
        "Join type:" + joinType + " not supported.");
  }

  /**
   * Returns the partial-result type string of a UDAF from its properties, or null when there are
   * no properties or the UDAF_PARTIAL_RESULTS entry is absent. If UDAF_VERSION equals V2, or the
   * second checked property equals python, ignoring case in both, the string is replaced by "ref
   * string". Passed to convertPartialResultString, that gives a struct with a single VARCHAR field
   * named ref.
   */
  public static String getPartialTypeStr(Map<String, String> properties) {
    if (properties == null) {
      return null;
    }
    String partialTypeStr = properties.get("UDAF_PARTIAL_RESULTS");
    // StringUtils.equalsIgnoreCase is null-safe, so a missing property simply fails the
    // comparison.
    if (StringUtils.equalsIgnoreCase(properties.get("UDAF_VERSION"), "V2") ||
        StringUtils.equalsIgnoreCase(
            properties.get("676172722e66656e6740616c69626162612d696e632e636f6d"), "python")) {
      partialTypeStr = "ref string";
    }
    return partialTypeStr;
  }

  /**
   * The partial result type of a UDAF: "name type" pairs separated by commas, e.g.
   * "cnt bigint,s double" gives a struct of a nullable BIGINT and a nullable DOUBLE.
   */
  public static RelDataType convertPartialResultString(String partial,
                                                       RelDataTypeFactory typeFactory) {
    // Guava's Splitter keeps empty tokens, so each comma-separated entry must have its name and
    // type separated by exactly one space. An entry with only one token makes the second next()
    // call throw NoSuchElementException.
    List<RelDataType> types = Lists.newArrayList();
    List<String> names = Lists.newArrayList();
    for (String p : Splitter.on(',').split(partial)) {
      Iterator<String> nameAndType = Splitter.on(' ').split(p).iterator();
      String name = nameAndType.next();
      String type = nameAndType.next();
      RelDataType relType = null;
      // Type names match ignoring case; string becomes an unbounded VARCHAR, datetime becomes
      // TIMESTAMP, and decimal uses the factory's default precision and scale.
      if (type.equalsIgnoreCase("string")) {
        relType = typeFactory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
      } else if (type.equalsIgnoreCase("boolean")) {
        relType = typeFactory.createSqlType(SqlTypeName.BOOLEAN);
      } else if (type.equalsIgnoreCase("bigint")) {
        relType = typeFactory.createSqlType(SqlTypeName.BIGINT);
      } else if (type.equalsIgnoreCase("double")) {
        relType = typeFactory.createSqlType(SqlTypeName.DOUBLE);
      } else if (type.equalsIgnoreCase("datetime")) {
        relType = typeFactory.createSqlType(SqlTypeName.TIMESTAMP);
      } else if (type.equalsIgnoreCase("decimal")) {
        relType = typeFactory.createSqlType(SqlTypeName.DECIMAL);
      }
      // Each field is made nullable, and names are added in the same order so both lists stay
      // aligned by position.
      types.add(typeFactory.createTypeWithNullability(relType, true));
      names.add(name);
    }
    // StructKind.NONE builds a plain struct whose fields are accessed by name.
    return typeFactory.createStructType(StructKind.NONE, types, names);
  }

  /**
   * The name is normalized first, so references built here never start with a dollar sign;
   * parentId becomes the reference's source.
   */
  public static Reference makeReference(String name, String parentId) {
    name = getReferenceName(name);
    return Reference.newBuilder().setFrom(parentId).setName(name).build();
  }

  /**
   * Calcite names generated fields with a leading dollar sign; here only a leading one is
   * rewritten. replaceFirst takes a regex, so the dollar is escaped to match it literally.
   * Example: "$f1" becomes "undetermined__f1", while "a$b" is left as it is.
   */
  public static String getReferenceName(String name) {
    if (name.startsWith("$")) {
      name = name.replaceFirst("\\$", "undetermined__");
    }
    return name;
  }

  /**
   * Maps output field index of relNode to the node that produces that field and its position
   * there. For a node with inputs, the index is walked across the inputs' field counts. Example: a
   * join whose left input has 3 fields and right input 4, with index 5: 5 is not below 3, so index
   * becomes 2, which falls in the right input at position 2.
   */
  private static Pair<Integer, RelNode> findReference(int index, RelNode relNode) {
    RelNode foundRel = null;
    int nthField = index;
    if (relNode.getInputs().size() > 0) {
      for (RelNode input : relNode.getInputs()) {
        int cnt = input.getRowType().getFieldCount();
        if (index < cnt) { foundRel = input; nthField = index; break; }
        index -= cnt;
      }
    } else {
      assert (relNode.getInputs().size() == 0);
      // A node with no inputs is its own source, so the type checks below examine the leaf itself.
      foundRel = relNode;
    }
    assert (foundRel != null);
    // A scan, projection or union is treated as defining its own fields, so the search stops
    // there.
    if (foundRel instanceof TableScan || foundRel instanceof Project || foundRel instanceof Union) {
      return Pair.of(nthField, foundRel);
    } else if (foundRel instanceof Window || foundRel instanceof TableFunctionScan) {
      RelNode input = foundRel.getInput(0);
      // Fields past the input's field count are added by the window or table function itself and
      // stop the search; lower indexes are passed through from its input.
      if (nthField >= input.getRowType().getFieldCount()) {
        return Pair.of(nthField, foundRel);
      }
    } else if (foundRel instanceof Aggregate) {
      Aggregate aggregate = (Aggregate) foundRel;
      // Positions past the group keys are aggregate calls produced here. A group-key position is
      // translated to its input column: with group set {2, 5}, position 1 becomes 5, and the next
      // call looks in the aggregate's input.
      if (nthField >= aggregate.getGroupCount()) {
        return Pair.of(nthField, foundRel);
      } else {
        nthField = aggregate.getGroupSet().nth(nthField);
      }
    }
    // Recursing on foundRel with the translated index walks into its inputs on the next call.
    return findReference(nthField, foundRel);
  }

  /**
   * Builds a PartitionSpec from the static partition values: each key is lowercased and its
   * literal converted through convertConstant(RexNode). The storage descriptor is set inside the
   * loop, so it is written once per entry with the same value and only when at least one static
   * entry exists.
   */
  public static PartitionSpec convertPartition(RelOptPartition partition) {
    PartitionSpec.Builder builder = PartitionSpec.newBuilder();
    for (Map.Entry<String, RexLiteral> i : partition.getStaticPartitionSpec().entrySet()) {
      Constant valueConstant = convertConstant(i.getValue());
      builder.addItems(
          PartitionSpec.Items.newBuilder()
              .setKey(i.getKey().toLowerCase())
              .setValue(valueConstant));
      StorageDescriptor sd = partition.getSd();
      if (sd != null) {
        builder.setSd(SdToPot.buildPartitionStorageDescriptor(sd));
      }
    }
    return builder.build();
  }

  /**
   * Maps the few Calcite types that have a direct Java primitive or String form. INTEGER, SMALLINT
   * and TINYINT all share int, CHAR and VARCHAR share String, and any other type throws.
   */
  public static Class convertJavaType(RelDataType type) {
    switch (type.getSqlTypeName()) {
      case BOOLEAN:
        return boolean.class;
      case INTEGER:
      case SMALLINT:
      case TINYINT:
        return int.class;
      case BIGINT:
        return long.class;
      case CHAR:
      case VARCHAR:
        return String.class;
    }
    throw new UnsupportedOperationException("Unsupported type:" + type);
  }

  /**
   * Floor division of epoch milliseconds into seconds; Java division truncates toward zero, so
   * negative values are shifted by 999 first. Examples: 1500 gives 1, -1 gives -1, -1000 gives -1,
   * -1001 gives -2. Paired with Timestamp.getNanos, which is never negative, -1 ms becomes seconds
   * -1 and nanos 999000000.
   */
  public static long seconds(java.sql.Timestamp timestamp) {
    long millis = timestamp.getTime();
    return (millis >= 0 ? millis : (millis - 999)) / 1000;
  }


  /**
   * Builds a ConstantRange with one lower and one upper bound per key column, in key order. Each
   * column's TypeInfo comes from convertType2 and decides how its bound object is written. The
   * inclusive flags are range-wide, so setting them on every pass writes the same values. The
   * range's bound lists need at least as many entries as keyDataTypes.
   */
  public static ConstantRange keyRangeToConstantRangeProto(ClusteredByDesc.KeyRange keyRange,
      List<RelDataType> keyDataTypes) {
    ConstantRange.Builder builder = ConstantRange.newBuilder();
    int i = 0;
    for (RelDataType type : keyDataTypes) {
      TypeInfo typeInfo = ConvertUtils.convertType2(type);
      Constant lower = objectToConstantProto(keyRange.getLower().get(i), typeInfo);
      builder.addLower(lower);
      builder.setLowerInclusive(keyRange.includeLower());
      Constant upper = objectToConstantProto(keyRange.getUpper().get(i), typeInfo);
      builder.addUpper(upper);
      builder.setUpperInclusive(keyRange.includeUpper());
      i++;
    }
    return builder.build();
  }

  /**
   * A null key value becomes an explicit null marker rather than a Constant; non-null values are
   * written using the column's TypeInfo.
   */
  public static ColumnValue convertKeyToColumnValue(Object value, TypeInfo type) {
    ColumnValue.Builder columnValue = ColumnValue.newBuilder();
    Null.Builder nullBuilder = Null.newBuilder();
    if (value == null) {
      columnValue.setNullValue(nullBuilder.build());
    } else {
      columnValue.setConstantValue(objectToConstantProto(value, type));
    }
    return columnValue.build();
  }

  public static ClusterBoundary convertKeyRangeToBoundary(ClusteredByDesc.KeyRange keyRange,
      List<TypeInfo> keyDataTypes) {
    ClusterBoundary.Builder builder = ClusterBoundary.newBuilder();
    // EMPTY is compared by identity; it yields a boundary with no keys and no inclusive flags set.
    if (keyRange == ClusteredByDesc.KeyRange.EMPTY) {
      return builder.build();
    }
    int i = 0;
    // Like keyRangeToConstantRangeProto, but the column types arrive as TypeInfo and null bound
    // values are allowed, becoming null markers.
    for (TypeInfo type : keyDataTypes) {
      builder.addLowerKey(convertKeyToColumnValue(keyRange.getLower().get(i), type));
      builder.setIncludeLowerKey(keyRange.includeLower());
      builder.addUpperKey(convertKeyToColumnValue(keyRange.getUpper().get(i), type));
      builder.setIncludeUpperKey(keyRange.includeUpper());
      i++;
    }
    return builder.build();
  }

  /**
   * One boundary per key range, in the same order as allKeyRange, all sharing the same key column
   * types.
   */
  public static DistributionDesc convertBoundariesToDistributionDesc(List<
      ClusteredByDesc.KeyRange>allKeyRange, List<TypeInfo> keyDataTypes) {
    DistributionDesc.Builder builder = DistributionDesc.newBuilder();
    for (ClusteredByDesc.KeyRange keyRange : allKeyRange) {
      builder.addBoundary(convertKeyRangeToBoundary(keyRange, keyDataTypes));
    }
    return builder.build();
  }

  /**
   * Writes one key bound into a Constant. The global minimum and maximum sentinels are checked by
   * identity first, so they become infinity markers and never reach the casts. Otherwise the
   * column category picks both the Constant field and the Java class the value must have: BIGINT
   * expects a Long, so an Integer value there would throw ClassCastException.
   */
  private static Constant objectToConstantProto(Object value, TypeInfo type) {
    Constant.Builder builder = Constant.newBuilder();
    if (value == ClusteredByDesc.GLOBAL_MIN) {
      builder.setGlobalInfinity(Constant.Infinity.MIN);
    } else if (value == ClusteredByDesc.GLOBAL_MAX) {
      builder.setGlobalInfinity(Constant.Infinity.MAX);
    } else {
      switch (type.getCategory()) {
        case CHAR:
          builder.setChar((String) value);
          break;
        case VARCHAR:
          builder.setVarChar((String) value);
          break;
        case DECIMAL:
          builder.setDecimal(((BigDecimal) value).toPlainString());
          break;
        case INTERVAL_YEAR_MONTH:
          builder.setIntervalYearMonth((Integer) value);
          break;
        case STRING:
          builder.setString((String) value);
          break;
        case TINYINT:
          builder.setTinyInt((Integer) value);
          break;
        case SMALLINT:
          builder.setSmallInt((Integer) value);
          break;
        case INT:
          builder.setInt((Integer) value);
          break;
        case BIGINT:
          builder.setBigInt((Long) value);
          break;
        case FLOAT:
          builder.setFloat((Float) value);
          break;
        case DOUBLE:
          builder.setDouble((Double) value);
          break;
        case DATE: {
          // java.sql.Date, seconds... for it's 00:00:00
          long dateSeconds = ((Date) value).getTime() / 1000;
          builder.setDate(dateSeconds);
          break;
        }
        case DATETIME: {
          // java.util.Date milliseconds
          long dtMillis = ((Date) value).getTime();
          builder.setDatetime(dtMillis);
          break;
        }
        case TIMESTAMP: {
          // java.sql.Timestamp, for nanos
          Timestamp ts = (Timestamp) value;
          // Floor division keeps pre-epoch timestamps consistent with the never-negative nanos
          // from getNanos.
          long secs = ConvertUtils.seconds(ts);
          int nanos = ts.getNanos();
          builder.setTimestamp(ExpressionProtos.Timestamp.newBuilder().setSeconds(secs).setNanos(nanos));
          break;
        }
        case BOOLEAN:
          builder.setBool((Boolean) value);
          break;
        case BINARY:
          // A BINARY bound must already be a protobuf ByteString; it is stored without conversion.
          builder.setBinary((com.google.protobuf.ByteString) value);
          break;
        default:
          // Categories not listed, such as ARRAY, MAP, STRUCT or VOID, cannot serve as key bounds
          // here and throw.
          throw new UnsupportedOperationException("Unsupported type:" + type);
      }
    }
    return builder.build();
  }

  /**
   * Visitor that turns a compiler Type into a TypeInfo builder. Scalars map to a category, while
   * decimal, char and varchar also copy their precision, scale or length. Structs and instantiated
   * array and map types recurse through convertType(Type). Types that have no TypeInfo form
   * (AnyType, type parameters, bare generic definitions, ErrorType) assert and return null.
   */
  private static final TypeVisitor<TypeInfo.Builder, Void> TO_TYPE_INFO =
      new UdtTypeVisitor<TypeInfo.Builder, Void>() {
        @Override
        public TypeInfo.Builder visit(JavaClassType type, Void context) {
          // A Java class type has no TypeInfo category of its own and is described as BINARY.
          return TypeInfo.newBuilder().setCategory(Category.BINARY);
        }

        @Override
        public TypeInfo.Builder visit(IntegerType type, Void context) {
          Category category;
          // Integer types are compared by identity against the four singletons; any other instance
          // fails the assert and returns null.
          if (type == IntegerType.TINYINT) {
            category = Category.TINYINT;
          } else if (type == IntegerType.SMALLINT) {
            category = Category.SMALLINT;
          } else if (type == IntegerType.INT) {
            category = Category.INT;
          } else if (type == IntegerType.BIGINT) {
            category = Category.BIGINT;
          } else {
            assert false;
            return null;
          }
          return TypeInfo.newBuilder().setCategory(category);
        }

        @Override
        public TypeInfo.Builder visit(FloatingPointType type, Void context) {
          Category category;
          if (type == FloatingPointType.FLOAT) {
            category = Category.FLOAT;
          } else if (type == FloatingPointType.DOUBLE) {
            category = Category.DOUBLE;
          } else {
            assert false;
            return null;
          }
          return TypeInfo.newBuilder().setCategory(category);
        }

        @Override
        public TypeInfo.Builder visit(DecimalType type, Void context) {
          return TypeInfo.newBuilder()
              .setCategory(Category.DECIMAL)
              .setDecimalTypeInfo(TypeInfo.DecimalTypeInfo.newBuilder()
                  .setPrecision(type.getPrecision())
                  .setScale(type.getScale()));
        }

        @Override
        public TypeInfo.Builder visit(DateType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.DATE);
        }

        @Override
        public TypeInfo.Builder visit(DateTimeType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.DATETIME);
        }

        @Override
        public TypeInfo.Builder visit(TimestampType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.TIMESTAMP);
        }

        @Override
        public TypeInfo.Builder visit(IntervalYearMonthType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.INTERVAL_YEAR_MONTH);
        }

        @Override
        public TypeInfo.Builder visit(IntervalDayTimeType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.INTERVAL_DAY_TIME);
        }

        @Override
        public TypeInfo.Builder visit(StringType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.STRING);
        }

        @Override
        public TypeInfo.Builder visit(CharType type, Void context) {
          return TypeInfo.newBuilder()
              .setCategory(Category.CHAR)
              .setCharTypeInfo(TypeInfo.CharTypeInfo.newBuilder()
                  .setLength(type.getLength()));
        }

        @Override
        public TypeInfo.Builder visit(VarCharType type, Void context) {
          return TypeInfo.newBuilder()
              .setCategory(Category.VARCHAR)
              .setVarCharTypeInfo(TypeInfo.VarCharTypeInfo.newBuilder()
                  .setLength(type.getLength()));
        }

        @Override
        public TypeInfo.Builder visit(BooleanType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.BOOLEAN);
        }

        @Override
        public TypeInfo.Builder visit(BinaryType type, Void context) {
          return TypeInfo.newBuilder().setCategory(Category.BINARY);
        }

        @Override
        public TypeInfo.Builder visit(VoidType type, Void context) {
          // A void type is described as STRING, so converting it back through
          // convertType(TypeInfo) yields the STRING primitive.
          return TypeInfo.newBuilder().setCategory(Category.STRING);
        }

        @Override
        public TypeInfo.Builder visit(AnyType type, Void context) {
          assert false;
          return null;
        }

        @Override
        public TypeInfo.Builder visit(SimpleStructType type, Void context) {
          StructTypeInfo.Builder sb = StructTypeInfo.newBuilder();
          // Fields are read by index, so the struct's field order is kept in the TypeInfo.
          for (int i = 0; i < type.getFieldCount(); i++) {
            String fieldName = type.getFieldName(i);
            Type fieldType = type.getFieldType(i);
            sb.addFields(StructTypeInfo.Field.newBuilder()
                .setName(fieldName)
                .setType(ConvertUtils.convertType(fieldType)));
          }
          return TypeInfo.newBuilder().setCategory(Category.STRUCT).setStructTypeInfo(sb);
        }

        @Override
        public TypeInfo.Builder visit(TypeParameter type, Void context) {
          assert false;
          return null;
        }

        @Override
        public TypeInfo.Builder visit(BuiltInArrayTypeDefinition type, Void context) {
          assert false;
          return null;
        }

        @Override
        public TypeInfo.Builder visit(BuiltInMapTypeDefinition type, Void context) {
          assert false;
          return null;
        }

        @Override
        public TypeInfo.Builder visit(InstantiatedGenericType type, Void context) {
          // The exact class of the generic definition is compared, not instanceof, so a subclass
          // of the built-in map or array definition reaches the null return. Map takes type
          // arguments 0 and 1 as key and value; array takes argument 0 as the element.
          if (type.getGenericTypeDefinition().getClass() == BuiltInMapTypeDefinition.class) {
            TypeInfo.Builder keyType = ConvertUtils.convertType(type.getTypeArguments().get(0));
            TypeInfo.Builder valueType = ConvertUtils.convertType(type.getTypeArguments().get(1));
            return TypeInfo.newBuilder()
                .setCategory(Category.MAP)
                .setMapTypeInfo(TypeInfo.MapTypeInfo.newBuilder()
                    .setKeyType(keyType).setValueType(valueType));
          } else if (type.getGenericTypeDefinition().getClass() ==
              BuiltInArrayTypeDefinition.class) {
            return TypeInfo.newBuilder()
                .setCategory(Category.ARRAY)
                .setArrayTypeInfo(
                    TypeInfo.ArrayTypeInfo.newBuilder()
                        .setElementType(ConvertUtils.convertType(
                            type.getTypeArguments().get(0))));
          }
          return null;
        }

        @Override
        public TypeInfo.Builder visit(ErrorType type, Void context) {
          assert false;
          return null;
        }
      };

  /**
   * Converts to a builder so the single lotType implementation below serves both forms.
   */
  public static TypesProtos.Type lotType(TypeInfo typeInfo) {
    return lotType(typeInfo.toBuilder());
  }

  /**
   * Collapses a TypeInfo into the flat enum. Arrays and maps build the enum name from their parts'
   * names and look it up: ARRAY<DOUBLE> gives "Array" + "Double" = ArrayDouble, and MAP<STRING,
   * BIGINT> gives "MapStringInteger". Scalars collapse into a few buckets, so precision, length
   * and integer width are lost.
   */
  public static TypesProtos.Type lotType(TypeInfo.Builder typeInfo) {
    String typeName;
    switch (typeInfo.getCategory()) {
      case ARRAY:
        typeName = "Array" + lotType(typeInfo.getArrayTypeInfo().getElementType()).toString();
        // A built name with no matching enum constant makes valueOf throw
        // IllegalArgumentException, and the method returns ArrayInteger instead.
        try{
          return TypesProtos.Type.valueOf(typeName);
        }catch (IllegalArgumentException iae){
          return TypesProtos.Type.ArrayInteger;
        }
      case MAP:
        typeName = "Map" + lotType(typeInfo.getMapTypeInfo().getKeyType()).toString() +
            lotType(typeInfo.getMapTypeInfo().getValueType()).toString();
        // Same lookup for maps; an unknown key/value combination falls back to MapIntegerInteger.
        try{
          return TypesProtos.Type.valueOf(typeName);
        }catch (IllegalArgumentException e){
          return TypesProtos.Type.MapIntegerInteger;
        }
      case CHAR:
      case VARCHAR:
      case STRING:
        return TypesProtos.Type.String;
      case BINARY:
        // 对应ByteString类型
        return TypesProtos.Type.String;
      case DECIMAL:
        return TypesProtos.Type.Decimal;
      case STRUCT:
        return TypesProtos.Type.String; // STRUCT Type传String给服务端
      case INTERVAL_YEAR_MONTH:
      case INTERVAL_DAY_TIME:
        // Both interval kinds are carried as Integer in the flat enum.
        return TypesProtos.Type.Integer;
      case TINYINT:
      case SMALLINT:
      case INT:
      case BIGINT:
        return TypesProtos.Type.Integer;
      case FLOAT:
      case DOUBLE:
        return TypesProtos.Type.Double;
      case DATE:
      case DATETIME:
      case TIMESTAMP:
        // DATE, DATETIME and TIMESTAMP share Datetime, so the flat enum cannot tell them apart.
        return TypesProtos.Type.Datetime;
      case BOOLEAN:
        return TypesProtos.Type.Bool;
      case VOID:
        return TypesProtos.Type.String;
      default:
        assert false;
        break;
    }
    return null;
  }

  /**
   * Runs the TO_TYPE_INFO visitor. A null result is caught only when assertions are enabled;
   * otherwise null is returned to the caller.
   */
  public static TypeInfo.Builder convertType(Type type) {
    TypeInfo.Builder typeInfo = type.accept(TO_TYPE_INFO, null);
    assert typeInfo != null;
    return typeInfo;
  }

  /**
   * Inverse of TO_TYPE_INFO: arrays and maps are instantiated from the built-in generic
   * definitions with recursively converted arguments, char and varchar keep their length, decimal
   * its precision and scale, and scalar categories return shared PrimitiveTypes constants. The
   * TypeInfo nullable flag is not read. VOID and any other unlisted category throw, although the
   * visitor only produces STRING for a void type.
   */
  public static Type convertType(TypeInfo ti) {
    switch (ti.getCategory()) {
      case ARRAY:
        ArrayTypeInfo ati = ti.getArrayTypeInfo();
        return BuiltInArrayTypeDefinition.getInstance().instantiate(convertType(ati.getElementType()));
      case MAP:
        MapTypeInfo mti = ti.getMapTypeInfo();
        return BuiltInMapTypeDefinition.getInstance().instantiate(
            convertType(mti.getKeyType()), convertType(mti.getValueType())
        );
      case CHAR:
        CharTypeInfo cti = ti.getCharTypeInfo();
        return new CharType(cti.getLength());
      case VARCHAR:
        VarCharTypeInfo vti = ti.getVarCharTypeInfo();
        return new VarCharType(vti.getLength());
      case DECIMAL:
        DecimalTypeInfo dti = ti.getDecimalTypeInfo();
        return DecimalType.create((int) dti.getPrecision(), (int) dti.getScale());
      case STRUCT:
        StructTypeInfo sti = ti.getStructTypeInfo();
        List<String> fieldNames = new ArrayList<>(sti.getFieldsCount());
        List<Type> fieldTypes = new ArrayList<>(sti.getFieldsCount());
        for (StructTypeInfo.Field field : sti.getFieldsList()) {
          fieldNames.add(field.getName());
          // Field types are converted recursively in order, so names and types stay aligned by
          // index.
          fieldTypes.add(convertType(field.getType()));
        }
        return new SimpleStructType(fieldNames, fieldTypes);
      case INTERVAL_YEAR_MONTH:
        return PrimitiveTypes.INTERVAL_YEAR_MONTH;
      case INTERVAL_DAY_TIME:
        return PrimitiveTypes.INTERVAL_DAY_TIME;
      case STRING:
        return PrimitiveTypes.STRING;
      case TINYINT:
        return PrimitiveTypes.TINYINT;
      case SMALLINT:
        return PrimitiveTypes.SMALLINT;
      case INT:
        return PrimitiveTypes.INT;
      case BIGINT:
        return PrimitiveTypes.BIGINT;
      case FLOAT:
        return PrimitiveTypes.FLOAT;
      case DOUBLE:
        return PrimitiveTypes.DOUBLE;
      case DATE:
        return PrimitiveTypes.DATE;
      case DATETIME:
        return PrimitiveTypes.DATETIME;
      case TIMESTAMP:
        return PrimitiveTypes.TIMESTAMP;
      case BOOLEAN:
        return PrimitiveTypes.BOOLEAN;
      case BINARY:
        return PrimitiveTypes.BINARY;
      default:
        throw new RuntimeException("Unknown built-in type " + ti.getCategory());
    }
  }

  /**
   * Chooses the Java class used to hold values of a Calcite type at runtime. A JavaType reports
   * its own class and ANY becomes Object; everything else goes through the TypeUtil entry's
   * category, which uses name, precision and scale. Scalars map to boxed classes, and arrays, maps
   * and structs to List, Map and Struct.
   */
  public static Class<?> convertToJavaClass(RelDataType type) {
    if (type instanceof JavaType) {
      return ((JavaType) type).getJavaClass();
    }

    SqlTypeName sqlTypeName = type.getSqlTypeName();
    if (sqlTypeName == SqlTypeName.ANY) {
      return Object.class;
    }

    int precision = type.getPrecision();
    int scale = type.getScale();
    // Unlike convertType2 there is no string pre-check here, so the STRING or VARCHAR outcome
    // depends only on what TypeUtil returns for this name, precision and scale.
    Entry e = TypeUtil.getType(sqlTypeName, precision, scale);
    if (e == null) {
      throw new UnsupportedOperationException("Unsupported type:" + type);
    }
    switch (e.getProtoCategory()) {
      case ARRAY:
        return List.class;
      case MAP:
        return Map.class;
      case CHAR:
        return com.aliyun.odps.data.Char.class;
      case VARCHAR:
        return com.aliyun.odps.data.Varchar.class;
      case DECIMAL:
        return BigDecimal.class;
      case STRUCT:
        return com.aliyun.odps.data.Struct.class;
      case INTERVAL_YEAR_MONTH:
        return com.aliyun.odps.data.IntervalYearMonth.class;
      case INTERVAL_DAY_TIME:
        return com.aliyun.odps.data.IntervalDayTime.class;
      case STRING:
        return String.class;
      case TINYINT:
        return Byte.class;
      case SMALLINT:
        return Short.class;
      case INT:
        return Integer.class;
      case BIGINT:
        return Long.class;
      case FLOAT:
        return Float.class;
      case DOUBLE:
        return Double.class;
      case DATE:
        // DATE uses java.sql.Date while DATETIME uses java.util.Date, keeping the two categories
        // distinct at runtime even though lotType merges them.
        return java.sql.Date.class;
      case DATETIME:
        return Date.class;
      case TIMESTAMP:
        return Timestamp.class;
      case BOOLEAN:
        return Boolean.class;
      case BINARY:
        return Binary.class;
      default:
        // Categories outside the list, such as VOID, have no Java class here and throw.
        throw new RuntimeException("Unknown built-in type " + e.getProtoCategory());
    }
  }
}
