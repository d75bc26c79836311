/*
 * Walks a tree of type declarations and records a Type on each node through TreeExt.setType. For
 * arrays, maps, structs, tables and user-defined types, the children are scanned first so their
 * recorded types can be read back to build the parent's type. An invalid declaration is reported
 * through the logger as a TypeError and still receives ErrorType.Err, so no visited declaration is
 * left without a type. initialize must run before any visit, because decimal defaults and
 * user-defined type lookup read the compiler context.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VarCharType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gives every type declaration of a tree its type (TreeExt.type), children first, and reports
 * the declarations that name no valid type (a decimal precision or scale, or a char length, out of
 * range; a user-defined type that cannot be found).
 */
public class TypeDeclChecker<R, P> extends TreeScanner<R, P> {
  private CompilerContext context;
  private Logger logger;

  /**
   * Also takes the context's logger; a later setLogger replaces it, but calling initialize again
   * puts the context's logger back.
   */
  public void initialize(CompilerContext context) {
    this.context = context;
    this.logger = context.getLogger();
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  private Type set(TypeDeclaration t, Type type) {
    TreeExt.setType(t, type);
    return type;
  }

  /**
   * Logs at the node's position, then records ErrorType.Err so that parents built from this node
   * still find a type.
   */
  private Type error(TypeDeclaration t, String key, Object... params) {
    logger.log(new TypeError(t.pt, key, params));
    return set(t, ErrorType.Err);
  }

  @Override
  public R visit(PrimitiveTypeDeclaration t, P p) {
    set(t, t.type());
    return null;
  }

  @Override
  public R visit(DecimalTypeDeclaration t, P p) {
    // With no precision written, the result depends only on the context: the legacy decimal when
    // that mode is on, otherwise the conversion's default decimal.
    if (t.getPrecision() == null) {
      set(t, context.usingLegacyDecimal() ? DecimalType.DECIMAL_LEGACY
                                          : context.getTypeConversion().getDefaultDecimalType());
      return null;
    }
    long precision = t.getPrecision().value();
    // A missing scale counts as 0, so DECIMAL(10) is checked and built as (10,0).
    long scale = t.getScale() == null ? 0 : t.getScale().value();
    // (54,18) is the legacy decimal, as TypeUtil reads it
    if (precision < 1 || scale < 0 || scale > precision || precision > DecimalType.MAX_PRECISION
        && !(precision == DecimalType.LEGACY_PRECISION && scale == DecimalType.LEGACY_SCALE)) {
      // The legacy exemption applies only to the upper precision bound, because && binds tighter
      // than ||. A precision below 1 or a scale above the precision, such as (10,12), is rejected
      // either way.
      error(t, "invalid.decimal.type", precision, scale);
    } else {
      set(t, DecimalType.create((int) precision, (int) scale));
    }
    return null;
  }

  @Override
  public R visit(CharTypeDeclaration t, P p) {
    long length = t.getLength().value();
    // Rejects lengths below 1 or above the limit; the message key is shared with VARCHAR, and the
    // first parameter tells the two apart.
    if (length < 1 || length > CharType.MAX_LENGTH) {
      error(t, "invalid.char.length", "CHAR", length, CharType.MAX_LENGTH);
    } else {
      set(t, new CharType(length));
    }
    return null;
  }

  @Override
  public R visit(VarCharTypeDeclaration t, P p) {
    long length = t.getLength().value();
    if (length < 1 || length > VarCharType.MAX_LENGTH) {
      error(t, "invalid.char.length", "VARCHAR", length, VarCharType.MAX_LENGTH);
    } else {
      set(t, new VarCharType(length));
    }
    return null;
  }

  @Override
  public R visit(ArrayTypeDeclaration t, P p) {
    // super.visit runs first so the element declaration already has a recorded type when
    // TreeExt.type reads it; an invalid element yields an array over ErrorType.Err.
    super.visit(t, p);
    set(t, BuiltInArrayTypeDefinition.getInstance()
        .instantiate(TreeExt.type(t.getElementTypeDeclaration())));
    return null;
  }

  @Override
  public R visit(MapTypeDeclaration t, P p) {
    super.visit(t, p);
    set(t, BuiltInMapTypeDefinition.getInstance().instantiate(Arrays.asList(
        TreeExt.type(t.getKeyTypeDeclaration()), TreeExt.type(t.getValueTypeDeclaration()))));
    return null;
  }

  @Override
  public R visit(StructTypeDeclaration t, P p) {
    super.visit(t, p);
    List<String> names = new ArrayList<>();
    List<Type> types = new ArrayList<>();
    // Names and types are collected in declaration order into two parallel lists, so the i-th name
    // belongs to the i-th type.
    for (FieldDeclaration f : t.getFields()) {
      names.add(f.getName().name());
      types.add(TreeExt.type(f.getTypeDeclaration()));
    }
    set(t, new SimpleStructType(names, types));
    return null;
  }

  @Override
  public R visit(TableTypeDeclaration t, P p) {
    super.visit(t, p);
    List<ColumnType> columns = new ArrayList<>();
    for (NameType c : t.getColumns()) {
      columns.add(new ColumnType(c, c.getName().name(), TreeExt.type(c.getType()), c.isNullable()));
    }
    set(t, new TableType(t, columns));
    return null;
  }

  @Override
  public R visit(UdtTypeDeclaration t, P p) {
    super.visit(t, p);
    Type type = t.getType();
    // A type the node already carries is used as is; the resolver is consulted only when there is
    // none and the context supplies a resolver.
    if (type == null && context.getUdtResolver() != null) {
      UdtTypeNameRef name = t.getName();
      StringBuilder pkg = new StringBuilder();
      if (name.getPackageName() != null) {
        for (Identifier id : name.getPackageName()) {
          // Joins package parts with dots and no leading dot: java and util give "java.util"; no
          // package gives an empty string.
          pkg.append(pkg.length() == 0 ? "" : ".").append(id.name());
        }
      }
      type = context.getUdtResolver().resolve(pkg.toString(), name.getClassName().name());
    }
    if (type instanceof JavaClassType) {
      // A resolved class stands for its instances, so the declaration records the class's instance
      // type.
      type = ((JavaClassType) type).getInstanceType();
    }
    if (type == null) {
      error(t, "udt.not.found", t.getName());
    } else {
      set(t, type);
    }
    return null;
  }

  @Override
  public R visit(ErrorTypeDeclaration t, P p) {
    set(t, ErrorType.Err);
    return null;
  }
}
