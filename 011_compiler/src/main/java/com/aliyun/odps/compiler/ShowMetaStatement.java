/*
 * Syntax node for the SHOW TABLES, TABLE EXTENDED, PARTITIONS, CHANGELOGS and RECYCLEBIN
 * statements, categorised as DDL. The type is a plain field, while project, table partition,
 * pattern and changelog id are optional tree children in slots 0 to 3, assigned through setChild.
 * toString renders only the parts the chosen type uses.
 */
package com.aliyun.odps.compiler;

public class ShowMetaStatement extends Statement {

  public enum Type {
    TABLES,
    TABLE_EXTENDED,
    PARTITIONS,
    CHANGELOGS,
    RECYCLEBIN,
  }

  /**
   * Selects which optional children toString reads; RECYCLEBIN is handled by the default branch.
   */
  Type type;
  private Identifier projectName;
  private TablePartition tp;
  private StringLiteral pattern;
  private Identifier changelogId;

  ShowMetaStatement(
      ParseTreeInfo pt,
      Type type, Identifier projectName, TablePartition tp, StringLiteral pattern, Identifier changeLogId) {
    super(pt);
    this.type = type;
    setProjectName(projectName);
    setTablePartition(tp);
    setPattern(pattern);
    setChangelogId(changeLogId);
  }

  public Identifier getProjectName() {
    return projectName;
  }

  public void setProjectName(Identifier projectName) {
    setChild(0, projectName);
  }

  public TablePartition getTablePartition() {
    return tp;
  }

  public void setTablePartition(TablePartition tp) {
    setChild(1, tp);
  }

  public StringLiteral getPattern() {
    return pattern;
  }

  public void setPattern(StringLiteral pattern) {
    setChild(2, pattern);
  }

  public Identifier getChangelogId() {
    return changelogId;
  }

  public void setChangelogId(Identifier changelogId) {
    setChild(3, changelogId);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        projectName = replaceChild(id, projectName, child);
        break;
      case 1:
        tp = replaceChild(id, tp, child);
        break;
      case 2:
        pattern = replaceChild(id, pattern, child);
        break;
      case 3:
        changelogId = replaceChild(id, changelogId, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Statement.Category getCategory() {
    return Category.DDL;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SHOW ");
    switch (type) {
      case TABLES:
      case TABLE_EXTENDED: {
        if (type == Type.TABLES) {
          sb.append("TABLES");
        } else {
          sb.append("TABLE EXTENDED");
        }

        if (projectName != null) {
          sb.append(" IN ").append(projectName);
        }
        if (pattern != null) {
          sb.append(" LIKE ").append(pattern);
        }

        // In the table-listing form a table partition prints as a second LIKE clause: the quoted
        // table name followed by its partition spec. A pattern and a table partition together both
        // appear.
        if (tp != null) {
          sb.append(" LIKE '").append(tp.getTable().getName().getName()).append("'")
              .append(tp.getPartitionSpecStr());
        }
        break;
      }
      case PARTITIONS: {
        // PARTITIONS and CHANGELOGS always print the table partition, which StringBuilder renders
        // as "null" if it is absent.
        sb.append("PARTITIONS ").append(tp);
        break;
      }
      case CHANGELOGS: {
        sb.append("CHANGELOGS FOR TABLE ").append(tp);
        if (changelogId != null) {
          // The changelog id is printed by its raw name, without quotes.
          sb.append(" ").append(changelogId.name);
        }
        break;
      }
      default: {
        sb.append("RECYCLEBIN");
        if (projectName != null) {
          sb.append(" IN ").append(projectName);
        }
        break;
      }
    }
    return sb.append(";").toString();
  }
}
