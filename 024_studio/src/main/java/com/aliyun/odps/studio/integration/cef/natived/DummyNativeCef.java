/*
 * Serves platforms other than macOS and Windows: every path is invalid, there are no arguments,
 * the version is empty, and initEnv always throws IllegalAccessException.
 */
package com.aliyun.odps.studio.integration.cef.natived;

public class DummyNativeCef implements NativeCef {

    @Override
    public void initEnv(String nativePath) throws Exception {
        throw new IllegalAccessException("empty NativeCef not support this function.");
    }

    @Override
    public boolean isNativePathValid(String nativePath) {
        return false;
    }

    @Override
    public String[] getCefArgs() {
        return new String[0];
    }

    @Override
    public String getVersion(String nativePath) {
        return "";
    }

}
