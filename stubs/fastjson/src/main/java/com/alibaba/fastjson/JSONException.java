/*
 * Stand-in for fastjson's JSONException (outside code, not in this repo): thrown by the JSON stand-in
 * when text is not valid JSON or cannot be bound to the asked type.
 */
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
