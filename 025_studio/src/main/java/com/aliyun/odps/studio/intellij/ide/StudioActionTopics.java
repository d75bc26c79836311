/*
 * Declares the single message-bus topic that carries ODPS project changes to OdpsProjectListener
 * subscribers.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.studio.intellij.project.action.OdpsProjectListener;
import com.intellij.util.messages.Topic;

public class StudioActionTopics {
    public static final Topic<OdpsProjectListener> ODPS_PROJECT = Topic.create("ODPS project changes", OdpsProjectListener.class);
}
