/*
 * Progress sink passed to BackgroundTask.run, where every method defaults to a no-op and
 * isCanceled reports false unless overridden.
 */
package com.aliyun.odps.studio.component.control;

public interface ProgressIndicator {

    default void setText(String text) {
    }

    default void setFraction(double fraction) {

    }
    default void cancel() {
    }

    default boolean isCanceled() {
        return false;
    }

    default void increaseProcessNum(String name){}
}
