/*
 * Enum of the two log streams. toString gives the wire string that JobInstance.getLog sends as the
 * logtype parameter, and fromString looks a wire string back up.
 */
package com.aliyun.openservices.odps.jobs;

import java.util.HashMap;
import java.util.Map;

/**
 * 表示日志类型的枚举类。
 * 
 */
public enum LogType {

    /**
     * 标准输出流。
     */
    STDOUT("stdout"),

    /**
     * 标准错误流。
     */
    STDERR("stderr");

    private static final Map<String, LogType> strToEnum = new HashMap<String, LogType>();
    static {
        for (LogType t : LogType.values()) {
            strToEnum.put(t.toString(), t);
        }
    }

    private LogType(String strVal) {
        this.strVal = strVal;
    }

    /**
     * Throws NullPointerException on null. The lookup is case-sensitive, so "STDOUT" or any
     * unknown string returns null.
     */
    public static LogType fromString(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return strToEnum.get(value);
    }

    @Override
    public String toString() {
        return strVal;
    }

    private String strVal;
}
