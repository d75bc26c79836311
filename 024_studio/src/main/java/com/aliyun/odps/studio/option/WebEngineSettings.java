/*
 * Chosen web engine type, path and version. Only engineType is reset, to EMPTY, and it stays null
 * until a reset runs.
 */
package com.aliyun.odps.studio.option;

public class WebEngineSettings implements ISettings{
    public String nativePath;
    public String version;
    public EngineType engineType;

    @Override
    public void resetToDefaults() {
        engineType = EngineType.EMPTY;
    }

    public enum EngineType {
        WEBVIEW,
        CHROME,
        EMPTY
    }

}
