/*
 * Syntax-tree node describing skew for one source: a qualified source name, the key columns, and a
 * flat list of skewed values that appendTo groups into tuples of key length.
 */
package com.aliyun.odps.compiler;

class SkewInfo extends SyntaxTreeNode {

  private QualifiedName skewedSource;

  private SyntaxTreeNodeList<Identifier> skewedKey;

  private SyntaxTreeNodeList<Expression> skewedValues;

  SkewInfo(QualifiedName skewedSource, SyntaxTreeNodeList<Identifier> skewedKey,
      SyntaxTreeNodeList<Expression> skewedValues) {
    super(skewedSource.pt);
    assert (skewedSource != null && skewedKey != null);
    assert (skewedValues != null && !skewedValues.isEmpty());
    this.skewedSource = skewedSource;
    this.skewedKey = skewedKey;
    this.skewedValues = skewedValues;
  }

  public QualifiedName getSkewedSource() {
    return skewedSource;
  }

  public void setSkewedSource(QualifiedName skewedSource) {
    this.skewedSource = skewedSource;
  }

  public SyntaxTreeNodeList<Identifier> getSkewedKey() {
    return skewedKey;
  }

  public void setSkewedKey(SyntaxTreeNodeList<Identifier> skewedKey) {
    this.skewedKey = skewedKey;
  }

  public SyntaxTreeNodeList<Expression> getSkewedValues() {
    return skewedValues;
  }

  public void setSkewedValues(SyntaxTreeNodeList<Expression> skewedValues) {
    this.skewedValues = skewedValues;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return appendTo(new StringBuilder()).toString();
  }

  /**
   * Each group holds skewedKey.size() values, so the value count should be a multiple of the key
   * count; with keys a and b and values 1, 2, 3, 4, the bracket part prints as [(1, 2), (3, 4)].
   * With an empty key list, more than one value makes i % 0 throw ArithmeticException.
   */
  StringBuilder appendTo(StringBuilder buf) {
    buf.append(skewedSource).append(":(").append(list2Str(skewedKey, ", ")).append(")[");
    for (int i = 0; i < skewedValues.size(); i++) {
      if (i == 0) {
        buf.append("(");
      } else if (i % skewedKey.size() == 0) {
        buf.append("), (");
      } else {
        buf.append(", ");
      }
      buf.append(skewedValues.get(i));
    }
    buf.append(")]");
    return buf;
  }
}
