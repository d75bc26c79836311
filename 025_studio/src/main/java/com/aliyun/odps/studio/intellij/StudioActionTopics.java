/*
 * Declares the message-bus topic on which ODPS project changes are broadcast to
 * OdpsProjectListener subscribers.
 */
package com.aliyun.odps.studio.intellij;

import com.aliyun.odps.studio.intellij.project.action.OdpsProjectListener;
import com.intellij.util.messages.Topic;

public class StudioActionTopics {
    public static final Topic<OdpsProjectListener> ODPS_PROJECT =
        Topic.create("ODPS project changes", OdpsProjectListener.class);
}
