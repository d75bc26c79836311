/*
 * Checks access for everything a SQL task touches by building a request map per entity and handing
 * it to the injected security checker, which makes the decision. checkPermissions is the entry
 * point. Tables, views, functions and resources each go through checkPermissionForEntity, while
 * create-table-as outputs go through checkPermissionForCreateTable. Two passes are chosen by
 * beforeDDL. The pre-DDL pass skips objects created in the current script. The later pass checks
 * only script-created objects at the top level, but it also checks every dependency of a view
 * created in the script. Views are walked recursively with the view owner as principal, and
 * hasVisited is saved and restored around each view.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.FunctionInfo;
import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.compiler.ViewInfo;
import com.aliyun.odps.compiler.VolumeInfo;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.SecurityChecker;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.aliyun.odps.sqltask.project.ProjectReleaseRange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Check permission for a task or a view before executing the command.
 *
 */
public class OdpsSecurityHelper {
  /**
   * The user with each dot replaced by DOT, e.g. a.b becomes aDOTb; used as the principal and as
   * the owner of script-created objects.
   */
  private final String user;
  private final String currentProject;
  private SecurityChecker securityChecker;
  /**
   * True for the pass that runs before the script's DDL takes effect; it decides which objects
   * each check skips.
   */
  private boolean beforeDDL;
  /**
   * Starts as the opposite of beforeDDL. While it is true, checkPermissionForEntity skips objects
   * not created in the current script. checkViewPermission clears it for the dependencies of a
   * script-created view and then restores it.
   */
  private boolean hasVisited;
  Odps odps;

  public OdpsSecurityHelper(
      SecurityChecker securityChecker, Odps odps, String user, boolean beforeDDL) {
    this.securityChecker = securityChecker;
    this.odps = odps;
    this.user = user.replace(".", "DOT");
    this.currentProject = Context.getInstance().getProjectName();
    this.beforeDDL = beforeDDL;
    this.hasVisited = !beforeDDL;
  }

  public void checkPermissions(DataTaskDetail dataTaskDetail) {
    // A describe-only task checks just its input tables with the Describe action. Outputs, views,
    // functions and resources are not checked.
    if (dataTaskDetail.descOnly) {
      checkTableDescribePermission(dataTaskDetail.getInputTables());
    } else {
      checkTablePermission(dataTaskDetail.getInputTables(), dataTaskDetail.getOutputTables());
      checkOtherTablePermissions(dataTaskDetail.otherTables);
      checkViewPermission(dataTaskDetail.getViews(), null);
      checkFunctionPermission(dataTaskDetail.functions, null);
      checkResourcePermission(dataTaskDetail.resources, null);

      // check project flags
      if (beforeDDL) {
        // Only the pre-DDL pass applies the project's UDF language restrictions.
        checkProjectRestrictionForFunction(dataTaskDetail.getFunctions());
      }
    }
  }

  public void checkTableDescribePermission(TableInfo[] inputs) {
    String type = "tables";
    for (TableInfo input : inputs) {
      // Puts each input in exactly one pass. With beforeDDL false, a pre-existing table has
      // isCreatedInCurrentScript false, equal to beforeDDL, so it is skipped. With beforeDDL true,
      // script-created tables are skipped instead.
      if (input.isCreatedInCurrentScript == beforeDDL){
        continue;
      }
      checkPermissionForEntity("Describe", type, input.getProject(), input.getName(),
          input.getColumns(), getOwner(input), null, input.isCreatedInCurrentScript);
    }
  }

  /**
   * Builds the access request for one entity and passes it to the checker. It returns early for a
   * script-created entity in the pre-DDL pass. It also returns early in the later pass while
   * hasVisited is set, if the entity is not script-created. Inside a view, the view owner replaces
   * the user as principal and the view's project replaces the current project.
   */
  protected void checkPermissionForEntity(String action, String type, String project,
                                          String entityName, String[] columns, String owner,
                                          ViewInfo parentView, boolean isCreatedInCurrentScript, String taskType) {
    if (beforeDDL && isCreatedInCurrentScript){
      return;
    }

    if (!beforeDDL && hasVisited && !isCreatedInCurrentScript) {
      // if it's in view visit, then there's no need to check permission
      return;
    }
    // Reached only after the skips above, so a missing owner fails the task only in a pass that
    // actually checks the entity.
    if (owner == null) {
      throw new OdpsSqlTaskException("No creator for entity : " + entityName);
    }

    // Base entries come from the ACL JSON held by the context; the entries set below are added to
    // or overwrite them.
    Map<String, String> authEntries = JsonHelper.create()
        .fromJson(Context.getInstance().getAclString(), Map.class);

    authEntries.put("Principal",
        parentView == null ? user : getOwner(parentView));
    authEntries.put("Action", GetAcsActionName(action));
    // Example: project p and table t give the resource acs:odps:*:projects/p/tables/t.
    authEntries.put("Resource", GetAcsResourceName(getEntityStr(project, entityName, type)));
    authEntries.put("odps:TaskType", taskType);
    authEntries.put("odps:CurrentProject",
        parentView == null ? currentProject : parentView.getProject());
    if (columns != null) {
      // Selected columns are sent as a JSON array string. The entry is left out when columns is
      // null, as for update targets, functions, resources and volumes.
      authEntries.put("odps:SelectColumns", JsonHelper.create().toJson(columns));
    }
    if (parentView != null) {
      authEntries.put("odps::CheckView", parentView.getName());
    }

    // The project's creator is passed along with the entity owner so the checker decides with
    // both.
    String projectOwner = ProjectMetaUtil.getProjectBasicMeta(project).creator;
    securityChecker.checkPermission(authEntries, projectOwner, owner);
  }

  /**
   * Overload that labels the request with task type SQL; volume checks call the full overload with
   * LOT instead.
   */
  protected void checkPermissionForEntity(String action, String type, String project,
                                          String entityName, String[] columns, String owner,
                                          ViewInfo parentView, boolean isCreatedInCurrentScript) {
    checkPermissionForEntity(action, type, project, entityName, columns,
        owner, parentView, isCreatedInCurrentScript,
        "SQL");
  }

  public void checkTablePermission(TableInfo[] inputs, TableInfo[] outputs) {
    checkTablePermission(inputs, outputs, null);
  }

  /**
   * Each map key is used as the action name for its list of tables, and every table here is
   * treated as not created in the script.
   */
  private void checkOtherTablePermissions(Map<String, List<TableInfo>> otherTables) {
    if (otherTables == null) {
      return;
    }

    for (Map.Entry<String, List<TableInfo>> entry : otherTables.entrySet()) {
      for (TableInfo input : entry.getValue()) {
        checkPermissionForEntity(entry.getKey(), "tables", input.getProject(), input.getName(),
            input.getColumns(), getOwner(input), null, false);
      }
    }
  }

  /**
   * Inputs are checked with Select and outputs with Update, with the view owner as principal when
   * parentView is set. An output marked create-table-as is checked instead as a project-level
   * CreateTable. Null or empty arrays check nothing.
   */
  public void checkTablePermission(TableInfo[] inputs, TableInfo[] outputs, ViewInfo parentView) {
    String type = "tables";
    if (inputs != null && inputs.length > 0) {
      for (TableInfo input : inputs) {
        checkPermissionForEntity("Select", type, input.getProject(), input.getName(),
                input.getColumns(), getOwner(input), parentView, input.isCreatedInCurrentScript);
      }
    }

    if (outputs == null || outputs.length == 0) {
      return;
    }

    for (TableInfo output : outputs) {
      if (output.isCreateTableAs()) {
        // the output table is created by this statement
        checkPermissionForCreateTable(output.getProject(), output.getName());
      } else {
        checkPermissionForEntity("Update", type, output.getProject(),
                output.getName(), null, getOwner(output), parentView, output.isCreatedInCurrentScript);
      }
    }
  }

  /**
   * Checks each volume with Read or Write under task type LOT, with the current user as owner and
   * no parent view; volumes must not be null, since Arrays.stream throws on null.
   */
  public void checkVolumePermission(VolumeInfo[] volumes, boolean isOut) {
    final String type = "volumes";
    Arrays.stream(volumes).forEach(volume -> {
      checkPermissionForEntity(isOut ? "Write" : "Read", type, volume.getmProjectName(), volume.getmVolumeName(),
              null, user, null, false, "LOT");
    });
  }

  /**
   * Checks each view with Select, then recurses into what it references: nested views with this
   * view as parent, its tables, functions and resources. views must not be null. In the pre-DDL
   * pass a script-created view is skipped along with everything under it.
   */
  public void checkViewPermission(ViewInfo[] views, ViewInfo parentView) {
    String type = "tables";
    for (ViewInfo view : views) {
      if (beforeDDL && view.isCreatedInCurrentScript){
        continue;
      }
      checkPermissionForEntity("Select", type, view.getProject(),
          view.getName(), view.getColumns(), getOwner(view), parentView, view.isCreatedInCurrentScript);

      // Restored in the finally block even if a nested check throws, so the next sibling view sees
      // the original value.
      boolean orgHasVisited = hasVisited;
      try {
        // if we have visited view, and this is before DDL,
        // then we need to reset it to false so that it'll check view's dependency.
        // if this view is defined in current script, then resetting it to false
        // can result in output table to be reported as input table.
        hasVisited = hasVisited && !beforeDDL && !view.isCreatedInCurrentScript;

        // view might reference other views
        ViewInfo[] viewReferenced = view.getViewReferenced();
        // Recursing with this view as parent makes its owner the principal for the nested views'
        // checks.
        if (viewReferenced != null && viewReferenced.length > 0) {
          checkViewPermission(viewReferenced, view);
        }

        TableInfo[] tableReferenced = view.getInputTables();
        // The view's output tables are checked with Update, like a statement's outputs.
        checkTablePermission(tableReferenced, view.getOutputTables(), view);

        // view might reference functions or resources
        checkFunctionPermission(view.getFunctions(), view);
        checkResourcePermission(view.getResources(), view);
      } finally {
        hasVisited = orgHasVisited;
      }
    }
  }

  /**
   * Builds a CreateTable request against the project resource itself, e.g. acs:odps:*:projects/p,
   * with the new table name in odps:NewObjectName and an empty owner.
   */
  public void checkPermissionForCreateTable(String project, String tableName) {
    Map<String, String> authEntries = JsonHelper.create()
        .fromJson(Context.getInstance().getAclString(), Map.class);
    authEntries.put("Principal", user);
    authEntries.put("odps:NewObjectName", tableName);
    authEntries.put("Action", GetAcsActionName("CreateTable"));
    authEntries.put("odps:CurrentProject", project);
    authEntries.put("Resource", GetAcsResourceName("projects/" + project));
    authEntries.put("odps:TaskType", "SQL");
    authEntries.put("odps:CurrentProject", currentProject);
    String projectOwner = ProjectMetaUtil.getProjectBasicMeta(project).creator;
    securityChecker.checkPermission(authEntries, projectOwner, "");
  }

  /**
   * A null array means there is nothing to check.
   */
  public void checkFunctionPermission(FunctionInfo[] entities, ViewInfo parentView) {
    if (entities == null) {
      return;
    }

    // if view is not null, the view's owner is checked as the principal.
    String type = "registration/functions";
    for (FunctionInfo entity : entities) {
      checkPermissionForEntity("Read", type, entity.getProject(), entity.getName(), null, getOwner(entity), parentView, entity.isCreatedInCurrentScript);
    }
  }

  public void checkResourcePermission(Resource[] entities, ViewInfo parentView) {
    if (entities == null) {
      return;
    }

    // if view is not null, the view's owner is checked as the principal.
    String type = "resources";
    // Resources in the project named by this global flag are skipped.
    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
    for (Resource entity : entities) {
      if (entity.getProject().equals(globalFlag.getStringValue("odps_g_sandking_project"))) {
        // ignore system project
        continue;
      }
      // Resource owners come straight from the resource, with no script-created substitution, and
      // resources always count as not created in the script.
      checkPermissionForEntity("Read", type, entity.getProject(),
              entity.getName(), null, entity.getOwner(), parentView, false);
    }
  }

  /**
   * Example: p, t and tables give projects/p/tables/t.
   */
  private static String getEntityStr(String projectName, String entityName, String type) {
    return String.format("projects/%s/%s/%s", projectName, type, entityName);
  }

  private static String GetAcsActionName(String action) {
    return "odps:" + action;
  }

  /**
   * Applies only to projects whose release range is external, and reads the project from the
   * context again. Java UDFs need the odps.sql.allow.java.udf external property. Python UDFs need
   * odps.sql.allow.python.udf set to true in SQL_SETTING, which defaults to false. A function
   * fails as soon as one of its resources is a JAR or PY of a disallowed kind; other resource
   * types pass.
   */
  public void checkProjectRestrictionForFunction(FunctionInfo[] functions) {
    String currentProject = Context.getInstance().getProjectName();
    ProjectReleaseRange range = ProjectMetaUtil.getProjectReleaseRange(currentProject);

    boolean allowJavaUDF = true;
    boolean allowPythonUDF = true;
    if (range.isExternal) {
      allowJavaUDF = range.isExternalProperty("odps.sql.allow.java.udf");
      Map<String, String> sqlConfig = ProjectMetaUtil.getProjectProperty(
          currentProject, "SQL_SETTING");
      // Any value other than true in any letter case, such as yes, disables Python UDFs.
      allowPythonUDF = Boolean.parseBoolean(sqlConfig.getOrDefault("odps.sql.allow.python.udf", "false").toLowerCase());
    }

    for (FunctionInfo function : functions) {
      Resource[] resources = function.getResources();

      for (Resource resource : resources) {
        if (range.isExternal) {
          Resource.Type type = resource.getType();
          switch (type) {
            case JAR:
              if (!allowJavaUDF) {
                throw new OdpsSqlTaskException("Do not allow java UDF:" + function.getClassPath());
              }
              break;
            case PY:
              if (!allowPythonUDF) {
                throw new OdpsSqlTaskException("Do not allow python UDF:" + function.getClassPath());
              }
              break;
            default:
              //now only check two language
              break;
          }
        }
      }
    }
  }

  /**
   * Forms acs:odps:*: followed by the id with one leading slash dropped. For example, /projects/p
   * gives acs:odps:*:projects/p, and a lone slash is kept, giving acs:odps:*:/. A null or empty id
   * gives an empty string.
   */
  static String GetAcsResourceName(String resourceId) {
    if (null != resourceId && !resourceId.isEmpty()) {
      final String ACS = "acs";
      final String SERVICE_NAME = "odps";
      final String NAMESPACE = "*";
      String arn = ACS;
      String uid = NAMESPACE;
      String serviceName = SERVICE_NAME;
      String relativeId = resourceId;

      if (resourceId.charAt(0) == '/' && resourceId.length() > 1) {
        relativeId = resourceId.substring(1);
      }
      return arn + ":" + serviceName + ":" + uid + ":" + relativeId;
    }

    return "";
  }

  private String getOwner(TableInfo tableInfo) {
    if (tableInfo.isCreatedInCurrentScript) {
      // objects created in the current script are owned by the current user
      return user;
    }
    return tableInfo.getOwner();
  }

  private String getOwner(ViewInfo view) {
    if (view.isCreatedInCurrentScript) {
      // objects created in the current script are owned by the current user
      return user;
    }
    return view.getOwner();
  }

  private String getOwner(FunctionInfo function) {
    if (function.isCreatedInCurrentScript) {
      // objects created in the current script are owned by the current user
      return user;
    }
    return function.getOwner();
  }
}
