/*
 * Logging contract with info, warn and error levels; warn and error optionally carry a Throwable.
 */
package com.aliyun.odps.studio.ide;

public interface StudioLogger {

    void info(Class clazz, String msg);

    void warn(Class clazz, String msg);

    void warn(Class clazz, String msg, Throwable t);

    void error(Class clazz, String msg);

    void error(Class clazz, String msg, Throwable t);
}
