/*
 * Holds the debugger-visibility setting; fastjson reads and writes it under the JSON key
 * showDebugger, and the setter returns the object so calls can chain.
 */
package com.aliyun.odps.studio.common;

import com.alibaba.fastjson.annotation.JSONField;

public class ManageSettingsInfo {
    @JSONField(name = "showDebugger")
    private boolean isDebugEnabled;

    public boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    public ManageSettingsInfo setDebugEnabled(boolean debugEnabled) {
        isDebugEnabled = debugEnabled;
        return this;
    }

}
