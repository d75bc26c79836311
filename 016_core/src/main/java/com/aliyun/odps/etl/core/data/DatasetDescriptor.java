/*
 * Names an ODPS table or partition as a project, a table and an optional PartitionSpec, parsed
 * from and printed back to a URI of the form "project.table/partition". The constructor splits the
 * string and getURI joins the parts again, leaving out whichever of project and partition is null;
 * the setters let callers fill or replace parts later. The nested Builder forwards each call to
 * the setters of the descriptor it holds.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.PartitionSpec;

public class DatasetDescriptor {
    private String project;
    private String table;
    private PartitionSpec partitionSpec;

    /**
     * Each method sets one part on desc and build returns that same object; a partition can be
     * given as a PartitionSpec, a literal string or a PartitionSpecBuilder.
     */
    static class Builder {
        protected DatasetDescriptor desc;

        public void project(String proj) {
            desc.setProject(proj);
        }

        public void table(String tab) {
            desc.setTable(tab);
        }

        public void partitionSpec(PartitionSpec ps) {
            desc.setPartitionSpec(ps);
        }

        public void partitionSpec(String literal) {
            desc.setPartitionSpec(new PartitionSpec(literal));
        }

        public void partitionSpec(PartitionSpecBuilder builder) {
            desc.setPartitionSpec(builder.build());
        }

        public DatasetDescriptor build() {
            return desc;
        }
    }

    public DatasetDescriptor(String desc) {
        // What follows the first '/' is the partition, "t/a=1/b=2" included.
        String[] prefixAndPartition = desc.split("/", 2);

        // A URI without '/' has no partition, and partitionSpec stays null.
        if (prefixAndPartition.length == 2) {
            try {
                partitionSpec = new PartitionSpec(prefixAndPartition[1]);
            }
            catch (IllegalArgumentException e) {
                // The PartitionSpec parse error is replaced with one that names the offending
                // literal.
                throw new IllegalArgumentException(prefixAndPartition[1] + "is not a valid partitionspec");
            }
        }
        else {
            partitionSpec = null;
        }

        // "p.t" gives project p and table t; with no dot, project stays null and the whole prefix
        // is the table, to be filled from the default project by callers such as Datasets.
        String[] prefixAndTable = prefixAndPartition[0].split("\\.");
        if (prefixAndTable.length == 2) {
            project = prefixAndTable[0];
            table = prefixAndTable[1];
        }
        else {
            project = null;
            table = prefixAndTable[0];
        }
    }

    public String getProject() {
        return project;
    }

    public String getTable() {
        return table;
    }

    public PartitionSpec getPartitionSpec() {
        return partitionSpec;
    }

    public void setPartitionSpec(PartitionSpec spec) {
        partitionSpec = spec;
    }

    public void setProject(String proj) {
        project = proj;
    }

    public void setTable(String tab) {
        table = tab;
    }

    @Override
    public String toString() {
        return getURI();
    }

    /**
     * Reverses the constructor: "p.t/a=1" parses and prints back the same way, and "t" stays "t"
     * until a project is set.
     */
    public String getURI() {
        if (project == null) {
            if (partitionSpec == null) {
                return table;
            }
            return table + "/" + partitionSpec;
        }
        else {
            if (partitionSpec == null) {
                return project + "." + table;
            }
            return project + "." + table + "/" + partitionSpec;
        }
    }

}
