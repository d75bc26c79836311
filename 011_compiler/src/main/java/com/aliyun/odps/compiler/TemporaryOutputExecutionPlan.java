/*
 * Execution plan for listing or purging temporary output in a project, optionally scoped to one
 * instance. It is not DDL, verify does nothing, it serialises to an empty byte array, and explain
 * prints the type, the project and the instance.
 */
package com.aliyun.odps.compiler;

/**
 * 临时表相关
 */
public class TemporaryOutputExecutionPlan implements ExecutionPlan {
    public enum Type {
        LIST,
        PURGE
    }

    private Type type;
    private String project;
    private String instanceId;

    public TemporaryOutputExecutionPlan(Type type, String project, String instanceId) {
        this.type = type;
        this.project = project;
        this.instanceId = instanceId;
    }

    public String getProject() {
        return project;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String getName() {
        return "TemporaryOutputExecutionPlan";
    }

    @Override
    public boolean isDdl() {
        return false;
    }

    @Override
    public String explain(boolean extended, boolean hideSensitive) {
        StringBuilder ret = new StringBuilder();
        ret.append("TYPE: ").append(type).append("\n");
        ret.append("PROJECT: ").append(project).append("\n");
        // Example: LIST for project p without an instance gives "TYPE: LIST\nPROJECT: p\n"; the
        // instance line has no trailing newline.
        if (instanceId != null) {
            ret.append("INSTANCE: " + instanceId);
        }
        return ret.toString();
    }

    @Override
    public void verify() {
    }

    @Override
    public byte[] toByteArray() {
        return new byte[0];
    }
}
