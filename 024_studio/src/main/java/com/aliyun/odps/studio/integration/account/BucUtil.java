package com.aliyun.odps.studio.integration.account;

import java.io.IOException;

/**
 * Single sign-on tokens of the login callback.
 * <p>
 * Stand-in for the sign-in service: there is no sign-in server to exchange tokens with, so the
 * callback's auth code is taken as the access token, and the access token as the SSO token. The
 * last access token is kept until a new login brings another.
 */
public class BucUtil {
    private static volatile String accessToken;

    /**
     * The access token of the auth code from a login callback; it becomes the current token.
     */
    public static String getAccessToken(String authCode) {
        accessToken = authCode;
        return authCode;
    }

    /**
     * The access token of the last login, or null before any login.
     */
    public static String getAccessToken() throws IOException {
        return accessToken;
    }

    public static String getSsoToken(String accessToken) throws IOException {
        return accessToken;
    }
}
