/*
 * Calcite type factory whose struct types are OdpsRelRecordType, a record type that carries its
 * own nullability and a digest naming the struct kind, field types and names. The default charset
 * is a Charset named UTF16 with null coders. Nullability flips for non-struct types go through a
 * small soft-valued cache. The other two createStructType overloads call the kind-aware one, and
 * results are canonized so that equal types share one instance.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.lot.cbo.rel.OdpsRelDataTypeSystemImpl;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.AbstractList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.rel.type.RelRecordType;
import org.apache.calcite.rel.type.StructKind;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;

public class OdpsRelDataTypeFactory extends SqlTypeFactoryImpl {
  /**
   * Nullability comes from a constructor flag; computeDigest runs after the flag is set, so the
   * digest's NOT NULL marker matches it.
   */
  static class OdpsRelRecordType extends RelRecordType {
    boolean nullable;

    public OdpsRelRecordType(StructKind kind, List<RelDataTypeField> list, boolean nullable) {
      super(kind, list);
      this.nullable = nullable;
      computeDigest();
    }

    public OdpsRelRecordType(List<RelDataTypeField> list, boolean nullable) {
      super(list);
      this.nullable = nullable;
      computeDigest();
    }

    @Override
    public boolean isNullable() {
      return nullable;
    }

    @Override
    protected void generateTypeString(StringBuilder sb, boolean withDetail) {
      // For example, kind NONE with INTEGER a and VARCHAR b gives RecordType:n(INTEGER a, VARCHAR
      // b); FULLY_QUALIFIED falls to default and adds no suffix.
      sb.append("RecordType");
      switch (getStructKind()) {
        case PEEK_FIELDS:
          sb.append(":peek");
          break;
        case PEEK_FIELDS_DEFAULT:
          sb.append(":peek_default");
          break;
        case PEEK_FIELDS_NO_EXPAND:
          sb.append(":peek_no_expand");
          break;
        case NONE:
          sb.append(":n");
          break;
        default:
          break;
      }
      sb.append("(");
      for (Ord<RelDataTypeField> ord : Ord.zip(this.fieldList)) {
        if (ord.i > 0) {
          sb.append(", ");
        }
        RelDataTypeField field = ord.e;
        if (withDetail) {
          sb.append(field.getType().getFullTypeString());
        } else {
          sb.append(field.getType().toString());
        }
        sb.append(" ");
        sb.append(field.getName());
      }
      sb.append(")");
    }

  }


  public static final OdpsRelDataTypeFactory INSTANCE = new OdpsRelDataTypeFactory();
  /**
   * contains always returns false and the coders are null, so this charset can name a type but
   * cannot convert text.
   */
  private static final Charset DEFAULT_CHARSET = new Charset
      ("UTF16", null) {
    @Override
    public boolean contains(Charset charset) {
      return false;
    }

    @Override
    public CharsetDecoder newDecoder() {
      return null;
    }

    @Override
    public CharsetEncoder newEncoder() {
      return null;
    }
  };

  public OdpsRelDataTypeFactory() {
    super(OdpsRelDataTypeSystemImpl.INSTANCE);
  }

  @Override
  public Charset getDefaultCharset() {
    return DEFAULT_CHARSET;
  }

  /**
   * Holds up to 32 types, each mapped to its nullability-flipped copy built by the superclass;
   * soft values may be dropped under memory pressure and rebuilt on the next request.
   */
  private final LoadingCache<RelDataType, RelDataType> FLIP_NULLABLE_CACHE =
      CacheBuilder.newBuilder()
          .softValues()
          .maximumSize(32)
          .build(new CacheLoader<RelDataType, RelDataType>() {
            @Override
            public RelDataType load(@Nonnull RelDataType k) {
              return OdpsRelDataTypeFactory.super.createTypeWithNullability(k, !k.isNullable());
            }
          });

  @Override
  public RelDataType createTypeWithNullability(RelDataType type,
      boolean nullable) {
    // Equal nullability returns the input unchanged, so only a mismatch reaches the cache, where
    // flipping yields exactly the requested value.
    if (type.isNullable() == nullable) {
      return type;
    }
    // Struct types are rebuilt as OdpsRelRecordType with the same kind and fields, then canonized.
    if (type instanceof RelRecordType) {
      RelRecordType recordType = (RelRecordType) type;
      RelDataType newType = new OdpsRelRecordType(
          recordType.getStructKind(), recordType.getFieldList(), nullable);
      return canonize(newType);
    } else {
      return FLIP_NULLABLE_CACHE.getUnchecked(type);
    }
  }

  @Override
  public RelDataType createStructType(
      final List<RelDataType> typeList,
      final List<String> fieldNameList) {
    return createStructType(StructKind.FULLY_QUALIFIED, typeList, fieldNameList);
  }

  @Override
  public RelDataType createStructType(
      StructKind kind,
      List<RelDataType> typeList,
      List<String> fieldNameList) {
    assert typeList.size() == fieldNameList.size();
    ImmutableList.Builder<RelDataTypeField> list = ImmutableList.builder();
    for (int i = 0; i < typeList.size(); i++) {
      list.add(
          new RelDataTypeFieldImpl(
              fieldNameList.get(i),
              i,
              typeList.get(i)));
    }
    // New structs are non-nullable, and field indexes follow list order.
    RelDataType type = new OdpsRelRecordType(kind, list.build(), false);
    return canonize(type);
  }

  @Override
  public RelDataType createStructType(final RelDataTypeFactory.FieldInfo fieldInfo) {
    // Wraps FieldInfo in read-only list views that read from it on each access instead of copying
    // it.
    return createStructType(StructKind.FULLY_QUALIFIED,
        new AbstractList<RelDataType>() {
          @Override
          public RelDataType get(int index) {
            return fieldInfo.getFieldType(index);
          }

          @Override
          public int size() {
            return fieldInfo.getFieldCount();
          }
        },
        new AbstractList<String>() {
          @Override
          public String get(int index) {
            return fieldInfo.getFieldName(index);
          }

          @Override
          public int size() {
            return fieldInfo.getFieldCount();
          }
        });

  }

  @Override
  protected RelDataType leastRestrictiveStructuredType(
      final List<RelDataType> types) {
    RelDataType type = super.leastRestrictiveStructuredType(types);
    if (type == null) {
      return null;
    }
    // The result is nullable if any input is; for example, one nullable and one non-nullable
    // struct give a nullable struct.
    boolean nullable = false;
    for (RelDataType t : types) {
      if (t.isNullable()) {
        nullable = true;
      }
    }
    return createTypeWithNullability(type, nullable);
  }
}
