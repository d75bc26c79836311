package com.aliyun.odps.studio.account.model;

/**
 * Envelope of the tenant service's answers: a result code (0 is success), a message and the data.
 */
public class RestResult {
    /**
     * 0 means success. Check it before reading data.
     */
    private int result;
    private String message;
    /**
     * Untyped, so callers convert it to the shape they expect.
     */
    private Object data;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
