package com.aliyun.odps.studio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The sign-in page sends its auth code to the local callback server, which hands the token on.
 */
public class LoginCallbackServerTest {

    /**
     * Sends the callback request and leaves the connection open: the servers read it and give no
     * answer of their own.
     */
    private static Socket callBack(String callbackUrl) throws Exception {
        URL url = new URL(callbackUrl + "?authCode=code42");
        assertEquals("127.0.0.1", url.getHost());
        Socket socket = new Socket(url.getHost(), url.getPort());
        OutputStream out = socket.getOutputStream();
        out.write(("GET " + url.getFile() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return socket;
    }

    @Test
    public void accountServerHandsOnTheToken() throws Exception {
        MyHttpServer.start();
        assertTrue(MyHttpServer.isStarted());
        CompletableFuture<String> token = new CompletableFuture<>();
        MyHttpServer.addListeners(token::complete);
        try (Socket socket = callBack(MyHttpServer.getBucCallBackUrl())) {
            assertEquals("code42", token.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void integrationServerHandsOnTheToken() throws Exception {
        com.aliyun.odps.studio.integration.account.MyHttpServer.start();
        CompletableFuture<String> token = new CompletableFuture<>();
        com.aliyun.odps.studio.integration.account.MyHttpServer.addListeners(token::complete);
        try (Socket socket = callBack(com.aliyun.odps.studio.integration.account.MyHttpServer.getBucCallBackUrl())) {
            assertEquals("code42", token.get(10, TimeUnit.SECONDS));
        }
    }
}
