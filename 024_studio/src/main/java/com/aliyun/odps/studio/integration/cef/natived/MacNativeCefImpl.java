/*
 * Prepares a macOS native CEF package and builds the command-line arguments that point CEF at it.
 * initEnv checks the directory, marks scripts, bundles and framework binaries executable, and runs
 * patch.sh inside the directory. It then adds the bundle's Java folder to the library path and
 * only after that stores the path. getCefArgs builds absolute paths from that stored path, so it
 * must follow a successful initEnv.
 */
package com.aliyun.odps.studio.integration.cef.natived;

import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.ExternalProcess;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.util.SystemUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MacNativeCefImpl implements NativeCef {

    /**
     * Set only at the end of a successful initEnv, and null before that.
     */
    private String nativePath;

    @Override
    public void initEnv(String nativePath) throws Exception {
        // check native path
        if (!isNativePathValid(nativePath)) {
            throw new Exception(String.format("mac native is not exists, path:[%s]", nativePath));
        }

        File nativeFile = new File(nativePath);
        setCefNativeExecutable(nativeFile);

        // run sh
        ExternalProcess process = new ExternalProcess();
        try {
            // Runs with the package directory as working directory, so the relative script name
            // resolves.
            List<String> patchCommand = Lists.newArrayList("sh", "patch.sh");
            process.exec(patchCommand, null, nativeFile);
        } catch (Exception e) {
            throw new Exception("run patch.sh failed", e);
        }

        // add native lib dir to library path
        setCefEnvParameter(nativeFile);
        this.nativePath = nativePath;
    }

    @Override
    public boolean isNativePathValid(String nativePath) {
        if (StringUtil.isBlank(nativePath)) {
            return false;
        }
        File nativeDir = new File(nativePath);
        if (!nativeDir.exists() || !nativeDir.isDirectory()) {
            return false;
        }
        // Entries are matched by name, so the directory is valid exactly when it holds
        // jcef_app.app, patch.sh and the manifest. One directory can hold each name only once, so
        // extra files never change the count.
        List<File> fileList = Arrays.stream(nativeDir.listFiles()).filter(
                        file -> "jcef_app.app".equals(file.getName()) || "patch.sh".equals(file.getName()) || NativeConstants.MANIFEST.equals(file.getName()))
                .collect(Collectors.toList());
        return fileList.size() == 3;
    }

    @Override
    public String[] getCefArgs() {
        // Each path helper throws IllegalArgumentException when its target is missing, so an
        // incomplete package fails here, before CEF starts.
        return Lists.newArrayList("--framework-dir-path=" + getFrameWorkDirPath(),
                "--browser-subprocess-path=" + getBrowserSubProgressPath(),
                "--resources-dir-path=" + getResourceDirPath(),
                "--disable-gpu"
        ).toArray(new String[0]);
    }

    /**
     * Recurses depth-first into every subdirectory, whether or not it was marked. It marks entries
     * ending in .sh or .app and the two CEF binaries matched by exact name.
     */
    private void setCefNativeExecutable(@NotNull File nativeDir) {
        Arrays.stream(nativeDir.listFiles()).forEach(childDir -> {
            if (childDir.getName().endsWith(".sh") || childDir.getName().endsWith(".app") ||
                    childDir.getName().equals("Chromium Embedded Framework") ||
                    childDir.getName().equals("jcef Helper")) {
                childDir.setExecutable(true);
            }
            if (childDir.isDirectory()) {
                setCefNativeExecutable(childDir);
            }
        });
    }

    /**
     * Adds Contents/Java inside jcef_app.app to the library path. A missing folder aborts initEnv
     * before nativePath is stored.
     */
    private void setCefEnvParameter(File nativeCef) throws Exception {
        File libPath = new File(nativeCef, "jcef_app.app/Contents/Java");
        if (!libPath.exists()) {
            throw new Exception(String.format("can't find mac native lib path, %s", libPath.getAbsolutePath()));
        }
        SystemUtils.injectLibraryPath(libPath.getAbsolutePath());
    }

    private String getFrameWorkDirPath() {
        File frameDirPath = new File(nativePath, "jcef_app.app/Contents/Frameworks/Chromium Embedded Framework.framework");
        if (!frameDirPath.exists()) {
            throw new IllegalArgumentException(String.format("can't find frame work dir path, %s", frameDirPath.getAbsolutePath()));
        }
        return frameDirPath.getAbsolutePath();
    }

    private String getBrowserSubProgressPath() {
        File subProgressPathFile = new File(nativePath, "jcef_app.app/Contents/Frameworks/jcef Helper.app/Contents/MacOS/jcef Helper");
        if (!subProgressPathFile.exists()) {
            throw new IllegalArgumentException(String.format("can't find browser sub progress path, %s", subProgressPathFile.getAbsolutePath()));
        }
        return subProgressPathFile.getAbsolutePath();
    }

    private String getResourceDirPath() {
        File resourceFile = new File(nativePath, "jcef_app.app/Contents/Frameworks/Chromium Embedded Framework.framework/Resources");
        if (!resourceFile.exists()) {
            throw new IllegalArgumentException(String.format("can't find resource dir path, %s", resourceFile.getAbsolutePath()));
        }
        return resourceFile.getAbsolutePath();
    }

}
