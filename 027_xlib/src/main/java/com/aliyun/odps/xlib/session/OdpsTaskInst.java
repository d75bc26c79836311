package com.aliyun.odps.xlib.session;

import com.aliyun.odps.Instance;

/**
 * A job instance the session keeps track of: its instance id and how it was started. Two entries,
 * or an entry and an Instance, are equal when the ids match.
 */
public class OdpsTaskInst {

    public enum InstanceType {
        FAST, SCRIPT, LISTENER
    }

    public String name;
    public InstanceType type;

    public OdpsTaskInst(String name, InstanceType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OdpsTaskInst) {
            // Only the id counts and type is ignored; a null id equals nothing, not even another
            // null id.
            return name != null && name.equals(((OdpsTaskInst) o).name);
        }
        if (o instanceof Instance) {
            return name != null && name.equals(((Instance) o).getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the id only, matching equals.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
