/*
 * Static string tags naming four request kinds, two about the am and two that read or update an
 * app URL in meta.
 */
package com.aliyun.odps.request.cupid;

public class CupidRequestType {
    public static String REQUESTAMADDR = "requestamaddr";
    public static String REQUESTRPC = "requestamrpc";

    public static String REQUESTAPPURLFROMMETA = "requestappurlfrommeta";
    public static String UPDATEAPPURLTOMETA = "updateappurltometa";

}
