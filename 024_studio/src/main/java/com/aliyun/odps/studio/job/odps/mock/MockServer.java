/*
 * Runs a local HTTP server on fixed port 9123 that stores the URL and body of the latest request
 * in static fields and echoes the body back with status 200. Requests to the exact submit URL also
 * get a Location header naming the test instance. Call start before sending requests, clear
 * between checks to drop the recorded values, and stop to shut the server down and reset them.
 */
package com.aliyun.odps.studio.job.odps.mock;

import com.aliyun.odps.studio.account.MyHttpServer;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class MockServer {
    protected static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();

    protected static final String SUBMIT_URL = "/testSdk/projects/meta_dev/instances?curr_project=meta_dev";
    protected static final String INSTANCE_NAME = "test_instance_name";
    protected static final String CONTENT = "testSdk";

    private static final int PORT = 9123;

    public static String requestUrl;
    public static String requestBody;
    protected static HttpServer hs;
    /**
     * Volatile so that other threads see the flag once start has finished; it stays false if start
     * throws.
     */
    public static volatile boolean started = false;

    public static void start() {
        try {
            hs = HttpServer.create(new InetSocketAddress(PORT), 0);
            // The context path is a prefix, so the submit URL and any other path under it reach
            // this handler.
            hs.createContext("/" + CONTENT, he -> {
                requestUrl = he.getRequestURI().toString();
                he.getRequestHeaders();
                InputStream is = he.getRequestBody();
                String paramValue = convertToString(is);

                requestBody = paramValue;

                // The comparison uses the full URI including its query string, so the same path
                // with other parameters gets no Location header.
                if (requestUrl.equals(SUBMIT_URL)) {
                    Headers headers = he.getResponseHeaders();
                    headers.set("Location", "/" + INSTANCE_NAME);
                }
                // echo the request body back
                byte[] responseBytes = paramValue.getBytes();
                // An empty body gives length 0, which HttpServer treats as a chunked response with
                // no data rather than as no body.
                he.sendResponseHeaders(200, responseBytes.length);
                OutputStream os = he.getResponseBody();
                os.write(responseBytes);
                os.close();
            });
            // A null executor makes the server use its default executor for handlers.
            hs.setExecutor(null);
            hs.start();

            started = true;
        } catch (Exception ex) {
            logger.error(MyHttpServer.class, "start MockServer failed", ex);
        }
    }

    public static void stop() {
        hs.stop(0);
        requestUrl = null;
        requestBody = null;
    }

    public static void clear() {
        requestUrl = null;
        requestBody = null;
    }

    /**
     * Reads the stream line by line with the platform charset and joins the lines with no
     * separator, so "a\nb" becomes "ab". On a read error it returns what was read so far, and the
     * stream is closed in every case.
     */
    public static String convertToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
