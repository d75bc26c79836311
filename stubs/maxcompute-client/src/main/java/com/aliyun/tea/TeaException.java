// Stand-in for the API SDK runtime's error type: an error answer of the service, with its code.
package com.aliyun.tea;

public class TeaException extends RuntimeException {
    private final String code;

    public TeaException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
