/*
 * Models one query block with four child slots: the FROM source, the pre-select clauses, the
 * select list and the post-select clauses. Each setter goes through setChild, so the constructor
 * and later rewrites replace children under the fixed ids 0 to 3. toString rebuilds the text with
 * the select list first, then FROM, then the pre- and post-select text, each only when it is
 * present and prints as something.
 */
package com.aliyun.odps.compiler;

public class Select extends TableExpression {
  protected static final int CHILD_COUNT = 4;

  private From from;
  private PreSelectClauses preSelect;
  private SelectClause select;
  private PostSelectClauses postSelect;

  public Select(ParseTreeInfo pt, From from, PreSelectClauses preSelect, SelectClause select, PostSelectClauses postSelect) {
    super(pt);
    setFrom(from);
    setPreSelect(preSelect);
    setSelect(select);
    setPostSelect(postSelect);
  }

  public From getFrom() {
    return from;
  }

  public void setFrom(From from) {
    setChild(0, from);
  }

  public PreSelectClauses getPreSelect() {
    return preSelect;
  }

  public void setPreSelect(PreSelectClauses preSelect) {
    setChild(1, preSelect);
  }

  public SelectClause getSelect() {
    return select;
  }

  public void setSelect(SelectClause select) {
    setChild(2, select);
  }

  public PostSelectClauses getPostSelect() {
    return postSelect;
  }

  public void setPostSelect(PostSelectClauses postSelect) {
    setChild(3, postSelect);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Ids 0 to 3 follow the constructor order from, preSelect, select, postSelect; other ids go to
    // the superclass.
    switch (id) {
      case 0:
        from = replaceChild(id, from, child);
        break;
      case 1:
        preSelect = replaceChild(id, preSelect, child);
        break;
      case 2:
        select = replaceChild(id, select, child);
        break;
      case 3:
        postSelect = replaceChild(id, postSelect, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    // The printed order differs from the slot order: the select list comes first, ahead of FROM.
    buf.append(select);
    if (from != null) {
      buf.append(' ').append(from);
    }
    // Both a null clause group and one that prints as an empty string are skipped, so no stray
    // space is added.
    String pre = preSelect == null ? "" : preSelect.toString();
    if (!pre.isEmpty()) {
      buf.append(' ').append(pre);
    }
    String post = postSelect == null ? "" : postSelect.toString();
    if (!post.isEmpty()) {
      buf.append(' ').append(post);
    }
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
