/*
 * Pairs a reason text with a suggested solution text for a privilege problem, and holds shared
 * page address constants for permission requests, package grants, account lookup, project owners
 * and metadata. Several of those constants are built by appending a path to GUARD_URL.
 */
package com.aliyun.odps.studio.project.privilege;

public class AuthSolution {
    public static final String GUARD_URL = "http://permission-center.example";
    public static final String GUARD_TABLE_URL = GUARD_URL + "/apply/tableApply.htm";
    public static final String GUARD_PACKAGE_APPLY_URL = GUARD_URL + "/apply/packageApply.htm";
    public static final String GUARD_PACKAGE_GRANT_URL = GUARD_URL + "/pkgGrant.htm";

    public static final String ALIPAY_URL = "https://data-security.example/index.htm";
    public static final String ALIPAY_PACKAGE_APPLY_URL = "https://docs-center.example/articleDetail.htm?id=4054";

    public static final String ACCOUNT_QUERY_URL = GUARD_URL + "/yunAccount.htm";
    /**
     * Has one %s slot that has to be filled, for example with String.format, before the address is
     * complete.
     */
    public static final String PROJECT_OWNER_URL = "http://data-catalog.example/store/project/detail.html?guid=odps.%s";
    public static final String META_URL = "http://data-catalog.example/store/index.html";

    private String reason;
    private String solution;

    public AuthSolution(String reason, String solution) {
        this.reason = reason;
        this.solution = solution;
    }

    public String getReason() {
        return reason;
    }

    public String getSolution() {
        return solution;
    }

    @Override
    public String toString() {
        // Joins reason and solution with a single newline; a null field prints as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(reason);
        sb.append("\n" + solution);
        return sb.toString();
    }
}
