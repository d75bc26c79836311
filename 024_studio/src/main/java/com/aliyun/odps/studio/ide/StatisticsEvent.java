package com.aliyun.odps.studio.ide;

/**
 * A usage event sent to the service's log as JSON. Nothing in the studio makes one yet; it carries
 * no fields of its own.
 */
public class StatisticsEvent {
}
