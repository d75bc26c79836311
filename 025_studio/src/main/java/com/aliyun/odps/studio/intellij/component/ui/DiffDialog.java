package com.aliyun.odps.studio.intellij.component.ui;

import com.intellij.diff.DiffDialogHints;
import com.intellij.diff.chains.SimpleDiffRequestChain;
import com.intellij.diff.impl.DiffWindow;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.project.Project;

/**
 * A modal diff window over the request a subclass builds, shown for the subclass's project.
 */
public abstract class DiffDialog {

    public void show() {
        // A new request chain is built on every show, so the diff reflects the subclass's current
        // request. MODAL blocks until the window closes.
        new DiffWindow(getProject(), new SimpleDiffRequestChain(getDiffRequest()), DiffDialogHints.MODAL).show();
    }

    public abstract DiffRequest getDiffRequest();

    public abstract Project getProject();
}
