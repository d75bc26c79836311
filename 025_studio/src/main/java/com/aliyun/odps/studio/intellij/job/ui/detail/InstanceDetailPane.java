/*
 * Shows the fuxi jobs of one instance as tabs, one FuxiJobPanel per job, with tabMap mapping each
 * job name to its panel. refreshDetail builds every tab on its first non-empty call. Later calls
 * update matching panels in place, add tabs for new jobs and drop tabs whose job has vanished.
 * Each non-empty refresh also writes the job list to a JSON file, which getVirtualFile returns.
 * The select methods find a tab by job id and highlight a row; they do nothing until a refresh has
 * filled tabMap.
 */
package com.aliyun.odps.studio.intellij.job.ui.detail;

import com.google.common.collect.Lists;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.intellij.component.util.JobUtils;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InstanceDetailPane extends JPanel {

	/**
	 * Holds the job tabs, or the single tab from the empty or local-compile cases.
	 */
	private JBTabbedPane tabbedPane;
	/**
	 * Null means no job tabs have been built yet; only createFuxiJobPanel results are stored here,
	 * keyed by job name.
	 */
	private Map<String, DetailPhasePanel> tabMap;
	private InstanceActionListener actionListener;
	private VirtualFile virtualFile;



	public InstanceDetailPane(InstanceActionListener actionListener) {
		this.actionListener = actionListener;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		tabbedPane = new JBTabbedPane();
		// Placeholder shown until the first refreshDetail or createDetailPaneByLocalCompile call
		// replaces it.
		tabbedPane.add("Loading...", new JLabel("......."));
		add(tabbedPane);

	}

	public void refreshDetail(List<FuxiJob> jobList) {
		// A null or empty list clears every tab, tabMap and the exported file, so the next
		// non-empty refresh rebuilds every tab.
		if (CollectionsUtil.isEmpty(jobList)) {
			tabbedPane.removeAll();
			tabbedPane.add("No visible Job Data!", new JLabel("There is no fuxi job data here to display"));
			virtualFile = null;
			tabMap = null;
			return;
		}
		// Reached on the first non-empty refresh, including the one after an empty list has reset
		// tabMap.
		if (null == tabMap) {
			tabMap = new HashMap<>();
			tabbedPane.removeAll();
			for (FuxiJob entry : jobList) {
				FuxiJobPanel jobPane = createFuxiJobPanel(entry.getName(), entry);
				tabMap.put(entry.getName(), jobPane);
				tabbedPane.add("JOB: " + JobUtils.getFuxiJobShortName(entry.getName()), jobPane);
			}
		} else {

			for (FuxiJob entry : jobList) {
				DetailPhasePanel phasePane = tabMap.get(entry.getName());
				if (null != phasePane) {
					phasePane.updatePaneModel(entry);
				} else {
					FuxiJobPanel jobPane = createFuxiJobPanel(entry.getName(), entry);
					tabMap.put(entry.getName(), jobPane);
					tabbedPane.add("JOB: " + JobUtils.getFuxiJobShortName(entry.getName()), jobPane);
				}
			}

			// Stale panels are collected first and removed afterwards, since removing from tabMap
			// while iterating its entrySet would throw ConcurrentModificationException.
			List<DetailPhasePanel> deletedDatas = Lists.newArrayList();

			for (Map.Entry<String, DetailPhasePanel> entry : tabMap.entrySet()) {
				String fuxiJobName = entry.getKey();
				// Scans the whole jobList for every tab, so a job counts as present when any entry
				// shares its name.
				Collection<FuxiJob> selectedList = jobList
						.stream().filter(fuxiJob -> fuxiJob.getName()
						               .equals(fuxiJobName)).collect(Collectors.toList());
				if (selectedList.size() == 0) {
					deletedDatas.add(entry.getValue());
				}
			}
			deletedDatas.stream()
			            .forEach(deletedPane -> {
				            // Removal uses getPhaseName, so it only clears the entry if that
				            // returns the job name the panel was stored under.
				            tabMap.remove(deletedPane.getPhaseName());
				            tabbedPane.remove(deletedPane);
			            });
		}

		// The file is named from the instance id plus " detail" and is rewritten on every
		// non-empty refresh, so actionListener must already have an instance.
		virtualFile = InstanceService.createJsonFileByObject(actionListener.getInstance().getId()
		                                                     + " detail", jobList);


	}

	public void selectFuxiTask(String jobId, String taskId) {

		if (tabMap == null) {
			return;
		}

		DetailPhasePanel jobPanel = tabMap.get(jobId);
		if (null != jobPanel) {
			tabbedPane.setSelectedComponent(jobPanel);
			// The cast holds because refreshDetail puts only FuxiJobPanel instances into tabMap.
			FuxiJobPanel fuxiJobPanel = (FuxiJobPanel)jobPanel;
			fuxiJobPanel.selectTaskRow(taskId);
		}

	}


	public void selectFuxiInstance(String jobId, String taskId, String instId) {

		if (tabMap == null) {
			return;
		}

		DetailPhasePanel jobPanel = tabMap.get(jobId);
		if (null != jobPanel) {
			tabbedPane.setSelectedComponent(jobPanel);
			FuxiJobPanel fuxiJobPanel = (FuxiJobPanel)jobPanel;
			fuxiJobPanel.selectInstRow(taskId, instId);
		}

	}


	public void createDetailPaneByLocalCompile(String title, String ddlInfo) {

		// Drops every job tab and shows a single details tab for the DDL type, with a button that
		// switches to the source tab.
		tabbedPane.removeAll();
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(Box.createVerticalStrut(10));
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setBorder(BorderFactory.createTitledBorder("Details"));
		row.add(new JLabel("DDL Type:"));
		row.add(Box.createHorizontalStrut(20));
		row.add(new JLabel(ddlInfo));
		row.add(Box.createHorizontalGlue());
		JButton showSourceTabBtn = new JButton("View SQL Detail");
		showSourceTabBtn.addActionListener(e -> {
			actionListener.switchToSourceTab();
		});
		row.add(showSourceTabBtn);
		// Pads the row by 20 pixels and caps its height 20 pixels above that, so the vertical
		// BoxLayout cannot stretch it and the glue below takes the spare space; a 30-pixel row
		// becomes 50 preferred and 70 at most.
		row.setPreferredSize(new Dimension(row.getPreferredSize().width, row.getPreferredSize().height + 20));
		row.setMaximumSize(new Dimension(1500, row.getPreferredSize().height + 20));
		panel.add(row);
		panel.add(Box.createVerticalGlue());
		tabbedPane.add(title,panel);

	}

	public VirtualFile getVirtualFile() {
		return virtualFile;
	}


	private FuxiJobPanel createFuxiJobPanel(String jobName, FuxiJob fuxiJob) {
		return new FuxiJobPanel(jobName, fuxiJob, actionListener);
	}

}
