/*
 * Enumerates the two IDE platforms, Eclipse and IntelliJ.
 */
package com.aliyun.odps.studio.project.api;

public enum IdePlatform {
    ECLIPSE, INTELLIJ
}
