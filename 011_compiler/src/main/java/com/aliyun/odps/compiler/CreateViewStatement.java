/*
 * CREATE VIEW statement node, classed as DDL. The view name, columns, comment, table properties,
 * query definition and resources sit in child slots 0 to 5, set through setChild. The replace,
 * if-not-exists and plain-view flags and the query text are plain fields. isPlainOldView decides
 * whether toString rebuilds the statement or returns the stored text.
 */
package com.aliyun.odps.compiler;

public class CreateViewStatement extends Statement {
  /**
   * Six child slots, 0 to 5; the flags and queryText are not children.
   */
  protected static final int CHILD_COUNT = 6;

  /**
   * Adds OR REPLACE when a plain view is printed.
   */
  boolean replace;
  /**
   * Adds IF NOT EXISTS when a plain view is printed.
   */
  boolean ifNotExists;
  private TableNameRef name;
  private SyntaxTreeNodeList<NameType> columns;
  private StringLiteral comment;
  private SyntaxTreeNodeList<KeyValueProperty> tblProperties;
  /**
   * For a plain view, toString puts this text after AS; otherwise it returns it alone, followed by
   * a semicolon.
   */
  private String queryText;
  private FunctionDefinition query;
  private SyntaxTreeNodeList<StringLiteral> resources;
  /**
   * Chooses which of the two printing paths toString takes.
   */
  boolean isPlainOldView;

  public CreateViewStatement(ParseTreeInfo pt, boolean replace, boolean ifNotExists, TableNameRef name, SyntaxTreeNodeList<NameType> columns, StringLiteral comment, SyntaxTreeNodeList<KeyValueProperty> tblProperties, String queryText, FunctionDefinition query, SyntaxTreeNodeList<StringLiteral> resources, boolean plainOldView) {
    super(pt);
    this.replace = replace;
    this.ifNotExists = ifNotExists;
    setName(name);
    setColumns(columns);
    setComment(comment);
    setTblProperties(tblProperties);
    this.queryText = queryText;
    setQuery(query);
    setResources(resources);
    this.isPlainOldView = plainOldView;
  }

  public TableNameRef getName() {
    return name;
  }

  public void setName(TableNameRef name) {
    setChild(0, name);
  }

  public SyntaxTreeNodeList<NameType> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<NameType> columns) {
    setChild(1, columns);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(2, comment);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getTblProperties() {
    return tblProperties;
  }

  public void setTblProperties(SyntaxTreeNodeList<KeyValueProperty> tblProperties) {
    setChild(3, tblProperties);
  }

  public String getQueryText() {
    return queryText;
  }

  public boolean isPlainOldView() {
    return isPlainOldView;
  }

  public FunctionDefinition getQuery() {
    return query;
  }

  public void setQuery(FunctionDefinition query) {
    setChild(4, query);
  }

  public SyntaxTreeNodeList<StringLiteral> getResources() {
    return resources;
  }

  public void setResources(SyntaxTreeNodeList<StringLiteral> resources) {
    setChild(5, resources);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      case 1:
        columns = replaceChild(id, columns, child);
        break;
      case 2:
        comment = replaceChild(id, comment, child);
        break;
      case 3:
        tblProperties = replaceChild(id, tblProperties, child);
        break;
      case 4:
        query = replaceChild(id, query, child);
        break;
      case 5:
        resources = replaceChild(id, resources, child);
        break;
      default:
        // Indexes above 5 go to the superclass.
        super.setChild(id, child);
    }
  }

  /**
   * A plain view prints its name, columns (names and comments: the parser types them ANY),
   * comment and query; other views their statement as written.
   */
  @Override
  public String toString() {
    if (!isPlainOldView) {
      return queryText + ";";
    }
    StringBuilder buf = new StringBuilder("CREATE ");
    // With both flags set, the statement starts CREATE OR REPLACE VIEW IF NOT EXISTS.
    buf.append(replace ? "OR REPLACE VIEW " : "VIEW ").append(ifNotExists ? "IF NOT EXISTS " : "");
    buf.append(name);
    if (columns != null) {
      for (int i = 0; i < columns.size(); i++) {
        // The first column opens the list with " (" and each later one adds ", ", so columns a
        // with comment 'x' and b give (a COMMENT 'x', b).
        buf.append(i == 0 ? " (" : ", ").append(columns.get(i).getName());
        if (columns.get(i).getComment() != null) {
          buf.append(" COMMENT ").append(columns.get(i).getComment());
        }
      }
      buf.append(')');
    }
    // The view comment is added only when present, just as the column list is added only when
    // columns is not null.
    if (comment != null) {
      buf.append(" COMMENT ").append(comment);
    }
    // Table properties and resources are not printed on this path.
    return buf.append(" AS ").append(queryText).append(';').toString();
  }

  @Override
  public Category getCategory() {
    return Category.DDL;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
