/*
 * Wraps a Swing Action as an IntelliJ AnAction, copying the Action's name, small icon and short
 * description. On invocation it forwards a Swing ActionEvent to the wrapped action.
 */
package com.aliyun.odps.studio.intellij.component.control;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ActionAdapter {

    public static AnAction createAction(Action action) {

        String text = (String) action.getValue(Action.NAME);
        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        String desc = (String) action.getValue(Action.SHORT_DESCRIPTION);
        return new AnAction(text, desc, icon) {

            @Override
            public void actionPerformed(AnActionEvent event) {
                Object source = getSource(event);
                int id = getId(event);
                // The event carries no command string; its source and id come from the IntelliJ
                // event through the helpers below.
                action.actionPerformed(new ActionEvent(source, id, null));
            }
        };
    }

    private static Object getSource(AnActionEvent event) {
        InputEvent inputEvent = event.getInputEvent();
        // Without an input event, for example when the action is fired from code, the action's
        // place string is used as the source.
        return inputEvent == null ? event.getPlace() : inputEvent.getSource();
    }

    private static int getId(AnActionEvent event) {
        InputEvent inputEvent = event.getInputEvent();
        // Without an input event, the modifier flags are used as the event id instead of an AWT
        // event id.
        return inputEvent == null ? event.getModifiers() : inputEvent.getID();
    }
}
