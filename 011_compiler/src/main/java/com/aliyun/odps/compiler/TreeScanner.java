/*
 * Walks a syntax tree depth first and yields one value per visited node. scan returns null for a
 * null node or one that preScan rejects; otherwise it lets the node's accept call the matching
 * visit. Each visit scans the node's children in a fixed order, the first with scan and each later
 * one with scanAndReduce, which folds the new result into the running one through reduce. With the
 * default reduce the newest result wins, so a visit returns whatever its last scanned child
 * returned. Visits that scan nothing return null.
 */
package com.aliyun.odps.compiler;

/**
 * Visits every node of a tree in order: each visit scans the node's children one by one and
 * combines their results with reduce. Subclasses override the visits of the nodes they handle and
 * call super.visit to go on below them.
 */
public class TreeScanner<R, P> implements TreeVisitor<R, P> {

  protected R scan(SyntaxTreeNode t, P p) {
    // A null child and a child rejected by preScan both give null, and that null then goes into
    // reduce like any real result.
    return t == null || !preScan(t, p) ? null : t.accept(this, p);
  }

  /**
   * Called before a node is visited; returning false skips the node and everything below it.
   */
  public boolean preScan(SyntaxTreeNode t, P p) {
    return true;
  }

  protected R scanAndReduce(SyntaxTreeNode t, P p, R r) {
    // The child's fresh result is the first argument and the running result the second, which is
    // the order reduce expects.
    return reduce(scan(t, p), r);
  }

  /**
   * Combines the result of a child with the results of the children before it; the first
   * argument is the newer one. Keeps the newer result unless overridden.
   */
  public R reduce(R r1, R r2) {
    // A null newer result wins too. With this default, a missing or skipped last child turns the
    // whole visit's result into null, whatever the earlier children returned.
    return r1;
  }

  /**
   * Scans elements in list order. The first result starts the fold without calling reduce, so an
   * empty list returns null and a one-element list returns that element's result unchanged. Null
   * elements go to scan, which returns null for them.
   */
  @Override
  public <E extends SyntaxTreeNode> R visit(SyntaxTreeNodeList<E> t, P p) {
    R r = null;
    boolean first = true;
    for (E e : t) {
      r = first ? scan(e, p) : scanAndReduce(e, p, r);
      first = false;
    }
    return r;
  }

  @Override
  public R visit(Script t, P p) {
    // The main program is scanned before the function list, so the default result is that of the
    // functions.
    R r = scan(t.getProgram(), p);
    return scanAndReduce(t.getFunctions(), p, r);
  }

  @Override
  public R visit(CompoundStatement t, P p) {
    return scan(t.getStatements(), p);
  }

  /**
   * Condition, then true branch, then false branch. A missing false branch is scanned as null, and
   * with the default reduce the whole statement then yields null.
   */
  @Override
  public R visit(IfStatement t, P p) {
    R r = scan(t.getCondition(), p);
    r = scanAndReduce(t.getTrueStatement(), p, r);
    return scanAndReduce(t.getFalseStatement(), p, r);
  }

  @Override
  public R visit(LoopStatement t, P p) {
    // The loop variable and both bounds are all scanned before the body.
    R r = scan(t.getLoopVariable(), p);
    r = scanAndReduce(t.getLowerBound(), p, r);
    r = scanAndReduce(t.getUpperBound(), p, r);
    return scanAndReduce(t.getBody(), p, r);
  }

  @Override
  public R visit(AssignmentStatement t, P p) {
    // Left-hand side first, then the optional type declaration, then the right-hand side, whose
    // result is the newest.
    R r = scan(t.getLHS(), p);
    r = scanAndReduce(t.getTypeDeclaration(), p, r);
    return scanAndReduce(t.getRHS(), p, r);
  }

  @Override
  public R visit(FunctionDefinition t, P p) {
    // Name, parameter list, return variable and return type are all scanned before the body, so
    // the body's result is the one the default reduce keeps.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getParameters(), p, r);
    r = scanAndReduce(t.getReturnVariable(), p, r);
    r = scanAndReduce(t.getReturnType(), p, r);
    return scanAndReduce(t.getBody(), p, r);
  }

  @Override
  public R visit(ParameterDefinition t, P p) {
    // The comment is scanned last, so with the default reduce a parameter without a comment yields
    // null even if it has a type and default value.
    R r = scan(t.getVariable(), p);
    r = scanAndReduce(t.getType(), p, r);
    r = scanAndReduce(t.getDefaultValue(), p, r);
    return scanAndReduce(t.getComment(), p, r);
  }

  /**
   * This node has no children, so nothing below it is visited; a subclass must override this visit
   * to produce a value for it.
   */
  @Override
  public R visit(EmptyStatement t, P p) {
    return null;
  }

  @Override
  public <A extends SyntaxTreeNode> R visit(Hint<A> t, P p) {
    // The hint's name is scanned before its argument list.
    R r = scan(t.getHintName(), p);
    return scanAndReduce(t.getHintArgs(), p, r);
  }

  @Override
  public R visit(SwitchProjectStatement t, P p) {
    return scan(t.getProject(), p);
  }

  @Override
  public R visit(SetProjectStatement t, P p) {
    R r = scan(t.getKey(), p);
    return scanAndReduce(t.getValue(), p, r);
  }

  @Override
  public R visit(SetStatement t, P p) {
    // Key, skew info, then file path. SkewInfo's own visit returns null without scanning anything.
    R r = scan(t.getKey(), p);
    r = scanAndReduce(t.getSkewInfo(), p, r);
    return scanAndReduce(t.getFilePath(), p, r);
  }

  @Override
  public R visit(AlterTableMergeFiles t, P p) {
    return scan(t.getTable(), p);
  }

  @Override
  public R visit(AlterPartitionMergeFiles t, P p) {
    // Returns null without scanning anything under this statement.
    return null;
  }

  @Override
  public R visit(ReadStatement t, P p) {
    // Table, partitions, columns, then limit; the limit's result is the newest.
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getPartitions(), p, r);
    r = scanAndReduce(t.getColumns(), p, r);
    return scanAndReduce(t.getLimit(), p, r);
  }

  @Override
  public R visit(MetaStoreCheckStatement t, P p) {
    // The table is scanned before the list of partition specs.
    R r = scan(t.table, p);
    return scanAndReduce(t.partitionSpecs, p, r);
  }

  @Override
  public R visit(ExplainStatement t, P p) {
    return scan(t.getExecStatement(), p);
  }

  @Override
  public R visit(ShowStatement t, P p) {
    // Six parts in a fixed order. With the default reduce the result is the limit's, or null when
    // there is no limit.
    R r = scan(t.getTablePartition(), p);
    r = scanAndReduce(t.getColumns(), p, r);
    r = scanAndReduce(t.getJobName(), p, r);
    r = scanAndReduce(t.getFrom(), p, r);
    r = scanAndReduce(t.getTo(), p, r);
    return scanAndReduce(t.getLimit(), p, r);
  }

  @Override
  public R visit(ListStatement t, P p) {
    // Returns null without scanning anything under this statement.
    return null;
  }

  @Override
  public R visit(ShowMetaStatement t, P p) {
    // Project name, table partition, pattern, then changelog id.
    R r = scan(t.getProjectName(), p);
    r = scanAndReduce(t.getTablePartition(), p, r);
    r = scanAndReduce(t.getPattern(), p, r);
    return scanAndReduce(t.getChangelogId(), p, r);
  }

  @Override
  public R visit(ShowCreateTableStatement t, P p) {
    return scan(t.getTableName(), p);
  }

  @Override
  public R visit(TableVariableStatement t, P p) {
    return scan(t.getTableVariable(), p);
  }

  @Override
  public R visit(ExstoreStatement t, P p) {
    return scan(t.tablePartition, p);
  }

  @Override
  public R visit(TruncateTableStatement t, P p) {
    return scan(t.getTablePartition(), p);
  }

  @Override
  public R visit(UndoStatement t, P p) {
    // Table partition before the log id; RedoStatement below walks in the same order.
    R r = scan(t.getTablePartition(), p);
    return scanAndReduce(t.getLogId(), p, r);
  }

  @Override
  public R visit(RedoStatement t, P p) {
    R r = scan(t.getTablePartition(), p);
    return scanAndReduce(t.getLogId(), p, r);
  }

  @Override
  public R visit(PurgeStatement t, P p) {
    R r = scan(t.getInstanceId(), p);
    return scanAndReduce(t.getTable(), p, r);
  }

  @Override
  public R visit(LoadStatement t, P p) {
    // The path is scanned before the table.
    R r = scan(t.path, p);
    return scanAndReduce(t.table, p, r);
  }

  @Override
  public R visit(InstanceManagementStatement t, P p) {
    return scan(t.instanceId, p);
  }

  @Override
  public R visit(ResourceManagementStatement t, P p) {
    // Returns null without scanning anything under this statement.
    return null;
  }

  @Override
  public R visit(DropOfflineModelStatement t, P p) {
    // Returns null without scanning anything under this statement.
    return null;
  }

  @Override
  public R visit(StatisticStatement t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getInfo(), p, r);
  }

  @Override
  public R visit(DeleteStatisticValueStatement t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getColumns(), p, r);
  }

  @Override
  public R visit(StatisticInfo t, P p) {
    // Columns before the filter.
    R r = scan(t.getColumns(), p);
    return scanAndReduce(t.getFilter(), p, r);
  }

  @Override
  public R visit(AnalyzeStatement t, P p) {
    R r = scan(t.getTablePartition(), p);
    return scanAndReduce(t.getColumnNames(), p, r);
  }

  @Override
  public R visit(CountTableStatement t, P p) {
    return scan(t.getTablePartition(), p);
  }

  @Override
  public R visit(CreateTableStatement t, P p) {
    // Sixteen parts, from the name through the data source, each passed to scan, which accepts a
    // null part.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getColumnSchema(), p, r);
    r = scanAndReduce(t.getPartitionSchema(), p, r);
    r = scanAndReduce(t.getComment(), p, r);
    r = scanAndReduce(t.getLifecycle(), p, r);
    r = scanAndReduce(t.getTblProperties(), p, r);
    r = scanAndReduce(t.getShards(), p, r);
    r = scanAndReduce(t.getHubLifecycle(), p, r);
    r = scanAndReduce(t.getChangeLogs(), p, r);
    r = scanAndReduce(t.getClusteredBy(), p, r);
    r = scanAndReduce(t.getRowFormat(), p, r);
    r = scanAndReduce(t.getFileFormat(), p, r);
    r = scanAndReduce(t.getStoredBy(), p, r);
    r = scanAndReduce(t.getLocation(), p, r);
    r = scanAndReduce(t.getResources(), p, r);
    return scanAndReduce(t.getDataSource(), p, r);
  }

  @Override
  public R visit(CreateTableLikeStatement t, P p) {
    // The new table, then the table it copies, then the lifecycle.
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getLikeTable(), p, r);
    return scanAndReduce(t.getLifecycle(), p, r);
  }

  @Override
  public R visit(CreateUserDefinedFunctionStatement t, P p) {
    // Function name, class path, then resources.
    R r = scan(t.getFunctionName(), p);
    r = scanAndReduce(t.getClassPath(), p, r);
    return scanAndReduce(t.getResources(), p, r);
  }

  @Override
  public R visit(DropFunctionStatement t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(DropTableStatement t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(AlterTableAddColumns t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getColumnsSchema(), p, r);
  }

  @Override
  public R visit(AlterTablePartition t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getPartitionSpecs(), p, r);
  }

  @Override
  public R visit(AlterTableMergePartition t, P p) {
    // Table, then source, then destination.
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.src, p, r);
    return scanAndReduce(t.dest, p, r);
  }

  @Override
  public R visit(AlterTableRename t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getToName(), p, r);
  }

  @Override
  public R visit(AlterTableChangeColumn t, P p) {
    // Table and column first, then the six possible changes; each null one is scanned as a null
    // result.
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getColumn(), p, r);
    r = scanAndReduce(t.getNewName(), p, r);
    r = scanAndReduce(t.getNewType(), p, r);
    r = scanAndReduce(t.getComment(), p, r);
    r = scanAndReduce(t.getAfterColumn(), p, r);
    r = scanAndReduce(t.getNullable(), p, r);
    return scanAndReduce(t.getDefaultValue(), p, r);
  }

  @Override
  public R visit(AlterPartitionRename t, P p) {
    R r = scan(t.getTablePartition(), p);
    return scanAndReduce(t.getToPartitions(), p, r);
  }

  @Override
  public R visit(AlterTableProperties t, P p) {
    R r = scan(t.getTable(), p);
    // Table, properties, lifecycle clause, comment, change logs, hub lifecycle.
    r = scanAndReduce(t.getProperties(), p, r);
    r = scanAndReduce(t.getLifecycleClause(), p, r);
    r = scanAndReduce(t.getComment(), p, r);
    r = scanAndReduce(t.getChangeLogs(), p, r);
    return scanAndReduce(t.getHubLifecycle(), p, r);
  }

  @Override
  public R visit(AlterTableShards t, P p) {
    // Table, keys, sorts, shard count, hub lifecycle days.
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getKeys(), p, r);
    r = scanAndReduce(t.getSorts(), p, r);
    r = scanAndReduce(t.getShards(), p, r);
    return scanAndReduce(t.getHubLifecycleDays(), p, r);
  }

  @Override
  public R visit(AlterTableClustered t, P p) {
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getPartitionSpec(), p, r);
    return scanAndReduce(t.getClusteredBy(), p, r);
  }

  @Override
  public R visit(AlterTableTouch t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getPartitions(), p, r);
  }

  @Override
  public R visit(AlterPartitionProperties t, P p) {
    R r = scan(t.getTablePartition(), p);
    return scanAndReduce(t.getProperties(), p, r);
  }

  @Override
  public R visit(AlterTableEnableHub t, P p) {
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getShards(), p, r);
    return scanAndReduce(t.getLifecycle(), p, r);
  }

  @Override
  public R visit(AlterTableChangeOwner t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getOwner(), p, r);
  }

  @Override
  public R visit(AlterPartitionLifecycle t, P p) {
    return scan(t.getTablePartition(), p);
  }

  @Override
  public R visit(AlterTableSetFileFormat t, P p) {
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.toFileFormat, p, r);
  }

  @Override
  public R visit(CreateViewStatement t, P p) {
    // The query is scanned after the name, columns, comment and properties, but before the
    // resources.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getColumns(), p, r);
    r = scanAndReduce(t.getComment(), p, r);
    r = scanAndReduce(t.getTblProperties(), p, r);
    r = scanAndReduce(t.getQuery(), p, r);
    return scanAndReduce(t.getResources(), p, r);
  }

  @Override
  public R visit(AlterViewRename t, P p) {
    R r = scan(t.getView(), p);
    return scanAndReduce(t.getToName(), p, r);
  }

  @Override
  public R visit(AlterViewChangeOwner t, P p) {
    R r = scan(t.getView(), p);
    return scanAndReduce(t.getOwner(), p, r);
  }

  @Override
  public R visit(AlterViewProperties t, P p) {
    R r = scan(t.getView(), p);
    return scanAndReduce(t.getProperties(), p, r);
  }

  @Override
  public R visit(AlterViewChangeColumn t, P p) {
    R r = scan(t.getView(), p);
    r = scanAndReduce(t.getColumn(), p, r);
    return scanAndReduce(t.getComment(), p, r);
  }

  @Override
  public R visit(DropViewStatement t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(InsertTableStatement t, P p) {
    // The WITH part is scanned before the insert itself.
    R r = scan(t.getWith(), p);
    return scanAndReduce(t.getInsert(), p, r);
  }

  @Override
  public R visit(MultiInsertStatement t, P p) {
    // WITH, then the shared FROM source, then the branch list.
    R r = scan(t.getWith(), p);
    r = scanAndReduce(t.getFrom(), p, r);
    return scanAndReduce(t.getBranches(), p, r);
  }

  @Override
  public R visit(ExpressionStatement t, P p) {
    return scan(t.getExpression(), p);
  }

  @Override
  public R visit(GrantRoleStatement t, P p) {
    // Role names before principals.
    R r = scan(t.getRoleNames(), p);
    return scanAndReduce(t.getPrincipals(), p, r);
  }

  @Override
  public R visit(GrantPrivilegesStatement t, P p) {
    // Privileges, object, principals, then properties; RevokePrivilegesStatement walks the same
    // four in the same order.
    R r = scan(t.getPrivileges(), p);
    r = scanAndReduce(t.getObject(), p, r);
    r = scanAndReduce(t.getPrincipals(), p, r);
    return scanAndReduce(t.getProperties(), p, r);
  }

  @Override
  public R visit(RoleOperationStatement t, P p) {
    R r = scan(t.roleName, p);
    r = scanAndReduce(t.comment, p, r);
    return scanAndReduce(t.props, p, r);
  }

  @Override
  public R visit(RevokeRoleStatement t, P p) {
    R r = scan(t.roleNames, p);
    return scanAndReduce(t.principals, p, r);
  }

  @Override
  public R visit(RevokePrivilegesStatement t, P p) {
    R r = scan(t.privileges, p);
    r = scanAndReduce(t.privObject, p, r);
    r = scanAndReduce(t.principals, p, r);
    return scanAndReduce(t.properties, p, r);
  }

  @Override
  public R visit(PrivilegePrincipal t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(PrivilegeObject t, P p) {
    R r = scan(t.name, p);
    return scanAndReduce(t.columns, p, r);
  }

  @Override
  public R visit(Privilege t, P p) {
    // A privilege is a leaf here and yields null.
    return null;
  }

  @Override
  public R visit(UserOperationStatement t, P p) {
    // User name, comment, then properties.
    R r = scan(t.getUserName(), p);
    r = scanAndReduce(t.getComment(), p, r);
    return scanAndReduce(t.getProps(), p, r);
  }

  @Override
  public R visit(GroupOperationStatement t, P p) {
    R r = scan(t.name, p);
    r = scanAndReduce(t.comment, p, r);
    return scanAndReduce(t.user, p, r);
  }

  @Override
  public R visit(DescribeStatement t, P p) {
    return scan(t.getTablePartition(), p);
  }

  @Override
  public R visit(WhoAmIStatement t, P p) {
    // Returns null without scanning anything under this statement.
    return null;
  }

  @Override
  public R visit(TrustedProjectOperationStatement t, P p) {
    return scan(t.projectName, p);
  }

  @Override
  public R visit(PackageOperationStatement t, P p) {
    // Ten parts in this fixed order. With the default reduce, the packaged object, scanned last,
    // decides the result.
    R r = scan(t.getPackageName(), p);
    r = scanAndReduce(t.getProperties(), p, r);
    r = scanAndReduce(t.getLocalObject(), p, r);
    r = scanAndReduce(t.getGrantedPrivileges(), p, r);
    r = scanAndReduce(t.getAllowedProject(), p, r);
    r = scanAndReduce(t.getLabel(), p, r);
    r = scanAndReduce(t.getExpire(), p, r);
    r = scanAndReduce(t.getAllowedPrivileges(), p, r);
    r = scanAndReduce(t.getPackageProject(), p, r);
    return scanAndReduce(t.getPackagedObject(), p, r);
  }

  @Override
  public R visit(PolicyManagementStatement t, P p) {
    R r = scan(t.getFilePath(), p);
    return scanAndReduce(t.getRole(), p, r);
  }

  @Override
  public R visit(LabelManagementStatement t, P p) {
    // Label, table, columns, user name, expiry, then properties.
    R r = scan(t.label, p);
    r = scanAndReduce(t.table, p, r);
    r = scanAndReduce(t.columns, p, r);
    r = scanAndReduce(t.userName, p, r);
    r = scanAndReduce(t.expired, p, r);
    return scanAndReduce(t.properties, p, r);
  }

  @Override
  public R visit(AccountProviderStatement t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(ShowPrivilegeStatusStatement t, P p) {
    // Principal, object, then properties.
    R r = scan(t.principal, p);
    r = scanAndReduce(t.privObject, p, r);
    return scanAndReduce(t.properties, p, r);
  }

  @Override
  public R visit(NameType t, P p) {
    // Name, type, comment, nullable spec, then default value. NullableSpec's visit returns null
    // without scanning anything.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getType(), p, r);
    r = scanAndReduce(t.getComment(), p, r);
    r = scanAndReduce(t.getNullableSpec(), p, r);
    return scanAndReduce(t.getDefaultValue(), p, r);
  }

  @Override
  public R visit(NullableSpec t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(DefaultValueSpec t, P p) {
    return scan(t.getValue(), p);
  }

  @Override
  public R visit(ClusteredByClause t, P p) {
    // Bucket columns, then sort columns, then the number of buckets.
    R r = scan(t.getBucketCols(), p);
    r = scanAndReduce(t.getSortCols(), p, r);
    return scanAndReduce(t.getNumOfBuckets(), p, r);
  }

  @Override
  public R visit(TableFileFormat t, P p) {
    R r = scan(t.getFormatName(), p);
    r = scanAndReduce(t.getInputFormat(), p, r);
    return scanAndReduce(t.getOutputFormat(), p, r);
  }

  @Override
  public R visit(TableRowFormat t, P p) {
    // Eight row-format parts, from the field terminator through the SerDe properties.
    R r = scan(t.getFieldTerminator(), p);
    r = scanAndReduce(t.getFieldEsc(), p, r);
    r = scanAndReduce(t.getCollectionItemTerminator(), p, r);
    r = scanAndReduce(t.getMapKeyTerminator(), p, r);
    r = scanAndReduce(t.getLineTerminator(), p, r);
    r = scanAndReduce(t.getNullDef(), p, r);
    r = scanAndReduce(t.getSerDeName(), p, r);
    return scanAndReduce(t.getSerDeProperties(), p, r);
  }

  @Override
  public R visit(StoredByClause t, P p) {
    // Storage handler before its SerDe properties.
    R r = scan(t.getStorageHandler(), p);
    return scanAndReduce(t.getSerDeProperties(), p, r);
  }

  @Override
  public R visit(LifecycleClause t, P p) {
    return scan(t.getLifecycleDays(), p);
  }

  @Override
  public R visit(KeyValueProperty t, P p) {
    // Key before value.
    R r = scan(t.getKey(), p);
    return scanAndReduce(t.getValue(), p, r);
  }

  @Override
  public R visit(TablePartition t, P p) {
    // The table before its partition list.
    R r = scan(t.getTable(), p);
    return scanAndReduce(t.getPartitions(), p, r);
  }

  @Override
  public R visit(PartitionWithLocation t, P p) {
    R r = scan(t.getPartitionSpec(), p);
    return scanAndReduce(t.getLocation(), p, r);
  }

  @Override
  public R visit(InsertTable t, P p) {
    // The insert target before the data source.
    R r = scan(t.getInsert(), p);
    return scanAndReduce(t.getDataSource(), p, r);
  }

  @Override
  public R visit(InsertTableClause t, P p) {
    // Table, partitions, columns, then stats.
    R r = scan(t.getTable(), p);
    r = scanAndReduce(t.getPartitions(), p, r);
    r = scanAndReduce(t.getColumns(), p, r);
    return scanAndReduce(t.getStats(), p, r);
  }

  @Override
  public R visit(ValuesTable t, P p) {
    // The rows of values come before the table name and the column names.
    R r = scan(t.getValues(), p);
    r = scanAndReduce(t.getTableName(), p, r);
    return scanAndReduce(t.getColumnNames(), p, r);
  }

  @Override
  public R visit(PartitionExpression t, P p) {
    R r = scan(t.getName(), p);
    return scanAndReduce(t.getValue(), p, r);
  }

  @Override
  public R visit(SkewInfo t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(Select t, P p) {
    // FROM is scanned before the pre-select clauses and the select list, then come the post-select
    // clauses. Table sources are therefore met before the select list.
    R r = scan(t.getFrom(), p);
    r = scanAndReduce(t.getPreSelect(), p, r);
    r = scanAndReduce(t.getSelect(), p, r);
    return scanAndReduce(t.getPostSelect(), p, r);
  }

  @Override
  public R visit(SelectClause t, P p) {
    // Hints before columns here, whereas From below scans its operand before its hints.
    R r = scan(t.getHints(), p);
    return scanAndReduce(t.getColumns(), p, r);
  }

  @Override
  public R visit(From t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.getHints(), p, r);
  }

  @Override
  public R visit(LateralView t, P p) {
    // Operand, function, table alias, then column aliases.
    R r = scan(t.getOperand(), p);
    r = scanAndReduce(t.getFunction(), p, r);
    r = scanAndReduce(t.getTableAlias(), p, r);
    return scanAndReduce(t.getColumnAliases(), p, r);
  }

  @Override
  public R visit(PreSelectClauses t, P p) {
    // Lateral view, WHERE, GROUP BY, HAVING, then windows.
    R r = scan(t.getLateralView(), p);
    r = scanAndReduce(t.getWhere(), p, r);
    r = scanAndReduce(t.getGroupBy(), p, r);
    r = scanAndReduce(t.getHaving(), p, r);
    return scanAndReduce(t.getWindows(), p, r);
  }

  @Override
  public R visit(PostSelectClauses t, P p) {
    // ORDER BY, DISTRIBUTE BY, SORT BY, CLUSTER BY, then LIMIT.
    R r = scan(t.getOrderBy(), p);
    r = scanAndReduce(t.getDistributeBy(), p, r);
    r = scanAndReduce(t.getSortBy(), p, r);
    r = scanAndReduce(t.getClusterBy(), p, r);
    return scanAndReduce(t.getLimit(), p, r);
  }

  @Override
  public R visit(MapJoinHint t, P p) {
    return scan(t.getSmallTables(), p);
  }

  @Override
  public R visit(TableFactor t, P p) {
    // a table sample is no visitable node
    R r = scan(t.getTable(), p);
    // Table, then alias, then columns.
    r = scanAndReduce(t.getAlias(), p, r);
    return scanAndReduce(t.getColumns(), p, r);
  }

  @Override
  public R visit(TableNameRef t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(TableAsRef t, P p) {
    return scan(t.getAlias(), p);
  }

  @Override
  public R visit(TableVariableRef t, P p) {
    return scan(t.getVariable(), p);
  }

  @Override
  public R visit(TableFunctionRef t, P p) {
    return scan(t.getFunction(), p);
  }

  @Override
  public R visit(SubQuery t, P p) {
    return scan(t.getQuery(), p);
  }

  @Override
  public R visit(Filter t, P p) {
    return scan(t.getExpression(), p);
  }

  @Override
  public R visit(GroupByClause t, P p) {
    // Grouping keys before the grouping sets.
    R r = scan(t.getKeys(), p);
    return scanAndReduce(t.getGroupingSets(), p, r);
  }

  @Override
  public R visit(OrderByClause t, P p) {
    return scan(t.getColumns(), p);
  }

  @Override
  public R visit(OrderByExpression t, P p) {
    return scan(t.getExpression(), p);
  }

  @Override
  public R visit(DistributeByClause t, P p) {
    return scan(t.getColumns(), p);
  }

  @Override
  public R visit(ClusterByClause t, P p) {
    return scan(t.getColumns(), p);
  }

  @Override
  public R visit(SortByClause t, P p) {
    return scan(t.getColumns(), p);
  }

  @Override
  public R visit(LimitClause t, P p) {
    // Limit before offset, so with the default reduce a clause with no offset yields null.
    R r = scan(t.getLimit(), p);
    return scanAndReduce(t.getOffset(), p, r);
  }

  @Override
  public R visit(Join t, P p) {
    // Both sides are scanned before the join condition, then the user-defined join and the USING
    // columns.
    R r = scan(t.getLHS(), p);
    r = scanAndReduce(t.getRHS(), p, r);
    r = scanAndReduce(t.getCondition(), p, r);
    r = scanAndReduce(t.getUserDefinedJoin(), p, r);
    return scanAndReduce(t.getUsingCols(), p, r);
  }

  @Override
  public R visit(UserDefinedJoin t, P p) {
    // Ten parts in this fixed order, from the name through the right parameters.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getTableAlias(), p, r);
    r = scanAndReduce(t.getParams(), p, r);
    r = scanAndReduce(t.getAliases(), p, r);
    r = scanAndReduce(t.getProperties(), p, r);
    r = scanAndReduce(t.getColumnList(), p, r);
    r = scanAndReduce(t.getLeftSortByList(), p, r);
    r = scanAndReduce(t.getRightSortByList(), p, r);
    r = scanAndReduce(t.getLeftParams(), p, r);
    return scanAndReduce(t.getRightParams(), p, r);
  }

  @Override
  public R visit(SetOperation t, P p) {
    // Left side before right side.
    R r = scan(t.getLHS(), p);
    return scanAndReduce(t.getRHS(), p, r);
  }

  @Override
  public R visit(WithTableExpression t, P p) {
    // The WITH clause before the expression it wraps.
    R r = scan(t.getWith(), p);
    return scanAndReduce(t.getExpression(), p, r);
  }

  @Override
  public R visit(WithClause t, P p) {
    return scan(t.getBranches(), p);
  }

  @Override
  public R visit(WithAsClause t, P p) {
    // Only the function definition is scanned; its accept picks the matching visit.
    return scan(t.getFunctionDefinition(), p);
  }

  @Override
  public R visit(SelectTransformColumnSpec t, P p) {
    // Eight parts: inputs, outputs, USING, resources, then reader format, reader, writer format
    // and writer.
    R r = scan(t.getInputs(), p);
    r = scanAndReduce(t.getOutputs(), p, r);
    r = scanAndReduce(t.getUsing(), p, r);
    r = scanAndReduce(t.getResources(), p, r);
    r = scanAndReduce(t.getReaderFormat(), p, r);
    r = scanAndReduce(t.getReader(), p, r);
    r = scanAndReduce(t.getWriterFormat(), p, r);
    return scanAndReduce(t.getWriter(), p, r);
  }

  @Override
  public R visit(Operator t, P p) {
    // Operators are leaves. UnaryExpression and BinaryExpression scan them last, so this null
    // becomes their result under the default reduce.
    return null;
  }

  @Override
  public R visit(WindowClause t, P p) {
    return scan(t.getWindows(), p);
  }

  @Override
  public R visit(WindowAsClause t, P p) {
    R r = scan(t.getName(), p);
    return scanAndReduce(t.getSpec(), p, r);
  }

  @Override
  public R visit(WindowSpec t, P p) {
    // Reference name, PARTITION BY, ORDER BY, then the windowing frame.
    R r = scan(t.getRefName(), p);
    r = scanAndReduce(t.getPartitionBy(), p, r);
    r = scanAndReduce(t.getOrderBy(), p, r);
    return scanAndReduce(t.getWindowing(), p, r);
  }

  @Override
  public R visit(WindowingRangeClause t, P p) {
    // First boundary before second.
    R r = scan(t.getFirst(), p);
    return scanAndReduce(t.getSecond(), p, r);
  }

  @Override
  public R visit(WindowingBoundary t, P p) {
    return scan(t.getValueExp(), p);
  }

  @Override
  public R visit(UdtMethodCall t, P p) {
    // Context, class, method name, arguments, then type arguments.
    R r = scan(t.getContext(), p);
    r = scanAndReduce(t.getClassDecl(), p, r);
    r = scanAndReduce(t.getName(), p, r);
    r = scanAndReduce(t.getArguments(), p, r);
    return scanAndReduce(t.getTypeArgs(), p, r);
  }

  @Override
  public R visit(PartitionByClause t, P p) {
    return scan(t.getColumns(), p);
  }

  @Override
  public R visit(ExpressionColumnSpec t, P p) {
    // Expression before alias.
    R r = scan(t.getExpression(), p);
    return scanAndReduce(t.getAlias(), p, r);
  }

  @Override
  public R visit(TableValuedColumnSpec t, P p) {
    // Function before its aliases.
    R r = scan(t.getFunction(), p);
    return scanAndReduce(t.getAliases(), p, r);
  }

  @Override
  public R visit(RegexColumnExpression t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(WildCardColumnExpression t, P p) {
    // Only the table name is scanned.
    return scan(t.getTableName(), p);
  }

  @Override
  public R visit(Variable t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(ColumnVariableFactor t, P p) {
    // Table name before column name.
    R r = scan(t.getTableName(), p);
    return scanAndReduce(t.getName(), p, r);
  }

  @Override
  public R visit(FunctionNameReference t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(LambdaExpression t, P p) {
    return scan(t.getDef(), p);
  }

  @Override
  public R visit(QualifiedName t, P p) {
    // Project name before name.
    R r = scan(t.getProjectName(), p);
    return scanAndReduce(t.getName(), p, r);
  }

  @Override
  public R visit(Identifier t, P p) {
    // Identifiers are leaves, so a subclass collecting names must override this visit.
    return null;
  }

  @Override
  public R visit(UdtTypeNameRef t, P p) {
    // Package name, class name, then type arguments.
    R r = scan(t.getPackageName(), p);
    r = scanAndReduce(t.getClassName(), p, r);
    return scanAndReduce(t.getTypeArgs(), p, r);
  }

  @Override
  public R visit(UnaryExpression t, P p) {
    // Operand first, operator last. Since Operator's visit returns null, the default reduce makes
    // every unary expression yield null.
    R r = scan(t.getExpression(), p);
    return scanAndReduce(t.getOperator(), p, r);
  }

  @Override
  public R visit(BinaryExpression t, P p) {
    // LHS, RHS, then operator. For example, for a + b the result is the operator's, which is null
    // unless Operator's visit is overridden.
    R r = scan(t.getLHS(), p);
    r = scanAndReduce(t.getRHS(), p, r);
    return scanAndReduce(t.getOperator(), p, r);
  }

  @Override
  public R visit(IsNull t, P p) {
    return scan(t.getExpression(), p);
  }

  @Override
  public R visit(InExpression t, P p) {
    // The tested value before the value list.
    R r = scan(t.getValue(), p);
    return scanAndReduce(t.getValueList(), p, r);
  }

  @Override
  public R visit(InSubQuery t, P p) {
    // The tested value before the subquery.
    R r = scan(t.getValue(), p);
    return scanAndReduce(t.getSubQuery(), p, r);
  }

  @Override
  public R visit(ExistsExpression t, P p) {
    return scan(t.getSubQuery(), p);
  }

  @Override
  public R visit(ScalarSubQuery t, P p) {
    return scan(t.getSubQuery(), p);
  }

  @Override
  public R visit(FieldExpression t, P p) {
    // Operand before field.
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.getField(), p, r);
  }

  @Override
  public R visit(CaseWhen t, P p) {
    // Optional value first, then all conditions as one list, then all results as one list, then
    // the else result. Conditions and results are not interleaved during the walk.
    R r = scan(t.getValueExp(), p);
    r = scanAndReduce(t.getConditions(), p, r);
    r = scanAndReduce(t.getResults(), p, r);
    return scanAndReduce(t.getElseResult(), p, r);
  }

  @Override
  public R visit(VariableFactor t, P p) {
    return scan(t.getVariable(), p);
  }

  @Override
  public R visit(Literal t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(FunctionCall t, P p) {
    // Function name before arguments.
    R r = scan(t.getName(), p);
    return scanAndReduce(t.getArguments(), p, r);
  }

  @Override
  public R visit(VariableCall t, P p) {
    R r = scan(t.getVariable(), p);
    return scanAndReduce(t.getArguments(), p, r);
  }

  @Override
  public R visit(WindowFunctionCall t, P p) {
    // Name, arguments, then window spec; the window spec's result is the newest.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getArguments(), p, r);
    return scanAndReduce(t.getWindowSpec(), p, r);
  }

  @Override
  public R visit(CastFunction t, P p) {
    // Expression before the target type.
    R r = scan(t.getExpression(), p);
    return scanAndReduce(t.getTypeDeclaration(), p, r);
  }

  @Override
  public R visit(NewExpression t, P p) {
    // Class before constructor arguments.
    R r = scan(t.getClassDecl(), p);
    return scanAndReduce(t.getArguments(), p, r);
  }

  @Override
  public R visit(PlaceholderExpression t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(PrimitiveTypeDeclaration t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(DecimalTypeDeclaration t, P p) {
    // Precision before scale.
    R r = scan(t.getPrecision(), p);
    return scanAndReduce(t.getScale(), p, r);
  }

  @Override
  public R visit(CharTypeDeclaration t, P p) {
    return scan(t.getLength(), p);
  }

  @Override
  public R visit(VarCharTypeDeclaration t, P p) {
    return scan(t.getLength(), p);
  }

  @Override
  public R visit(TableTypeDeclaration t, P p) {
    // Columns before the variable-size field type.
    R r = scan(t.getColumns(), p);
    return scanAndReduce(t.getVarSizeFieldType(), p, r);
  }

  @Override
  public R visit(ArrayTypeDeclaration t, P p) {
    return scan(t.getElementTypeDeclaration(), p);
  }

  @Override
  public R visit(MapTypeDeclaration t, P p) {
    // Key type before value type.
    R r = scan(t.getKeyTypeDeclaration(), p);
    return scanAndReduce(t.getValueTypeDeclaration(), p, r);
  }

  @Override
  public R visit(StructTypeDeclaration t, P p) {
    return scan(t.getFields(), p);
  }

  @Override
  public R visit(FieldDeclaration t, P p) {
    // Name, type, then comment.
    R r = scan(t.getName(), p);
    r = scanAndReduce(t.getTypeDeclaration(), p, r);
    return scanAndReduce(t.getComment(), p, r);
  }

  @Override
  public R visit(UdtTypeDeclaration t, P p) {
    return scan(t.getName(), p);
  }

  @Override
  public R visit(FunctionTypeDeclaration t, P p) {
    // Parameter types before the return type.
    R r = scan(t.getParameterTypes(), p);
    return scanAndReduce(t.getReturnType(), p, r);
  }

  @Override
  public R visit(ErrorTypeDeclaration t, P p) {
    // Returns null without scanning anything under this node.
    return null;
  }

  @Override
  public R visit(OdpsDataJob t, P p) {
    // Only the root is scanned.
    return scan(t.root, p);
  }

  @Override
  public R visit(OdpsDataTask t, P p) {
    // Sinks, DDLs, then dependencies.
    R r = scan(t.sinks, p);
    r = scanAndReduce(t.ddls, p, r);
    return scanAndReduce(t.dependencies, p, r);
  }

  @Override
  public R visit(TableScanOp t, P p) {
    // Only the values are scanned.
    return scan(t.values, p);
  }

  @Override
  public R visit(TableSinkOp t, P p) {
    // Like the operator visits below it, this one scans the operand before its own lists. The walk
    // therefore finishes a whole operand chain before it returns to the expressions of the
    // operator above.
    R r = scan(t.getOperand(), p);
    r = scanAndReduce(t.partitions, p, r);
    return scanAndReduce(t.stats, p, r);
  }

  @Override
  public R visit(JoinOp t, P p) {
    // Both inputs are scanned before the condition and the user-defined join.
    R r = scan(t.lhs, p);
    r = scanAndReduce(t.rhs, p, r);
    r = scanAndReduce(t.getCondition(), p, r);
    return scanAndReduce(t.getUserDefinedJoin(), p, r);
  }

  @Override
  public R visit(UnionAllOp t, P p) {
    R r = scan(t.lhs, p);
    return scanAndReduce(t.rhs, p, r);
  }

  @Override
  public R visit(ApplyOp t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.function, p, r);
  }

  @Override
  public R visit(WindowOp t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.windows, p, r);
  }

  @Override
  public R visit(AggOp t, P p) {
    // Operand, group keys, then aggregations.
    R r = scan(t.getOperand(), p);
    r = scanAndReduce(t.groupKeys, p, r);
    return scanAndReduce(t.aggs, p, r);
  }

  @Override
  public R visit(SelectOp t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.exps, p, r);
  }

  @Override
  public R visit(FilterOp t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.getCondition(), p, r);
  }

  @Override
  public R visit(SortOp t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.orderByList, p, r);
  }

  @Override
  public R visit(DistributeOp t, P p) {
    R r = scan(t.getOperand(), p);
    return scanAndReduce(t.distributeByList, p, r);
  }

  @Override
  public R visit(LimitOp t, P p) {
    // Only the operand is scanned.
    return scan(t.getOperand(), p);
  }

  @Override
  public R visit(TableAliasOp t, P p) {
    return scan(t.getOperand(), p);
  }

  @Override
  public R visit(CreateTableAsOp t, P p) {
    return scan(t.dataSource, p);
  }

  @Override
  public R visit(DdlTaskOp t, P p) {
    // The ast before the op.
    R r = scan(t.ast, p);
    return scanAndReduce(t.op, p, r);
  }

  @Override
  public R visit(OperationalOp t, P p) {
    return scan(t.ast, p);
  }

  @Override
  public R visit(IfOp t, P p) {
    // ast, then true branch, then false branch, in the same order as IfStatement.
    R r = scan(t.ast, p);
    r = scanAndReduce(t.trueBranch, p, r);
    return scanAndReduce(t.falseBranch, p, r);
  }
}
