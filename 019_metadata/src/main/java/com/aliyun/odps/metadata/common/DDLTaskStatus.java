/*
 * Lists the states a DDL task can report, each with a numeric code and a display string. toString
 * returns that string and fromString maps it back, so the two round-trip.
 */
package com.aliyun.odps.metadata.common;

public enum DDLTaskStatus {
    eRunning(0, "Running"),
    eTerminated(1, "Terminated"),
    eFailed(2,"Failed");

    private int code;
    private String status;

    public static final String DDL_STATUS = "Status";
    public static final String DDL_MESSAGE = "Message";
    public static final String DDL_RESULT = "Result";
    public static final String DDL_TYPE_VALUE = "TaskType";


    DDLTaskStatus(int code, String status) {
        this.code = code;
        this.status = status;
    }

    public int code() {
        return code;
    }

    @Override
    public String toString() {
        return status;
    }

    public static DDLTaskStatus fromString(String status){
        for (DDLTaskStatus s :values()) {
            if(s.status.equals(status)){
                return s;
            }
        }
        // Matching is exact and case-sensitive; unknown text, or null, yields null rather than an
        // exception.
        return null;
    }
}
