/*
 * Converts the compiler's Type objects into protobuf TypeInfo builders and coarse TypesProtos.Type
 * values, and encodes Literal nodes as protobuf Constant builders. The flow for types is Type,
 * then the toTypeInfo visitor via typeInfo, then the category switch in lotType. Nested array, map
 * and struct types recurse back through typeInfo. The only per-instance state is the
 * legacy-decimal flag, which initialize copies from a FunctionExecutionContext and the decimal
 * case of toTypeInfo reads. initialize must therefore run before decimals are converted, or they
 * keep their declared precision and scale. The static maps pair upper-case function names with
 * other names, and subclasses inherit these helpers while walking the tree as a TreeScanner.
 */
package com.aliyun.odps.compiler;

import alsario.odps.ExpressionProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.TypesProtos;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInDateTimeFunctionProvider;
import com.aliyun.odps.compiler.operator.OperatorTypeMapper;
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
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TimestampType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.type.TypeVisitor;
import com.aliyun.odps.compiler.type.UdtTypeVisitor;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.compiler.type.VoidType;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.google.protobuf.ByteString;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class AbstractLotExpressionBuilder<R, P> extends TreeScanner<R, P>
        implements FunctionExecutionContextInsider {
    /**
     * Maps an alternate upper-case function name to another upper-case name, for example "NVL" to
     * "COALESCE" and "POWER" to "POW"; lookups match only when the key is upper-case.
     */
    protected static final Map<String, String> functionAliases;
    /**
     * Maps four upper-case function names to fully qualified UDF class names.
     */
    protected static final Map<String, String> functionForceNotRequireBuiltIn;

    static {
        // Filled once, when the class is loaded; after that the static block does not write to
        // either map again.
        functionAliases = new HashMap<>();
        functionAliases.put("RANDOM", "RAND");
        functionAliases.put("SUBSTRING", "SUBSTR");
        functionAliases.put("UPPER", "TOUPPER");
        functionAliases.put("LOWER", "TOLOWER");
        functionAliases.put("NEGATIVE", "NEG");
        functionAliases.put("POWER", "POW");
        functionAliases.put("NVL", "COALESCE");

        functionForceNotRequireBuiltIn = new HashMap<>();
        functionForceNotRequireBuiltIn.put("SEGMENT", "com.aliyun.odps.udf.UDFSegment");
        functionForceNotRequireBuiltIn.put("UDF_NORMALIZE", "com.aliyun.odps.udf.UDFNormalize");
        functionForceNotRequireBuiltIn.put("UNIFORM", "com.aliyun.odps.udf.UDFUniform");
        functionForceNotRequireBuiltIn.put("SYNONYM", "com.aliyun.odps.udf.UDFSynonym");
    }

    /**
     * Stays false until initialize copies the flag from the context, so before that, decimals keep
     * their declared precision and scale.
     */
    private boolean useLegacyDecimal;

    /**
     * Builds the full TypeInfo and then collapses its category; for example IntegerType.SMALLINT
     * becomes category SMALLINT and then Integer.
     */
    TypesProtos.Type lotType(Type type) {
        return lotType(typeInfo(type));
    }

    /**
     * toBuilder gives a builder form of the message so that the switch overload below can run on
     * it.
     */
    static TypesProtos.Type lotType(TypeInfoProtos.TypeInfo typeInfo) {
        return lotType(typeInfo.toBuilder());
    }

    /**
     * Collapses categories into fewer coarse types: every integer width and both interval kinds
     * become Integer, FLOAT and DOUBLE become Double, all text and BINARY become String, and DATE,
     * DATETIME and TIMESTAMP become Datetime.
     */
    static TypesProtos.Type lotType(TypeInfoProtos.TypeInfo.Builder typeInfo) {
        switch (typeInfo.getCategory()) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return TypesProtos.Type.Integer;
            case FLOAT:
            case DOUBLE:
                return TypesProtos.Type.Double;
            case DECIMAL:
                return TypesProtos.Type.Decimal;
            case BOOLEAN:
                return TypesProtos.Type.Bool;
            case CHAR:
            case VARCHAR:
            case STRING:
            case BINARY:
                return TypesProtos.Type.String;
            case DATE:
            case DATETIME:
            case TIMESTAMP:
                return TypesProtos.Type.Datetime;
            // Intervals are Integer here, which matches fromLiteral writing total months or total
            // seconds into the generic integer field.
            case INTERVAL_DAY_TIME:
            case INTERVAL_YEAR_MONTH:
                return TypesProtos.Type.Integer;
            case ARRAY:
                // The name is "Array" plus the element's coarse type name, so ARRAY<BIGINT> gives
                // "ArrayInteger". If no enum constant has that name, valueOf throws
                // IllegalArgumentException and the fallback below is returned.
                final String typeName = "Array" + lotType(typeInfo.getArrayTypeInfo().getElementType()).toString();
                try {
                    return TypesProtos.Type.valueOf(typeName);
                } catch (IllegalArgumentException iae) {
                    return TypesProtos.Type.ArrayInteger;
                }
            case MAP:
                // The name is "Map" plus the key and value names, so MAP<STRING,DOUBLE> gives
                // "MapStringDouble". Any name without a matching constant falls back to
                // MapIntegerInteger.
                final String mapTypeName = "Map" + lotType(typeInfo.getMapTypeInfo().getKeyType()).toString()
                    + lotType(typeInfo.getMapTypeInfo().getValueType()).toString();
                try {
                    return TypesProtos.Type.valueOf(mapTypeName);
                } catch (IllegalArgumentException e) {
                    return TypesProtos.Type.MapIntegerInteger;
                }
            // STRUCT and VOID both collapse to String.
            case STRUCT:
                return TypesProtos.Type.String;
            case VOID:
                return TypesProtos.Type.String;
            default:
                // Categories not listed above trip the assertion; with assertions disabled the
                // method returns null.
                assert(false);
                return null;
        }
    }

    /**
     * An instance field rather than a static one, because the decimal case reads useLegacyDecimal.
     * Each visit starts from TypeInfo.newBuilder(), so every call hands back its own builder.
     */
    private final TypeVisitor<TypeInfoProtos.TypeInfo.Builder, Void> toTypeInfo =
        new UdtTypeVisitor<TypeInfoProtos.TypeInfo.Builder, Void>() {
            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(JavaClassType t, Void aVoid) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo.Category
                    .BINARY);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(IntegerType t, Void o) {
                // The match is by identity against the four IntegerType singletons. Any other
                // instance falls to VOID and fails the assertion.
                TypeInfoProtos.TypeInfo.Category category;
                if (t == IntegerType.TINYINT) {
                    category = TypeInfoProtos.TypeInfo.Category.TINYINT;
                } else if (t == IntegerType.SMALLINT) {
                    category = TypeInfoProtos.TypeInfo.Category.SMALLINT;
                } else if (t == IntegerType.INT) {
                    category = TypeInfoProtos.TypeInfo.Category.INT;
                } else if (t == IntegerType.BIGINT) {
                    category = TypeInfoProtos.TypeInfo.Category.BIGINT;
                } else {
                    category = TypeInfoProtos.TypeInfo.Category.VOID;
                    assert (false);
                }
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(category);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(FloatingPointType t, Void o) {
                // FLOAT and DOUBLE are matched by identity in the same way, and anything else
                // becomes VOID.
                TypeInfoProtos.TypeInfo.Category category;
                if (t == FloatingPointType.FLOAT) {
                    category = TypeInfoProtos.TypeInfo.Category.FLOAT;
                } else if (t == FloatingPointType.DOUBLE) {
                    category = TypeInfoProtos.TypeInfo.Category.DOUBLE;
                } else {
                    category = TypeInfoProtos.TypeInfo.Category.VOID;
                    assert (false);
                }
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(category);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(DecimalType t, Void o) {
                // In legacy-decimal mode every decimal is emitted with the legacy precision and
                // scale instead of the declared ones.
                if (useLegacyDecimal) {
                    t = DecimalType.DECIMAL_LEGACY;
                }
                // Precision and scale are copied into DecimalTypeInfo; if legacy mode replaced t
                // above, they come from DECIMAL_LEGACY.
                int precision = t.getPrecision();
                int scale = t.getScale();

                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos
                    .TypeInfo.Category.DECIMAL).setDecimalTypeInfo(TypeInfoProtos.TypeInfo.DecimalTypeInfo
                    .newBuilder().setPrecision(precision).setScale(scale));
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(DateType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.DATE);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(DateTimeType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.DATETIME);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(TimestampType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.TIMESTAMP);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(IntervalYearMonthType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.INTERVAL_YEAR_MONTH);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(IntervalDayTimeType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.INTERVAL_DAY_TIME);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(StringType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.STRING);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(CharType t, Void o) {
                // CHAR and VARCHAR carry their declared length in their own sub-message. STRING
                // has no length.
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.CHAR).setCharTypeInfo(TypeInfoProtos.TypeInfo.CharTypeInfo
                    .newBuilder().setLength(t.getLength()));
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(VarCharType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.VARCHAR).setVarCharTypeInfo(TypeInfoProtos.TypeInfo.VarCharTypeInfo
                    .newBuilder().setLength(t.getLength()));
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(BooleanType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.BOOLEAN);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(BinaryType t, Void o) {
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.BINARY);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(VoidType t, Void o) {
                // VoidType is emitted as the STRING category, which lotType then turns into
                // String.
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.STRING);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(AnyType t, Void o) {
                // AnyType, TypeParameter, the bare array and map definitions, and ErrorType have
                // no TypeInfo form here. Each one asserts and returns null, and typeInfo's own
                // assertion also rejects that null.
                assert (false);
                return null;
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(SimpleStructType t, Void o) {
                // Fields are added in index order, and each field type is converted through
                // typeInfo, so nested structs, maps and arrays are handled recursively.
                TypeInfoProtos.TypeInfo.StructTypeInfo.Builder sb = TypeInfoProtos.TypeInfo
                    .StructTypeInfo.newBuilder();
                for (int i = 0; i < t.getFieldCount(); i++) {
                    String fieldName = t.getFieldName(i);
                    Type fieldType = t.getFieldType(i);
                    sb.addFields(TypeInfoProtos.TypeInfo.StructTypeInfo.Field.newBuilder()
                        .setName(fieldName).setType(typeInfo(fieldType)));
                }
                return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                    .Category.STRUCT).setStructTypeInfo(sb);
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(TypeParameter t, Void o) {
                assert (false);
                return null;
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(BuiltInArrayTypeDefinition t, Void o) {
                assert (false);
                return null;
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(BuiltInMapTypeDefinition t, Void o) {
                assert (false);
                return null;
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(InstantiatedGenericType t, Void o) {
                // The definitions are compared by exact class with getClass(), so a subclass of
                // either definition matches neither branch and gets null. For a map, type argument
                // 0 is the key and argument 1 is the value.
                if (t.getGenericTypeDefinition().getClass() == BuiltInMapTypeDefinition.class) {
                    TypeInfoProtos.TypeInfo.Builder keyType = typeInfo(t.getTypeArguments().get(0));
                    TypeInfoProtos.TypeInfo.Builder valueType = typeInfo(t.getTypeArguments().get(1));
                    return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                        .Category.MAP).setMapTypeInfo(TypeInfoProtos.TypeInfo.MapTypeInfo.newBuilder()
                        .setKeyType(keyType).setValueType(valueType));
                } else if (t.getGenericTypeDefinition().getClass() == BuiltInArrayTypeDefinition.class) {
                    // For an array, type argument 0 is the element type.
                    return TypeInfoProtos.TypeInfo.newBuilder().setCategory(TypeInfoProtos.TypeInfo
                        .Category.ARRAY).setArrayTypeInfo(TypeInfoProtos.TypeInfo.ArrayTypeInfo
                        .newBuilder().setElementType(typeInfo(t.getTypeArguments().get(0))));
                }
                return null;
            }

            @Override
            public TypeInfoProtos.TypeInfo.Builder visit(ErrorType t, Void o) {
                assert(false);
                return null;
            }
        };

    TypeInfoProtos.TypeInfo.Builder typeInfo(Type type) {
        // Dispatches on the type's concrete class through accept. With assertions enabled, any
        // unsupported type fails here.
        TypeInfoProtos.TypeInfo.Builder typeInfo = type.accept(toTypeInfo, null);
        assert (typeInfo != null);
        return typeInfo;
    }

    /**
     * Derives the cast name from the TypeInfo category, so a JavaClassType gives "TOBINARY" and a
     * VoidType gives "TOSTRING".
     */
    String getCastFunctionName(Type type) {
        return getCastFunctionName(typeInfo(type));
    }

    static String getCastFunctionName(TypeInfoProtos.TypeInfo.Builder type) {
        // Prefixes "TO" to the enum constant's name; for example DECIMAL gives "TODECIMAL" and
        // VARCHAR gives "TOVARCHAR".
        return "TO" + type.getCategory().toString();
    }

    /**
     * Fills one Constant builder according to the literal's type. The type attached through
     * TreeExt is used first, and t.type() only when TreeExt has none.
     */
    static ExpressionProtos.Constant.Builder fromLiteral(Literal t) {
        final ExpressionProtos.Constant.Builder b = ExpressionProtos.Constant.newBuilder();
        final Object value = t.value();
        Type type = TreeExt.type(t);
        if (type == null) {
            type = t.type();
        }
        // The visitor writes into the builder b that is passed in. Its return value is ignored,
        // because b is returned below whatever the case returned.
        type.accept(new TypeVisitor<ExpressionProtos.Constant.Builder,
                ExpressionProtos.Constant.Builder>() {
            @Override
            public ExpressionProtos.Constant.Builder visit(IntegerType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // The width-specific field gets the value narrowed with byteValue, shortValue or
                // intValue. The generic integer field always gets longValue, so a SMALLINT 7 sets
                // both smallInt and integer to 7.
                Number n = (Number) value;
                if (t == IntegerType.TINYINT) {
                    b.setTinyInt(n.byteValue());
                } else if (t == IntegerType.SMALLINT) {
                    b.setSmallInt(n.shortValue());
                } else if (t == IntegerType.INT) {
                    b.setInt(n.intValue());
                } else if (t == IntegerType.BIGINT) {
                    b.setBigInt(n.longValue());
                } else {
                    assert (false);
                }
                b.setInteger(n.longValue());
                return b;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(FloatingPointType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // FLOAT also sets the float field. The double field is set for both kinds, so code
                // reading only double sees every floating literal.
                Number n = (Number) value;
                if (t == FloatingPointType.FLOAT) {
                    b.setFloat(n.floatValue());
                } else if (t == FloatingPointType.DOUBLE) {
                    b.setDouble(n.doubleValue());
                } else {
                    assert (false);
                }
                b.setDouble(n.doubleValue());
                return b;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(DecimalType t,
                                                           ExpressionProtos.Constant.Builder b) {
                return b.setDecimal(value.toString());
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(DateType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // The datetime field gets milliseconds, and the date field gets whole seconds by
                // integer division. For example, 86400000 ms gives date 86400, and -1500 ms gives
                // -1 because Java division truncates toward zero.
                Date date = (Date)value;
                long time = date.getTime();
                b.setDatetime(time);
                return b.setDate(time / 1000);
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(DateTimeType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // The cast is to java.util.Date, so java.sql subclasses such as Timestamp also
                // pass.
                return b.setDatetime(((java.util.Date)value).getTime());
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(TimestampType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // Three values are written: datetime gets epoch milliseconds, seconds come from
                // the date-time provider's helper, and nanos hold the full fractional second from
                // getNanos.
                Timestamp timestamp = (Timestamp) value;
                b.setDatetime(timestamp.getTime());
                long seconds = BuiltInDateTimeFunctionProvider.seconds(timestamp);
                int nanos = timestamp.getNanos();
                return b.setTimestamp(ExpressionProtos.Timestamp.newBuilder()
                    .setSeconds(seconds)
                    .setNanos(nanos));
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(IntervalYearMonthType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // Total months go into both the generic integer field and the intervalYearMonth
                // field.
                int totalMonths = ((IntervalYearMonth) value).getTotalMonths();
                b.setInteger(totalMonths);
                return b.setIntervalYearMonth(totalMonths);
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(IntervalDayTimeType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // The generic integer field gets only whole seconds, so the nanosecond part is
                // kept only in the structured IntervalDayTime field.
                IntervalDayTime intervalDayTime = (IntervalDayTime) value;
                b.setInteger(intervalDayTime.getTotalSeconds());
                return b.setIntervalDayTime(ExpressionProtos.IntervalDayTime.newBuilder()
                    .setSeconds(intervalDayTime.getTotalSeconds())
                    .setNanos(intervalDayTime.getNanos()));
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(StringType t,
                                                           ExpressionProtos.Constant.Builder b) {
                return b.setString(value.toString());
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(CharType t,
                                                           ExpressionProtos.Constant.Builder b) {
                return b.setChar(value.toString());
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(VarCharType t,
                                                           ExpressionProtos.Constant.Builder b) {
                return b.setVarChar(value.toString());
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(BooleanType t,
                                                           ExpressionProtos.Constant.Builder b) {
                return b.setBool((Boolean)value);
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(BinaryType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // ByteString.copyFrom copies the array, so later changes to the literal's byte[]
                // do not reach the constant.
                return b.setBinary(ByteString.copyFrom((byte[])value));
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(VoidType t,
                                                           ExpressionProtos.Constant.Builder b) {
                // Void, Any, type parameters, generic types and error types assert. With
                // assertions off, b is still returned with no value set.
                assert (false);
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(AnyType t,
                                                           ExpressionProtos.Constant.Builder b) {
                assert (false);
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(SimpleStructType t,
                                                           ExpressionProtos.Constant.Builder builder) {
                // A struct literal returns null without asserting, so fromLiteral hands back b
                // with no value field set.
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(TypeParameter t,
                                                           ExpressionProtos.Constant.Builder v) {
                assert (false);
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(BuiltInArrayTypeDefinition t,
                                                           ExpressionProtos.Constant.Builder v) {
                assert (false);
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(BuiltInMapTypeDefinition t,
                                                           ExpressionProtos.Constant.Builder v) {
                assert (false);
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(InstantiatedGenericType t,
                                                           ExpressionProtos.Constant.Builder b) {
                assert (false);
                return null;
            }

            @Override
            public ExpressionProtos.Constant.Builder visit(ErrorType t,
                                                           ExpressionProtos.Constant.Builder b) {
                assert (false);
                return null;
            }
        }, b);
        return b;
    }

    static String op2LotFunctionName(Operator op) {
        // Looks up the name by the operator's type alone, through OperatorTypeMapper.
        return OperatorTypeMapper.op2LotFunctionName(op.type());
    }

    @Override
    public void initialize(FunctionExecutionContext context) {
        // Copies only the legacy-decimal flag. This call must come before any decimal type goes
        // through typeInfo for the flag to have any effect.
        useLegacyDecimal = context.usingLegacyDecimal();
    }
}
