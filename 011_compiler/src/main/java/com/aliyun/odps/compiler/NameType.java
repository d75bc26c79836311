/*
 * Syntax node for a named, typed, column-style declaration with an optional comment, nullability
 * and default value. Every setter, including the constructor's calls, goes through setChild, which
 * maps child slots 0 to 4 onto the fields via replaceChild. toString renders the declaration as
 * text. equals and hashCode compare name, type, nullability and comment.
 */
package com.aliyun.odps.compiler;

public final class NameType extends SyntaxTreeNode {

  private Identifier name;
  private TypeDeclaration type;
  private StringLiteral comment;
  private NullableSpec nullableSpec;
  private DefaultValueSpec defaultValue;

  NameType(Identifier name, TypeDeclaration type) {
    this(name, type, null, null, null);
  }

  NameType(Identifier name, TypeDeclaration type, StringLiteral comment) {
    this(name, type, comment, null, null);
  }

  NameType(Identifier name, TypeDeclaration type, StringLiteral comment, NullableSpec nullable,
           DefaultValueSpec defaultValue) {
    // The node takes its parse position from the name, so name must not be null.
    super(name.pt);
    this.setName(name);
    this.setType(type);
    this.setComment(comment);
    this.setNullableSpec(nullable);
    this.setDefaultValue(defaultValue);
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
    setChild(0, name);
  }

  public TypeDeclaration getType() {
    return type;
  }

  public void setType(TypeDeclaration type) {
    setChild(1, type);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(2, comment);
  }

  public boolean isNullable() {
    // A missing spec counts as nullable; only an explicit NOT NULL spec makes this false.
    return nullableSpec == null || !nullableSpec.isNot();
  }

  public void setNullableSpec(NullableSpec nullableSpec) {
    setChild(3, nullableSpec);
  }

  public NullableSpec getNullableSpec() {
    return nullableSpec;
  }

  public DefaultValueSpec getDefaultValue() {
    return defaultValue;
  }

  public String getDefaultValueString() {
    return DefaultValueSpec.getDefaultValueString(defaultValue);
  }

  public void setDefaultValue(DefaultValueSpec defaultValue) {
    setChild(4, defaultValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Slot numbers are fixed: 0 name, 1 type, 2 comment, 3 nullability, 4 default value; any other
    // id is handed to the superclass.
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      case 1:
        type = replaceChild(id, type, child);
        break;
      case 2:
        comment = replaceChild(id, comment, child);
        break;
      case 3:
        nullableSpec = replaceChild(id, nullableSpec, child);
        break;
      case 4:
        defaultValue = replaceChild(id, defaultValue, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  /**
   * An error type is left out so a failed type does not appear in the text.
   */
  public StringBuilder toString(StringBuilder buf) {
    // Example: name c, a type that prints as BIGINT, a NOT NULL spec and a comment give "c BIGINT
    // NOT NULL COMMENT " followed by the comment's own text. Absent parts add nothing.
    buf.append(name);
    if (type != null && !(type instanceof ErrorTypeDeclaration)) {
      buf.append(' ').append(type.toString());
    }
    if (nullableSpec != null) {
      buf.append(" ").append(nullableSpec);
    }
    if (defaultValue != null) {
      buf.append(" ").append(defaultValue);
    }
    if (comment != null) {
      buf.append(" COMMENT ");
      buf = comment.toString(buf);
    }
    return buf;
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    NameType nameType = (NameType) o;

    // The default value is not compared, so two declarations that differ only in default are
    // equal; hashCode also leaves it out, which keeps the two consistent.
    if (!name.equals(nameType.name)) {
      return false;
    }
    if (type != null ? !type.equals(nameType.type) : nameType.type != null) {
      return false;
    }
    if (nullableSpec != null ? !nullableSpec.equals(nameType.nullableSpec) : nameType.nullableSpec != null) {
      return false;
    }
    return comment != null ? comment.equals(nameType.comment) : nameType.comment == null;
  }

  @Override
  public int hashCode() {
    // Combines the four compared fields with the usual multiply-by-31 scheme, using 0 for an
    // absent part.
    int result = name.hashCode();
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (comment != null ? comment.hashCode() : 0);
    result = 31 * result + (nullableSpec != null ? nullableSpec.hashCode() : 0);
    return result;
  }
}
