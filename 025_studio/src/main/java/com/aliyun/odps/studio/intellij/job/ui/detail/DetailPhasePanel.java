/*
 * Base for one phase of a job detail view: the component to show, its name, and a refresh from
 * untyped data.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class DetailPhasePanel extends JPanel {
    public abstract JComponent getPane();

    public abstract String getPhaseName();

    public abstract void updatePaneModel(Object data);
}
