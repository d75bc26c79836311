/*
 * String codes naming web proxy call outcomes: success, response error, forbidden, exception, and
 * other responses.
 */
package com.aliyun.odps.request.cupid.webproxy;

public class ResponseCode {

    public static String CALLSUCCESS = "call_success";
    public static String CALLRESPONSEERROR = "call_response_error";
    public static String CALLFORBIDDEN = "call_forbidden";
    public static String CALLEXCEPTION = "call_exception";
    /**
     * Unlike the other codes it ends with an underscore, so further text can follow it.
     */
    public static String OTHER_RESPONSE = "call_other_response_";

}
