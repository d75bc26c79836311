/*
 * Contract for one platform's native CEF package: check a directory, load it into the process, and
 * supply launch arguments. The default getVersion reads the version key from the package's
 * manifest file.
 */
package com.aliyun.odps.studio.integration.cef.natived;

import com.aliyun.odps.studio.component.manager.StudioManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public interface NativeCef {

    void initEnv(String nativePath) throws Exception;

    /**
     * Returns null when the path is invalid, when the manifest is not a regular file, when the key
     * is absent, or when reading fails. Read failures are logged, never thrown.
     */
    default String getVersion(String nativePath) {
        String version = null;
        if (!isNativePathValid(nativePath)) {
            return version;
        }
        File manifest = new File(nativePath, NativeConstants.MANIFEST);
        if (manifest.exists() && manifest.isFile()) {
            Properties properties = new Properties();
            try (FileInputStream manifestStream = new FileInputStream(manifest)) {
                properties.load(manifestStream);
                version = properties.getProperty(NativeConstants.VERSION);
            } catch (IOException e) {
                StudioManager.getInstance().getStudioLogger().error(NativeCef.class, "get native cef version failed", e);
            }
        }
        return version;
    }

    boolean isNativePathValid(String nativePath);

    String[] getCefArgs();

}
