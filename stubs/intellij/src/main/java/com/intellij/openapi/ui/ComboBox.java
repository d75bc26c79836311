// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.ComboBox (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * The IDE's combo box.
 */
public class ComboBox<E> extends JComboBox<E> {
    public ComboBox() {
    }

    public ComboBox(ComboBoxModel<E> model) {
        super(model);
    }

    public ComboBox(E[] items) {
        super(items);
    }
}
