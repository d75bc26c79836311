/*
 * Places the InstanceInfoViews of two instances side by side in a resizable splitter, for
 * comparing them. After both views are built, init gives each one the other view and the shared
 * splitter. dispose passes disposal on to both views.
 */
package com.aliyun.odps.studio.intellij.job.ui.diff;

import com.aliyun.odps.studio.intellij.job.ui.InstanceInfoView;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class InstanceDiffView extends JPanel {

	Splitter splitter = new Splitter(false, 0.5f);
	private InstanceInfoView leftView;
	private InstanceInfoView rightView;

	public InstanceDiffView(Project project, ProjectInstance leftInstance, ProjectInstance rightInstance) {
		leftView = new InstanceInfoView(project,
			leftInstance.getOdpsProject(),
			leftInstance.getInstanceEx());
		rightView = new InstanceInfoView(project,
			rightInstance.getOdpsProject(),
			rightInstance.getInstanceEx());
		init();

	}

	private void init() {
		setLayout(new BorderLayout());
		splitter.setLayout(new BoxLayout(splitter, BoxLayout.X_AXIS));
		splitter.setFirstComponent(leftView);
		splitter.setSecondComponent(rightView);
		splitter.setResizeEnabled(true);
		splitter.setShowDividerIcon(true);
		// Runs only after both views are constructed and placed in the splitter, because each view
		// is linked to its peer here.
		leftView.init(rightView, splitter);
		rightView.init(leftView, splitter);
		add(splitter, BorderLayout.CENTER);
	}

	/**
	 * Nothing in this panel calls dispose, so whoever owns it must call it.
	 */
	public void dispose() {
		leftView.dispose();
		rightView.dispose();
	}

}
