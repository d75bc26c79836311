/*
 * Declares an empty class with no fields or methods.
 */
package com.aliyun.odps.studio.intellij.job.manager;

public class InstanceTimelineJSBridge {

}
