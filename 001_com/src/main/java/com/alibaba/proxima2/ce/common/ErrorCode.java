/*
 * Lists the program's error categories, each a fixed numeric code from 20001 to 20008 with a short
 * Chinese message. ProximaCEException is built with one of these constants, so getCode and
 * getMessage give the code and message for any thrown failure.
 */
package com.alibaba.proxima2.ce.common;

import java.io.Serializable;

public enum ErrorCode implements Serializable {
    PARAMETER_MISSED(20001,"参数丢失"),
    UNAUTHORIZED(20002, "未授权"),
    PARAMETER_FORMAT_ERROR(20003,"参数校验异常"),
    OBJECT_NOT_FOUND(20004,"操作对象未找到"),
    ODPS_RUNNING_ERROR(20005,"odps任务运行失败"),
    SDK_ERROR(20006,"sdk调用异常"),
    TASK_FAILURE_ERROR(20007,"任务运行失败"),
    OSS_RUNNING_ERROR(20008, "oss任务运行失败");

    int code;
    String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
