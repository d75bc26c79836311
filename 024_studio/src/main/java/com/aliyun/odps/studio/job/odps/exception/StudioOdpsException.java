/*
 * Checked exception for Studio ODPS job errors, built from a cause, a message, or a code plus
 * message.
 */
package com.aliyun.odps.studio.job.odps.exception;

public class StudioOdpsException extends Exception {
    private String code;

    public StudioOdpsException(){}

    public StudioOdpsException(Exception e){
        super(e);
    }

    public StudioOdpsException(String msg){
        super(msg);
    }

    public StudioOdpsException(String code,String msg){
        super(msg);
        this.code = code;
    }
}
