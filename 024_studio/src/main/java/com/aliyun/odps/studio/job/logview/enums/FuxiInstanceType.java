/*
 * Names the kinds of fuxi instance that can be picked out, each with a lookup key and a readable
 * description, and maps a key string back to its constant.
 */
package com.aliyun.odps.studio.job.logview.enums;

public enum FuxiInstanceType {

    /** First terminated instance. */
    FIRST_TERMINATED("firstTerminated", "first terminated"),

    /** Last terminated instance. */
    LAST_TERMINATED("lastTerminated", "last terminated"),

    /** Smallest latency instance. */
    SMALLEST_LATENCY("smallestLatency", "smallest latency"),

    /** Largest latency instance. */
    LARGEST_LATENCY("largestLatency", "largest latency"),

    /** Long tail instance. */
    LONG_TAIL("longTail", "long tail instance"),

    /** Waiting instance. */
    WAITING("waiting", "waiting instance"),

    /** Running instance. */
    RUNNING("running", "Running instance"),

    /** Ready instance. */
    READY("ready", "ready instance"),

    /** Terminated instance. */
    TERMINATED("terminated", "terminated instance"),

    FAILED("failed", "failed instance"),

    INTERRUPTED("interrupted", "interrupted instance"),

    ;

    private String key;
    private String des;

    FuxiInstanceType(String key, String des) {
        this.key = key;
        this.des = des;
    }

    /**
     * Scans the constants in declaration order and returns the first whose key equals the
     * argument, ignoring case, so "LONGTAIL" gives LONG_TAIL. Only the key is compared, never the
     * description, and an unknown or null key returns null.
     */
    public static FuxiInstanceType of(String key) {
        for (FuxiInstanceType fuxiInstanceType : FuxiInstanceType.values()) {
            if (fuxiInstanceType.key.equalsIgnoreCase(key)) {
                return fuxiInstanceType;
            }
        }
        return null;
    }
}
