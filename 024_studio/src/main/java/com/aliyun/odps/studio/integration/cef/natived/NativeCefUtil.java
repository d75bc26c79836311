/*
 * Fetches the platform's zipped native package over HTTP and unpacks it into the target directory.
 */
package com.aliyun.odps.studio.integration.cef.natived;

import com.aliyun.odps.studio.component.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class NativeCefUtil {

    /**
     * An existing directory is deleted first, so files from an earlier attempt cannot mix with the
     * new ones. The zip is saved as native.zip inside the target, extracted there and then
     * deleted. mkdir creates only the last level, so the parent must already exist. Download and
     * unzip exceptions reach the caller.
     */
    public static void downloadNative(String nativePath) throws Exception {
        File nativeDir = new File(nativePath);
        if (nativeDir.exists()) {
            FileUtils.deleteQuietly(nativeDir);
        }
        nativeDir.mkdir();

        File nativeFile = new File(nativeDir, "native.zip");
        downloadElement(NativeConstants.CEF_NATIVE_URL, nativeFile);
        FileUtil.unZipFile(nativeFile, nativeDir);
        nativeFile.delete();
    }

    /**
     * An HTTP error status makes getInputStream throw an IOException, which propagates. Otherwise
     * the response body is streamed into targetFile.
     */
    private static void downloadElement(String targetUrl, File targetFile) throws Exception {
        URL url = new URL(targetUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.connect();
        InputStream inputStream = urlConnection.getInputStream();
        FileUtil.writeTo(inputStream, targetFile);
        urlConnection.disconnect();
    }

}
