/*
 * Maps a list of choices to a toolbar popup. update shows the current selection's text,
 * description and icon on the button, and createPopupActionGroup builds one action per choice that
 * hands that choice to onSelection. Subclasses supply the choices, the current selection and the
 * text; the description defaults to the text and the icon defaults to none.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A toolbar combo box choosing one of getAvailableChoices; it shows the current selection and calls
 * onSelection with the item picked. A null choice is a separator, labelled by the next entry of
 * getSeparatorText when there is one.
 */
public abstract class ComboBoxSelectionAction<T> extends ComboBoxAction {

    protected abstract List<T> getAvailableChoices();

    protected abstract T getCurrentSelection();

    protected abstract String getText(T item);

    protected String getDescription(T item) {
        return getText(item);
    }

    protected Icon getIcon(T item) {
        return null;
    }

    protected List<String> getSeparatorText() {
        return Collections.emptyList();
    }

    protected abstract void onSelection(T item, AnActionEvent e);

    @Override
    public void update(AnActionEvent e) {
        T current = getCurrentSelection();
        Presentation presentation = e.getPresentation();
        // With no selection the button shows empty text and no description or icon, so getText and
        // the other getters are never called with null here.
        presentation.setText(current == null ? "" : getText(current));
        presentation.setDescription(current == null ? null : getDescription(current));
        presentation.setIcon(current == null ? null : getIcon(current));
    }

    @Override
    protected DefaultActionGroup createPopupActionGroup(JComponent button) {
        DefaultActionGroup group = new DefaultActionGroup();
        // Separator labels are used up in order, one per null choice. For example, choices a,
        // null, b, null, c with labels ["Recent"] give a, a "Recent" separator, b, an unlabelled
        // separator, then c.
        Iterator<String> separatorTexts = getSeparatorText().iterator();
        for (T choice : getAvailableChoices()) {
            if (choice == null) {
                group.add(separatorTexts.hasNext() ? new Separator(separatorTexts.next()) : Separator.getInstance());
                continue;
            }
            group.add(new AnAction(getText(choice), getDescription(choice), getIcon(choice)) {
                @Override
                public void actionPerformed(AnActionEvent e) {
                    onSelection(choice, e);
                }
            });
        }
        return group;
    }
}
