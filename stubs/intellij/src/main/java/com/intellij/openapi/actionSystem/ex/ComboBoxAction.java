// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.ex.ComboBoxAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A toolbar action shown as a button that pops up the actions of createPopupActionGroup.
 */
public abstract class ComboBoxAction extends AnAction implements CustomComponentAction {

    protected abstract DefaultActionGroup createPopupActionGroup(JComponent button);

    @Override
    public JComponent createCustomComponent(Presentation presentation) {
        return createComboBoxButton(presentation);
    }

    protected ComboBoxButton createComboBoxButton(Presentation presentation) {
        return new ComboBoxButton(this, presentation);
    }

    /**
     * Does nothing here, whereas in the IntelliJ Platform performing a ComboBoxAction opens its
     * popup.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }

    /**
     * The button: its text is the presentation's; a click lists the popup group's actions.
     */
    public static class ComboBoxButton extends JButton {
        private final ComboBoxAction action;
        private final Presentation presentation;

        public ComboBoxButton(ComboBoxAction action, Presentation presentation) {
            this.action = action;
            this.presentation = presentation;
            addActionListener(e -> showPopup());
        }

        @Override
        public String getText() {
            return presentation == null ? super.getText() : presentation.getText();
        }

        public JPopupMenu createPopup() {
            JPopupMenu menu = new JPopupMenu();
            DataContext context = ActionManagerImpl.getDataContext(this);
            for (AnAction child : action.createPopupActionGroup(this).getChildren(null)) {
                if (child instanceof Separator) {
                    menu.addSeparator();
                    continue;
                }
                // Items take the template presentation without calling update, so hidden or
                // disabled actions still appear and groups become plain items, unlike the
                // platform's popup.
                Presentation p = child.getTemplatePresentation();
                JMenuItem item = new JMenuItem(p.getText(), p.getIcon());
                item.setToolTipText(p.getDescription());
                item.addActionListener(e -> child.actionPerformed(
                        AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, p, context)));
                menu.add(item);
            }
            return menu;
        }

        private void showPopup() {
            createPopup().show(this, 0, getHeight());
        }
    }
}
