/*
 * Builds GET request URLs for a remote detect service and returns either the response text or a
 * raw response stream. A single eagerly created instance is shared through getInstance. Each
 * method URL-encodes its parameters as UTF-8 into the query string and hands the URL, with the two
 * timeout values, to MyHttpClient.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.ide.MyHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

@SuppressWarnings("unused")
public class DetectService {

    /**
     * Base path that every request appends its endpoint name and query string to.
     */
    private static final String DETECT_URL_PREFIX;
    private static final int CONNECT_TIME_OUT;
    private static final int READ_TIME_OUT;

    static {
        DETECT_URL_PREFIX = String.format("%s/studio-service/detect", "http://detect.example:8080");
        // Both timeouts are passed to MyHttpClient on every call, read timeout first, then connect
        // timeout.
        CONNECT_TIME_OUT = 2000;
        READ_TIME_OUT = 20000;
    }

    /**
     * Created when the class initialises, with a private constructor, so every caller of
     * getInstance shares this one object.
     */
    private static DetectService instance = new DetectService();

    public static DetectService getInstance() {
        return instance;
    }

    private DetectService() {

    }

    public String getSlsInfo(String odpsEndpoint, String instanceId, String ssoToken) throws IOException {
        // Encoding keeps characters such as & or = inside a value from splitting the query. A null
        // argument makes URLEncoder.encode throw NullPointerException before any request is sent.
        String url = String.format(DETECT_URL_PREFIX + "/getslsinfo?odpsEndpoint=%s&instanceId=%s&ssoToken=%s",
            URLEncoder.encode(odpsEndpoint, "UTF-8"),
            URLEncoder.encode(instanceId, "UTF-8"),
            URLEncoder.encode(ssoToken, "UTF-8"));

        // The text requests send the token, while the download methods below send only the
        // endpoint and instance id.
        return MyHttpClient.doGetString(url, READ_TIME_OUT, CONNECT_TIME_OUT);
    }

    public String getTimeLine(String odpsEndpoint, String instanceId, String ssoToken) throws IOException {
        String url = String.format(DETECT_URL_PREFIX + "/gettimeline?odpsEndpoint=%s&instanceId=%s&ssoToken=%s",
            URLEncoder.encode(odpsEndpoint, "UTF-8"),
            URLEncoder.encode(instanceId, "UTF-8"),
            URLEncoder.encode(ssoToken, "UTF-8"));

        return MyHttpClient.doGetString(url, READ_TIME_OUT, CONNECT_TIME_OUT);
    }

    /**
     * The stream is returned without this class keeping any reference to it, so the caller is
     * responsible for reading and closing it.
     */
    public InputStream downloadJobs(String odpsEndpoint, String instanceId) throws IOException {

        String url = String.format(DETECT_URL_PREFIX + "/downloadjobs?odpsEndpoint=%s&instanceId=%s",
            URLEncoder.encode(odpsEndpoint, "UTF-8"),
            URLEncoder.encode(instanceId, "UTF-8"));

        return MyHttpClient.doRead(url, READ_TIME_OUT, CONNECT_TIME_OUT);
    }

    public InputStream downloadJobd(String odpsEndpoint, String instanceId) throws IOException {

        String url = String.format(DETECT_URL_PREFIX + "/downloadjobd?odpsEndpoint=%s&instanceId=%s",
            URLEncoder.encode(odpsEndpoint, "UTF-8"),
            URLEncoder.encode(instanceId, "UTF-8"));

        return MyHttpClient.doRead(url, READ_TIME_OUT, CONNECT_TIME_OUT);
    }

    public InputStream downloadJobj(String odpsEndpoint, String instanceId) throws IOException {

        String url = String.format(DETECT_URL_PREFIX + "/downloadjobj?odpsEndpoint=%s&instanceId=%s",
            URLEncoder.encode(odpsEndpoint, "UTF-8"),
            URLEncoder.encode(instanceId, "UTF-8"));

        return MyHttpClient.doRead(url, READ_TIME_OUT, CONNECT_TIME_OUT);
    }
}
