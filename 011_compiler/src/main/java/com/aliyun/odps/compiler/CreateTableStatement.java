/*
 * Syntax-tree node for CREATE [EXTERNAL] TABLE with its optional clauses. Every clause except the
 * two boolean flags is a child node held in its own field. Each field is written only through
 * setChild, which maps a numeric slot id to that field and swaps it via replaceChild. The
 * constructors route every clause through the matching setter so that each child is registered
 * this way. toString reassembles SQL text from whichever clauses are non-null, in a fixed order.
 */
package com.aliyun.odps.compiler;

public class CreateTableStatement extends Statement {
    /**
     * Base for the child slot ids; slots 0 through 15 map to the fields below, and any other id is
     * passed to the superclass.
     */
    static final int CHILD_START = 0;
    private TableNameRef name;
    private TableTypeDeclaration columnSchema;
    private TableTypeDeclaration partitionSchema;
    private SyntaxTreeNodeList<KeyValueProperty> tblProperties;
    private StringLiteral comment;
    private LifecycleClause lifecycle;
    private BigintLiteral shards;
    private BigintLiteral hubLifecycle;
    private BigintLiteral changeLogs;
    private ClusteredByClause clusteredBy;
    private TableRowFormat rowFormat;
    private TableFileFormat fileFormat;
    private StoredByClause storedBy;

    private StringLiteral location;
    private StringLiteral resources;
    private TableExpression dataSource;


  /**
   * A plain flag, not a child slot; it can be changed later through setExternal.
   */
  private boolean isExternal;
    /**
     * Renders IF NOT EXISTS when true.
     */
    boolean checkExists;

  /**
   * Short form for non-external tables: isExternal is false, and clustering, row format, file
   * format, stored-by, location and resources are all null.
   */
  CreateTableStatement(
      ParseTreeInfo pt,
      TableNameRef name,
      boolean checkExists,
      TableTypeDeclaration columnSchema,
      TableTypeDeclaration partitionSchema,
      StringLiteral comment,
      LifecycleClause lifecycle,
      SyntaxTreeNodeList<KeyValueProperty> tblProperties,
      BigintLiteral shards,
      BigintLiteral hubLifecycle,
      BigintLiteral changeLogs,
      TableExpression dataSource) {
    this(pt, name, false, checkExists, columnSchema, partitionSchema, comment, lifecycle, tblProperties, shards,
            hubLifecycle, changeLogs, null, null, null, null, null, null, dataSource);
  }

  CreateTableStatement(
        ParseTreeInfo pt,
        TableNameRef name,
        boolean isExternal,
        boolean checkExists,
        TableTypeDeclaration columnSchema,
        TableTypeDeclaration partitionSchema,
        StringLiteral comment,
        LifecycleClause lifecycle,
        SyntaxTreeNodeList<KeyValueProperty> tblProperties,
        BigintLiteral shards,
        BigintLiteral hubLifecycle,
        BigintLiteral changeLogs,
        ClusteredByClause clusteredBy,
        TableRowFormat rowFormat,
        TableFileFormat fileFormat,
        StoredByClause storedBy,
        StringLiteral location,
        StringLiteral resources,
        TableExpression dataSource) {
        super(pt);
        // Stored-by and file format are mutually exclusive, and an external table needs a
        // location. These rules are checked only when assertions are enabled.
        assert (storedBy == null || fileFormat == null);
        assert (!isExternal || location != null);
        // Setters are used instead of field assignment so that each clause passes through setChild
        // and replaceChild.
        setName(name);
        this.isExternal = isExternal;
        this.checkExists = checkExists;
        setColumnSchema(columnSchema);
        setPartitionSchema(partitionSchema);
        setComment(comment);
        setLifecycle(lifecycle);
        setTblProperties(tblProperties);
        setClusteredBy(clusteredBy);
        setShards(shards);
        setHubLifecycle(hubLifecycle);
        setChangeLogs(changeLogs);
        setRowFormat(rowFormat);
        setFileFormat(fileFormat);
        setStoredBy(storedBy);
        setLocation(location);
        setResources(resources);
        setDataSource(dataSource);
    }

  @Override
  public Category getCategory() {
    return Category.DDL;
  }

  public TableNameRef getName() {
    return name;
  }

  /**
   * Each setter delegates to setChild with its fixed slot id; the getters just read the fields
   * that setChild maintains.
   */
  public void setName(TableNameRef name) {
    this.setChild(CHILD_START, name);
  }

  public TableTypeDeclaration getColumnSchema() {
    return columnSchema;
  }

  public void setColumnSchema(TableTypeDeclaration columnSchema) {
    this.setChild(CHILD_START + 1, columnSchema);
  }

  public TableTypeDeclaration getPartitionSchema() {
    return partitionSchema;
  }

  public void setPartitionSchema(TableTypeDeclaration partitionSchema) {
    this.setChild(CHILD_START + 2, partitionSchema);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getTblProperties() {
    return tblProperties;
  }

  public void setTblProperties(SyntaxTreeNodeList<KeyValueProperty> tblProperties) {
    this.setChild(CHILD_START + 3, tblProperties);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    this.setChild(CHILD_START + 4, comment);
  }

  public LifecycleClause getLifecycle() {
    return lifecycle;
  }

  public void setLifecycle(LifecycleClause lifecycle) {
    this.setChild(CHILD_START + 5, lifecycle);
  }

  public BigintLiteral getShards() {
    return shards;
  }

  public void setShards(BigintLiteral shards) {
    this.setChild(CHILD_START + 6, shards);
  }

  public BigintLiteral getHubLifecycle() {
    return hubLifecycle;
  }

  public void setHubLifecycle(BigintLiteral hubLifecycle) {
    this.setChild(CHILD_START + 7, hubLifecycle);
  }

  public BigintLiteral getChangeLogs() {
    return changeLogs;
  }

  public void setChangeLogs(BigintLiteral changeLogs) {
    this.setChild(CHILD_START + 8, changeLogs);
  }

  public boolean isExternal() {
      return isExternal;
  }

  /**
   * 如果外部表没有使用 stored by 那么返回为 null
   */
  public StringLiteral getStorageHandler() {
      return storedBy == null ? null : storedBy.getStorageHandler();
  }

  public ClusteredByClause getClusteredBy() {
    return clusteredBy;
  }

  public void setClusteredBy(ClusteredByClause clusteredBy) {
    this.setChild(CHILD_START + 9, clusteredBy);
  }

  public TableRowFormat getRowFormat() {
    return rowFormat;
  }

  public void setRowFormat(TableRowFormat rowFormat) {
    this.setChild(CHILD_START + 10, rowFormat);
  }

  public TableFileFormat getFileFormat() {
    return fileFormat;
  }

  public void setFileFormat(TableFileFormat fileFormat) {
    this.setChild(CHILD_START + 11, fileFormat);
  }

  public StoredByClause getStoredBy() {
    return storedBy;
  }

  public void setStoredBy(StoredByClause storedBy) {
    this.setChild(CHILD_START + 12, storedBy);
  }

  public StringLiteral getLocation() {
    return location;
  }

  public void setLocation(StringLiteral location) {
    this.setChild(CHILD_START + 13, location);
  }

  public StringLiteral getResources() {
    return resources;
  }

  public void setResources(StringLiteral resources) {
    this.setChild(CHILD_START + 14, resources);
  }

  public TableExpression getDataSource() {
    return dataSource;
  }

  public void setDataSource(TableExpression dataSource) {
    this.setChild(CHILD_START + 15, dataSource);
  }

    /**
     * Dispatches a slot id to its field and stores replaceChild's result back into that field.
     * Adding a clause means adding a field, a case here with a new id, and a setter that uses the
     * same id.
     */
    @SuppressWarnings("unchecked")
    @Override
    void setChild(int id, SyntaxTreeNode child) {
        switch (id) {
          case CHILD_START + 0:
            this.name = replaceChild(id, this.name, child);
            break;
            case CHILD_START + 1:
                this.columnSchema = replaceChild(id, this.columnSchema, child);
                break;
            case CHILD_START + 2:
                this.partitionSchema = replaceChild(id, this.partitionSchema, child);
                break;
            case CHILD_START + 3:
                this.tblProperties = replaceChild(id, this.tblProperties, child);
                break;
            case CHILD_START + 4:
                this.comment = replaceChild(id, this.comment, child);
                break;
            case CHILD_START + 5:
                this.lifecycle = replaceChild(id, this.lifecycle, child);
                break;
            case CHILD_START + 6:
                this.shards = replaceChild(id, this.shards, child);
                break;
            case CHILD_START + 7:
                this.hubLifecycle = replaceChild(id, this.hubLifecycle, child);
                break;
            case CHILD_START + 8:
                this.changeLogs = replaceChild(id, this.changeLogs, child);
                break;
            case CHILD_START + 9:
                this.clusteredBy = replaceChild(id, this.clusteredBy, child);
                break;
            case CHILD_START + 10:
                this.rowFormat = replaceChild(id, this.rowFormat, child);
                break;
            case CHILD_START + 11:
                this.fileFormat = replaceChild(id, this.fileFormat, child);
                break;
          case CHILD_START + 12:
                this.storedBy = replaceChild(id, this.storedBy, child);
                break;
          case CHILD_START + 13:
              this.location = replaceChild(id, this.location, child);
                break;
          case CHILD_START + 14:
              this.resources = replaceChild(id, this.resources, child);
                break;

            case CHILD_START + 15 :
                this.dataSource = replaceChild(id, this.dataSource, child);
                break;
            // Ids outside 0 through 15 belong to Statement.
            default:
                super.setChild(id, child);
        }
    }

    @Override
    public <R, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    /**
     * Clause order is: name, columns, comment, PARTITIONED BY, clustering, then either stored-by
     * or row format and file format, then LOCATION, USING resources, TBLPROPERTIES, lifecycle,
     * shards, CHANGELOGS and finally AS with the query.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("CREATE ");
        if (isExternal) buf.append("EXTERNAL ");
        buf.append("TABLE ");
        if (checkExists) {
            buf.append("IF NOT EXISTS ");
        }
        // name is dereferenced without a check, so it must be set before the statement is
        // rendered.
        name.toString(buf);
        if (columnSchema != null) {
            buf.append(columnSchema.toShortString());
        }
        if (comment != null) {
            buf.append(" COMMENT ").append(comment);
        }
        if (partitionSchema != null) {
            buf.append(" PARTITIONED BY ").append(partitionSchema.toShortString());
        }
        if (clusteredBy != null) {
            buf.append(' ');
            clusteredBy.toString(buf);
        }

        // When stored-by is present, row format and file format are not printed at all.
        if (storedBy != null) {
            buf.append(' ');
            storedBy.toString(buf);
        } else {
            if (rowFormat != null) {
                buf.append(' ');
                rowFormat.toString(buf);
            }

            if (fileFormat != null) {
                buf.append(' ');
                fileFormat.toString(buf);
            }
        }

        if (location != null) {
            buf.append(" LOCATION ").append(location);
        }

        if (resources != null) {
            buf.append(" USING ").append(resources);
        }

        if (tblProperties != null) {
            buf.append(" TBLPROPERTIES (");
            appendList(buf, tblProperties, ", ");
            buf.append(")");
        }

        if (lifecycle != null) {
            buf.append(' ').append(lifecycle);
        }
        // Shards print only when their value is positive. HUBLIFECYCLE sits inside this branch, so
        // it never appears without INTO ... SHARDS.
        if (shards != null && shards.value>0) {
            buf.append(" INTO ").append(shards).append(" SHARDS");
            if (hubLifecycle != null) {
                buf.append(" HUBLIFECYCLE ").append(hubLifecycle);
            }
        }
        if (changeLogs != null) {
            buf.append(" CHANGELOGS ").append(changeLogs);
        }
        // The query follows AS on a new line.
        if (dataSource != null) {
            buf.append(" AS \n").append(dataSource);
        }
        buf.append(';');
        return buf.toString();
    }

    /**
     * Only flips the flag; unlike the constructor's assertion, it does not check for a location.
     */
    public void setExternal(boolean external) {
        isExternal = external;
    }
}
