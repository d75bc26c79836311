/*
 * Declares an empty class with no fields or methods.
 */
package com.aliyun.odps.studio.common;

public class TaskInfo {
}
