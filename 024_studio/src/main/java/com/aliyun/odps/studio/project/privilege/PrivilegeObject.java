/*
 * Identifies a privilege target by project, object type and name, where names compare ignoring
 * case but projects and types must match exactly. Instances act as map keys, so equals and
 * hashCode agree by both folding the name's case. include treats a name of "*" as every object of
 * the same type in the same project.
 */
package com.aliyun.odps.studio.project.privilege;

import com.aliyun.odps.studio.component.util.StringUtil;

public class PrivilegeObject {
    private String projectName;
    private com.aliyun.odps.compiler.PrivilegeObject.ObjectType objectType;
    private String objectName;

    public PrivilegeObject(String projectName,
                           com.aliyun.odps.compiler.PrivilegeObject.ObjectType objectType,
                           String objectName) {
        this.projectName = projectName;
        this.objectType = objectType;
        this.objectName = objectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public com.aliyun.odps.compiler.PrivilegeObject.ObjectType getObjectType() {
        return objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    public boolean isValid() {
        // Valid only when the project and name are non-blank and a type is present.
        return StringUtil.isNotBlank(projectName) && objectType != null && StringUtil.isNotBlank(objectName);
    }

    public boolean include(PrivilegeObject that) {
        // For example, ("p1", TABLE, "*") includes ("p1", TABLE, "T1") but not ("p1", FUNCTION,
        // "f1") or ("p2", TABLE, "T1"); any other name falls back to equals, so it includes only
        // itself up to name case.
        if ("*".equals(objectName)) {
            return this.projectName.equals(that.projectName) && this.objectType.equals(that.objectType);
        } else {
            return this.equals(that);
        }
    }

    public String getObjectTypeStr() {
        return objectType.name().toLowerCase();
    }

    /**
     * The name is hashed ignoring case, matching equals, so objects differing only in name case
     * land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        int result = projectName.hashCode();
        result = 31 * result + objectType.hashCode();
        result = 31 * result + caseInsensitiveHash(objectName);
        return result;
    }

    private static int caseInsensitiveHash(String name) {
        int h = 0;
        // Steps by code point rather than by char, so a surrogate pair is folded as one character;
        // going through upper and then lower case gives 'A' and 'a' the same value.
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrivilegeObject that = (PrivilegeObject) o;
        return this.projectName.equals(that.projectName)
                && this.objectType.equals(that.objectType)
                && this.objectName.equalsIgnoreCase(that.objectName);
    }


    @Override
    public String toString() {
        // A project object prints only its project, as "project: p1"; any other type prints its
        // name with the project in parentheses, as "table: t1 (p1)".
        if (com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PROJECT.equals(objectType)) {
            return getObjectTypeStr() + ": " + projectName;
        } else {
            return getObjectTypeStr() + ": " + objectName + " (" + projectName + ")";
        }
    }
}
