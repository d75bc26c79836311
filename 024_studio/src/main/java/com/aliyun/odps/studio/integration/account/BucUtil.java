package com.aliyun.odps.studio.integration.account;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single sign-on tokens of the login callback.
 * <p>
 * Stand-in for the sign-in service: there is no sign-in server to exchange tokens with, so the
 * callback's auth code is taken as the access token, and the access token as the SSO token. The
 * last access token is kept until a new login brings another.
 */
public class BucUtil {
    /**
     * volatile so a token set on the callback's thread is seen by other threads; null until the
     * first login callback.
     */
    private static volatile String accessToken;
    /**
     * Copy-on-write so listeners can be added while getAccessToken walks the list.
     */
    private static final List<DetectLoginListener> detectListeners = new CopyOnWriteArrayList<>();

    /**
     * The listener is asked to open the login whenever the token is wanted before any login; it
     * is registered at most once.
     */
    public static void addDetectListener(DetectLoginListener listener) {
        if (!detectListeners.contains(listener)) {
            detectListeners.add(listener);
        }
    }

    /**
     * The access token of the auth code from a login callback; it becomes the current token.
     */
    public static String getAccessToken(String authCode) {
        accessToken = authCode;
        return authCode;
    }

    /**
     * The access token of the last login, or null before any login, when the login is opened.
     */
    public static String getAccessToken() throws IOException {
        if (accessToken == null) {
            // The listeners run on this thread and the token is read after them, so it stays null
            // unless a listener logged in before returning.
            detectListeners.forEach(DetectLoginListener::openLogin);
        }
        return accessToken;
    }

    public static String getSsoToken(String accessToken) throws IOException {
        return accessToken;
    }

    /**
     * The address of the sign-in page, which hands an auth code to the login callback server
     * (started here). There is no sign-in page: the address is the callback's own, with a new auth
     * code, so opening it signs in at once.
     */
    public static String ssoInnerLogin() throws IOException {
        MyHttpServer.start();
        // A server that didn't come up is reported as IOException rather than as an address nobody
        // answers.
        if (!MyHttpServer.isStarted()) {
            throw new IOException("the login callback server did not start");
        }
        // A new random auth code on every call, so each login address differs.
        return MyHttpServer.getBucCallBackUrl() + "?authCode=" + UUID.randomUUID();
    }
}
