// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.DiffDialogHints (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff;

/**
 * How a diff window is shown: modal or not.
 */
public class DiffDialogHints {
    public static final DiffDialogHints DEFAULT = new DiffDialogHints(false);
    /**
     * A non-modal dialog here, not a frame.
     */
    public static final DiffDialogHints FRAME = new DiffDialogHints(false);
    public static final DiffDialogHints MODAL = new DiffDialogHints(true);
    public static final DiffDialogHints NON_MODAL = new DiffDialogHints(false);

    private final boolean modal;

    public DiffDialogHints(boolean modal) {
        this.modal = modal;
    }

    public boolean isModal() {
        return modal;
    }
}
