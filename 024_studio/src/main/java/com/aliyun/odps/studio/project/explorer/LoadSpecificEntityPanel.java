/*
 * Swing form for naming one entity to load: a project combo, an entity type combo and a name
 * field, with a label for errors. The constructor can preselect a project and a type. checkInput
 * validates the name and the project and reports the first problem it finds. The getters read the
 * current widget values, and the selected service project is mapped back to its StudioOdpsProject.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.LabelAndCombo;
import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.project.meta.EntityType;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoadSpecificEntityPanel extends JPanel {

	/**
	 * The project choices are read from the manager once, when the panel is created.
	 */
	private LabelAndCombo projectField = new LabelAndCombo("MaxCompute Project:",
			StudioManager.getInstance()
					.getStudioOdpsProjects()
					.getServiceProjects(), BoxLayout.class);
	/**
	 * Offers every EntityType constant in declaration order.
	 */
	private LabelAndCombo entityTypeField = new LabelAndCombo("Entity Type:",
			Arrays.asList(EntityType.values()), BoxLayout.class);
	private LabelAndValue nameField = new LabelAndValue("Entity Name:", "",
			BoxLayout.class);

	private JLabel errMsgLabel = new JLabel("");

	public LoadSpecificEntityPanel(StudioOdpsProject odpsProject, EntityType entityType) {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		initForm(odpsProject, entityType);
	}

	private void initForm(StudioOdpsProject odpsProject, EntityType entityType) {
		this.add(projectField);
		// A null project or type leaves the combo's default selection in place.
		if(odpsProject != null) {
			projectField.getCombo().setSelectedItem(odpsProject.getServiceProject());
		}
		this.add(entityTypeField);
		if(entityType != null) {
			entityTypeField.getCombo().setSelectedItem(entityType);
		}
		this.add(nameField);

		nameField.requestFocus();

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(errMsgLabel, BorderLayout.CENTER);
		this.add(bottomPanel);
	}

	/**
	 * The name is checked before the project, and both failures move focus to the name field;
	 * success empties the error label.
	 */
	public boolean checkInput() {
		if (StringUtil.isBlank(getEntityName())) {
			errMsgLabel.setText(StringUtil.wrapErrorHtml("Entity Name field is blank"));
			nameField.requestFocus();
			return false;
		}
		if (getStudioOdpsProject() == null) {
			errMsgLabel.setText(StringUtil.wrapErrorHtml("MaxCompute Project not selected"));
			nameField.requestFocus();
			return false;
		}
		errMsgLabel.setText("");
		return true;
	}

	/**
	 * Looks up the StudioOdpsProject for the selected ServiceProject through the manager, and
	 * returns null when nothing is selected.
	 */
	public StudioOdpsProject getStudioOdpsProject() {
		ServiceProject serviceProject = (ServiceProject) projectField.getCombo().getSelectedItem();
		if(serviceProject != null) {
			return StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
		}
		return null;
	}

	public EntityType getEntityType() {
		return (EntityType)entityTypeField.getCombo().getSelectedItem();
	}

	public String getEntityName() {
		return nameField.getValue();
	}

	public JComponent getNameFieldText() {
		return nameField.getValueTextField();
	}

	/**
	 * Always wraps the text as an error; emptying the label is left to checkInput.
	 */
	public void setErrMsg(String msg) {
		errMsgLabel.setText(StringUtil.wrapErrorHtml(msg));
	}

}
