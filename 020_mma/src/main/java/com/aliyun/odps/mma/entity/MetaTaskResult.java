package com.aliyun.odps.mma.entity;

import com.aliyun.odps.mma.meta.MetaLoader;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * The scanned metadata of a data source, uploaded as JSON after SCAN_DONE.
 */
@Getter
@Builder
public class MetaTaskResult {
    private Long taskId;
    private List<String> databases;
    private List<MetaLoader.TableMeta> tables;
    /**
     * Partitions of all tables in one flat list; each names its db and table.
     */
    private List<MetaLoader.PartitionMeta> partitions;
}
