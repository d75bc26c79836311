/*
 * Copies syntax-tree and operator-tree nodes by visiting them. Most visit methods build a new node
 * of the same class from the source's fields: child nodes go through clone so they are copied in
 * turn, while flags, enum-like values and some other fields are handed across as the same
 * references. Callers start at the public clone(T), which dispatches through accept to the
 * matching visit and then copies the source node's tags onto the result. The list overload
 * rebuilds SyntaxTreeNodeList values element by element the same way. The recursion runs clone,
 * accept, visit, clone for each child, so one call copies a whole tree, and since the class holds
 * no fields one instance can be reused for any number of trees.
 */
package com.aliyun.odps.compiler;

public class Clone implements
    TreeVisitor<SyntaxTreeNode, Void> {

  @Override
  public Script visit(Script t, Void v) {
    // The pt value of a node is passed to the new node unchanged throughout this class, never
    // through clone. Only the program and the function list are copied here, each through its own
    // clone overload.
    return new Script(t.pt, clone(t.getProgram()), clone(t.getFunctions()));
  }

  @Override
  public <E extends SyntaxTreeNode> SyntaxTreeNode visit(SyntaxTreeNodeList<E> t, Void v) {
    // The static type SyntaxTreeNodeList<E> selects the list overload of clone, not clone(T).
    // clone(T) would come back into this method through accept and loop, so the more specific
    // overload is what makes the recursion end.
    return clone(t);
  }

  @Override
  public SyntaxTreeNode visit(SwitchProjectStatement switchProjectStatement, Void v) {
    return new SwitchProjectStatement(switchProjectStatement.pt,
                                      clone(switchProjectStatement.getProject()));
  }

  @Override
  public CreateTableStatement visit(CreateTableStatement t, Void v) {
    // isExternal and checkExists are copied as plain values, and every other argument after pt
    // goes through clone. An optional clause the statement lacks, such as a missing lifecycle or
    // location, is null and stays null, because clone returns null for null.
    return new CreateTableStatement(t.pt,
                             clone(t.getName()),
                             t.isExternal(),
                             t.checkExists,
                             clone(t.getColumnSchema()),
                             clone(t.getPartitionSchema()),
                             clone(t.getComment()),
                             clone(t.getLifecycle()),
                             clone(t.getTblProperties()),
                             clone(t.getShards()),
                             clone(t.getHubLifecycle()),
                             clone(t.getChangeLogs()),
                             clone(t.getClusteredBy()),
                             clone(t.getRowFormat()),
                             clone(t.getFileFormat()),
                             clone(t.getStoredBy()),
                             clone(t.getLocation()),
                             clone(t.getResources()),
                             clone(t.getDataSource()));
  }

  @Override
  public SyntaxTreeNode visit(CreateTableLikeStatement t, Void v) {
    // checkExists is carried as a value. The table, the like-table and the lifecycle are copied,
    // and a missing lifecycle stays null.
    return new CreateTableLikeStatement(t.pt, clone(t.getTable()), t.checkExists, clone(t.getLikeTable()), clone(t.getLifecycle()));
  }

  @Override
  public NameType visit(NameType t, Void v) {
    // No pt is passed here: the constructor gets only the copied name, type, comment, nullable
    // spec and default value, any of which may be null.
    return new NameType(clone(t.getName()), clone(t.getType()), clone(t.getComment()), clone(t.getNullableSpec()), clone(t.getDefaultValue()));
  }

  @Override
  public SyntaxTreeNode visit(NullableSpec t, Void aVoid) {
    // Only the isNot flag is carried over, since this node has no child nodes to copy.
    return new NullableSpec(t.pt, t.isNot());
  }

  @Override
  public SyntaxTreeNode visit(DefaultValueSpec t, Void aVoid) {
    return new DefaultValueSpec(t.pt, clone(t.getValue()));
  }

  @Override
  public PrimitiveTypeDeclaration visit(PrimitiveTypeDeclaration t, Void v) {
    // The value from type() is passed as is rather than through clone, so the copy refers to the
    // same value as the source.
    return new PrimitiveTypeDeclaration(t.pt, t.type());
  }

  @Override
  public SyntaxTreeNode visit(DecimalTypeDeclaration t, Void v) {
    return new DecimalTypeDeclaration(t.pt, clone(t.getPrecision()), clone(t.getScale()));
  }

  @Override
  public SyntaxTreeNode visit(CharTypeDeclaration t, Void v) {
    return new CharTypeDeclaration(t.pt, clone(t.getLength()));
  }

  @Override
  public SyntaxTreeNode visit(VarCharTypeDeclaration t, Void v) {
    return new VarCharTypeDeclaration(t.pt, clone(t.getLength()));
  }

  @Override
  public TableTypeDeclaration visit(TableTypeDeclaration t, Void v) {
    // Both the column list and the variable-size field type are copied, and the latter stays null
    // when the source has none.
    return new TableTypeDeclaration(t.pt, clone(t.getColumns()), clone(t.getVarSizeFieldType()));
  }

  @Override
  public ArrayTypeDeclaration visit(ArrayTypeDeclaration t, Void v) {
    return new ArrayTypeDeclaration(t.pt, clone(t.getElementTypeDeclaration()));
  }

  @Override
  public MapTypeDeclaration visit(MapTypeDeclaration t, Void v) {
    return new MapTypeDeclaration(t.pt, clone(t.getKeyTypeDeclaration()), clone(t.getValueTypeDeclaration()));
  }

  @Override
  public SyntaxTreeNode visit(StructTypeDeclaration t, Void v) {
    return new StructTypeDeclaration(t.pt, clone(t.getFields()));
  }

  @Override
  public SyntaxTreeNode visit(FieldDeclaration t, Void v) {
    return new FieldDeclaration(t.pt, clone(t.getName()), clone(t.getTypeDeclaration()), clone(t.getComment()));
  }

  @Override
  public SyntaxTreeNode visit(UdtTypeNameRef t, Void aVoid) {
    // The package name, class name and type arguments are copied, while the array dimension is
    // carried as a plain value.
    return new UdtTypeNameRef(t.pt, clone(t.getPackageName()), clone(t.getClassName()), clone(t.getTypeArgs()),
        t.getArrayDimension());
  }

  @Override
  public SyntaxTreeNode visit(UdtTypeDeclaration udtTypeDeclaration, Void aVoid) {
    // Name and type are handed over without clone, so the copy and the source share those objects.
    return new UdtTypeDeclaration(udtTypeDeclaration.pt,
                                  udtTypeDeclaration.getName(),
                                  udtTypeDeclaration.getType());
  }

  @Override
  public SyntaxTreeNode visit(FunctionTypeDeclaration t, Void aVoid) {
    return new FunctionTypeDeclaration(t.pt, clone(t.getParameterTypes()), clone(t.getReturnType()));
  }

  @Override
  public SyntaxTreeNode visit(ErrorTypeDeclaration t, Void v) {
    // The source node itself is returned, not a new one, so both trees hold the same instance.
    // clone(T) then calls setTags on that same instance with its own tags.
    return t;
  }

  @Override
  public ClusteredByClause visit(ClusteredByClause t, Void v) {
    // isRange is carried as a flag. The bucket columns, sort columns and bucket count are copied.
    return new ClusteredByClause(
          t.pt,
          clone(t.getBucketCols()),
          clone(t.getSortCols()),
          clone(t.getNumOfBuckets()),
          t.isRange()
        );
  }

  @Override
  public SyntaxTreeNode visit(TableRowFormat t, Void v) {
    return new TableRowFormat(t.pt,
                              clone(t.getFieldTerminator()),
                              clone(t.getFieldEsc()),
                              clone(t.getCollectionItemTerminator()),
                              clone(t.getMapKeyTerminator()),
                              clone(t.getLineTerminator()),
                              clone(t.getNullDef()),
                              clone(t.getSerDeName()),
                              clone(t.getSerDeProperties()));
  }

  @Override
  public SyntaxTreeNode visit(TableFileFormat t, Void v) {
    return new TableFileFormat(t.pt,
                               clone(t.getFormatName()),
                               clone(t.getInputFormat()),
                               clone(t.getOutputFormat()));
  }

  @Override
  public SyntaxTreeNode visit(StoredByClause t, Void v) {
    return new StoredByClause(t.pt,
                              clone(t.getStorageHandler()),
                              clone(t.getSerDeProperties()));
  }

  @Override
  public CompoundStatement visit(CompoundStatement t, Void v) {
    return new CompoundStatement(t.pt, clone(t.getStatements()));
  }

  @Override
  public SyntaxTreeNode visit(CreateUserDefinedFunctionStatement t, Void v) {
    // a name given with its project is cloned with it, its qualified name keeping the project
    SyntaxTreeNode parent = t.getFunctionName().getParent();
    // Cloning the parent QualifiedName copies its project part and name together, and the
    // Identifier taken from that copy is the one passed on. When the parent is anything else, the
    // else branch copies only the identifier itself.
    Identifier name = parent instanceof QualifiedName ? clone((QualifiedName) parent).getName()
        : clone(t.getFunctionName());
    return new CreateUserDefinedFunctionStatement(t.pt, name, clone(t.getClassPath()), clone(t.getResources()), t.isTemporary());
  }

  @Override
  public SyntaxTreeNode visit(DropFunctionStatement t, Void v) {
    // The name is copied and isCheckExists is kept as a value.
    return new DropFunctionStatement(t.pt, clone(t.getName()), t.isCheckExists());
  }

  @Override
  public FunctionDefinition visit(FunctionDefinition t, Void v) {
    // Parameters, return variable, return type and body are each copied, so a body that refers to
    // a parameter refers to the copied one only by name, not by object.
    return new FunctionDefinition(t.pt,
                                  clone(t.getName()),
                                  clone(t.getParameters()),
                                  clone(t.getReturnVariable()),
                                  clone(t.getReturnType()),
                                  clone(t.getBody()));
  }

  @Override
  public ParameterDefinition visit(ParameterDefinition t, Void v) {
    return new ParameterDefinition(clone(t.getVariable()),
                                   clone(t.getType()),
                                   clone(t.getDefaultValue()),
                                   clone(t.getComment()));
  }

  @Override
  public IfStatement visit(IfStatement t, Void v) {
    // A missing false branch stays null through clone.
    return new IfStatement(t.pt, clone(t.getCondition()), clone(t.getTrueStatement()), clone(t.getFalseStatement()));
  }

  @Override
  public LoopStatement visit(LoopStatement t, Void v) {
    // The loop variable and both bounds are copied along with the body.
    return new LoopStatement(t.pt, clone(t.getLoopVariable()), clone(t.getLowerBound()), clone(t.getUpperBound()), clone(t.getBody()));
  }

  @Override
  public AssignmentStatement visit(AssignmentStatement t, Void v) {
    // isCache is a value, and getCacheProperties is passed without clone, so the copy shares that
    // object with the source assignment.
    return new AssignmentStatement(clone(t.getLHS()), clone(t.getTypeDeclaration()), clone(t.getRHS()), t.isCache(), t.getCacheProperties());
  }

  @Override
  public DropTableStatement visit(DropTableStatement t, Void v) {
    // Both isCheckExists and isPurge are carried as plain values.
    return new DropTableStatement(t.pt, clone(t.getName()), t.isCheckExists(), t.isPurge());
  }

  @Override
  public SyntaxTreeNode visit(AlterTableAddColumns t, Void v) {
    // Table and column schema are passed without clone here, so the copy shares those objects with
    // the source statement, unlike most ALTER visits in this class.
    return new AlterTableAddColumns(t.pt, t.getTable(), t.getColumnsSchema());
  }

  @Override
  public SyntaxTreeNode visit(AlterTablePartition t, Void v) {
    // The drop, check-exists and purge flags are copied as values. Only the table and the
    // partition specs are cloned.
    return new AlterTablePartition(t.pt, clone(t.getTable()),
        t.isDrop(),
        t.isCheckExists(),
        t.isPurge(),
        clone(t.getPartitionSpecs()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableMergePartition t, Void aVoid) {
    // src and dest are read as fields and copied. checkExists and purge are fields carried as
    // values.
    return new AlterTableMergePartition(t.pt, clone(t.getTable()), clone(t.src), clone(t.dest), t.checkExists, t.purge);
  }

  @Override
  public SyntaxTreeNode visit(AlterTableRename alterTableRename, Void v) {
    return new AlterTableRename(alterTableRename.pt,
                                clone(alterTableRename.getTable()),
                                clone(alterTableRename.getToName()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableChangeColumn t, Void v) {
    // isChangePosition is kept as a flag, and the after-column, nullable spec and default value
    // are cloned, each staying null when absent.
    return new AlterTableChangeColumn(t.pt,
        clone(t.getTable()),
        clone(t.getColumn()),
        clone(t.getNewName()),
        clone(t.getNewType()),
        clone(t.getComment()),
        t.isChangePosition(),
        clone(t.getAfterColumn()),
        clone(t.getNullable()),
        clone(t.getDefaultValue()));
  }

  @Override
  public SyntaxTreeNode visit(AlterPartitionRename t, Void v) {
    // Both the source table partition and the target partitions are copied.
    return new AlterPartitionRename(t.pt, clone(t.getTablePartition()), clone(t.getToPartitions()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableProperties alterTableProperties, Void v) {
    // Each optional part of the property change is cloned, so parts the statement does not set
    // stay null in the copy.
    return new AlterTableProperties(alterTableProperties.pt,
                                    clone(alterTableProperties.getTable()),
                                    clone(alterTableProperties.getProperties()),
                                    clone(alterTableProperties.getLifecycleClause()),
                                    clone(alterTableProperties.getComment()),
                                    clone(alterTableProperties.getChangeLogs()),
                                    clone(alterTableProperties.getHubLifecycle()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableMergeFiles t, Void v) {
    return new AlterTableMergeFiles(t.pt, clone(t.getTable()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableShards alterTableShards, Void v) {
    // Keys, sorts, shard count and hub lifecycle days are copied, and any of them can be null.
    return new AlterTableShards(alterTableShards.pt,
                                clone(alterTableShards.getTable()),
                                clone(alterTableShards.getKeys()),
                                clone(alterTableShards.getSorts()),
                                clone(alterTableShards.getShards()),
                                clone(alterTableShards.getHubLifecycleDays()));
  }

  @Override
  public AlterTableClustered visit(AlterTableClustered t, Void v) {
    // isNotClustered and isNotSorted are carried as values, alongside the copied table, partition
    // spec and clustered-by clause.
    return new AlterTableClustered(
        t.pt,
        clone(t.getTable()),
        clone(t.getPartitionSpec()),
        clone(t.getClusteredBy()),
        t.isNotClustered(),
        t.isNotSorted()
    );
  }

  @Override
  public SyntaxTreeNode visit(AlterTableTouch t, Void v) {
    return new AlterTableTouch(t.pt, clone(t.getTable()), clone(t.getPartitions()));
  }

  @Override
  public SyntaxTreeNode visit(AlterPartitionProperties t, Void v) {
    return new AlterPartitionProperties(t.pt, clone(t.getTablePartition()), clone(t.getProperties()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableEnableHub alterTableEnableHub, Void v) {
    // The first argument comes from parseTreeInfo() rather than the pt field used elsewhere.
    // Table, shards and lifecycle are cloned.
    return new AlterTableEnableHub(alterTableEnableHub.parseTreeInfo(),
                                   clone(alterTableEnableHub.getTable()),
                                   clone(alterTableEnableHub.getShards()),
                                   clone(alterTableEnableHub.getLifecycle()));
  }

  @Override
  public SyntaxTreeNode visit(AlterTableChangeOwner alterTableChangeOwner, Void v) {
    return new AlterTableChangeOwner(alterTableChangeOwner.pt,
                                     clone(alterTableChangeOwner.getTable()),
                                     clone(alterTableChangeOwner.getOwner()));
  }

  @Override
  public SyntaxTreeNode visit(AlterPartitionLifecycle t, Void v) {
    // The enable field is copied as a value. Only the table partition is cloned.
    return new AlterPartitionLifecycle(t.pt, clone(t.getTablePartition()), t.enable);
  }

  @Override
  public SyntaxTreeNode visit(AlterTableSetFileFormat alterTableSetFileFormat, Void v) {
    return new AlterTableSetFileFormat(alterTableSetFileFormat.pt,
                                       clone(alterTableSetFileFormat.getTable()),
                                       clone(alterTableSetFileFormat.toFileFormat));
  }

  @Override
  public SyntaxTreeNode visit(AlterPartitionMergeFiles t, Void v) {
    // The table partition is passed without clone, so the copy shares it with the source
    // statement.
    return new AlterPartitionMergeFiles(t.pt, t.getTablePartition());
  }

  @Override
  public SyntaxTreeNode visit(LifecycleClause t, Void v) {
    // The lifecycle day count node is cloned.
    return new LifecycleClause(t.pt, clone(t.getLifecycleDays()));
  }

  @Override
  public SyntaxTreeNode visit(KeyValueProperty keyValueProperty, Void v) {
    // Key and value are both cloned, so the copied property owns its own key and value nodes.
    return new KeyValueProperty(keyValueProperty.pt,
                                clone(keyValueProperty.getKey()),
                                clone(keyValueProperty.getValue()));
  }

  @Override
  public InsertTableStatement visit(InsertTableStatement t, Void v) {
    // A statement without a WITH part keeps a null with clause in the copy.
    return new InsertTableStatement(t.pt, clone(t.getWith()), clone(t.getInsert()));
  }

  @Override
  public MultiInsertStatement visit(MultiInsertStatement t, Void v) {
    // The WITH part, the FROM source and each insert branch are copied, and the branch list keeps
    // its order.
    return new MultiInsertStatement(t.pt, clone(t.getWith()), clone(t.getFrom()), clone(t.getBranches()));
  }

  @Override
  public InsertTable visit(InsertTable t, Void v) {
    return new InsertTable(clone(t.getInsert()), clone(t.getDataSource()));
  }

  @Override
  public InsertTableClause visit(InsertTableClause t, Void v) {
    // isOverwrite and isIfNotExists are values. Table, partitions, columns and stats are cloned
    // and stay null when absent.
    return new InsertTableClause(t.pt,
                                 t.isOverwrite(),
                                 t.isIfNotExists(),
                                 clone(t.getTable()),
                                 clone(t.getPartitions()),
                                 clone(t.getColumns()),
                                 clone(t.getStats()));
  }

  @Override
  public ValuesTable visit(ValuesTable t, Void v) {
    // The values, table name and column names are copied, and the row order of the values is kept
    // because list cloning preserves positions.
    return new ValuesTable(t.pt, clone(t.getValues()), clone(t.getTableName()), clone(t.getColumnNames()));
  }

  @Override
  public PartitionExpression visit(PartitionExpression t, Void v) {
    return new PartitionExpression(clone(t.getName()), clone(t.getValue()));
  }

  @Override
  public ExpressionStatement visit(ExpressionStatement t, Void v) {
    return new ExpressionStatement(clone(t.getExpression()));
  }

  @Override
  public SetStatement visit(SetStatement t, Void v) {
    // Key, skew info and file path are cloned, while getValue() is passed as is, not as a copied
    // node.
    return new SetStatement(
      t.pt,
      clone(t.getKey()),
      t.getValue(),
      clone(t.getSkewInfo()),
      clone(t.getFilePath())
    );
  }

  @Override
  public SkewInfo visit(SkewInfo t, Void v) {
    // No pt is passed, and source, key and values go across unchanged without clone, so the copy
    // shares them with the source.
    return new SkewInfo(
      t.getSkewedSource(),
      t.getSkewedKey(),
      t.getSkewedValues()
    );
  }

  @Override
  public SyntaxTreeNode visit(SetProjectStatement setProjectStatement, Void v) {
    // Both key and value are cloned, unlike SetStatement, where the value is passed through
    // unchanged.
    return new SetProjectStatement(setProjectStatement.pt,
                                   clone(setProjectStatement.getKey()),
                                   clone(setProjectStatement.getValue()));
  }

  @Override
  public EmptyStatement visit(EmptyStatement t, Void v) {
    return new EmptyStatement(t.pt);
  }

  @Override
  public ReadStatement visit(ReadStatement readStatement, Void v) {
    // Table, partitions, columns and limit are copied, and the optional ones stay null.
    return new ReadStatement(readStatement.pt,
                             clone(readStatement.getTable()),
                             clone(readStatement.getPartitions()),
                             clone(readStatement.getColumns()),
                             clone(readStatement.getLimit()));
  }

  @Override
  public Select visit(Select t, Void v) {
    // Any of the FROM, pre-select or post-select parts that is null stays null, so a SELECT
    // without FROM copies as one without FROM.
    return new Select(t.pt, clone(t.getFrom()), clone(t.getPreSelect()), clone(t.getSelect()), clone(t.getPostSelect()));
  }

  @Override
  public SyntaxTreeNode visit(SelectClause t, Void v) {
    // isDistinct is kept as a value, and hints and columns are cloned in order.
    return new SelectClause(t.pt, t.isDistinct(), clone(t.getHints()), clone(t.getColumns()));
  }

  @Override
  public MapJoinHint visit(MapJoinHint t, Void v) {
    return new MapJoinHint(t.pt, clone(t.getSmallTables()));
  }

  @Override
  public <A extends SyntaxTreeNode> Hint<A> visit(Hint<A> t, Void aVoid) {
    // The hint name and its arguments are cloned. The type argument A is inferred from the return
    // type.
    return new Hint<>(t.pt, clone(t.getHintName()), clone(t.getHintArgs()));
  }

  @Override
  public From visit(From t, Void v) {
    // The operand and the hints attached to the FROM are copied.
    return new From(t.pt, clone(t.getOperand()), clone(t.getHints()));
  }

  @Override
  public LateralView visit(LateralView t, Void v) {
    // isOuter is carried as a flag. The operand, function, table alias and column aliases are
    // cloned.
    return new LateralView(t.pt, clone(t.getOperand()), clone(t.getFunction()), clone(t.getTableAlias()),
                           clone(t.getColumnAliases()), t.isOuter());
  }

  @Override
  public PreSelectClauses visit(PreSelectClauses t, Void v) {
    // The lateral view, WHERE, GROUP BY, HAVING and WINDOW parts are copied, and absent ones stay
    // null.
    return new PreSelectClauses(t.pt, clone(t.getLateralView()), clone(t.getWhere()),
                                clone(t.getGroupBy()), clone(t.getHaving()), clone(t.getWindows()));
  }

  @Override
  public PostSelectClauses visit(PostSelectClauses t, Void v) {
    // The ORDER BY, DISTRIBUTE BY, SORT BY, CLUSTER BY and LIMIT parts are copied in the same way.
    return new PostSelectClauses(t.pt, clone(t.getOrderBy()), clone(t.getDistributeBy()),
                                 clone(t.getSortBy()), clone(t.getClusterBy()),
                                 clone(t.getLimit()));
  }

  @Override
  public TableFactor visit(TableFactor t, Void v) {
    // a table sample is no visitable node; its copy keeps its text and kinds
    TableSampleExp s = t.getTableSample();
    // A null sample stays null. Otherwise the new TableSampleExp gets just pt and the bucket and
    // split flags.
    return new TableFactor(t.pt, clone(t.getTable()), clone(t.getAlias()), clone(t.getColumns()),
        s == null ? null : new TableSampleExp(s.pt, s.hasBucketSample, s.hasSplitSample));
  }

  @Override
  public TableNameRef visit(TableNameRef t, Void v) {
    // No pt is passed: the reference is rebuilt only from the copied name.
    return new TableNameRef(clone(t.getName()));
  }

  @Override
  public TableAsRef visit(TableAsRef t, Void v) {
    return new TableAsRef(t.pt, clone(t.getAlias()));
  }

  @Override
  public TableVariableRef visit(TableVariableRef t, Void v) {
    return new TableVariableRef(clone(t.getVariable()));
  }

  @Override
  public TableFunctionRef visit(TableFunctionRef t, Void v) {
    return new TableFunctionRef(t.pt, clone(t.getFunction()));
  }

  @Override
  public SubQuery visit(SubQuery t, Void v) {
    return new SubQuery(t.pt, clone(t.getQuery()));
  }

  @Override
  public Join visit(Join t, Void v) {
    // The join token and the implicit and natural flags are passed as is. The condition,
    // user-defined join and USING columns are cloned and may be null.
    return new Join(t.pt, clone(t.getLHS()), clone(t.getRHS()), t.getJoinToken(), t.isImplicit(),
                    clone(t.getCondition()), clone(t.getUserDefinedJoin()), t.isNatural(), clone(t.getUsingCols()));
  }

  @Override
  public UserDefinedJoin visit(UserDefinedJoin t,Void aVoid) {
    // No pt is passed. Every part, including both sort-by lists and both parameter lists, is
    // cloned, and each may be null.
    return new UserDefinedJoin(
      clone(t.getName()),clone(t.getTableAlias()),clone(t.getParams()),clone(t.getAliases()),
      clone(t.getProperties()),clone(t.getColumnList()),clone(t.getLeftSortByList()),
      clone(t.getRightSortByList()),clone(t.getLeftParams()),clone(t.getRightParams())
    );
  }

  @Override
  public Filter visit(Filter t, Void v) {
    // isHaving tells a HAVING filter from a WHERE filter, and it is kept as is.
    return new Filter(t.pt, clone(t.getExpression()), t.isHaving());
  }

  @Override
  public GroupByClause visit(GroupByClause t, Void v) {
    // isSelectDistinct and the grouping sets type are kept as values, while the keys and the
    // grouping sets are cloned.
    return new GroupByClause(t.pt, clone(t.getKeys()), t.isSelectDistinct(),
                             t.getGroupingSetsType(), clone(t.getGroupingSets()));
  }

  @Override
  public SyntaxTreeNode visit(CreateViewStatement t, Void v) {
    // The query text is passed as is while the parsed query is cloned, so the copy holds both. The
    // replace, ifNotExists and isPlainOldView fields are carried as values.
    return new CreateViewStatement(t.pt,
                                   t.replace,
                                   t.ifNotExists,
                                   clone(t.getName()),
                                   clone(t.getColumns()),
                                   clone(t.getComment()),
                                   clone(t.getTblProperties()),
                                   t.getQueryText(),
                                   clone(t.getQuery()),
                                   clone(t.getResources()),
                                   t.isPlainOldView);
  }

  @Override
  public SyntaxTreeNode visit(AlterViewRename t, Void v) {
    return new AlterViewRename(t.pt, clone(t.getView()), clone(t.getToName()));
  }

  @Override
  public SyntaxTreeNode visit(AlterViewChangeOwner alterViewChangeOwner, Void v) {
    return new AlterViewChangeOwner(alterViewChangeOwner.pt,
                                     clone(alterViewChangeOwner.getView()),
                                     clone(alterViewChangeOwner.getOwner()));
  }

  @Override
  public SyntaxTreeNode visit(AlterViewProperties t, Void aVoid) {
    return new AlterViewProperties(t.pt, clone(t.getView()), clone(t.getProperties()));
  }

  @Override
  public SyntaxTreeNode visit(AlterViewChangeColumn t, Void aVoid) {
    return new AlterViewChangeColumn(t.pt, clone(t.getView()), clone(t.getColumn()), clone(t.getComment()));
  }

  @Override
  public SyntaxTreeNode visit(DropViewStatement t, Void v) {
    return new DropViewStatement(t.pt, clone(t.getName()), t.isCheckExists());
  }

  @Override
  public SyntaxTreeNode visit(MetaStoreCheckStatement t, Void v) {
    // repair is a value. The table and partitionSpecs fields are read directly and cloned.
    return new MetaStoreCheckStatement(t.pt, t.repair, clone(t.table), clone(t.partitionSpecs));
  }

  @Override
  public SyntaxTreeNode visit(ExplainStatement explainStatement, Void v) {
    // The inner statement is cloned, and the explain option is passed as is.
    return new ExplainStatement(explainStatement.pt,
                                clone(explainStatement.getExecStatement()),
                                explainStatement.getExplainOption());
  }

  @Override
  public SyntaxTreeNode visit(ListStatement listStatement, Void v) {
    // Only the type field is carried over, because there is no child node to copy.
    return new ListStatement(listStatement.pt, listStatement.type);
  }

  @Override
  public SyntaxTreeNode visit(ShowMetaStatement t, Void v) {
    // The type is kept as is. The project name, table partition, pattern and changelog id are
    // cloned.
    return new ShowMetaStatement(t.pt, t.type, clone(t.getProjectName()),
                                 clone(t.getTablePartition()), clone(t.getPattern()),
                                 clone(t.getChangelogId()));
  }

  @Override
  public SyntaxTreeNode visit(ShowCreateTableStatement t, Void aVoid) {
    return new ShowCreateTableStatement(t.pt, clone(t.getTableName()));
  }

  @Override
  public SyntaxTreeNode visit(TableVariableStatement t, Void v) {
    // The first argument comes from parseTreeInfo(). The type, pattern and extended flag are
    // passed as is, and only the table variable is cloned.
    return new TableVariableStatement(
      t.parseTreeInfo(), t.getType(), t.getPattern(),
      clone(t.getTableVariable()), t.isExtended());
  }

  @Override
  public SyntaxTreeNode visit(ShowStatement s, Void v) {
    // The type is kept. The partition, columns, job name, time range bounds and limit are cloned.
    return new ShowStatement(s.pt, s.getType(), clone(s.getTablePartition()),
                             clone(s.getColumns()), clone(s.getJobName()),
                             clone(s.getFrom()), clone(s.getTo()),
                             clone(s.getLimit()));
  }

  @Override
  public SyntaxTreeNode visit(TablePartition tablePartition, Void v) {
    return new TablePartition(tablePartition.pt, clone(tablePartition.getTable()),
                              clone(tablePartition.getPartitions()));
  }

  @Override
  public PartitionWithLocation visit(
      PartitionWithLocation t, Void aVoid) {
    return new PartitionWithLocation(t.pt, clone(t.getPartitionSpec()),
                                     clone(t.getLocation()));
  }

  @Override
  public SyntaxTreeNode visit(RevokeRoleStatement revokeRoleStatement, Void v) {
    // The role names and principals are fields read directly and cloned.
    return new RevokeRoleStatement(revokeRoleStatement.pt,
                                   clone(revokeRoleStatement.roleNames),
                                   clone(revokeRoleStatement.principals));
  }

  @Override
  public SyntaxTreeNode visit(RevokePrivilegesStatement t, Void v) {
    // isSuper is carried as a value. Privileges, object, principals and properties are cloned.
    return new  RevokePrivilegesStatement(t.pt,
                                          t.isSuper,
                                          clone(t.privileges),
                                          clone(t.privObject),
                                          clone(t.principals),
                                          clone(t.properties));
  }

  @Override
  public SyntaxTreeNode visit(PrivilegePrincipal t, Void v) {
    // The principal type is kept and the name is cloned.
    return new PrivilegePrincipal(t.pt, t.getType(), clone(t.getName()));
  }

  @Override
  public PrivilegeObject visit(PrivilegeObject privilegeObject, Void v) {
    // The type field is kept, and name and columns are cloned.
    return new PrivilegeObject(privilegeObject.pt,
                               privilegeObject.type,
                               clone(privilegeObject.name),
                               clone(privilegeObject.columns));
  }

  @Override
  public SyntaxTreeNode visit(Privilege privilege, Void v) {
    // Only pt and the type field carry over.
    return new Privilege(privilege.pt, privilege.type);
  }

  @Override
  public SyntaxTreeNode visit(UserOperationStatement t, Void v) {
    return new UserOperationStatement(t.pt, t.getType(), clone(t.getUserName()),
                                      clone(t.getComment()), clone(t.getProps()));
  }

  @Override
  public SyntaxTreeNode visit(GroupOperationStatement t, Void aVoid) {
    return new GroupOperationStatement(t.pt, t.opType, clone(t.name), clone(t.comment), clone(t.user));
  }

  @Override
  public SyntaxTreeNode visit(DescribeStatement ds, Void v) {
    return new DescribeStatement(ds.pt, ds.isExtended(), clone(ds.getTablePartition()));
  }

  @Override
  public SyntaxTreeNode visit(WhoAmIStatement whoAmIStatement, Void v) {
    return new WhoAmIStatement(whoAmIStatement.pt);
  }

  @Override
  public SyntaxTreeNode visit(TrustedProjectOperationStatement trustedProjectOperationStatement, Void v) {
    return new TrustedProjectOperationStatement(trustedProjectOperationStatement.pt,
        trustedProjectOperationStatement.type, clone(trustedProjectOperationStatement.projectName));
  }

  @Override
  public SyntaxTreeNode visit(PackageOperationStatement p, Void v) {
    // The node builds its own copy: this visitor is handed to the node's clone method.
    return p.clone(this);
  }

  @Override
  public SyntaxTreeNode visit(PolicyManagementStatement policyManagementStatement, Void v) {
    return new PolicyManagementStatement(policyManagementStatement.pt,
                                         policyManagementStatement.getType(),
                                         clone(policyManagementStatement.getFilePath()),
                                         clone(policyManagementStatement.getRole()));
  }

  @Override
  public SyntaxTreeNode visit(LabelManagementStatement t, Void v) {
    // The type and category fields are values. Label, table, columns, user name, expiry and
    // properties are cloned.
    return new LabelManagementStatement(t.pt, t.type, t.category, clone(t.label),
                                        clone(t.table), clone(t.columns),
                                        clone(t.userName), clone(t.expired),
                                        clone(t.properties));
  }

  @Override
  public SyntaxTreeNode visit(AccountProviderStatement t, Void v) {
    return new AccountProviderStatement(t.pt, t.getType(), clone(t.getName()));
  }

  @Override
  public SyntaxTreeNode visit(ShowPrivilegeStatusStatement t, Void v) {
    return new ShowPrivilegeStatusStatement(t.pt, t.type, clone(t.principal),
                                            clone(t.privObject), clone(t.properties));
  }

  @Override
  public SyntaxTreeNode visit(StatisticStatement t, Void v) {
    return new StatisticStatement(t.pt, t.getType(), clone(t.getTable()), clone(t.getInfo()));
  }

  @Override
  public SyntaxTreeNode visit(DeleteStatisticValueStatement t, Void aVoid) {
    return new DeleteStatisticValueStatement(t.pt, clone(t.getTable()), clone(t.getColumns()));
  }

  @Override
  public SyntaxTreeNode visit(StatisticInfo t, Void v) {
    return new StatisticInfo(t.pt, t.getId(), t.getCategory(), clone(t.getColumns()),
                             clone(t.getFilter()));
  }

  @Override
  public SyntaxTreeNode visit(AnalyzeStatement t, Void v) {
    return new AnalyzeStatement(t.pt, clone(t.getTablePartition()), t.isForColumns(),
                                clone(t.getColumnNames()));
  }

  @Override
  public SyntaxTreeNode visit(CountTableStatement t, Void v) {
    // The table partition is passed without clone, so the copy shares it with the source
    // statement.
    return new CountTableStatement(t.pt, t.getTablePartition());
  }

  @Override
  public SyntaxTreeNode visit(InstanceManagementStatement t, Void v) {
    return new InstanceManagementStatement(t.pt, t.type, clone(t.instanceId));
  }

  @Override
  public SyntaxTreeNode visit(ResourceManagementStatement t, Void v) {
    // Every field goes across as is, with nothing cloned, so the copy shares each of them with the
    // source.
    return new ResourceManagementStatement(t.pt, t.type, t.resourceType, t.path,
                                           t.project, t.table, t.alias, t.comment, t.withF);
  }

  @Override
  public SyntaxTreeNode visit(DropOfflineModelStatement t, Void v) {
    // checkExists and modelName are passed as is.
    return new DropOfflineModelStatement(t.pt, t.checkExists, t.modelName);
  }

  @Override
  public SyntaxTreeNode visit(ExstoreStatement exstoreStatement, Void v) {
    return new ExstoreStatement(exstoreStatement.pt,
                                clone(exstoreStatement.tablePartition));
  }

  @Override
  public SyntaxTreeNode visit(TruncateTableStatement truncateTableStatement, Void v) {
    return new TruncateTableStatement(truncateTableStatement.pt,
                           clone(truncateTableStatement.getTablePartition()));
  }

  @Override
  public SyntaxTreeNode visit(UndoStatement undoStatement, Void v) {
    return new UndoStatement(undoStatement.pt,
                             clone(undoStatement.getTablePartition()),
                             clone(undoStatement.getLogId()));
  }

  @Override
  public SyntaxTreeNode visit(RedoStatement redoStatement, Void v) {
    return new RedoStatement(redoStatement.pt,
                         clone(redoStatement.getTablePartition()),
                         clone(redoStatement.getLogId()));
  }

  @Override
  public PurgeStatement visit(PurgeStatement purgeStatement, Void v) {
    // isTemporary picks the constructor: true rebuilds from the instance id, false from the table.
    // Only the field for the chosen case is cloned.
    if (purgeStatement.isTemporary()) {
      return new PurgeStatement(purgeStatement.pt, clone(purgeStatement.getInstanceId()));
    } else {
      return new PurgeStatement(purgeStatement.pt, clone(purgeStatement.getTable()));
    }
  }

  @Override
  public LoadStatement visit(LoadStatement loadStatement, Void v) {
    return new LoadStatement(loadStatement.pt,
                             clone(loadStatement.path),
                             clone(loadStatement.table),
                             loadStatement.isLocal,
                             loadStatement.isOverwrite);
  }

  @Override
  public SyntaxTreeNode visit(OdpsDataJob t, Void v) {
    // Only the root is cloned. properties and detail are passed as is and shared with the source
    // job.
    return new OdpsDataJob(t.pt, clone(t.root), t.properties, t.detail);
  }

  @Override
  public SyntaxTreeNode visit(OdpsDataTask t, Void aVoid) {
    // id and seqId are values. The sinks, DDL and dependency lists are cloned, each keeping its
    // order.
    return new OdpsDataTask(t.pt, t.id, t.seqId, clone(t.sinks), clone(t.ddls), clone(t.dependencies));
  }

  @Override
  public TableScanOp visit(TableScanOp t, Void v) {
    // project, tableName and tableTypeInfo are passed as is. Only the values field is cloned.
    return new TableScanOp(t.pt, t.project, t.tableName, t.tableTypeInfo, clone(t.values));
  }

  @Override
  public TableSinkOp visit(TableSinkOp t, Void v) {
    // Operand, partitions and stats are cloned. The target names, type info, the overwrite and
    // create-as flags and cacheValidSince go across unchanged.
    return new TableSinkOp(t.pt, clone(t.getOperand()), t.project, t.tableName, t.tableTypeInfo, t.overwrite,
                           t.isCreateTableAs, clone(t.partitions), clone(t.stats), t.cacheValidSince);
  }

  @Override
  public JoinOp visit(JoinOp t, Void v) {
    // Both sides are cloned. Their lhsSmall and rhsSmall flags and the join type are kept, and the
    // condition and user-defined join are cloned.
    return new JoinOp(t.pt, clone(t.lhs), t.lhsSmall, clone(t.rhs), t.rhsSmall, t.joinType, clone(t.getCondition()),
                      clone(t.getUserDefinedJoin()));
  }

  @Override
  public UnionAllOp visit(UnionAllOp t, Void v) {
    return new UnionAllOp(t.pt, clone(t.lhs), clone(t.rhs));
  }

  @Override
  public SyntaxTreeNode visit(ApplyOp t, Void v) {
    // No copy is built for this kind: with assertions enabled this throws an AssertionError, and
    // otherwise the visit returns null.
    assert false;
    return null;
  }

  @Override
  public SyntaxTreeNode visit(WindowOp t, Void v) {
    // Behaves as the ApplyOp visit: an AssertionError with assertions enabled, null otherwise.
    assert false;
    return null;
  }

  @Override
  public SyntaxTreeNode visit(AggOp t, Void v) {
    // Behaves as the ApplyOp visit: an AssertionError with assertions enabled, null otherwise.
    assert false;
    return null;
  }

  @Override
  public SyntaxTreeNode visit(SelectOp t, Void v) {
    // The operand and the exps list are cloned, and the list keeps its order.
    return new SelectOp(t.pt, clone(t.getOperand()), clone(t.exps));
  }

  @Override
  public SyntaxTreeNode visit(FilterOp t, Void v) {
    return new FilterOp(t.pt, clone(t.getOperand()), clone(t.getCondition()));
  }

  @Override
  public SyntaxTreeNode visit(SortOp t, Void v) {
    // The partial flag is carried over, and the operand and the order-by list are cloned.
    return new SortOp(t.pt, clone(t.getOperand()), t.partial, clone(t.orderByList));
  }

  @Override
  public SyntaxTreeNode visit(DistributeOp t, Void v) {
    return new DistributeOp(t.pt, clone(t.getOperand()), clone(t.distributeByList));
  }

  @Override
  public SyntaxTreeNode visit(LimitOp t, Void v) {
    // limit and offset are copied as values. Only the operand is cloned.
    return new LimitOp(t.pt, clone(t.getOperand()), t.limit, t.offset);
  }

  @Override
  public SyntaxTreeNode visit(TableAliasOp t, Void v) {
    // The alias is passed as is and the operand is cloned.
    return new TableAliasOp(t.pt, clone(t.getOperand()), t.alias);
  }

  @Override
  public SyntaxTreeNode visit(CreateTableAsOp t, Void v) {
    // Only dataSource is cloned. Project, table name, ifNotExists, lifecycle and comment go across
    // unchanged.
    return new CreateTableAsOp(t.pt, t.project, t.tableName, t.ifNotExists, t.lifecycle, t.comment, clone(t.dataSource));
  }

  @Override
  public SyntaxTreeNode visit(DdlTaskOp t, Void v) {
    // No pt is passed. Both the ast and the op fields are cloned.
    return new DdlTaskOp(clone(t.ast), clone(t.op));
  }

  @Override
  public SyntaxTreeNode visit(OperationalOp o, Void aVoid) {
    return new OperationalOp(clone(o.ast));
  }

  @Override
  public SyntaxTreeNode visit(IfOp o, Void aVoid) {
    // The ast and both branches are cloned, and a null branch stays null.
    return new IfOp(o.pt, clone(o.ast), clone(o.trueBranch), clone(o.falseBranch));
  }

  @Override
  public SyntaxTreeNode visit(GrantRoleStatement t, Void v) {
    return new GrantRoleStatement(t.pt, clone(t.getRoleNames()), clone(t.getPrincipals()));
  }

  @Override
  public SyntaxTreeNode visit(GrantPrivilegesStatement t, Void v) {
    // The super flag is a value. Privileges, object, principals and properties are cloned.
    return new GrantPrivilegesStatement(t.pt, t.isSuper(), clone(t.getPrivileges()),
                                        clone(t.getObject()), clone(t.getPrincipals()), clone(t.getProperties()));
  }

  @Override
  public SyntaxTreeNode visit(RoleOperationStatement r, Void v) {
    // The type is kept. Role name, comment and props are cloned.
    return new RoleOperationStatement(r.pt, r.type, clone(r.roleName), clone(r.comment), clone(r.props));
  }

  @Override
  public OrderByClause visit(OrderByClause t, Void v) {
    // isWindow is kept, so an ORDER BY inside a window spec stays marked as such in the copy.
    return new OrderByClause(t.pt, clone(t.getColumns()), t.isWindow());
  }

  @Override
  public SyntaxTreeNode visit(OrderByExpression t, Void v) {
    // isDesc and isNullFirst carry the sort direction and null order as values.
    return new OrderByExpression(t.pt, clone(t.getExpression()), t.isDesc(), t.isNullFirst());
  }

  @Override
  public DistributeByClause visit(DistributeByClause t, Void v) {
    return new DistributeByClause(t.pt, clone(t.getColumns()));
  }

  @Override
  public ClusterByClause visit(ClusterByClause t, Void v) {
    return new ClusterByClause(t.pt, clone(t.getColumns()));
  }

  @Override
  public SortByClause visit(SortByClause t, Void v) {
    return new SortByClause(t.pt, clone(t.getColumns()));
  }

  @Override
  public LimitClause visit(LimitClause t, Void v) {
    // Limit and offset are cloned, and a missing offset stays null.
    return new LimitClause(t.pt, clone(t.getLimit()), clone(t.getOffset()));
  }

  @Override
  public SetOperation visit(SetOperation t, Void v) {
    // The operator and all fields are carried as is, and both sides are cloned.
    return new SetOperation(t.pt, clone(t.getLHS()), clone(t.getRHS()), t.operator, t.all);
  }

  @Override
  public SyntaxTreeNode visit(WithTableExpression t, Void aVoid) {
    // The WITH clause and the body expression are cloned.
    return new WithTableExpression(t.pt, clone(t.getWith()), clone(t.getExpression()));
  }

  @Override
  public SyntaxTreeNode visit(WithClause t, Void aVoid) {
    return new WithClause(t.pt, clone(t.getBranches()));
  }

  @Override
  public SyntaxTreeNode visit(WithAsClause t, Void aVoid) {
    return new WithAsClause(t.pt, clone(t.getFunctionDefinition()));
  }

  @Override
  public SyntaxTreeNode visit(UnaryExpression t, Void v) {
    // No pt is passed. The operand and the operator are cloned, and the operator goes through the
    // Operator visit below.
    return new UnaryExpression(clone(t.getExpression()), clone(t.getOperator()));
  }

  @Override
  public BinaryExpression visit(BinaryExpression t, Void v) {
    // Both operands and the operator node are cloned.
    return new BinaryExpression(t.pt, clone(t.getLHS()), clone(t.getRHS()), clone(t.getOperator()));
  }

  @Override
  public IsNull visit(IsNull t, Void v) {
    // The isNot flag separates IS NULL from IS NOT NULL, and it is kept as is.
    return new IsNull(clone(t.getExpression()), t.isNot());
  }

  @Override
  public InExpression visit(InExpression t, Void v) {
    // The value and the value list are cloned, and the list keeps its order.
    return new InExpression(clone(t.getValue()), clone(t.getValueList()));
  }

  @Override
  public InSubQuery visit(InSubQuery t, Void v) {
    // isNot is kept. The value and the sub-query are cloned.
    return new InSubQuery(t.pt, clone(t.getValue()), clone(t.getSubQuery()), t.isNot());
  }

  @Override
  public ExistsExpression visit(ExistsExpression t, Void v) {
    return new ExistsExpression(t.pt, clone(t.getSubQuery()), t.isNot());
  }

  @Override
  public ScalarSubQuery visit(ScalarSubQuery t, Void v) {
    return new ScalarSubQuery(t.pt, clone(t.getSubQuery()));
  }

  @Override
  public FieldExpression visit(FieldExpression t, Void v) {
    return new FieldExpression(t.pt, clone(t.getOperand()), clone(t.getField()));
  }

  @Override
  public CaseWhen visit(CaseWhen t, Void v) {
    // Conditions and results are cloned as two separate lists. Since the list overload keeps
    // positions, the i-th condition still pairs with the i-th result, and a missing ELSE or value
    // expression stays null.
    return new CaseWhen(t.pt, clone(t.getValueExp()), clone(t.getConditions()),
                        clone(t.getResults()), clone(t.getElseResult()));
  }

  @Override
  public VariableFactor visit(VariableFactor t, Void v) {
    return new VariableFactor(t.pt, clone(t.getVariable()));
  }

  @Override
  public Literal visit(Literal t, Void v) {
    // The literal's own clone() builds the copy, and clone(T) then copies tags onto it like any
    // other node.
    return t.clone();
  }

  @Override
  public SyntaxTreeNode visit(SelectTransformColumnSpec t, Void aVoid) {
    // Inputs, outputs, command, resources and both reader and writer parts are cloned, each
    // staying null when absent.
    return new SelectTransformColumnSpec(t.pt,
                                        clone(t.getInputs()),
                                        clone(t.getOutputs()),
                                        clone(t.getUsing()),
                                        clone(t.getResources()),
                                        clone(t.getReaderFormat()),
                                        clone(t.getReader()),
                                        clone(t.getWriterFormat()),
                                        clone(t.getWriter()));
  }

  @Override
  public Operator visit(Operator t, Void v) {
    // Only the type field carries over.
    return new Operator(t.pt, t.type);
  }

  @Override
  public FunctionCall visit(FunctionCall t, Void v) {
    // distinct and star are copied as flags, and the name and argument list are cloned.
    return new FunctionCall(t.pt, clone(t.getName()), clone(t.getArguments()), t.distinct, t.star);
  }

  @Override
  public SyntaxTreeNode visit(VariableCall t, Void aVoid) {
    return new VariableCall(t.pt, clone(t.getVariable()), clone(t.getArguments()));
  }

  @Override
  public WindowFunctionCall visit(WindowFunctionCall t, Void v) {
    // Same flags as FunctionCall, plus the window spec, which is cloned.
    return new WindowFunctionCall(t.pt, clone(t.getName()), t.distinct, t.star,
                                  clone(t.getArguments()), clone(t.getWindowSpec()));
  }

  @Override
  public WindowClause visit(WindowClause t, Void v) {
    return new WindowClause(t.pt, clone(t.getWindows()));
  }

  @Override
  public WindowAsClause visit(WindowAsClause t, Void v) {
    return new WindowAsClause(t.pt, clone(t.getName()), clone(t.getSpec()));
  }

  @Override
  public WindowSpec visit(WindowSpec t, Void v) {
    // The reference name, PARTITION BY, ORDER BY and windowing parts are cloned, and any may be
    // null.
    return new WindowSpec(t.pt, clone(t.getRefName()), clone(t.getPartitionBy()),
                          clone(t.getOrderBy()), clone(t.getWindowing()));
  }

  @Override
  public WindowingRangeClause visit(WindowingRangeClause t, Void v) {
    return new WindowingRangeClause(t.pt, clone(t.getFirst()), clone(t.getSecond()));
  }

  @Override
  public SyntaxTreeNode visit(WindowingBoundary t, Void aVoid) {
    // The boundary type and the preceding flag are kept, and the offset expression is cloned.
    return new WindowingBoundary(t.pt, t.getBoundaryType(), clone(t.getValueExp()), t.isPreceding());
  }

  @Override
  public SyntaxTreeNode visit(UdtMethodCall t, Void v) {
    // No pt is passed. Context, class declaration, name, arguments and type arguments are all
    // cloned.
    return new UdtMethodCall(clone(t.getContext()), clone(t.getClassDecl()), clone(t.getName()),
        clone(t.getArguments()), clone(t.getTypeArgs()));
  }

  @Override
  public PartitionByClause visit(PartitionByClause t, Void v) {
    return new PartitionByClause(t.pt, clone(t.getColumns()));
  }

  @Override
  public CastFunction visit(CastFunction t, Void v) {
    return new CastFunction(t.pt, clone(t.getExpression()), clone(t.getTypeDeclaration()));
  }

  @Override
  public SyntaxTreeNode visit(NewExpression t, Void aVoid) {
    // The class declaration and arguments are cloned, and the array-size flag is kept as is.
    return new NewExpression(t.pt, clone(t.getClassDecl()), clone(t.getArguments()), t.getArraySizeInParams());
  }

  @Override
  public ExpressionColumnSpec visit(ExpressionColumnSpec t, Void v) {
    return new ExpressionColumnSpec(clone(t.getExpression()), clone(t.getAlias()));
  }

  @Override
  public TableValuedColumnSpec visit(TableValuedColumnSpec t, Void v) {
    return new TableValuedColumnSpec(clone(t.getFunction()), clone(t.getAliases()));
  }

  @Override
  public SyntaxTreeNode visit(RegexColumnExpression t, Void v) {
    // The table name and regex are passed as is, not cloned.
    return new RegexColumnExpression(t.pt, t.getTableName(), t.getRegex());
  }

  @Override
  public WildCardColumnExpression visit(WildCardColumnExpression t, Void v) {
    // With no table name, the constructor that takes pt is used. With one, the copied name goes to
    // the other constructor and no pt is passed, so a bare wildcard and a table-qualified wildcard
    // each keep their own form.
    return t.getTableName() == null
        ? new WildCardColumnExpression(t.pt)
        : new WildCardColumnExpression(clone(t.getTableName()));
  }

  @Override
  public Variable visit(Variable t, Void v) {
    // name and isConstant are copied as values. A variable is a leaf, so there is nothing else to
    // clone.
    return new Variable(t.pt, t.name, t.isConstant);
  }

  @Override
  public ColumnVariableFactor visit(ColumnVariableFactor t, Void v) {
    // The table name, which may be null, and the column name are cloned.
    return new ColumnVariableFactor(t.pt, clone(t.getTableName()), clone(t.getName()));
  }

  @Override
  public SyntaxTreeNode visit(FunctionNameReference t, Void aVoid) {
    return new FunctionNameReference(t.pt, clone(t.getName()));
  }

  @Override
  public SyntaxTreeNode visit(LambdaExpression t, Void aVoid) {
    // The definition is cloned, so the lambda's parameters and body are copied with it.
    return new LambdaExpression(t.pt, clone(t.getDef()));
  }

  @Override
  public QualifiedName visit(QualifiedName t, Void v) {
    // A name given without a project keeps a null project name, because clone returns null for
    // null.
    return new QualifiedName(t.pt, clone(t.getProjectName()), clone(t.getName()));
  }

  @Override
  public Identifier visit(Identifier t, Void v) {
    // Identifiers are leaves: a new node is built from the same name.
    return new Identifier(t.pt, t.name);
  }

  @Override
  public PlaceholderExpression visit(PlaceholderExpression t, Void v) {
    return new PlaceholderExpression(t.pt, t.name);
  }

  /**
   * The entry point for copying, and the target of every child copy above. A null input returns
   * null, which lets the visit methods pass optional children through without checks. The cast is
   * unchecked, so it holds only as far as the visit for t's runtime class returns a node of the
   * type the caller expects.
   */
  @SuppressWarnings("unchecked")
  public <T extends SyntaxTreeNode> T clone(T t) {
    if (t == null) {
      return null;
    }
    // accept dispatches to the visit overload for t's runtime class, and null fills the Void
    // argument.
    T copy = (T) t.accept(this, null);
    // Tags are copied after the visit builds the node, so no visit method has to carry them
    // itself. This applies at every level because each child also goes through this method. The
    // copy gets tags of its own (setTags copies them).
    copy.setTags(t.getTags());
    return copy;
  }

  <T extends SyntaxTreeNode> SyntaxTreeNodeList<T> clone(SyntaxTreeNodeList<T> nodes) {
    // A null list yields null, the same rule clone(T) follows for single nodes.
    if (nodes == null) {
      return null;
    }
    // Copies are added in iteration order, so index i of the result is the copy of index i of the
    // source. For example, a list of three columns yields three copied columns in the same order.
    SyntaxTreeNodeList<T> result = new SyntaxTreeNodeList<>(nodes.size());
    // t has static type T here, so a plain clone(t) would resolve to clone(T) and go through
    // accept and the list visit, then set tags once more. The instanceof test calls the list
    // overload directly instead. A null element fails instanceof, clone(T) returns null for it,
    // and that null is added in its slot.
    for (T t : nodes) {
      // nested lists are copied element by element rather than through the visitor
      @SuppressWarnings("unchecked")
      T copy = t instanceof SyntaxTreeNodeList
          ? (T) clone((SyntaxTreeNodeList) t)
          : clone(t);
      result.add(copy);
    }
    // The list itself carries tags too. Since this overload does not pass through clone(T), it
    // sets them here.
    result.setTags(nodes.getTags());
    return result;
  }

}
