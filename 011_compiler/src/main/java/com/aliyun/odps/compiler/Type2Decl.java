/*
 * Rebuilds the TypeDeclaration tree node that spells out a resolved Type, recursing through table
 * columns, array elements, map keys and values, and struct fields. Every node it builds carries
 * Token.EOF as its position because it comes from no source text. The table overload that takes
 * metadata first builds the plain declaration, then adds column comments and NOT NULL to it.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.AbstractCharType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VarCharType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes a resolved type back as the declaration that names it, for nodes the compiler adds to
 * the tree (casts, assignments).
 */
public final class Type2Decl {

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private Type2Decl() {
  }

  public static TableTypeDeclaration fromType(TableType type) {
    SyntaxTreeNodeList<NameType> columns = new SyntaxTreeNodeList<>();
    for (ColumnType col : type) {
      // Each column keeps its name, and its type is converted by the general overload, which may
      // recurse again for nested types.
      columns.add(new NameType(new Identifier(col.getName()), fromType(col.getType())));
    }
    return new TableTypeDeclaration(Token.EOF, columns);
  }

  /**
   * The declaration of a table's columns, with the comment and the NOT NULL of each column as
   * its metadata gives them (matched by position).
   */
  public static TableTypeDeclaration fromType(TableType type,
                                              List<com.aliyun.odps.compiler.meta.Column> metaColumns) {
    TableTypeDeclaration decl = fromType(type);
    // Pairs are matched by index and stop at the shorter list: with 3 metadata columns and 2
    // declared columns, only 2 are annotated. A null list leaves the declaration as fromType built
    // it.
    for (int i = 0; metaColumns != null && i < metaColumns.size() && i < decl.getColumns().size(); i++) {
      com.aliyun.odps.compiler.meta.Column meta = metaColumns.get(i);
      NameType column = decl.getColumns().get(i);
      // An empty comment is treated like a missing one, so no empty literal is emitted.
      if (meta.getComment() != null && !meta.getComment().isEmpty()) {
        column.setComment(new StringLiteral(meta.getComment()));
      }
      if (!meta.isNullable()) {
        column.setNullableSpec(new NullableSpec(Token.EOF, true));
      }
    }
    return decl;
  }

  public static TypeDeclaration fromType(Type type) {
    ParseTreeInfo pt = Token.EOF;
    if (type instanceof TableType) {
      return fromType((TableType) type);
    }
    if (type instanceof DecimalType) {
      DecimalType decimal = (DecimalType) type;
      // A legacy decimal is written with neither precision nor scale, as a bare DECIMAL.
      if (decimal.isLegacy()) {
        return new DecimalTypeDeclaration(pt, null, null);
      }
      return new DecimalTypeDeclaration(pt, new BigintLiteral(decimal.getPrecision()),
          new BigintLiteral(decimal.getScale()));
    }
    if (type instanceof CharType) {
      return new CharTypeDeclaration(pt, new BigintLiteral(((AbstractCharType) type).getLength()));
    }
    if (type instanceof VarCharType) {
      return new VarCharTypeDeclaration(pt, new BigintLiteral(((AbstractCharType) type).getLength()));
    }
    if (type instanceof JavaClassType) {
      // The canonical name is split at its dots: a class a.b.C gives the qualifiers [a, b] and the
      // name C.
      String[] split = ((JavaClassType) type).getJavaClassObject().getCanonicalName().split("\\.");
      SyntaxTreeNodeList<Identifier> packages = new SyntaxTreeNodeList<>(Arrays.stream(split)
          .limit(split.length - 1).map(Identifier::new).collect(Collectors.toList()));
      UdtTypeNameRef name =
          new UdtTypeNameRef(pt, packages, new Identifier(split[split.length - 1]), null, 0);
      // The reference node is given the resolved type directly, not just the text of the name.
      TreeExt.setType(name, type);
      return new UdtTypeDeclaration(pt, name, type);
    }
    // A generic type whose definition is neither the built-in array nor the built-in map goes on
    // to the struct and primitive cases below.
    if (type.isGenericType()) {
      List<Type> args = type.getTypeArguments();
      if (type.getGenericTypeDefinition() instanceof BuiltInArrayTypeDefinition) {
        return new ArrayTypeDeclaration(pt, fromType(args.get(0)));
      }
      if (type.getGenericTypeDefinition() instanceof BuiltInMapTypeDefinition) {
        return new MapTypeDeclaration(pt, fromType(args.get(0)), fromType(args.get(1)));
      }
    }
    if (type instanceof StructType) {
      StructType struct = (StructType) type;
      SyntaxTreeNodeList<FieldDeclaration> fields = new SyntaxTreeNodeList<>();
      for (int i = 0; i < struct.getFieldCount(); i++) {
        fields.add(new FieldDeclaration(pt, new Identifier(struct.getFieldName(i)),
            fromType(struct.getFieldType(i)), null));
      }
      return new StructTypeDeclaration(pt, fields);
    }
    // Any type not matched above is wrapped as it is in a primitive declaration.
    return new PrimitiveTypeDeclaration(pt, type);
  }
}
