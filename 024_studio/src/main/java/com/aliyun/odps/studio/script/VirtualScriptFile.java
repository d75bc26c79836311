/*
 * Describes a script by its name, text, length and a readable stream.
 */
package com.aliyun.odps.studio.script;

import java.io.InputStream;

public interface VirtualScriptFile {
    String getName();
    String getContent();
    long getLength();
    InputStream getInputStream();
}
