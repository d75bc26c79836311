/*
 * Holds the ROW FORMAT clause of a table definition as a syntax node with eight optional children.
 * These are either a serializer name with its properties (the SERDE form) or a set of delimiter
 * literals (the DELIMITED form). Every setter, including the ones the constructors call, hands its
 * value to setChild with a fixed slot id from 0 to 7, and setChild stores it into the matching
 * field through replaceChild; the getters just read those fields. toString(StringBuilder) renders
 * the clause back as text, choosing the form by whether serDeName is set, while equals and
 * hashCode compare all eight children.
 */
package com.aliyun.odps.compiler;

public class TableRowFormat extends SyntaxTreeNode {
  private StringLiteral fieldTerminator;
  private StringLiteral fieldEsc;
  private StringLiteral collectionItemTerminator;
  private StringLiteral mapKeyTerminator;
  private StringLiteral lineTerminator;
  private StringLiteral nullDef;
  private StringLiteral serDeName;
  private SyntaxTreeNodeList<KeyValueProperty> serDeProperties;

  public StringLiteral getFieldTerminator() {
    return fieldTerminator;
  }

  /**
   * Slot 0; the field is assigned inside setChild, where replaceChild receives both the old node
   * and the new one. The other setters use their own slots: 1 escape, 2 collection items, 3 map
   * keys, 4 lines, 5 null definition, 6 serde name, 7 serde properties.
   */
  public void setFieldTerminator(StringLiteral fieldTerminator) {
    setChild(0, fieldTerminator);
  }

  public StringLiteral getFieldEsc() {
    return fieldEsc;
  }

  public void setFieldEsc(StringLiteral fieldEsc) {
    setChild(1, fieldEsc);
  }

  public StringLiteral getCollectionItemTerminator() {
    return collectionItemTerminator;
  }

  public void setCollectionItemTerminator(StringLiteral collectionItemTerminator) {
    setChild(2, collectionItemTerminator);
  }

  public StringLiteral getMapKeyTerminator() {
    return mapKeyTerminator;
  }

  public void setMapKeyTerminator(StringLiteral mapKeyTerminator) {
    setChild(3, mapKeyTerminator);
  }

  public StringLiteral getLineTerminator() {
    return lineTerminator;
  }

  public void setLineTerminator(StringLiteral lineTerminator) {
    setChild(4, lineTerminator);
  }

  public StringLiteral getNullDef() {
    return nullDef;
  }

  public void setNullDef(StringLiteral nullDef) {
    setChild(5, nullDef);
  }

  public StringLiteral getSerDeName() {
    return serDeName;
  }

  public void setSerDeName(StringLiteral serDeName) {
    setChild(6, serDeName);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getSerDeProperties() {
    return serDeProperties;
  }

  public void setSerDeProperties(SyntaxTreeNodeList<KeyValueProperty> serDeProperties) {
    setChild(7, serDeProperties);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        fieldTerminator = replaceChild(id, fieldTerminator, child); break;
      case 1:
        fieldEsc = replaceChild(id, fieldEsc, child); break;
      case 2:
        collectionItemTerminator = replaceChild(id, collectionItemTerminator, child); break;
      case 3:
        mapKeyTerminator = replaceChild(id, mapKeyTerminator, child); break;
      case 4:
        lineTerminator = replaceChild(id, lineTerminator, child); break;
      case 5:
        nullDef = replaceChild(id, nullDef, child); break;
      case 6:
        serDeName = replaceChild(id, serDeName, child); break;
      case 7:
        serDeProperties = replaceChild(id, serDeProperties, child); break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  /**
   * SERDE form: all six delimiters are null. The assertion, checked only when assertions are
   * enabled, requires a serializer name, since toString takes the SERDE branch only when serDeName
   * is non-null.
   */
  TableRowFormat(ParseTreeInfo pt, StringLiteral serDeName,
      SyntaxTreeNodeList<KeyValueProperty> serDeProperties) {
    this(pt, null, null, null, null, null, null, serDeName, serDeProperties);
    assert serDeName != null;
  }

  /**
   * DELIMITED form: serializer name and properties stay null, so toString renders the DELIMITED
   * branch. Any delimiter may be null and is then simply left out of the text.
   */
  TableRowFormat(ParseTreeInfo pt,
      StringLiteral fieldTerminator, StringLiteral fieldEsc, StringLiteral collectionItemTerminator,
      StringLiteral mapKeyTerminator, StringLiteral lineTerminator, StringLiteral nullDef) {
    this(pt, fieldTerminator, fieldEsc, collectionItemTerminator, mapKeyTerminator, lineTerminator,
        nullDef, null, null);
  }

  TableRowFormat(ParseTreeInfo pt,
      StringLiteral fieldTerminator, StringLiteral fieldEsc, StringLiteral collectionItemTerminator,
      StringLiteral mapKeyTerminator, StringLiteral lineTerminator, StringLiteral nullDef,
      StringLiteral serDeName, SyntaxTreeNodeList<KeyValueProperty> serDeProperties) {
    // Setters run in slot order 0 to 7, each one going through setChild rather than assigning the
    // field.
    super(pt);
    setFieldTerminator(fieldTerminator);
    setFieldEsc(fieldEsc);
    setCollectionItemTerminator(collectionItemTerminator);
    setMapKeyTerminator(mapKeyTerminator);
    setLineTerminator(lineTerminator);
    setNullDef(nullDef);
    setSerDeName(serDeName);
    setSerDeProperties(serDeProperties);
  }

  /**
   * Appends the clause to buf and returns that same builder so calls can be chained.
   */
  public StringBuilder toString(StringBuilder buf) {
    buf.append("ROW FORMAT ");
    // A serializer name wins: when it is set, the delimiter fields are not printed, even if some
    // of them are non-null.
    if (serDeName != null) {
      buf.append("SERDE ").append(serDeName);
      // Properties are printed only alongside a serializer name, wrapped in WITH
      // SERDEPROPERTIES(...).
      if (serDeProperties != null) {
        buf.append(" WITH SERDEPROPERTIES(");
        serDeProperties.toString(buf).append(')');
      }
    } else {
      buf.append("DELIMITED");
      // ESCAPED BY is nested under the field terminator, so an escape literal with no field
      // terminator produces no text. With only a field terminator and a line terminator set, the
      // output is ROW FORMAT DELIMITED FIELDS TERMINATED BY <field> LINES TERMINATED BY <line>.
      if (fieldTerminator != null) {
        buf.append(" FIELDS TERMINATED BY ");
        fieldTerminator.toString(buf);
        if (fieldEsc != null) {
          buf.append(" ESCAPED BY ");
          fieldEsc.toString(buf);
        }
      }
      if (collectionItemTerminator != null) {
        buf.append(" COLLECTION ITEMS TERMINATED BY ");
        collectionItemTerminator.toString(buf);
      }
      if (mapKeyTerminator != null) {
        buf.append(" MAP KEYS TERMINATED BY ");
        mapKeyTerminator.toString(buf);
      }
      if (lineTerminator != null) {
        buf.append(" LINES TERMINATED BY ");
        lineTerminator.toString(buf);
      }
      if (nullDef != null) {
        buf.append(" NULL DEFINED AS ");
        nullDef.toString(buf);
      }
    }
    return buf;
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TableRowFormat that = (TableRowFormat) o;

    if (fieldTerminator != null ? !fieldTerminator.equals(that.fieldTerminator)
                                : that.fieldTerminator != null) return false;
    if (fieldEsc != null ? !fieldEsc.equals(that.fieldEsc) : that.fieldEsc != null) return false;
    if (collectionItemTerminator != null ? !collectionItemTerminator
        .equals(that.collectionItemTerminator) : that.collectionItemTerminator != null)
      return false;
    if (mapKeyTerminator != null ? !mapKeyTerminator
        .equals(that.mapKeyTerminator) : that.mapKeyTerminator != null)
      return false;
    if (lineTerminator != null ? !lineTerminator.equals(that.lineTerminator)
                               : that.lineTerminator != null)
      return false;
    if (nullDef != null ? !nullDef.equals(that.nullDef) : that.nullDef != null) return false;
    if (serDeName != null ? !serDeName.equals(that.serDeName) : that.serDeName != null)
      return false;
    return serDeProperties != null ? serDeProperties
        .equals(that.serDeProperties) : that.serDeProperties == null;

  }

  @Override
  public int hashCode() {
    // Folds the same eight children as equals, in the same order, each null counting as 0, with
    // the usual multiply-by-31 step so that equal objects get equal hashes.
    int result = fieldTerminator != null ? fieldTerminator.hashCode() : 0;
    result = 31 * result + (fieldEsc != null ? fieldEsc.hashCode() : 0);
    result = 31 * result + (collectionItemTerminator != null ? collectionItemTerminator.hashCode()
                                                             : 0);
    result = 31 * result + (mapKeyTerminator != null ? mapKeyTerminator.hashCode() : 0);
    result = 31 * result + (lineTerminator != null ? lineTerminator.hashCode() : 0);
    result = 31 * result + (nullDef != null ? nullDef.hashCode() : 0);
    result = 31 * result + (serDeName != null ? serDeName.hashCode() : 0);
    result = 31 * result + (serDeProperties != null ? serDeProperties.hashCode() : 0);
    return result;
  }
}
