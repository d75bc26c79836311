/*
 * Maps a compiler type to the Java class that holds its values, as a visitor whose Boolean
 * argument chooses between the plain value class and the matching Writable class. Scalar, date,
 * time and interval types each choose one of the two. Generic instantiations defer to their
 * definition, and Java class types return their reflected class. Void, any, error and Java class
 * types ignore the flag, and type parameters map to null.
 */
package com.aliyun.odps.compiler.type;

import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.SimpleStruct;
import com.aliyun.odps.data.Varchar;
import com.aliyun.odps.io.ArrayWritable;
import com.aliyun.odps.io.BigDecimalWritable;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.ByteWritable;
import com.aliyun.odps.io.BytesWritable;
import com.aliyun.odps.io.CharWritable;
import com.aliyun.odps.io.DateWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.FloatWritable;
import com.aliyun.odps.io.IntWritable;
import com.aliyun.odps.io.IntervalDayTimeWritable;
import com.aliyun.odps.io.IntervalYearMonthWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.ShortWritable;
import com.aliyun.odps.io.StructWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.TimestampWritable;
import com.aliyun.odps.io.VarcharWritable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class Type2Java implements UdtTypeVisitor<Class<?>, Boolean> {
  /**
   * Defaults to plain value classes rather than Writable ones.
   */
  public static Class<?> javaType(Type type) {
    return javaType(type, false);
  }

  public static Class<?> javaType(Type type, boolean isWritable) {
    // A new visitor for each call; it holds no fields, so nothing is shared between calls.
    return type.accept(new Type2Java(), isWritable);
  }

  @Override
  public Class<?> visit(IntegerType t, Boolean isWritable) {
    // Chooses by bit width, mapping 8, 16, 32 and 64 to the byte, short, int and long classes. Any
    // other width fails the assertion when assertions are on and otherwise returns null.
    switch (t.getBitCount()) {
      case 8:
        return isWritable ? ByteWritable.class : Byte.class;
      case 16:
        return isWritable ? ShortWritable.class : Short.class;
      case 32:
        return isWritable ? IntWritable.class : Integer.class;
      case 64:
        return isWritable ? LongWritable.class : Long.class;
    }
    assert false;
    return null;
  }

  @Override
  public Class<?> visit(FloatingPointType t, Boolean isWritable) {
    // Compared by identity with the two constants, so only those instances match; anything else
    // returns null once any enabled assertion has passed.
    if (t == FloatingPointType.FLOAT) {
      return isWritable ? FloatWritable.class : Float.class;
    } else if (t == FloatingPointType.DOUBLE) {
      return isWritable ? DoubleWritable.class : Double.class;
    } else {
      assert false;
    }
    return null;
  }

  @Override
  public Class<?> visit(DecimalType t, Boolean isWritable) {
    return isWritable ? BigDecimalWritable.class : BigDecimal.class;
  }

  @Override
  public Class<?> visit(StringType t, Boolean isWritable) {
    return isWritable ? Text.class : String.class;
  }

  @Override
  public Class<?> visit(CharType t, Boolean isWritable) {
    return isWritable ? CharWritable.class : Char.class;
  }

  @Override
  public Class<?> visit(VarCharType t, Boolean isWritable) {
    return isWritable ? VarcharWritable.class : Varchar.class;
  }

  @Override
  public Class<?> visit(BooleanType t, Boolean isWritable) {
    return isWritable ? BooleanWritable.class : Boolean.class;
  }

  @Override
  public Class<?> visit(BinaryType t, Boolean isWritable) {
    return isWritable ? BytesWritable.class : Binary.class;
  }

  @Override
  public Class<?> visit(VoidType t, Boolean isWritable) {
    // Void and any map to Void and Object whatever the flag says.
    return Void.class;
  }

  @Override
  public Class<?> visit(AnyType t, Boolean isWritable) {
    return Object.class;
  }

  @Override
  public Class<?> visit(SimpleStructType t, Boolean isWritable) {
    // Every plain struct maps to one class per mode, whatever its field names and types.
    return isWritable ? StructWritable.class : SimpleStruct.class;
  }

  @Override
  public Class<?> visit(DateType t, Boolean isWritable) {
    return isWritable ? DateWritable.class : Date.class;
  }

  @Override
  public Class<?> visit(DateTimeType t, Boolean isWritable) {
    // DateTime maps to java.util.Date, while DateType maps to java.sql.Date.
    return isWritable ? DatetimeWritable.class : java.util.Date.class;
  }

  @Override
  public Class<?> visit(TimestampType t, Boolean isWritable) {
    return isWritable ? TimestampWritable.class : Timestamp.class;
  }

  @Override
  public Class<?> visit(IntervalYearMonthType t, Boolean isWritable) {
    return isWritable ? IntervalYearMonthWritable.class : IntervalYearMonth.class;
  }

  @Override
  public Class<?> visit(IntervalDayTimeType t, Boolean isWritable) {
    return isWritable ? IntervalDayTimeWritable.class : IntervalDayTime.class;
  }

  @Override
  public Class<?> visit(TypeParameter t, Boolean isWritable) {
    // Type parameters have no concrete class, so callers receive null in either mode.
    return null;
  }

  @Override
  public Class<?> visit(BuiltInArrayTypeDefinition t, Boolean isWritable) {
    // Plain builtin arrays and maps use whatever class their definition reports.
    return isWritable ? ArrayWritable.class : BuiltInArrayTypeDefinition.javaType();
  }

  @Override
  public Class<?> visit(BuiltInMapTypeDefinition t, Boolean isWritable) {
    return isWritable ? MapWritable.class : BuiltInMapTypeDefinition.javaType();
  }

  @Override
  public Class<?> visit(InstantiatedGenericType t, Boolean isWritable) {
    // Uses the class of the generic definition, so two instantiations of one definition with
    // different arguments map to the same class.
    return t.getGenericTypeDefinition().accept(this, isWritable);
  }

  @Override
  public Class<?> visit(ErrorType t, Boolean isWritable) {
    // Error types return the ErrorType class itself rather than null.
    return ErrorType.class;
  }

  @Override
  public Class<?> visit(JavaClassType t, Boolean isWritable) {
    // Java class types, wrappers included, return their reflected class whatever the flag says.
    return t.getJavaClassObject();
  }
}
