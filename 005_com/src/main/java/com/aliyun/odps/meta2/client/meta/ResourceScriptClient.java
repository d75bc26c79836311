/*
 * Declares one operation, downloadResource, which takes a project and resource name and returns a
 * String; OfflineClient returns null.
 */
package com.aliyun.odps.meta2.client.meta;

public interface ResourceScriptClient {
    String downloadResource(String projectName, String resourceName);
}
