/*
 * Holds per-query compile state: operator id counters, compile warnings, flighting info and a
 * cancellation flag. createDefault installs a flag that never cancels. With the plain constructor,
 * setCancelationFlag must be called before isCancelled, which otherwise throws.
 */
package com.aliyun.odps.compiler.meta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryContext {
    private Map<String, Integer> opIdCounter;
    private List<String> queryCompileWarnings;
    private String flightingInfo;

    // query cancellation flag
    private CancellationFlag cancelationFlag;

    public QueryContext() {
        // The counter map is created here and handed out directly, so callers update it in place;
        // warnings and flighting info start as null.
        opIdCounter = new HashMap<>();
    }

    public static QueryContext createDefault() {
        QueryContext qc = new QueryContext();
        qc.setCancelationFlag(CancellationFlag.DEFAULT);
        return qc;
    }

    public Map<String, Integer> getOpIdCounter() {
        return opIdCounter;
    }

    public List<String> getQueryCompileWarnings() {
        return queryCompileWarnings;
    }

    public void setQueryCompileWarnings(List<String> queryCompileWarnings) {
        this.queryCompileWarnings = queryCompileWarnings;
    }

    public String getFlightingInfo() {
        return flightingInfo;
    }

    public void setFlightingInfo(String flightingInfo) {
        this.flightingInfo = flightingInfo;
    }

    public void setCancelationFlag(CancellationFlag cancelationFlag) {
        this.cancelationFlag = cancelationFlag;
    }

    public boolean isCancelled() {
        if (cancelationFlag == null) {
            throw new RuntimeException("Please set cancelation flag first");
        }
        return cancelationFlag.isCancelled();
    }

    public interface CancellationFlag {
        boolean isCancelled();
        /**
         * DEFAULT reports false on every check.
         */
        CancellationFlag DEFAULT = () -> false;
    }
}
