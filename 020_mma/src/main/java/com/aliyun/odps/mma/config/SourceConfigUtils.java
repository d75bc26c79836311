/*
 * Spring bean that creates a new SourceConfig on each call; openMemMode still comes before use.
 */
package com.aliyun.odps.mma.config;

import com.aliyun.odps.mma.constant.SourceType;

import org.springframework.stereotype.Component;

@Component
public class SourceConfigUtils {
    public SourceConfig newSourceConfig(SourceType sourceType, String sourceId) {
        return new SourceConfig(sourceType, sourceId);
    }
}
