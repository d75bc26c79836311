/*
 * Contract for settings objects: reset to defaults, and optionally migrate older stored values.
 */
package com.aliyun.odps.studio.option;

public interface ISettings {
    void resetToDefaults();

    default void migrateOldValues() {
    }
}
