/*
 * Loads a Windows native CEF package by adding its lib folder to the library path. No extra launch
 * arguments are needed, so getCefArgs is empty, and unlike the macOS backend the path is not
 * stored.
 */
package com.aliyun.odps.studio.integration.cef.natived;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.util.SystemUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Win64NativeCefImpl implements NativeCef {

    @Override
    public void initEnv(String nativePath) throws Exception {
        if (!isNativePathValid(nativePath)) {
            throw new Exception(String.format("win64 native is not exists, path:[%s]", nativePath));
        }

        File nativeDir = new File(nativePath);
        // isNativePathValid already requires lib to be a directory, so this check fails only if
        // lib disappears between the two steps.
        File libPath = new File(nativeDir, "lib");
        if (!libPath.exists()) {
            throw new Exception(String.format("can't find win64 native lib path, %s", libPath.getAbsolutePath()));
        }
        SystemUtils.injectLibraryPath(libPath.getAbsolutePath());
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
        // Valid exactly when the directory holds a lib subdirectory and the manifest. A plain file
        // named lib does not match, so the count stays below two.
        List<File> fileList = Arrays.stream(nativeDir.listFiles()).filter(
                file -> ("lib".equals(file.getName()) && file.isDirectory()) || NativeConstants.MANIFEST.equals(file.getName())).collect(Collectors.toList());
        return fileList.size() == 2;
    }

    @Override
    public String[] getCefArgs() {
        return new String[0];
    }

}
