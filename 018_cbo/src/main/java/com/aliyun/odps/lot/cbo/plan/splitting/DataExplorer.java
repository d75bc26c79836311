package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * Takes strings in and produces DataInfo items, as both Consumer and Producer.
 */
public interface DataExplorer extends Consumer<String>, Producer<DataInfo> {
}
