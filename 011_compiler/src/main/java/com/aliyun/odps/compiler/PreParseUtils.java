/*
 * Classifies a parsed statement before compilation: whether it runs as a job, whether it must run
 * locally, or which QueryPreParseType it gets, plus the function names and resources it
 * references. preParse picks a branch by statement class. For statements outside the four fixed
 * kinds it can scan the tree with FunctionsAndQueriesFinderScanner to fill the function and
 * resource sets, and it drops built-in constructor names from the functions. It then either
 * returns early with a QueryPreParseType or falls through to a job/non-job result. checkDDLTask
 * picks the type for the remaining DDL statements, and the genPreParseResult overloads package
 * every outcome.
 */
package com.aliyun.odps.compiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PreParseUtils {

  public enum QueryPreParseType {
    SYNC,
    SYNC_DDL,
    ASYNC_V1,
    TEMPORARY_OUTPUT,
  }

  /**
   * Plain result holder whose fields are filled by the genPreParseResult overloads; fields an
   * overload does not set keep their Java defaults.
   */
  public static class PreParseResult {
    public QueryPreParseType DDLQueryType;
    public boolean IsJob;
    public boolean IsLocalJob;
    public boolean HasResource;
    public List<String> FunctionList;
  }

  /**
   * Non-local result with HasResource false; DDLQueryType stays null.
   */
  public static PreParseResult genPreParseResult(List<String> funcNames, boolean isJob) {
    return genPreParseResult(funcNames, isJob, false, false);
  }

  /**
   * Only this overload sets IsLocalJob, and it leaves DDLQueryType null.
   */
  public static PreParseResult genPreParseResult(List<String> funcNames, boolean isJob,
      boolean hasResource, boolean requireLocal) {
    PreParseResult ret = new PreParseResult();
    ret.FunctionList = funcNames;
    ret.IsJob = isJob;
    ret.HasResource = hasResource;
    ret.IsLocalJob = requireLocal;
    return ret;
  }
  /**
   * Only this overload sets DDLQueryType; IsJob is forced false and IsLocalJob keeps its default
   * of false.
   */
  public static PreParseResult genPreParseResult(List<String> funcNames, QueryPreParseType t,
      boolean hasResource) {
    PreParseResult ret = new PreParseResult();
    ret.FunctionList = funcNames;
    ret.IsJob = false;
    ret.DDLQueryType = t;
    ret.HasResource = hasResource;
    return ret;
  }

  /**
   * Scans the whole script with a fresh visited set and reports whether it uses any resource or
   * the SELECT_TRANSFORM_OP_UDTF function name.
   */
  public static boolean hasUserDefinedResources(SyntaxTreeNode script, String defaultProject,
      TableTypeResolver resolver) {
    Set<String> functions = new LinkedHashSet<String>();
    Set<SyntaxTreeNode> queries = new LinkedHashSet<SyntaxTreeNode>();
    Set<String> resources = new LinkedHashSet<String>();
    Set<TableTypeInfo> visited = new HashSet<>();
    FunctionsAndQueriesFinderScanner.findFunctionsAndQueries(script, functions, queries, resources,
        defaultProject, resolver, visited);
    // For example, a script with no resources whose function set contains SELECT_TRANSFORM_OP_UDTF
    // still yields true.
    return (!resources.isEmpty()) || functions.contains("SELECT_TRANSFORM_OP_UDTF");
  }

  public static PreParseResult preParse(Statement stmt, String defaultProject,
      TableTypeResolver resolver, String needsRollBack, boolean enableResourceDetect)
      throws IOException {
    // For the four statement kinds tested first, no scan runs, so their results carry an empty
    // function list and HasResource false.
    List<String> funcNames = new ArrayList<String>();
    boolean isJob = false;
    boolean requireLocal = false;
    Set<String> resources = new LinkedHashSet<String>();
    if (stmt instanceof CountTableStatement) {
      isJob = false;
    } else if (stmt instanceof AnalyzeStatement) {
      isJob = true;
    } else if (stmt instanceof ExstoreStatement) {
      isJob = true;
    } else if (stmt instanceof ReadStatement) {
      isJob = true;
      requireLocal = true;
    } else {
      Set<String> functions = new LinkedHashSet<String>();
      Set<SyntaxTreeNode> queries = new LinkedHashSet<SyntaxTreeNode>();
      // When detection is off, the sets stay empty, so every result from this branch has no
      // functions and HasResource false.
      if (enableResourceDetect) {
        Set<TableTypeInfo> visited = new HashSet<TableTypeInfo>();
        FunctionsAndQueriesFinderScanner
            .findFunctionsAndQueries(stmt, functions, queries, resources,
                defaultProject, resolver, visited);
      }
      // built-in constructors are not reported as functions
      for (String func : functions) {
        // The comparison is case-sensitive, so a name such as "IF" would be kept in funcNames.
        if (!"array".equals(func) && !"if".equals(func) && !"map".equals(func) && !"struct"
            .equals(func) && !"uniontype".equals(func)) {
          funcNames.add(func);
        }
      }
      // DDL data and resource operation
      if (isDDLStatement(stmt) || stmt instanceof DescribeStatement) {
        if (stmt instanceof CreateTableStatement) {
          CreateTableStatement createTable = (CreateTableStatement) stmt;
          // When hasDataSource reports true, the result is SYNC_DDL; otherwise execution falls to
          // the final return as a job.
          if (hasDataSource(createTable)) {
            return genPreParseResult(funcNames, QueryPreParseType.SYNC_DDL,
              !resources.isEmpty());
          }
          isJob = true;
        } else if (stmt instanceof CreateViewStatement) {
          return genPreParseResult(funcNames, QueryPreParseType.SYNC, !resources.isEmpty());
        } else if (stmt instanceof ShowMetaStatement
            && ((ShowMetaStatement) stmt).type == ShowMetaStatement.Type.RECYCLEBIN) {
          return genPreParseResult(funcNames, QueryPreParseType.ASYNC_V1, !resources.isEmpty());
        } else {
          QueryPreParseType ddlQueryType = checkDDLTask(stmt, needsRollBack);
          return genPreParseResult(funcNames, ddlQueryType, !resources.isEmpty());
        }
      } else if (stmt instanceof TableVariableStatement
          && (((TableVariableStatement) stmt).getType() == TableVariableStatement.Type.LIST)) {
        return genPreParseResult(funcNames, QueryPreParseType.SYNC_DDL, !resources.isEmpty());
      } else if (stmt instanceof ShowCreateTableStatement) {
        return genPreParseResult(funcNames, QueryPreParseType.SYNC_DDL, !resources.isEmpty());
      } else if (stmt instanceof UndoStatement) {
        return genPreParseResult(funcNames, QueryPreParseType.ASYNC_V1, !resources.isEmpty());
      } else if (stmt instanceof PurgeStatement) {
        if (((PurgeStatement) stmt).isTemporary()) {
          return genPreParseResult(funcNames, QueryPreParseType.TEMPORARY_OUTPUT,
              !resources.isEmpty());
        } else {
          return genPreParseResult(funcNames, QueryPreParseType.ASYNC_V1, !resources.isEmpty());
        }
      } else if (stmt instanceof ShowStatement || stmt instanceof StatisticStatement) {
        // HasResource is forced false here even if the scan found resources.
        return genPreParseResult(funcNames, QueryPreParseType.SYNC, false);
      } else if (stmt instanceof ListStatement) {
        ListStatement listStmt = (ListStatement) stmt;
        if (listStmt.type == ListStatement.Type.TEMPORARY_OUTPUT) {
          return genPreParseResult(funcNames, QueryPreParseType.TEMPORARY_OUTPUT,
              !resources.isEmpty());
        } else if (isListProjectsOrFunctions(listStmt)) {
          return genPreParseResult(funcNames, QueryPreParseType.SYNC,
              !resources.isEmpty());
        }
      } else if (stmt instanceof ExplainStatement) {
        isJob = true;
      } else if (isDMLStatement(stmt)) {
        isJob = true;
      }
      // This test runs after the chain, so any SetStatement that did not return earlier gets
      // IsLocalJob true, IsJob false and HasResource false, whatever the scan found.
      if (stmt instanceof SetStatement) {
        return genPreParseResult(funcNames, false, false, true);
      }
    }

    return genPreParseResult(funcNames, isJob, !resources.isEmpty(), requireLocal);
  }

  /**
   * Maps a DDL statement to its QueryPreParseType. Dropping or renaming objects and
   * undo/redo/purge/truncate are ASYNC_V1, and ownership, create-like and authorization statements
   * are SYNC_DDL. Other partition alters depend on needsRollBack, and anything else is SYNC.
   */
  public static QueryPreParseType checkDDLTask(Statement stmt, String needsRollBack) {
    QueryPreParseType ret;

    // A partition drop matches here before the general AlterTablePartition branch below, so moving
    // that branch first would turn drops into SYNC or SYNC_DDL.
    if (stmt instanceof DropTableStatement
       || stmt instanceof DropViewStatement
       || stmt instanceof AlterTableRename
       || stmt instanceof AlterTableShards
       || stmt instanceof AlterTableEnableHub
       || (stmt instanceof AlterTablePartition && ((AlterTablePartition) stmt).isDrop())
       || stmt instanceof PurgeStatement
       || stmt instanceof UndoStatement
       || stmt instanceof RedoStatement
       || stmt instanceof AlterPartitionRename
       || stmt instanceof TruncateTableStatement) {
      ret = QueryPreParseType.ASYNC_V1;
    } else if (stmt instanceof AlterTableChangeOwner
        || stmt instanceof AlterViewChangeOwner
        || stmt instanceof CreateTableLikeStatement
        || stmt instanceof AuthorizationStatement) {
      ret = QueryPreParseType.SYNC_DDL;
    } else if (stmt instanceof AlterTablePartition) {
      // For example, needsRollBack "true" gives SYNC, while null or "FALSE" in any case gives
      // SYNC_DDL.
      if (needsRollBack != null
          && !needsRollBack.equalsIgnoreCase("false")) {
        ret = QueryPreParseType.SYNC;
      } else {
        ret = QueryPreParseType.SYNC_DDL;
      }
    } else {
      ret = QueryPreParseType.SYNC;
    }

    return ret;
  }

  /**
   * isDDLStatement and isDMLStatement compare the statement's own reported category;
   * PurgeStatement, for instance, reports OTHER when temporary.
   */
  public static boolean isDDLStatement(Statement stmt) {
    return stmt.getCategory() == Statement.Category.DDL;
  }

  public static boolean hasDataSource(CreateTableStatement createTable) {
    return createTable.getDataSource() == null;
  }

  public static boolean isListProjectsOrFunctions(ListStatement listStmt) {
    return listStmt.type == ListStatement.Type.PROJECTS
        || listStmt.type == ListStatement.Type.FUNCTIONS;
  }

  public static boolean isDMLStatement(Statement stmt) {
    return stmt.getCategory() == Statement.Category.DML;
  }
}
