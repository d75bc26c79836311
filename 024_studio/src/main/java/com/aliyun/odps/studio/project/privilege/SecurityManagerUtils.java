/*
 * Runs security commands against a project through its SecurityManager and turns the replies into
 * users, roles, packages, grant text and owner names. The read helpers log a failure and return
 * null instead of throwing, so callers must check for null. runAuthorizationCommand is the one
 * that throws, and it blocks until the command ends. The static tables list the known principal
 * types, object types and per-type actions, each with a map from action to a localized
 * description.
 */
package com.aliyun.odps.studio.project.privilege;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Project;
import com.aliyun.odps.security.SecurityManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class SecurityManagerUtils {
   /**
    * Fetched when the class loads, so the studio manager must be ready before any of these helpers
    * is used.
    */
   private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();

    public static String[] PRIVILEGE_PRINCIPAL_TYPES = {"user", "role"};
    public static String[] PRIVILEGE_OBJECT_TYPES = {
            "Project", "Table", "Function", "Resource", "Package", "Instance",
            "Job", "Volume", "OfflineModel", "Xflow"
    };
    public static String[] PRIVILEGE_PROJECT_ACTIONS = {
            "All", "Read", "Write", "List", "CreateTable", "CreateInstance",
            "CreateFunction", "CreateResource", "CreateJob", "CreateVolume", "CreateOfflineModel", "CreateXflow"
    };
    public static String[] PRIVILEGE_TABLE_ACTIONS = {"All", "Describe", "Select", "Alter", "Update", "Drop"};
    public static String[] PRIVILEGE_FUNCTION_ACTIONS = {"All", "Read", "Write", "Execute", "Delete"};
    public static String[] PRIVILEGE_RESOURCE_ACTIONS = {"All", "Read", "Write", "Delete"};
    public static String[] PRIVILEGE_PACKAGE_ACTIONS = {"Read"};

    /**
     * Static initializers run in textual order, so these maps must stay below the arrays they
     * read; placed above them, the arrays would still be null when buildActionDescMap runs.
     */
    public static Map<String, String> PROJECT_ACTION_DESC_MAP =
            buildActionDescMap("project", PRIVILEGE_PROJECT_ACTIONS);
    public static Map<String, String> TABLE_ACTION_DESC_MAP =
            buildActionDescMap("table", PRIVILEGE_TABLE_ACTIONS);
    public static Map<String, String> FUNCTION_ACTION_DESC_MAP =
            buildActionDescMap("function", PRIVILEGE_FUNCTION_ACTIONS);
    public static Map<String, String> RESOURCE_ACTION_DESC_MAP =
            buildActionDescMap("resource", PRIVILEGE_RESOURCE_ACTIONS);
    public static Map<String, String> PACKAGE_ACTION_DESC_MAP =
            buildActionDescMap("package", PRIVILEGE_PACKAGE_ACTIONS);

    public static String getUser(Project project) {
        String query = "whoami";
        try {
            // The reply is a JSON object whose DisplayName field is returned as the user.
            String result  = project.getSecurityManager().runQuery(query, true);
            if(StringUtil.isNotBlank(result)){
                JSONObject resultObject = JSONObject.parseObject(result);
                return resultObject.getString("DisplayName");
            }
            // A blank reply is returned unchanged rather than being parsed.
            return result;
        } catch (Throwable t) {
            logger.warn(SecurityManagerUtils.class, String.format("list project %s users failed", project.getName()));
        }

        return null;
    }

    public static List<String> listProjectRoles(Project project) {
        String query = "list roles";
        try {
            // The reply is parsed as a JSON array of strings; a blank reply yields null, the same
            // as a failure.
            return runQueryForArray(project.getSecurityManager(), query, String.class);
        } catch (Throwable t) {
            logger.warn(SecurityManagerUtils.class, String.format("list project %s roles failed", project.getName()));
        }

        return null;
    }

    public static List<String> listProjectUsers(Project project) {
        String query = "list users";
        try {
            return runQueryForArray(project.getSecurityManager(), query, String.class);
        } catch (Throwable t) {
            logger.warn(SecurityManagerUtils.class, String.format("list project %s users failed", project.getName()));
        }

        return null;
    }

    public static List<String> listProjectPackages(Project project) {
        String query = "show packages";
        // Packages created in this project come first by bare name, then installed packages as
        // "SourceProject.PackageName", for example "p2.pkg1"; a blank reply yields an empty list,
        // and only a failure yields null.
        List<String> result = new LinkedList<>();
        try {
            String str = project.getSecurityManager().runQuery(query, true);
            if (StringUtil.isNotBlank(str)) {
                JSONObject data = JSONObject.parseObject(str);
                JSONArray createdPackages = data.getJSONArray("CreatedPackages");
                if (createdPackages != null && !createdPackages.isEmpty()) {
                    for (int i = 0; i < createdPackages.size(); i++) {
                        JSONObject pkg = createdPackages.getJSONObject(i);
                        result.add(pkg.getString("PackageName"));
                    }
                }
                JSONArray installedPackages = data.getJSONArray("InstalledPackages");
                if (installedPackages != null && !installedPackages.isEmpty()) {
                    for (int i = 0; i < installedPackages.size(); i++) {
                        JSONObject pkg = installedPackages.getJSONObject(i);
                        result.add(pkg.getString("SourceProject") + "." + pkg.getString("PackageName"));
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            logger.warn(SecurityManagerUtils.class, String.format("list project %s packages failed", project.getName()));
        }

        return null;
    }

    public static String showUserPrivilege(Project project, String user) {
        String query = "show grants";
        if (StringUtil.isNotBlank(user)) {
            // With no user given, the query is plain "show grants".
            query += " for " + user;
        }
        try {
            return project.getSecurityManager().runQuery(query, true);
        } catch (Throwable t) {
            logger.error(SecurityManagerUtils.class,
                    String.format("show project %s user %s privilege failed", project.getName(), user), t);
        }

        return null;
    }

    public static String showLabelGrants(Project project, String user) {
        String query = "show label grants";
        if (StringUtil.isNotBlank(user)) {
            // Unlike showUserPrivilege, the user clause here reads "for user <name>".
            query += " for user " + user;
        }
        try {
            return project.getSecurityManager().runQuery(query, true);
        } catch (Throwable t) {
            logger.error(SecurityManagerUtils.class,
                    String.format("show project %s user %s privilege failed", project.getName(), user), t);
        }

        return null;
    }

    public static String getProjectOwner(Project project) {
        try {
            // Reloads first so the owner reflects the server's current metadata rather than a
            // cached copy.
            project.reload();
            return project.getOwner();
        } catch (Throwable t) {
            logger.error(SecurityManagerUtils.class,
                    String.format("get project %s owner failed", project.getName()), t);
        }

        return null;
    }

    public static String runAuthorizationCommand(Project project, String sql) throws Exception {
        SecurityManager.AuthorizationQueryInstance instance = project.getSecurityManager().run(sql, false);
        // Polls once a second with no timeout, so the calling thread blocks until the command
        // ends; an interrupt during the sleep propagates to the caller.
        while (!instance.isTerminated()) {
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
        }
        String result = instance.getResult();
        // A failed command raises OdpsException carrying the server's result text.
        if (instance.getStatus() == SecurityManager.AuthorizationQueryStatus.FAILED) {
            throw new OdpsException("Failed: " + result);
        }
        // A successful command with no result text reports "OK".
        return StringUtils.isNullOrEmpty(result) ? "OK" : result;
    }

    private static <T> List<T> runQueryForArray(
            SecurityManager securityManager, String query, Class<T> clazz) throws OdpsException {
        String json = securityManager.runQuery(query, true);
        // Returns null, not an empty list, for a blank reply.
        return StringUtil.isNotBlank(json) ? JSONArray.parseArray(json, clazz) : null;
    }

    private static Map<String, String> buildActionDescMap(String type, String[] actions) {
        Map<String, String> result = new TreeMap<>();
        // Keys look like "privilege.desc.table.Select"; the TreeMap orders actions alphabetically
        // rather than in array order.
        String prefix = "privilege.desc." + type + ".";
        for (String action : actions) {
            result.put(action, StudioBundle.msg(prefix + action));
        }
        return result;
    }
}
