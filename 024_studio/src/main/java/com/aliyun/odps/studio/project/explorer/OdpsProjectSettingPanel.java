/*
 * Shows a Swing form for a project's settings: four fields that must hold positive integers and
 * one free-text not-sync pattern. It builds an OdpsProjectSetting from what the user typed.
 * updateSettingPanel loads a setting into the fields and then registers this panel as document
 * listener on the four numeric fields only. From then on, each edit to those fields rebuilds a
 * setting and passes it to the optional callback. errMsgLabel is shared state: validation and the
 * directory check both set it or clear it, and displayMessage uses it after hiding the form.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OdpsProjectSettingPanel extends JPanel implements DocumentListener {

	/**
	 * Loaded once in the constructor; used only to fill the path into the unwritable-directory
	 * message.
	 */
	private StudioSettings studioSettings;
	private JLabel entityIteratorMaxNumLabel;
	private JTextField entityIteratorMaxNumField;
	private JLabel entityIteratorTimeoutLabel;
	private JTextField entityIteratorTimeoutField;
	private JLabel tableTimeoutLabel;
	private JTextField tableTimeoutField;
	private JLabel functionTimeoutLabel;
	private JTextField functionTimeoutField;
	private JLabel notSyncPatternLabel;
	private JTextField notSyncPatternField;

	private JPanel settingPanel;
	private JLabel errMsgLabel;

	/**
	 * Text shown, wrapped as HTML, whenever any numeric field fails validation.
	 */
	private String errMsg;

	/**
	 * Callback for edits; it receives null while any numeric field holds invalid text.
	 */
	public interface ProjectSettingChangeListener {

		void settingChangeHandler(OdpsProjectSetting setting);
	}

	private ProjectSettingChangeListener listener;

	public OdpsProjectSettingPanel(OdpsProjectSetting setting) {
		this(setting, null);
	}

	/**
	 * The listener may be null, and then edits are not reported. With a null setting the fields
	 * stay empty and no document listeners are attached.
	 */
	public OdpsProjectSettingPanel(OdpsProjectSetting setting, ProjectSettingChangeListener listener) {
		studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
		entityIteratorMaxNumLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.setting.entityIteratorMaxNum"));
		entityIteratorMaxNumField = new JTextField(20);
		entityIteratorTimeoutLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.setting.entityIteratorTimeout"));
		entityIteratorTimeoutField = new JTextField(20);
		tableTimeoutLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.setting.tableTimeout"));
		tableTimeoutField = new JTextField(20);
		functionTimeoutLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.setting.functionTimeout"));
		functionTimeoutField = new JTextField(20);
		notSyncPatternLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.setting.notSyncPattern"));
		notSyncPatternField = new JTextField(20);

		settingPanel = new JPanel(new BorderLayout());
		errMsgLabel = new JLabel("");
		errMsg = StudioBundle.msg("projectExplorer.newProject.setting.positiveNumber");
		setLayout(new BorderLayout());
		this.listener = listener;
		initForm(setting);
	}

	private void initForm(OdpsProjectSetting setting) {
		JPanel contentPanel = new JPanel(new GridBagLayout());

		int index = 0;

		// The row index advances only after each field, so each label and its field share a row.
		// Labels sit in column 0 with no horizontal weight, and fields span three columns and
		// stretch horizontally.
		addItem(contentPanel, entityIteratorMaxNumLabel, 0, index, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE);
		addItem(contentPanel, entityIteratorMaxNumField, 1, index++, 3, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		addItem(contentPanel, entityIteratorTimeoutLabel, 0, index, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE);
		addItem(contentPanel, entityIteratorTimeoutField, 1, index++, 3, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		addItem(contentPanel, tableTimeoutLabel, 0, index, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE);
		addItem(contentPanel, tableTimeoutField, 1, index++, 3, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		addItem(contentPanel, functionTimeoutLabel, 0, index, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE);
		addItem(contentPanel, functionTimeoutField, 1, index++, 3, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		addItem(contentPanel, notSyncPatternLabel, 0, index, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.NONE);
		addItem(contentPanel, notSyncPatternField, 1, index++, 3, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		notSyncPatternField.setToolTipText("input the name regular expression which studio would not sync from server.");

		settingPanel.add(contentPanel);

		add(settingPanel, BorderLayout.NORTH);
		add(errMsgLabel, BorderLayout.CENTER);

		updateSettingPanel(setting);

	}

	public void updateSettingPanel(OdpsProjectSetting setting) {
		if (setting != null) {
			// Listeners are detached before setText so that filling the fields does not fire
			// callbacks. This also stops repeated calls from registering the panel twice.
			clearListeners();
			setSettingVisible(true);
			entityIteratorMaxNumField.setText(String.valueOf(setting.getEntityIteratorMaxNum()));
			entityIteratorTimeoutField.setText(String.valueOf(setting.getEntityIteratorTimeout()));
			tableTimeoutField.setText(String.valueOf(setting.getTableTimeout()));
			functionTimeoutField.setText(String.valueOf(setting.getFunctionTimeout()));
			notSyncPatternField.setText(setting.getNotSyncPattern());

			// Sets or clears the error label for the loaded values; the result is ignored here.
			validInputSetting();
			initListener();
		}
	}

	/**
	 * A blank message is ignored. Otherwise the form stays hidden until updateSettingPanel is
	 * called with a non-null setting.
	 */
	public void displayMessage(String message) {
		if (StringUtil.isNotBlank(message)) {
			setSettingVisible(false);
			errMsgLabel.setText(message);
		}
	}

	private void setSettingVisible(boolean visible) {
		settingPanel.setVisible(visible);
	}

	private void clearListeners() {
		entityIteratorMaxNumField.getDocument().removeDocumentListener(this);
		entityIteratorTimeoutField.getDocument().removeDocumentListener(this);
		tableTimeoutField.getDocument().removeDocumentListener(this);
		functionTimeoutField.getDocument().removeDocumentListener(this);
	}

	private void initListener() {
		entityIteratorMaxNumField.getDocument().addDocumentListener(this);
		entityIteratorTimeoutField.getDocument().addDocumentListener(this);
		tableTimeoutField.getDocument().addDocumentListener(this);
		functionTimeoutField.getDocument().addDocumentListener(this);
	}

	public OdpsProjectSetting getOdpsProjectSetting() {
		// The && short-circuits, so the directory check runs only when the inputs are valid. The
		// label then shows whichever check failed.
		if (validInputSetting() && validMetaDirWritable()) {
			return getOdpsProjectSettingWithoutCheckWritable();
		}
		return null;
	}

	public OdpsProjectSetting getOdpsProjectSettingWithoutCheckWritable() {
		// The Integer.valueOf calls cannot throw, because validInputSetting has just parsed the
		// same texts. For example, "30" becomes 30, while "0" or "abc" anywhere makes this return
		// null.
		if (validInputSetting()) {
			OdpsProjectSetting odpsProjectSetting = new OdpsProjectSetting();
			odpsProjectSetting.setEntityIteratorMaxNum(Integer.valueOf(entityIteratorMaxNumField.getText()));
			odpsProjectSetting.setEntityIteratorTimeout(Integer.valueOf(entityIteratorTimeoutField.getText()));
			odpsProjectSetting.setTableTimeout(Integer.valueOf(tableTimeoutField.getText()));
			odpsProjectSetting.setFunctionTimeout(Integer.valueOf(functionTimeoutField.getText()));
			odpsProjectSetting.setNotSyncPattern(notSyncPatternField.getText());
			return odpsProjectSetting;
		}
		return null;
	}

	private boolean validInputSetting() {
		if (isPositiveNumber(entityIteratorMaxNumField.getText()) &&
				    isPositiveNumber(entityIteratorTimeoutField.getText()) &&
				    isPositiveNumber(tableTimeoutField.getText()) &&
				    isPositiveNumber(functionTimeoutField.getText())) {

			errMsgLabel.setText("");
			return true;
		}

		errMsgLabel.setText(StringUtil.wrapErrorHtml(errMsg));
		return false;
	}

	public boolean validMetaDirWritable() {
		// Reads the current settings on each call, so a meta root changed after construction is
		// checked here.
		StudioSettings studioSettings1 = StudioSettingsManager.getInstance().getStudioSettings();
		String metaRoot = studioSettings1.generalSettings.metaCacheRoot;
		File metaDir = new File(metaRoot);
		if (!metaDir.exists()) {
			// The result of mkdirs is not checked. If creation fails, the path does not exist and
			// Files.isWritable returns false below.
			metaDir.mkdirs();
		}

		if (!Files.isWritable(FileSystems.getDefault().getPath(metaRoot))) {

			errMsgLabel.setText(StringUtil
					    .wrapErrorHtml(StudioBundle.msg("settings.page.studioMain.general.metaRoot.writable",
							    studioSettings.generalSettings.metaCacheRoot)));
			return false;
		}
		errMsgLabel.setText("");
		return true;
	}

	/**
	 * Any parse failure counts as not positive: null, empty, spaces, decimals, or values beyond
	 * int range. For example, "5" gives true, "0" or "-3" gives false, and "2147483648" overflows
	 * and gives false.
	 */
	private boolean isPositiveNumber(String text) {
		try {
			int number = Integer.parseInt(text);

			return number > 0;

		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		handleSettingChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		handleSettingChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		handleSettingChanged();
	}

	/**
	 * Runs on every keystroke in the numeric fields. Each call also revalidates, so the error
	 * label updates while typing. The callback gets a new setting object each time, or null, and
	 * the writable check is never run here.
	 */
	private void handleSettingChanged() {
		if (listener != null) {
			listener.settingChangeHandler(getOdpsProjectSettingWithoutCheckWritable());
		}
	}

	/**
	 * Builds fresh constraints for each component, with a 5-pixel inset on every side. The width,
	 * height and weights are passed straight through.
	 */
	private void addItem(JPanel p, JComponent c, int x, int y, int width, int height, double weightx, double weighty,
			int align, int fill) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = width;
		gc.gridheight = height;

		gc.weightx = weightx;
		gc.weighty = weighty;
		gc.insets = new Insets(5, 5, 5, 5);
		gc.anchor = align;
		gc.fill = fill;
		p.add(c, gc);
	}
}
