/*
 * Holds the details pulled out of a permission-denied message, such as principal, object, action,
 * label data and project protection, and turns them into a user-facing reason plus a suggested
 * fix. AuthMessageParser fills it through the setters; setObjectUrl also parses and sets the
 * privilege object, and a later setPrivilegeObject call replaces that. generateSolution returns
 * null unless isValid holds. Otherwise it picks one of three paths: protected project (package
 * request plus an exception policy), label shortfall, or plain grant. MetaService supplies project
 * owners and user names for the text, and two suggestions are joined with <br> markup.
 */
package com.aliyun.odps.studio.project.privilege;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.service.MetaService;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;

public class AuthInfo {
    /**
     * These are format strings loaded from the message bundle when the class is initialized. Each
     * format call below passes its own argument order, and the template text has to match that
     * order.
     */
    public static final String GRANT_TEMPLATE = StudioBundle.msg("diagnosis.solution.grant");
    public static final String GUARD_PACKAGE_TEMPLATE = StudioBundle.msg("diagnosis.solution.protected.installPackage");
    public static final String ADC_PACKAGE_TEMPLATE = StudioBundle.msg("diagnosis.solution.protected.adcPackage");
    public static final String PROTECTED_POLICY_TEMPLATE = StudioBundle.msg("diagnosis.solution.protected.exceptionPolicy");
    public static final String PACKAGE_GRANT_TEMPLATE = StudioBundle.msg("diagnosis.solution.protected.grantPackage");

    private String principal;
    private String objectUrl;
    private PrivilegeObject privilegeObject;
    private String privilegeAction;
    private String labelColumn;
    /**
     * neededLabel and userLabel remain 0 unless a label message was parsed; they are only read
     * when labelColumn is non-blank.
     */
    private int neededLabel;
    private int userLabel;
    private String columns;

    /**
     * current project
     */
    private String currentProject;
    /**
     * project is protected
     */
    private boolean isProtected;

    /**
     * For a package, the current project is returned, because that is where a package is granted.
     * For any other object, the object's own project is returned. The result is null whenever
     * isValid fails.
     */
    public String getAuthProject() {
        if (isValid()) {
            if (com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PACKAGE.equals(privilegeObject.getObjectType())) {
                return currentProject;
            } else {
                return privilegeObject.getProjectName();
            }
        } else {
            return null;
        }
    }

    /**
     * A package object or a protected project needs currentProject, since the solution text for
     * those cases is built around it; otherwise a valid privilege object is enough.
     */
    private boolean isValid() {
        if (privilegeObject == null || !privilegeObject.isValid()) {
            return false;
        }
        if (com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PACKAGE.equals(privilegeObject.getObjectType())) {
            return currentProject != null;
        }
        if (isProtected) {
            return currentProject != null;
        }
        return true;
    }

    /**
     * projectInfo belongs to the object's project and can be null; buildOwnerPlaceHolder then
     * leaves out the owner.
     */
    public AuthSolution generateSolution() {
        if (isValid()) {
            String reason;
            String solution;
            String project = privilegeObject.getProjectName();
            ProjectInfo projectInfo = MetaService.getInstance().getProjectInfo(project);
            // On a protected project, the grant path is skipped completely. The solution becomes a
            // package request (which may be null) followed by an exception policy made from the
            // raw objectUrl.
            if (isProtected) {
                reason = buildProtectedReason(project);
                ProjectInfo currentProjectInfo = MetaService.getInstance().getProjectInfo(currentProject);
                String packageSolution = packageUrlApply(currentProjectInfo, projectInfo, privilegeObject);
                String policy = buildPolicy(principal, privilegeAction, objectUrl);
                // The protected policy template is filled in this order: project, owner
                // placeholder, policy JSON.
                String policySolution = String.format(PROTECTED_POLICY_TEMPLATE, project, buildOwnerPlaceHolder(projectInfo), policy);

                solution = mergeSolution(packageSolution, policySolution);
            } else {
                String urlSolution = null;
                String grantSql;
                ProjectInfo grantProject = projectInfo;
                // A package is granted in the current project, so the owner and project name in
                // the grant text come from currentProject rather than from the package's own
                // project.
                if (com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PACKAGE.equals(privilegeObject.getObjectType())) {
                    grantProject = MetaService.getInstance().getProjectInfo(currentProject);
                    urlSolution = String.format(PACKAGE_GRANT_TEMPLATE, currentProject, buildOwnerPlaceHolder(grantProject),
                            "http://permission-portal.example/pkgGrant.htm", privilegeObject.getObjectName());
                } else if (com.aliyun.odps.compiler.PrivilegeObject.ObjectType.TABLE.equals(privilegeObject.getObjectType())) {
                    // A table gets an apply link only for the actions and settings that
                    // tableUrlApply accepts; for any other action, urlSolution stays null.
                    String tableApplyUrl = tableUrlApply(currentProject, projectInfo, privilegeObject, privilegeAction);
                    if (tableApplyUrl != null) {
                        urlSolution = StudioBundle.msg("diagnosis.solution.urlApply", tableApplyUrl);
                    }
                }

                // A parsed label column switches both the reason and the SQL to a label grant. Any
                // other case falls back to a plain privilege grant.
                if (StringUtil.isNotBlank(labelColumn)) {
                    reason = buildLabelReason(privilegeObject.getObjectName(), labelColumn, neededLabel, userLabel, columns);
                    grantSql = buildLabelGrantSql(principal, privilegeObject.getObjectName(), neededLabel);
                } else {
                    reason = StudioBundle.msg("diagnosis.reason.privilege",
                            buildAccountPlaceHolder(principal),
                            privilegeAction, privilegeObject);
                    // With action Select, object t1 and principal u1, this reads grant Select on
                    // <type string> t1 to user u1;.
                    grantSql = String.format("grant %s on %s %s to user %s;",
                            privilegeAction,
                            privilegeObject.getObjectTypeStr(),
                            privilegeObject.getObjectName(),
                            principal
                    );
                }
                // grantProject comes from MetaService; if it returns null, the auth project name
                // is used instead.
                String grantSolution = String.format(GRANT_TEMPLATE, grantProject != null ? grantProject.getProjectName() : getAuthProject(), buildOwnerPlaceHolder(grantProject), grantSql);

                // With no URL suggestion, the grant text is used on its own, without numbering.
                solution = mergeSolution(urlSolution, grantSolution);
            }
            return new AuthSolution(reason, solution);
        } else {
            return null;
        }
    }


    private static String buildLabelReason(String table, String column, int neededLabel, int userLabel, String columns) { // 安全标签不足
        return StudioBundle.msg("diagnosis.reason.label", table, column, neededLabel, userLabel, columns);
    }

    /**
     * With label 3, table t and principal u, this returns grant label 3 on table t to user
     * u;<br>OR set label 3 to user u;, which offers two alternatives.
     */
    private static String buildLabelGrantSql(String principal, String table, int neededLabel) {
        return String.format("grant label %d on table %s to user %s;<br>OR set label %d to user %s;",
                neededLabel, table, principal, neededLabel, principal);
    }

    private static String buildProtectedReason(String project) { // 开了数据保护
        return StudioBundle.msg("diagnosis.reason.protected", project);
    }

    /**
     * Builds a single Allow statement: the action gets the odps: prefix, the resource is the
     * object URL as parsed, and the task type is limited to DT and SQL.
     */
    private static String buildPolicy(String principal, String action, String objectUrl) {
        return String.format("{\n" +
                        "            \"Effect\": \"Allow\",\n" +
                        "            \"Principal\": \"%s\",\n" +
                        "            \"Action\": [\n" +
                        "                \"odps:%s\"\n" +
                        "            ],\n" +
                        "            \"Resource\": \"%s\",\n" +
                        "            \"Condition\": {\n" +
                        "                \"StringEquals\": {\n" +
                        "                    \"odps:TaskType\": [\n" +
                        "                        \"DT\",\n" +
                        "                        \"SQL\"\n" +
                        "                    ]\n" +
                        "                }\n" +
                        "            }\n" +
                        "        }",
                principal, action, objectUrl);
    }

    private String packageUrlApply(ProjectInfo currentProjectInfo, ProjectInfo projectInfo, PrivilegeObject privilegeObject) {
        // Applies only when the general settings report isInternal and the object's project name
        // does not end in _dev; otherwise it returns null, and only the policy is suggested.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()
                && !privilegeObject.getProjectName().endsWith("_dev")) {
            String table = privilegeObject.getProjectName() + "." + privilegeObject.getObjectName();
            if (projectInfo.isAlipayProject()) {
                return String.format(ADC_PACKAGE_TEMPLATE, table, "https://data-docs.example/articleDetail.htm?id=4054");
            } else {
                return String.format(GUARD_PACKAGE_TEMPLATE, currentProjectInfo.getProjectName(),
                        buildOwnerPlaceHolder(currentProjectInfo),
                        "http://permission-portal.example/apply/packageApply.htm", table,
                        "http://permission-portal.example/pkgGrant.htm");
            }
        }
        return null;
    }

    private static String tableUrlApply(String currentProject, ProjectInfo projectInfo, PrivilegeObject privilegeObject, String action) {
        String tableApplyUrl = null;
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()
                && !privilegeObject.getProjectName().endsWith("_dev")) {
            if (projectInfo.isAlipayProject()) {
                tableApplyUrl = "https://data-security.example/index.htm";
            } else if ("select".equalsIgnoreCase(action) || "describe".equalsIgnoreCase(action)) {
                tableApplyUrl = buildGuardTableApplyUrl(currentProject, privilegeObject);
            }
        }
        return tableApplyUrl;
    }

    private static String mergeSolution(String urlSolution, String grantSolution) {
        // With both parts present, the result is "1. <url part><br>OR 2. <grant part>".
        if (urlSolution != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("1. ").append(urlSolution).append("<br>");
            sb.append("OR 2. ").append(grantSolution);
            return sb.toString();
        } else {
            return grantSolution;
        }
    }

    private static String buildOwnerPlaceHolder(ProjectInfo projectInfo) {
        // The owner is returned wrapped as " (owner) " with spaces on both sides, so it can go
        // straight between words. A null project or a blank owner gives an empty string.
        if (projectInfo != null && StringUtil.isNotBlank(projectInfo.getOwner())) {
            return " (" + projectInfo.getOwner() + ") ";
        }
        return "";
    }

    private static String buildAccountPlaceHolder(String account) {
        if (account == null) {
            return "";
        }
        // A blank user name from MetaService leaves just the account; otherwise the name is added
        // in parentheses.
        String userName = MetaService.getInstance().getUserName(account);
        return StringUtil.isBlank(userName) ? account : account + " (" + userName + ") ";
    }

    private static String buildGuardTableApplyUrl(String currentProject, PrivilegeObject privilegeObject) {
        StringBuilder sb = new StringBuilder("http://permission-portal.example/apply/tableApply.htm");
        sb.append("?projectName=").append(privilegeObject.getProjectName());
        sb.append("&tableName=").append(privilegeObject.getObjectName());
        // currentProjectName is added only when it is non-blank, so the link still works without a
        // current project.
        if (StringUtil.isNotBlank(currentProject)) {
            sb.append("&currentProjectName=").append(currentProject);
        }
        return sb.toString();
    }

    /**
     * Builds the apply url for read access to the given table.
     */
    public static String calcTableApplyUrl(StudioOdpsTable table) {
        // The table's own project serves as both the current project and the object's project, and
        // the action is fixed to select, so the result is null unless the tableUrlApply conditions
        // hold.
        ProjectInfo currentProjectInfo = MetaService.getInstance().getProjectInfo(table.getProject());
        PrivilegeObject privilegeObject = new PrivilegeObject(table.getProject(), com.aliyun.odps.compiler.PrivilegeObject.ObjectType.TABLE, table.getName());
        return tableUrlApply(table.getProject(), currentProjectInfo, privilegeObject, "select");
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getObjectUrl() {
        return objectUrl;
    }

    public void setObjectUrl(String objectUrl) {
        this.objectUrl = objectUrl;

        // Setting the URL also replaces privilegeObject with the parsed result. AuthMessageParser
        // calls this before setPrivilegeObject for packages, so a package match takes precedence
        // over the URL.
        setPrivilegeObject(UserPrivilegeInfo.parseObjectUrl(objectUrl));
    }

    public PrivilegeObject getPrivilegeObject() {
        return privilegeObject;
    }

    public void setPrivilegeObject(PrivilegeObject privilegeObject) {
        this.privilegeObject = privilegeObject;
    }

    public String getPrivilegeAction() {
        return privilegeAction;
    }

    public void setPrivilegeAction(String privilegeAction) {
        this.privilegeAction = privilegeAction;
    }

    public String getLabelColumn() {
        return labelColumn;
    }

    public void setLabelColumn(String labelColumn) {
        this.labelColumn = labelColumn;
    }

    public int getNeededLabel() {
        return neededLabel;
    }

    public void setNeededLabel(int neededLabel) {
        this.neededLabel = neededLabel;
    }

    public int getUserLabel() {
        return userLabel;
    }

    public void setUserLabel(int userLabel) {
        this.userLabel = userLabel;
    }

    public String getCurrentProject() {
        return currentProject;
    }

    public void setCurrentProject(String currentProject) {
        this.currentProject = currentProject;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean aProtected) {
        isProtected = aProtected;
    }

    /**
     * Holds the comma-separated column list from a label message; it is passed only to the label
     * reason text.
     */
    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getColumns() {
        return this.columns;
    }
}
