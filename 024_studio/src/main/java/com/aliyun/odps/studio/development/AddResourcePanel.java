/*
 * Builds a vertical Swing form for adding a resource: a project chooser, a file field, a
 * resource-name field, a force-update checkbox, an optional D2 sync-target row and a line for
 * validation messages. The constructor must run initForm before initListener and initValue,
 * because both of them read projectChoosePanel and isD2Login, which initForm sets. Each edit to
 * the file field revalidates the path and copies the file's name into the resource-name field.
 * When D2 sync is on, picking a project resets the BasePathChoosePanel target. Callers run
 * validateInput and then read the chosen values through the getters.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.ProjectChoosePanel;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.utils.StringUtils;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddResourcePanel extends JPanel {

  private ProjectChoosePanel projectChoosePanel;
  private StudioUI.TextField resourceFileChooser =
      StudioUIManager.getInstance().getUI().createTextFieldWithFileChooser(
          StudioBundle.msg("resource.file.label"), StudioUI.FileChooserType.SINGLE_FILE);
  private JTextField resourceName = new JTextField();
  private JCheckBox forceUpdate = new JCheckBox(StudioBundle.msg("force.update.label"));
  private JLabel validateMsg = new JLabel("");
  private ProjectExplorer projectExplorer;
  /**
   * Set once in initForm; it decides whether the D2 row is added and whether the D2 listener,
   * resets and node-type updates run.
   */
  private boolean isD2Login = false;

  //D2同步控件
  private BasePathChoosePanel baseResourcePanel;

  public AddResourcePanel(ProjectExplorer projectExplorer, String file, BaseSavedRecord baseSavedRecord) {
    // Created even when D2 is off, so the D2 getters below never hit a null panel; in that case
    // they return its unset values.
    baseResourcePanel = new BasePathChoosePanel(StudioBundle.msg("odps.integrate.d2.sync.target.folderOrFile"));
    this.projectExplorer = projectExplorer;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    initForm();
    initListener();
    // initValue comes last so the listeners are already attached when the initial file text is
    // set, which fills in the resource name at once.
    initValue(file, baseSavedRecord);
  }

  private void initForm() {
    projectChoosePanel = new ProjectChoosePanel(projectExplorer);
    add(projectChoosePanel);

    JPanel fileLine = new JPanel();
    fileLine.setLayout(new BoxLayout(fileLine, BoxLayout.X_AXIS));
    fileLine.add(new JLabel(StudioBundle.msg("resource.file.label")));
    resourceFileChooser.getTextField().setColumns(30);
    fileLine.add(resourceFileChooser.getComponent());
    add(fileLine);

    JPanel resourceNameLine = new JPanel();
    resourceNameLine.setLayout(new BoxLayout(resourceNameLine, BoxLayout.X_AXIS));
    resourceNameLine.add(new JLabel(StudioBundle.msg("resource.name.label")));
    resourceNameLine.add(resourceName);
    add(resourceNameLine);

    JPanel updatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    forceUpdate.setSelected(true);
    updatePanel.add(forceUpdate);
    add(updatePanel);

    // Both conditions are needed: sync must be enabled in the settings and the user must be logged
    // in.
    isD2Login = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isSyncD2Enabled()
        && LoginUtil.isLogin();
    if (isD2Login) {
      add(baseResourcePanel);
    }

    //校验消息框
    JPanel validateMsgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    validateMsgPanel.add(validateMsg);
    add(validateMsgPanel);
  }

  private void initValue(String file, BaseSavedRecord baseSavedRecord) {
    if (StringUtil.isNotBlank(file)) {
      resourceFileChooser.getTextField().setText(file);
    }
    // Read after the chooser is built, so the D2 target starts from whichever project the chooser
    // selected initially.
    ServiceProject serviceProject = projectChoosePanel.getServiceProject();
    if (isD2Login) {
      baseResourcePanel.resetD2Project(serviceProject);
      if (baseSavedRecord != null) {
        // init runs after setProjectByD2 because resetD2Project, which the selection listener
        // calls, clears the target text; the restored path is written afterwards.
        projectChoosePanel.setProjectByD2(baseSavedRecord.getBaseProjectID());
        baseResourcePanel.init(baseSavedRecord);
      }
    }
  }

  /**
   * Runs on every document change of the file field. An invalid path only shows the error and
   * leaves the resource name as it was. For a valid path such as /tmp/a.jar the name becomes
   * a.jar, and with D2 on the node type derived from the path also enables or clears the target
   * row.
   */
  private void updateResourceFile(String filePath) {
    String msg = validateFile(filePath);
    if (StringUtils.isNotBlank(msg)) {
      setErrorMsg(msg);
      return;
    }
    validateMsg.setText("");
    String fileName = new File(filePath).getName();
    resourceName.setText(fileName);
    if (isD2Login) {
      baseResourcePanel.setNodeType(ResourceCommand.getBaseNodeType(filePath));
    }
  }

  /**
   * Checks in order: a project is chosen, the resource name is non-empty, then the file is valid.
   * Only the first failure is shown; if all pass, the message is cleared and true is returned.
   */
  public boolean validateInput() {
    String msg;
    if (getStudioOdpsProject() == null) {
      msg = StudioBundle.msg("function.validate.odpsProject");
    } else if (StringUtil.isNullOrEmpty(getResourceName())) {
      msg = StudioBundle.msg("function.validate.resourceName");
    } else {
      msg = validateFile(getResourceFile());
    }
    if (StringUtils.isNotBlank(msg)) {
      setErrorMsg(msg);
      return false;
    }
    validateMsg.setText("");
    return true;
  }

  /**
   * Returns null for an existing path that is not a directory. A blank or missing path gets one
   * bundle message and a directory gets another.
   */
  private String validateFile(String filePath) {
    String msg = null;
    if (StringUtil.isBlank(filePath) || !Files.exists(Paths.get(filePath))) {
      msg = StudioBundle.msg("resource.validate.filePath");
    } else {
      File file = new File(filePath);
      if (file.isDirectory()) {
        msg = StudioBundle.msg("resource.validate.fileDirectory");
      }
    }
    return msg;
  }

  private void initListener() {
    // All three callbacks re-run the same update, so typing, deleting and attribute changes each
    // refresh the name and the message.
    resourceFileChooser.getTextField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateResourceFile(resourceFileChooser.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateResourceFile(resourceFileChooser.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateResourceFile(resourceFileChooser.getText());
      }
    });
    if (isD2Login) {
      // Only SELECTED events reset the D2 target; the DESELECTED event for the previous item is
      // ignored.
      projectChoosePanel.addItemListener(event -> {
        if (event.getStateChange() == ItemEvent.SELECTED){
          baseResourcePanel.resetD2Project((ServiceProject) event.getItem());
        }
      });
    }
  }

  public StudioOdpsProject getStudioOdpsProject() {
    return projectChoosePanel.getStudioOdpsProject();
  }

  public String getResourceFile() {
    return resourceFileChooser.getText();
  }

  public String getResourceName() {
    return resourceName.getText();
  }

  public boolean isForceUpdate() {
    return forceUpdate.isSelected();
  }

  public NodeType getNodeType(){
    return baseResourcePanel.getNodeType();
  }

  public BaseSyncProject getBaseSyncProject() {
    return baseResourcePanel.getD2Project();
  }

  public BaseSyncService.SyncType getSyncType() {
    return baseResourcePanel.getSyncType();
  }

  public boolean isChooseFolder() {
    return baseResourcePanel.isFolder();
  }

  public String getSyncD2Folder() {
    return baseResourcePanel.getD2Folder();
  }

  /**
   * Prefers the file name chosen as the D2 target. When the target is a folder, that name is null
   * or blank and the resource name is used instead.
   */
  public String getD2FileName() {
    String d2FileName = baseResourcePanel.getFileName();
    return StringUtil.isNotBlank(d2FileName) ? d2FileName : getResourceName();
  }

  /**
   * The message is wrapped as error HTML before it is shown in the validation label.
   */
  public void setErrorMsg(String msg) {
    validateMsg.setText(StringUtil.wrapErrorHtml(msg));
  }
}
