package com.aliyun.odps.studio.intellij.notification;

import java.util.List;

/**
 * Describes one remotely loaded notification: its text, lists of users, operating systems, studio
 * versions and IntelliJ versions, and clickable actions, each of which is either a LINK or an
 * ACTION naming an IDE action id.
 */
public interface ManagedMessage {

    String getMessage();

    List<String> getUsers();

    List<String> getOperatingSystems();

    List<String> getStudioVersions();

    List<String> getIntellijVersions();

    List<Action> getActions();

    interface Action {
        ActionType getType();
        String getDisplayText();
        List<String> getArguments();
        String getActionId();
    }

    enum ActionType {
        LINK,ACTION
    }
}
