/*
 * Serves one request of the custom jar scheme from memory. The constructor turns the request URL
 * into a Java jar URL and reads the whole resource into a byte array. The CEF resource callbacks
 * then report its length and MIME type and copy it out in chunks. The read position is the only
 * state kept between calls, and processRequest and cancel reset it.
 */
package com.aliyun.odps.studio.intellij.integration.browser.cef;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.google.common.io.ByteStreams;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public class JarSchemeResourceHanlder extends CefResourceHandlerAdapter {

    public static final String scheme = "jar";
    public static final String domain = "file";
    /**
     * Offset of the next byte readResponse will send.
     */
    private int startPos = 0;
    private String url;
    private byte[] html;

    public JarSchemeResourceHanlder(String url) {
        try {
            this.url = url.replace("//file", "file:");
            URL requestUrl = new URL(this.url);
            html = ByteStreams.toByteArray(requestUrl.openStream());
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger()
                .warn(JarSchemeResourceHanlder.class, "read html failed, url : "
                    + this.url + ", error: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        System.out.println("processRequest: " + request);
        // Each request starts reading from the first byte.
        startPos = 0;
        callback.Continue();
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response,
                                   IntRef responseLength, StringRef redirectUrl) {
        StudioManager.getInstance().getStudioLogger()
            .info(JarSchemeResourceHanlder.class, "getResponseHeaders: " + response);
        responseLength.set(html.length);
        // The MIME type comes from the URL suffix, and any unmatched suffix falls back to
        // text/html.
        response.setMimeType(getMimeType(url));
        response.setStatus(200);
    }

    private static String getMimeType(String path) {
        if (path.endsWith(".html")) {
            return "text/html";
        } else if (path.endsWith(".css")) {
            return "text/css";
        } else if (path.endsWith(".js")) {
            return "text/javascript";
        }
        return "text/html";
    }

    @Override
    public boolean readResponse(byte[] dataOut, int bytesToRead,
                                IntRef bytesRead, CefCallback callback) {
        int length = html.length;
        // Returning false once every byte has been sent ends the response.
        if (startPos >= length) {
            return false;
        }
        // Example: a 10-byte resource read with bytesToRead 4 gives chunks 0-4 and 4-8. The last
        // chunk is 8-10 because endPos 12 is clipped to the length, and startPos becomes 12, so
        // the next call returns false.
        int endPos = startPos + bytesToRead;
        byte[] dataToSend;
        if (endPos > length) {
            dataToSend = Arrays.copyOfRange(html, startPos, length);
        } else {
            dataToSend = Arrays.copyOfRange(html, startPos, endPos);
        }
        // Copies the chunk into the start of CEF's output buffer.
        ByteBuffer result = ByteBuffer.wrap(dataOut);
        result.put(dataToSend);
        bytesRead.set(dataToSend.length);
        startPos = endPos;
        return true;
    }

    @Override
    public void cancel() {
        System.out.println("cancel");
        startPos = 0;
    }
}
