/*
 * Starts each of the two local callback servers, registers a listener that completes a future,
 * then plays the browser's redirect with an auth code and waits for the listener to receive it.
 * The shared callBack helper checks three things: the callback URL points at the loopback address,
 * the server answers 200, and the reply is an HTML page. Each test checks the token itself. The
 * listener is added before the request is sent, so it is in place when the server handles the
 * callback.
 */
package com.aliyun.odps.studio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The sign-in page sends its auth code to the local callback server, which answers the browser and
 * hands the token on.
 */
public class LoginCallbackServerTest {

    /**
     * Sends the callback request as the browser does and checks the page it gets back.
     */
    private static void callBack(String callbackUrl) throws Exception {
        // The code is appended as the authCode query parameter, and each test expects exactly this
        // value, code42, back from its listener.
        URL url = new URL(callbackUrl + "?authCode=code42");
        // The callback must go to the loopback address, so the sign-in redirect lands on this
        // machine.
        assertEquals("127.0.0.1", url.getHost());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request; a non-200 answer fails here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.startsWith("<html>"));
        }
    }

    @Test
    public void accountServerHandsOnTheToken() throws Exception {
        MyHttpServer.start();
        assertTrue(MyHttpServer.isStarted());
        CompletableFuture<String> token = new CompletableFuture<>();
        MyHttpServer.addListeners(token::complete);
        callBack(MyHttpServer.getBucCallBackUrl());
        // The listener completes the future with the code it received. The 10-second limit turns a
        // listener that never fires into a TimeoutException instead of a hung test.
        assertEquals("code42", token.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void integrationServerHandsOnTheToken() throws Exception {
        com.aliyun.odps.studio.integration.account.MyHttpServer.start();
        CompletableFuture<String> token = new CompletableFuture<>();
        com.aliyun.odps.studio.integration.account.MyHttpServer.addListeners(token::complete);
        callBack(com.aliyun.odps.studio.integration.account.MyHttpServer.getBucCallBackUrl());
        assertEquals("code42", token.get(10, TimeUnit.SECONDS));
    }
}
