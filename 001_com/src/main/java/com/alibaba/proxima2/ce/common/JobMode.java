/*
 * Checks a job-mode string against a fixed set of colon-joined stage sequences. Any other value
 * raises a parameter-format error that lists the accepted modes.
 */
package com.alibaba.proxima2.ce.common;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class JobMode {
    private static final Set<String> ALLOWED_JOB_MODE = ImmutableSet.of("train:build:seek", "build:seek", "seek",
            "train:build:seek:recall", "build:seek:recall", "seek:recall"
    );

    /**
     * Matching is exact and case-sensitive, so "build:seek" passes but "seek:build" or "Seek"
     * throw. Null is never in the set.
     */
    public static void checkJobMode(String jobMode) throws ProximaCEException {
        if (ALLOWED_JOB_MODE.contains(jobMode)) {
            return;
        }
        throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                String.format("%s job模式不支持,目前支持这几个 [%s].", jobMode, String.join(",", ALLOWED_JOB_MODE)));
    }
}
