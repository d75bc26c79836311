/*
 * Sends HTTP requests through HttpURLConnection: GETs that return the body as text or as a raw
 * stream, and POSTs that send either a Gson-serialized object or a raw string. The object POST can
 * AES-encrypt and then gzip its JSON using the public gzip helpers, which SendOdpsLogClient also
 * calls. Every call opens its own connection, and the methods that read a full response disconnect
 * it in a finally block.
 */
package com.aliyun.odps.studio.ide;

import com.aliyun.odps.commons.util.IOUtils;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.AESUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class MyHttpClient {

    /**
     * Timeouts are in milliseconds. These fields are public and non-final, so a change applies to
     * every later call that uses the defaults, including both doPost variants, which read the
     * fields directly.
     */
    public static int CONNECT_TIME_OUT = 3 * 1000;
    public static int READ_TIME_OUT = 5 * 1000;

    /**
     * The greedy leading .* makes the match land on the last charset= in the header, and the lazy
     * group then stops at the next ';' or at the end. For example, "text/html; charset=GBK; q=1"
     * yields "GBK".
     */
    private static final Pattern PATTERN = Pattern.compile(".*charset=(.*?)(?=;|$)");

    /**
     * Returns the value exactly as written, with no trimming or quote removal, or null when the
     * header is absent or has no charset.
     */
    private static String findCharsetInContentType(String contentType) {
        if (null != contentType) {
            Matcher matcher = PATTERN.matcher(contentType);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public static String doGetString(String url) throws IOException {
        return doGetString(url, READ_TIME_OUT, CONNECT_TIME_OUT);
    }

    /**
     * Reads the whole body into memory, then decodes it with the Content-Type charset. It falls
     * back to the platform default when no charset is given or the named one is unsupported.
     * Statuses of 400 and above surface as the IOException thrown by getInputStream.
     */
    public static String doGetString(String url, int readTimeout, int connectTimeout) throws IOException {
        HttpURLConnection conn = null;
        String s;
        try {
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setDoInput(true);


            byte[] data = IOUtils.readFully(conn.getInputStream());
            String charset = findCharsetInContentType(conn.getContentType());
            try {
                s = null == charset ? new String(data) : new String(data, charset);
            } catch (UnsupportedEncodingException e) {
                return new String(data);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return s;
    }

    /**
     * Unlike doGetString, nothing is buffered and the connection is not disconnected here, so the
     * caller owns the returned stream and must close it.
     */
    public static InputStream doRead(String url, int readTimeout, int connectTimeout) throws IOException {
        URL httpUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connectTimeout);
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        return conn.getInputStream();
    }

    public static int doPost(String url, Object object) throws Exception {
        return doPost(url, object, null, false);
    }


    public static int doEncryptPostWithZip(String url, Object object, String key) throws Exception {
        return doPost(url, object, key, true);
    }

    /**
     * JSON is encoded as UTF-8, AES-encrypted when aesKey is not blank, and only then gzipped when
     * isZip is set, so a receiver must gunzip before decrypting. Only the status code is returned,
     * and the response body is never read.
     */
    public static int doPost(String url, Object object, String aesKey, boolean isZip) throws Exception {
        Gson gson = new GsonBuilder().create();
        byte[] jsonByte = gson.toJson(object).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            if (StringUtil.isNotBlank(aesKey)) {
                jsonByte = AESUtil.encryptByAES(jsonByte, aesKey);
            }
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Content-Encoding has to be set before getOutputStream, because HttpURLConnection
            // rejects header changes once it has connected.
            if (isZip) {
                conn.setRequestProperty("Content-Encoding", "gzip");

                OutputStream wr = conn.getOutputStream();
                wr.write(gzip(jsonByte));
                wr.flush();
            } else {
                OutputStream wr = conn.getOutputStream();
                wr.write(jsonByte);
                wr.flush();
            }
            return conn.getResponseCode();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the string encoded with the platform default charset and sets no Content-Type. A 200
     * response is decoded as UTF-8. Any other status is printed and yields null.
     */
    public static String doPost(String url, String data) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes());
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream is = conn.getInputStream();
                return getStringFromInputStream(is);
            } else {
                System.out.println("访问失败, " + "code" + responseCode);
                return null;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    public static byte[] gzip(String value) {
        return gzip(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The gzip trailer is written only when the stream is closed, which is why toByteArray runs
     * after the finally block rather than right after flush. On an IOException the input is logged
     * and whatever bytes were produced so far are returned.
     */
    public static byte[] gzip(byte[] value) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(value);
            gzipOutputStream.flush();
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger().warn(MyHttpClient.class, "gzip string [" + new String(value, StandardCharsets.UTF_8) + "] failed.", e);
        } finally {
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return byteOutputStream.toByteArray();
    }

    /**
     * Copies the stream to its end in 1024-byte chunks, closes it, and decodes the bytes as UTF-8.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 把读取到的字符数组长度赋给len
        int len = -1;
        // 定义一个1024大小的字符数组缓冲
        byte[] buffer = new byte[1024];
        // is.read(buffer)把数据读取到buffer中,读取结束返回-1，循环结束
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String state = os.toString("UTF-8");// 把流中的数据转换成字符窜返回
        os.close();
        return state;

    }

}
