// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.impl.DiffWindow (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.impl;

import com.intellij.diff.DiffDialogHints;
import com.intellij.diff.chains.DiffRequestChain;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.diff.util.DiffUserDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.WindowWrapper;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;

/**
 * A window showing the first request of a chain: the two texts side by side under their titles.
 * Modal hints block show() until the window is closed. Nothing is shown in a headless JVM.
 */
public class DiffWindow {
    private final Project project;
    private final DiffRequestChain requestChain;
    private final DiffDialogHints hints;
    private WindowWrapper wrapper;

    public DiffWindow(Project project, DiffRequestChain requestChain, DiffDialogHints hints) {
        this.project = project;
        this.requestChain = requestChain;
        this.hints = hints;
    }

    public void show() {
        if (GraphicsEnvironment.isHeadless() || requestChain.getRequests().isEmpty()) {
            return;
        }
        // Only the first request is shown, and there is no way to step to the others, whereas the
        // platform window moves through every request of the chain.
        DiffRequest request = requestChain.getRequests().get(0);
        JDialog dialog = new JDialog((Window) null, request.getTitle());
        dialog.setModal(hints.isModal());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Each side is a plain text area, without the highlighting of changed lines that the
        // platform diff viewer draws.
        JPanel sides = new JPanel(new GridLayout(1, 2));
        if (request instanceof SimpleDiffRequest) {
            SimpleDiffRequest simple = (SimpleDiffRequest) request;
            for (int i = 0; i < simple.getContents().size(); i++) {
                DocumentContent content = simple.getContents().get(i);
                JTextArea text = new JTextArea(content.getText());
                boolean[] readOnly = request.getUserData(DiffUserDataKeys.FORCE_READ_ONLY_CONTENTS);
                text.setEditable(readOnly == null || !readOnly[i]);
                JScrollPane side = new JScrollPane(text);
                side.setBorder(BorderFactory.createTitledBorder(simple.getContentTitles().get(i)));
                sides.add(side);
            }
        }
        dialog.setContentPane(sides);
        dialog.setSize(900, 600);
        wrapper = new WindowWrapper() {
            @Override
            public void show() {
                dialog.setVisible(true);
            }

            @Override
            public Window getWindow() {
                return dialog;
            }

            @Override
            public void dispose() {
                dialog.dispose();
            }
        };
        wrapper.show();
    }

    public WindowWrapper getWrapper() {
        return wrapper;
    }
}
