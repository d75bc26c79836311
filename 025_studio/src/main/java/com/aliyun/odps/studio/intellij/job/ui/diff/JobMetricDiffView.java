/*
 * Shows the metrics of two job lists side by side, using one JobMetricView per list, each linked
 * to the other. The splitter that holds them sits inside a scroll pane under a row of "absolute"
 * and "rate" radio buttons. Each button sets the same diff type on both views, so the two sides
 * always show the same kind of difference.
 */
package com.aliyun.odps.studio.intellij.job.ui.diff;

import com.aliyun.odps.studio.intellij.job.ui.basic.MyTreeTable;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.intellij.openapi.ui.Splitter;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class JobMetricDiffView extends JPanel {

	private JobMetricView leftView;
	private JobMetricView rightView;
	private JRadioButton absoluteBtn = new JRadioButton("absolute");
	private JRadioButton rateBtn = new JRadioButton("rate");
	private Splitter splitter = new Splitter(false, 0.5f);

	public JobMetricDiffView(List<FuxiJob> fuxiJobs, List<FuxiJob> jobPartners) {
		leftView = new JobMetricView(fuxiJobs, true);
		rightView = new JobMetricView(jobPartners, true);
		initView();
	}

	private void initView() {
		// Each view receives its peer before either one is added to the splitter.
		leftView.initView(rightView);
		rightView.initView(leftView);

		splitter.setLayout(new BoxLayout(splitter, BoxLayout.X_AXIS));
		splitter.setFirstComponent(leftView);
		splitter.setSecondComponent(rightView);
		splitter.setResizeEnabled(true);
		splitter.setShowDividerIcon(true);
		// The ButtonGroup keeps the two buttons mutually exclusive.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(absoluteBtn);
		buttonGroup.add(rateBtn);
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.X_AXIS));
		btnPanel.add(absoluteBtn);
		btnPanel.add(rateBtn);
		// This click happens before initListener adds the listeners, so it only marks "absolute"
		// as selected and calls no switchDiffType; the views keep whatever diff type they start
		// with.
		absoluteBtn.doClick();

		setLayout(new BorderLayout());
		add(btnPanel, BorderLayout.NORTH);
		add(new JBScrollPane(splitter), BorderLayout.CENTER);
		initListener();
	}

	private void initListener() {
		// Both views are switched together so that they stay on the same diff type.
		absoluteBtn.addActionListener(e -> {
			leftView.switchDiffType(MyTreeTable.DiffType.ABSOLUTE);
			rightView.switchDiffType(MyTreeTable.DiffType.ABSOLUTE);
		});

		rateBtn.addActionListener(e -> {
			leftView.switchDiffType(MyTreeTable.DiffType.RATE);
			rightView.switchDiffType(MyTreeTable.DiffType.RATE);
		});
	}


}
