/*
 * Form for pointing a file or folder at an ODPS project, with a path field that has a chooser, a
 * ProjectChoosePanel built from the project explorer, and a status label. validateInput checks the
 * project first and the path only once a project is chosen, so at most one message shows at a
 * time. The getters return the current raw selections.
 */
package com.aliyun.odps.studio.script;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.ProjectChoosePanel;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.utils.StringUtils;

import java.awt.FlowLayout;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SetOdpsProjectPanel extends JPanel {
    /**
     * The chooser allows picking a single file or a folder, and its title uses the same bundle key
     * as the row label.
     */
    private StudioUI.TextField fileChooser = StudioUIManager.getInstance().getUI()
                                                            .createTextFieldWithFileChooser(
                                                                    StudioBundle.msg("odps.sql.setProject.file"),
                                                                    StudioUI.FileChooserType.SINGLE_FILE_OR_FOLDER);
    private ProjectChoosePanel projectChoosePanel;
    private JLabel validateMsg = new JLabel("");

    private ProjectExplorer projectExplorer;

    public SetOdpsProjectPanel(ProjectExplorer projectExplorer, String file) {
        // Must be assigned before initForm, which passes it to the ProjectChoosePanel it creates.
        this.projectExplorer = projectExplorer;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initForm(file);
    }

    private void initForm(String file) {
        JPanel fileLine = new JPanel();
        fileLine.setLayout(new BoxLayout(fileLine, BoxLayout.X_AXIS));
        fileLine.add(new JLabel(StudioBundle.msg("odps.sql.setProject.file")));
        fileChooser.getTextField().setColumns(30);
        // A blank initial path leaves the field as created rather than filling it with whitespace.
        if (StringUtil.isNotBlank(file)) {
            fileChooser.getTextField().setText(file);
        }
        fileLine.add(fileChooser.getComponent());
        this.add(fileLine);

        projectChoosePanel = new ProjectChoosePanel(projectExplorer);
        this.add(projectChoosePanel);

        JPanel validateMsgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        validateMsgPanel.add(validateMsg);
        add(validateMsgPanel);
    }

    /**
     * Returns true and clears the label only when no project or path message was produced;
     * otherwise it shows the message as error HTML.
     */
    public boolean validateInput() {
        String msg;
        if (getStudioOdpsProject() == null) {
            msg = StudioBundle.msg("function.validate.odpsProject");
        } else {
            msg = this.validateFile(getFile());
        }

        if (StringUtils.isNotBlank(msg)) {
            validateMsg.setText(StringUtil.wrapErrorHtml(msg));
            return false;
        } else {
            validateMsg.setText("");
            return true;
        }
    }

    /**
     * Returns null for a path that exists locally, whether it is a file or a directory, and the
     * localized message otherwise. A blank value short-circuits, so Paths.get is never called on
     * it.
     */
    private String validateFile(String file) {
        String msg = null;
        if (StringUtil.isBlank(file) || !Files.exists(Paths.get(file))) {
            msg = StudioBundle.msg("odps.sql.setProject.validate.file");
        }
        return msg;
    }

    public StudioOdpsProject getStudioOdpsProject() {
        return projectChoosePanel.getStudioOdpsProject();
    }

    public String getFile() {
        return fileChooser.getText();
    }
}
