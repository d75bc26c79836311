/*
 * Two output formats for results, CSV and TEXT, with no fields.
 */
package com.aliyun.odps.studio.job.logview.enums;

public enum ResultFormat {
    CSV,
    TEXT
}
