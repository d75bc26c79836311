/*
 * Checked exception that carries only a message text and no cause.
 */
package com.aliyun.odps.studio.component.exception;

public class ConfigException extends Exception {

    public ConfigException(String msg) {
        super(msg);
    }
}
