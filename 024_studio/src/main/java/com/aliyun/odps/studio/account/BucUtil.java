package com.aliyun.odps.studio.account;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;

/**
 * Single sign-on helpers: the access token of a login callback, and the session cookies.
 * <p>
 * Stand-in for the sign-in service: there is no sign-in server to exchange the callback's auth
 * code with, so the auth code itself is taken as the access token.
 */
public class BucUtil {
    /**
     * The auth code is returned unchanged, and null gives null.
     */
    public static String getAccessToken(String authCode) {
        return authCode;
    }

    /**
     * The cookies set by Set-Cookie headers, by name; a later header replaces an earlier one of
     * the same name. Attributes after the first ';' (Path, Expires, ...) are dropped.
     */
    public static Map<String, String> parseHeaders(Header[] headers) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (headers == null) {
            return cookies;
        }
        for (Header header : headers) {
            // The limit 2 keeps only name=value, and a value with no ';' is taken whole. "sid=ab;
            // Path=/" gives sid -> ab.
            String pair = header.getValue().split(";", 2)[0];
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' and pieces with an empty name such as "=x".
            if (eq > 0) {
                // The value is everything after the first '=', so "a=b=c" gives a -> b=c.
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    /**
     * The cookies of a Cookie request header value ("a=1; b=2"), by name.
     */
    public static Map<String, String> parseCookies(String cookieHeader) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (cookieHeader == null) {
            return cookies;
        }
        // Empty pieces from ";;" or a trailing ';' have no '=' and are skipped.
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    /**
     * The value of a Cookie request header: "name=value" pairs joined by "; ".
     */
    public static String convertCookies(Map<String, String> cookies) {
        // Null and empty maps both give "". The pairs follow the map's iteration order, which is
        // insertion order for the maps these parsers return.
        if (cookies == null) {
            return "";
        }
        return cookies.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("; "));
    }
}
