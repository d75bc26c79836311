/*
 * One page of committed file metadata grouped under string keys, plus the token to pass into the
 * next listing call and whether entries came back.
 */
package com.aliyun.odps.metadata.client;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FileMeta;

/**
 * Result of list file from metaserver(cluster meta)
 * 
 */
public class ListFilesResult {

    public ListFileToken listFileToken;
    public Map<String, List<FileMeta>> fileList;

    public class ListFileToken {
        public String clusterMetaToken;
        public boolean hasMore = true;

        ListFileToken() {

        }
    }
}
