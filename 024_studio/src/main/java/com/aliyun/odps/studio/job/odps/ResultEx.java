/*
 * One task result: its text and the name of its format.
 */
package com.aliyun.odps.studio.job.odps;

public interface ResultEx {

    String getString();

    String getFormat();
}
