/*
 * Contract for a named, described unit of work whose run yields a TaskResult.
 */
package com.aliyun.odps.studio.intellij.component.model;

public interface Task {

    String getName();
    String getDescription();
    TaskResult run();

}
