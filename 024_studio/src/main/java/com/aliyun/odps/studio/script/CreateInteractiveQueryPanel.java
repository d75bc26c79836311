/*
 * Builds the dialog body for creating an interactive-query script. It stacks a script name and
 * project picker, a flight version field, and a choice between creating a session (worker count
 * and memory) or attaching to an existing session by id. A validation line sits at the bottom. The
 * radio listeners enable only the fields of the chosen mode. checkValid reads the current field
 * values, writes the first error it finds into the bottom label and reports whether the form may
 * be submitted.
 */
package com.aliyun.odps.studio.script;

import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.common.primitives.Longs;

import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CreateInteractiveQueryPanel extends JPanel {

    private ScriptNameAndOdpsProjectPanel nameAndProject;
    private JRadioButton createSessionBtn = new JRadioButton(StudioBundle.msg("odps.sql.interactiveQuery.createSession"));
    private JRadioButton attachSessionBtn = new JRadioButton(StudioBundle.msg("odps.sql.interactiveQuery.shareSession"));
    /**
     * Defaults to three workers; the value stays text until getWorkerCount parses it.
     */
    private LabelAndValue workerCount = new LabelAndValue(StudioBundle.msg("odps.sql.interactiveQuery.workerCount"), "3", 6, null);
    private LabelAndValue workerMemory = new LabelAndValue(StudioBundle.msg("odps.sql.interactiveQuery.workerMemory"), "1024", 6, null);
    private LabelAndValue sessionId = new LabelAndValue(StudioBundle.msg("odps.sql.interactiveQuery.sessionId"), "");
    private LabelAndValue flightVersion = new LabelAndValue(StudioBundle.msg("odps.sql.interactiveQuery.flightVersion"), 10);
    /**
     * Starts as a single space so the label already takes up a line of height before any message
     * is shown.
     */
    private JLabel validateMsg = new JLabel(" ");

    /**
     * Components are stacked top to bottom in the order they are added, so the validation label
     * ends up last.
     */
    public CreateInteractiveQueryPanel(ProjectExplorer projectExplorer) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        nameAndProject = new ScriptNameAndOdpsProjectPanel(projectExplorer);
        add(nameAndProject);
        initSession();
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(validateMsg);
        add(panel);
    }

    private void initSession() {
        add(Box.createVerticalStrut(5));
        add(flightVersion);
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(createSessionBtn);
        radioButtonGroup.add(attachSessionBtn);
        JPanel createBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        createBtnPanel.add(createSessionBtn);
        add(createBtnPanel);
        add(workerCount);
        add(workerMemory);

        JPanel attachBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        attachBtnPanel.add(attachSessionBtn);
        add(attachBtnPanel);
        add(sessionId);

        createSessionBtn.addActionListener(e -> sessionBtnClicked(true));
        attachSessionBtn.addActionListener(e -> sessionBtnClicked(false));
        // The listeners are registered before this programmatic click, so sessionBtnClicked(true)
        // runs. Create mode starts selected, with the worker fields enabled and the session id
        // field disabled.
        createSessionBtn.doClick();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: name and project input, then the
     * endpoint, then only the fields of the selected mode. A bad session id is therefore ignored
     * while create mode is on.
     */
    public boolean checkValid() {
        String msg = nameAndProject.checkInput();
        if (msg != null) {
            setErrorMsg(msg);
            return false;
        }

        // A project whose endpoint Environment.isPublicCloud accepts is refused for interactive
        // query.
        if (Environment.isPublicCloud(getStudioOdpsProject().getServiceProject().getEndpoint())) {
            setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidProject"));
            return false;
        }

        if (isCreateSession()) {
            Long count = getWorkerCount();
            // A null count means the text did not parse as a long, such as "abc" or a value beyond
            // the long range. "0" parses but fails the positive check.
            if (count == null || count <= 0) {
                setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidWorkerCount"));
                return false;
            }
            Long memory = getWorkerMemory();
            if (memory == null || memory <= 0) {
                setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidWorkerMemory"));
                return false;
            }
        } else {
            if (StringUtil.isNullOrEmpty(getSessionId())) {
                setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidSessionId"));
                return false;
            }
        }
        // Clears any earlier message once every check has passed.
        setErrorMsg("");
        return true;
    }

    public String getFileName() {
        return nameAndProject.getFileName();
    }

    public StudioOdpsProject getStudioOdpsProject() {
        return nameAndProject.getStudioOdpsProject();
    }

    public boolean isCreateSession() {
        return createSessionBtn.isSelected();
    }

    public Long getWorkerCount() {
        // Longs.tryParse returns null instead of throwing for text such as "3.5" or an empty
        // field.
        return Longs.tryParse(workerCount.getValue());
    }

    public Long getWorkerMemory() {
        return Longs.tryParse(workerMemory.getValue());
    }

    public String getSessionId() {
        return sessionId.getValue();
    }

    public String getFlightVersion() {
        return flightVersion.getValue();
    }

    private void setErrorMsg(String msg) {
        validateMsg.setText(StringUtil.wrapErrorHtml(msg));
    }

    /**
     * The worker fields and the session id field are always set to opposite enabled states.
     */
    private void sessionBtnClicked(boolean createBtnClicked) {
        workerCount.setEnabled(createBtnClicked);
        workerMemory.setEnabled(createBtnClicked);
        sessionId.setEnabled(!createBtnClicked);
    }
}
