/*
 * Holds an upload URL and file name; Lombok @Data adds accessors.
 */
package com.aliyun.odps.mma.agent.res;

import lombok.Data;

@Data
public class MetaUploadUrl {
    private String url;
    private String fileName;
}
