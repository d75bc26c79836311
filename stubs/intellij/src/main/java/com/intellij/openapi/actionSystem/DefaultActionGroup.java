// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.DefaultActionGroup (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * An action group holding its children in a list.
 */
public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new ArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String name, boolean popup) {
        super(name, popup);
    }

    public void add(AnAction action) {
        children.add(action);
    }



    public void addSeparator() {
        children.add(Separator.getInstance());
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return children.toArray(new AnAction[0]);
    }
}
