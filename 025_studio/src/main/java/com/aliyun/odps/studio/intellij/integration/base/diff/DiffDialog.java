/*
 * Shows one diff request in a modal IDE diff window and runs a subclass hook when it closes.
 * Subclasses supply the request through getDiffRequest and the close handling through
 * onCloseAction. show wraps the request in a one-element chain and hands it to the inner window,
 * which calls onCloseAction once its blocking show returns.
 */
package com.aliyun.odps.studio.intellij.integration.base.diff;

import com.intellij.diff.DiffDialogHints;
import com.intellij.diff.chains.DiffRequestChain;
import com.intellij.diff.chains.SimpleDiffRequestChain;
import com.intellij.diff.impl.DiffWindow;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.WindowWrapper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DiffDialog {

    /**
     * Passed straight to the diff window, whose constructor marks the project as nullable.
     */
    protected Project project;

    public void show() {
        DiffRequest diffRequest = getDiffRequest();
        // A missing request fails here with a NullPointerException, before any window is built.
        if (diffRequest == null) {
            throw new NullPointerException();
        }
        DiffRequestChain requestChain = new SimpleDiffRequestChain(diffRequest);
        // The MODAL hint is what makes showDiffWindow block, so onCloseAction runs only after the
        // user dismisses the window.
        BaseDiffWindow diffWindow = new BaseDiffWindow(project, requestChain, DiffDialogHints.MODAL, this);
        diffWindow.showDiffWindow();
    }

    abstract DiffRequest getDiffRequest();

    abstract void onCloseAction();

    private class BaseDiffWindow extends DiffWindow {

        private DiffDialog diffDialog;
        public BaseDiffWindow(@Nullable Project project,
                              @NotNull DiffRequestChain requestChain,
                              @NotNull DiffDialogHints hints, DiffDialog diffDialog) {
            super(project, requestChain, hints);
            this.diffDialog = diffDialog;
        }

        /**
         * Entry point used by DiffDialog.show; it shows the window through the DiffWindow base and
         * then hands control back to the dialog.
         */
        public void showDiffWindow() {
            super.show();
            // The window is modal, so show returns only once it has been closed.
            diffDialog.onCloseAction();
        }

        public void onWindowClose() {
            WindowWrapper window = getWrapper();
            if (window != null) {
                window.getWindow().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        super.windowClosed(e);
                        diffDialog.onCloseAction();
                    }
                });
            }
        }
    }
}
