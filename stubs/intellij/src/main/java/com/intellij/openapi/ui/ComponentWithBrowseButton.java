// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.ComponentWithBrowseButton (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A component with a browse button beside it.
 */
public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
    private final Comp component;
    private final JButton button = new JButton("...");

    public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
        super(new BorderLayout());
        this.component = component;
        add(component, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        if (browseActionListener != null) {
            button.addActionListener(browseActionListener);
        }
    }

    public final Comp getChildComponent() {
        return component;
    }

    public JButton getButton() {
        return button;
    }

    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }

    /** The browse button opens a file chooser on the file the text names and puts the chosen one there. */
    public void addBrowseFolderListener(String title, String description, Project project,
                                        FileChooserDescriptor descriptor, TextComponentAccessor<Comp> accessor) {
        addActionListener(new BrowseFolderActionListener<>(title, description, this, project, descriptor, accessor));
    }

    public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
        private final String title;
        private final ComponentWithBrowseButton<T> textField;
        private final Project project;
        private final FileChooserDescriptor descriptor;
        private final TextComponentAccessor<T> accessor;

        /**
         * The description is dropped here, while IntelliJ's listener shows it in the file chooser.
         */
        public BrowseFolderActionListener(String title, String description, ComponentWithBrowseButton<T> textField,
                                          Project project, FileChooserDescriptor descriptor,
                                          TextComponentAccessor<T> accessor) {
            this.title = title;
            this.textField = textField;
            this.project = project;
            this.descriptor = descriptor;
            this.accessor = accessor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String path = accessor.getText(textField.getChildComponent());
            VirtualFile toSelect = path == null || path.isEmpty() ? null
                    : LocalFileSystem.getInstance().findFileByPath(path);
            // The title is set on the caller's own descriptor on every click, and a null title
            // overwrites it too. IntelliJ applies a non-null title to a copy of the descriptor
            // instead.
            descriptor.setTitle(title);
            VirtualFile chosen = FileChooser.chooseFile(descriptor, textField, project, toSelect);
            if (chosen != null) {
                onFileChosen(chosen);
            }
        }

        protected void onFileChosen(VirtualFile chosenFile) {
            accessor.setText(textField.getChildComponent(), chosenFile.getPresentableUrl());
        }
    }
}
