/*
 * A task's name, comment, command text and string-to-string properties.
 */
package com.aliyun.odps.studio.job.odps;

import java.util.Map;

public interface TaskEx {

    String getName();

    String getComment();

    String getCommandText();

    Map<String, String> getProperties();

}
