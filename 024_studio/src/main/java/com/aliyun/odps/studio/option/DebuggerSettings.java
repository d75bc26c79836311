/*
 * Holds a single public string setting, debugName, which starts null.
 */
package com.aliyun.odps.studio.option;

public class DebuggerSettings {
    public String debugName;
}
