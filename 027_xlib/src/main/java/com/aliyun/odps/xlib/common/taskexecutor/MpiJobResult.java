/*
 * Parses, with Gson, a JSON array of per-instance MPI job status objects into an array that
 * callers read by index through getSize and get.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

import com.google.gson.Gson;

public class MpiJobResult {
    private static final Gson gson = new Gson();
    private MpiJobInstanceResult[] mpiJobStat;

    /**
     * Gson fills these private fields by reflection from JSON keys named code and detail, so
     * renaming a field changes which key is read.
     */
    public static class MpiJobInstanceResult {
        private int code;
        private String detail;

        public int getCode() {
            return code;
        }

        public String getDetail() {
            return detail;
        }
    }

    public MpiJobResult(String jobStatJson) {
        mpiJobStat = gson.fromJson(jobStatJson, MpiJobInstanceResult[].class);
    }

    public int getSize() {
        return mpiJobStat.length;
    }

    public MpiJobInstanceResult get(int i) {
        return mpiJobStat[i];
    }

}
