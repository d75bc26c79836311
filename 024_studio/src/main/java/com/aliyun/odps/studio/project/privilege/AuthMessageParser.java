package com.aliyun.odps.studio.project.privilege;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls authorization details out of an error message with independent regex searches. Each field
 * is set only when its pattern finds a match.
 */
public class AuthMessageParser {
    /**
     * You have NO privilege 'odps:CreateTable' on {acs:odps:*:projects/xxxx}, Principal: xxxx']; @@@@@@{xxxxxxxxxxxxxxxxxx:xxxx_0_0};
     */
    private static final Pattern PRINCIPAL_PATTERN = Pattern.compile("\\s+Prin?cipal:([^;'\\]]+)['\\]]*;\\s?", Pattern.CASE_INSENSITIVE);

    /**
     * The character class also admits "|" literally, as well as "/", "." and word characters.
     */
    private static final Pattern OBJECT_URL_PATTERN = Pattern.compile("acs:odps:\\*:projects/[\\w|/|\\.]+", Pattern.CASE_INSENSITIVE);

    private static final Pattern PACKAGE_PATTERN = Pattern.compile("packages\\s(\\w+)\\.(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * the action name in a message part like 'odps:CreateTable'
     */
    private static final Pattern PRIVILEGE_ACTION_PATTERN = Pattern.compile("'odps:(\\w+)'", Pattern.CASE_INSENSITIVE);

    private static final Pattern CURRENT_PROJECT_PATTERN = Pattern.compile("CurrentProject:(\\w+);", Pattern.CASE_INSENSITIVE);

    /**
     * column 'xxxx' is 3, but your effective label is 1; reason: java.io.IOException: column 'xxxx' is 3, but your effective label is 1
     */
    private static final Pattern LABEL_PATTERN = Pattern.compile("column\\s'(\\w+)'\\sis\\s(\\d),\\sbut\\syour\\seffective\\slabel\\sis\\s(\\d)", Pattern.CASE_INSENSITIVE);

    /**
     * FAILED: com.aliyun.odps.OdpsException: ODPS-0520101: Malformed Resource URI - project 'xxxx' is protected, retry in non-protected project
     */
    private static final Pattern PROTECTED_PATTERN = Pattern.compile("project\\s'?\\w+'?\\sis\\sprotected", Pattern.CASE_INSENSITIVE);

    /**
     * In project xxx_prod Your LABEL is not enough to access column: xxxx
     */
    private static final Pattern COLUMNS_PATTERN = Pattern.compile("In\\sproject\\s(\\w+)\\sYour\\sLABEL\\sis\\snot\\senough\\sto\\saccess\\scolumn:\\s([\\w|,]+)", Pattern.CASE_INSENSITIVE);


    /**
     * parse exception message and return an AuthInfo instance. For the obtained info is incomplete, the caller shall check
     * the returned value using {@link AuthInfo#generateSolution()}, if return value is not null, then continue to
     * generate auth hint for the user.
     */
    public static AuthInfo parseExceptionMessage(String msg) {
        AuthInfo authInfo = new AuthInfo();
        Matcher principalMatcher = PRINCIPAL_PATTERN.matcher(msg);
        if (principalMatcher.find()) {
            authInfo.setPrincipal(principalMatcher.group(1));
        }
        Matcher objectUrlMatcher = OBJECT_URL_PATTERN.matcher(msg);
        if (objectUrlMatcher.find()) {
            String objectUrl = objectUrlMatcher.group(0);
            authInfo.setObjectUrl(objectUrl);
        }
        Matcher packageMatcher = PACKAGE_PATTERN.matcher(msg);
        // A package match runs after the object URL and replaces the privilege object taken from
        // it.
        if (packageMatcher.find()) {
            authInfo.setPrivilegeObject(new PrivilegeObject(packageMatcher.group(1), com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PACKAGE, packageMatcher.group(2)));
        }
        Matcher privilegeActionMatcher = PRIVILEGE_ACTION_PATTERN.matcher(msg);
        if (privilegeActionMatcher.find()) {
            authInfo.setPrivilegeAction(privilegeActionMatcher.group(1));
        }
        Matcher currentProjectMatcher = CURRENT_PROJECT_PATTERN.matcher(msg);
        if (currentProjectMatcher.find()) {
            authInfo.setCurrentProject(currentProjectMatcher.group(1));
        }
        Matcher labelMatcher = LABEL_PATTERN.matcher(msg);
        if (labelMatcher.find()) {
            authInfo.setLabelColumn(labelMatcher.group(1));
            // The group is a single digit, so parseInt cannot fail here.
            authInfo.setNeededLabel(Integer.parseInt(labelMatcher.group(2)));
            authInfo.setUserLabel(Integer.parseInt(labelMatcher.group(3)));
        }
        Matcher protectedMatcher = PROTECTED_PATTERN.matcher(msg);
        if (protectedMatcher.find()) {
            authInfo.setProtected(true);
        }
        Matcher columnsMatcher = COLUMNS_PATTERN.matcher(msg);
        if (columnsMatcher.find()) {
            // Only the column list is kept; the project in group 1 is ignored. For "column: a,b"
            // this stores "a,b".
            String columns = columnsMatcher.group(2);
            authInfo.setColumns(columns);
        }
        // The result is always non-null, even when nothing matched. Callers must rely on
        // generateSolution returning null for incomplete info.
        return authInfo;
    }
}
