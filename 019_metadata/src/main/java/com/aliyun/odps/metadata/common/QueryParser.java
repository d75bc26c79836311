package com.aliyun.odps.metadata.common;

/**
 * The object a request is about, which picks its server by hash.
 */
public class QueryParser {

    public static class QueryObject {
        public String projectName;
        public String name;

        public QueryObject(String projectName, String name) {
            // Null becomes empty, so address hashing never sees null.
            this.projectName = projectName == null ? "" : projectName;
            this.name = name == null ? "" : name;
        }
    }
}
