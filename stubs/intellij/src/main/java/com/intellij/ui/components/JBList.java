// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.components.JBList (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.components;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import java.util.Collection;

public class JBList<E> extends JList<E> {
    public JBList() {
    }

    public JBList(ListModel<E> model) {
        super(model);
    }

    @SafeVarargs
    public JBList(E... items) {
        super(items);
    }

    public JBList(Collection<? extends E> items) {
        DefaultListModel<E> model = new DefaultListModel<>();
        for (E item : items) {
            model.addElement(item);
        }
        setModel(model);
    }
}
