/*
 * A tree scanner that gathers, into caller-owned sets, the function names, SELECT nodes and
 * resource names found under a node. When a resolver is given, each table reference is resolved,
 * and a view's query is scanned in turn. The visited set stops any view from being scanned twice.
 */
package com.aliyun.odps.compiler;

import java.util.Set;

/**
 * Collects what a statement will run: the names of the functions it calls (lower case; a SELECT
 * TRANSFORM counts as SELECT_TRANSFORM_OP_UDTF), its queries, and the resources it names. The
 * queries of the views it reads are searched too, each view once.
 */
class FunctionsAndQueriesFinderScanner extends TreeScanner<Void, Void> {
  private final Set<String> functions;
  private final Set<SyntaxTreeNode> queries;
  private final Set<String> resources;
  private final String defaultProject;
  private final TableTypeResolver resolver;
  /**
   * Shared with the caller and with the scans of nested views, so one set can cover several
   * statements.
   */
  private final Set<TableTypeInfo> visited;

  private FunctionsAndQueriesFinderScanner(Set<String> functions, Set<SyntaxTreeNode> queries,
      Set<String> resources, String defaultProject, TableTypeResolver resolver,
      Set<TableTypeInfo> visited) {
    this.functions = functions;
    this.queries = queries;
    this.resources = resources;
    this.defaultProject = defaultProject;
    this.resolver = resolver;
    this.visited = visited;
  }

  /**
   * The sets are filled in place and nothing is returned; resolver may be null, in which case
   * table references are not followed.
   */
  static void findFunctionsAndQueries(SyntaxTreeNode node, Set<String> functions,
      Set<SyntaxTreeNode> queries, Set<String> resources, String defaultProject,
      TableTypeResolver resolver, Set<TableTypeInfo> visited) {
    new FunctionsAndQueriesFinderScanner(functions, queries, resources, defaultProject, resolver,
        visited).scan(node, null);
  }

  @Override
  public Void visit(FunctionCall t, Void v) {
    // The whole qualified name is lower-cased. For example, a call to MyProj:Foo is added as the
    // lower-cased text of its toString.
    functions.add(t.getName().toString().toLowerCase());
    return super.visit(t, v);
  }

  @Override
  public Void visit(WindowFunctionCall t, Void v) {
    // Window function calls are recorded the same way as plain calls.
    functions.add(t.getName().toString().toLowerCase());
    return super.visit(t, v);
  }

  @Override
  public Void visit(Select t, Void v) {
    queries.add(t);
    return super.visit(t, v);
  }

  @Override
  public Void visit(SelectTransformColumnSpec t, Void v) {
    // The marker is added as written, in upper case, unlike the lower-cased names from calls.
    functions.add("SELECT_TRANSFORM_OP_UDTF");
    addResources(t.getResources());
    return super.visit(t, v);
  }

  @Override
  public Void visit(CreateUserDefinedFunctionStatement t, Void v) {
    addResources(t.getResources());
    return super.visit(t, v);
  }

  /**
   * A null list adds nothing; each entry is added as its literal string value.
   */
  private void addResources(SyntaxTreeNodeList<StringLiteral> names) {
    if (names != null) {
      for (StringLiteral name : names) {
        resources.add(name.value());
      }
    }
  }

  @Override
  public Void visit(TableNameRef t, Void v) {
    if (resolver != null) {
      Identifier project = t.getName().getProjectName();
      // An unqualified table name is looked up in defaultProject.
      TableTypeInfo info = resolver.resolve(project == null ? defaultProject : project.name(),
          t.getName().getName().name());
      // add returns false for a view already seen, so views that read each other do not recurse
      // without end.
      if (info != null && info.isView() && visited.add(info)) {
        scan(info.getViewQuery(), v);
      }
    }
    // Returns without calling super, so the children of the table reference itself are not
    // scanned.
    return null;
  }
}
