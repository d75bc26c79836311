/*
 * Holds shared names: per-platform download locations, the manifest file name and the version key
 * that NativeCef.getVersion reads.
 */
package com.aliyun.odps.studio.integration.cef.natived;

import com.aliyun.odps.studio.util.SystemUtils;

public class NativeConstants {

    public static String MAC64_NATIVE_URL = "https://downloads.example/cef_native/1.0.0/mac64_native.zip";

    public static String WIN64_NATIVE_URL = "https://downloads.example/cef_native/1.0.0/win64_native.zip";

    /**
     * Chosen once, when the class loads; every platform other than macOS gets the Windows package.
     */
    public static String CEF_NATIVE_URL = SystemUtils.isMac ? MAC64_NATIVE_URL : WIN64_NATIVE_URL;

    public static String MANIFEST = "manifest.properties";

    public static String VERSION = "version";

}
