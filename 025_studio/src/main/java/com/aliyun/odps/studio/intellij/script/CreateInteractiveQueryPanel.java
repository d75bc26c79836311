/*
 * A form for creating an interactive query script. It collects the script name and project and
 * offers two session choices: attach to an existing session, or create a new one with a name,
 * worker count and worker memory. A list holds extra key/value script settings. The radio buttons
 * switch which fields are enabled. checkValid checks the input, shows the first problem found in a
 * label and returns whether the form can be used, while the getters return the field values for
 * the caller.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.ui.IntelliJStudioUI;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.script.ScriptNameAndOdpsProjectPanel;
import com.google.common.primitives.Longs;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ToolbarDecorator;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CreateInteractiveQueryPanel extends JPanel {

    private static final String SCRIPT_SETTING_TITLE = StudioBundle.msg("odps.sql.interactiveQuery.scriptSetting");

    private ScriptNameAndOdpsProjectPanel nameAndProject;

    private JRadioButton createSessionBtn
            = new JRadioButton(StudioBundle.msg("odps.sql.interactiveQuery.createSession"));
    private JRadioButton attachSessionBtn
            = new JRadioButton(StudioBundle.msg("odps.sql.interactiveQuery.attachSession"));

    private LabelAndValue sessionName = new LabelAndValue(StudioBundle.msg("odps.sql.interactiveQuery.sessionName"), "");
    /**
     * Default values: 3 workers and 1024 for memory; both are parsed as numbers only when read.
     */
    private JTextField workerCount = new JTextField("3", 6);
    private JTextField workerMemory = new JTextField("1024", 6);
    private LabelAndValue existSession = new LabelAndValue(StudioBundle.msg("odps.sql.interactiveQuery.existSession"), "");

    /**
     * Each item is a two-element array holding a key and a value, and getScriptSettings reads it
     * that way.
     */
    private CollectionListModel<String[]> scriptSettings = new CollectionListModel<>(new ArrayList<>());
    private ToolbarDecorator toolbarDecorator;

    private JLabel validateMsg = new JLabel(" ");

    public CreateInteractiveQueryPanel(ProjectExplorer projectExplorer){
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        nameAndProject = new ScriptNameAndOdpsProjectPanel(projectExplorer);
        add(nameAndProject);

        initSession();

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(validateMsg);
        add(panel);
    }

    /**
     * Components are stacked top to bottom in this order: the attach radio button, the
     * existing-session field, the create radio button, the session name, the worker count and
     * memory row, the settings title and the settings list. The button group makes the two radio
     * buttons mutually exclusive.
     */
    private void initSession() {
        add(Box.createVerticalStrut(5));

        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(attachSessionBtn);
        radioButtonGroup.add(createSessionBtn);

        JPanel attachBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        attachBtnPanel.add(attachSessionBtn);
        add(attachBtnPanel);

        add(existSession);

        JPanel createBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        createBtnPanel.add(createSessionBtn);
        add(createBtnPanel);

        add(sessionName);

        JPanel workerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        workerPanel.add(new JLabel(StudioBundle.msg("odps.sql.interactiveQuery.workerCount")));
        workerPanel.add(workerCount);
        workerPanel.add(new JLabel(StudioBundle.msg("odps.sql.interactiveQuery.workerMemory")));
        workerPanel.add(workerMemory);
        add(workerPanel);

        JPanel scriptSettingTitle = new JPanel(new FlowLayout(FlowLayout.LEFT));
        scriptSettingTitle.add(new JLabel(SCRIPT_SETTING_TITLE));
        add(scriptSettingTitle);

        toolbarDecorator = IntelliJStudioUI.buildListAndToolbar("session setting", scriptSettings);

        add(toolbarDecorator.createPanel());

        createSessionBtn.addActionListener(e-> sessionBtnClicked(true));
        attachSessionBtn.addActionListener(e-> sessionBtnClicked(false));
        // Clicking attach programmatically selects it and fires its listener, so the first enabled
        // and disabled state matches the attach mode.
        attachSessionBtn.doClick();
    }

    /**
     * The checks stop at the first failure, show its message and return false. Name and project
     * come first. Then projects on a public-cloud endpoint are rejected. Finally the mode-specific
     * fields are checked. When everything passes, the message is reset and true is returned.
     */
    public boolean checkValid(){
        String msg = nameAndProject.checkInput();
        if(msg != null){
            setErrorMsg(msg);
            return false;
        }

        if(Endpoint.isPublicCloud(getStudioOdpsProject().getServiceProject().getEndpoint())){
            setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidProject"));
            return false;
        }

        if(isCreateSession()){
            Long count = getWorkerCount();
            // A count of "0", "-2", or non-numeric text such as "three" (which parses to null) is
            // all rejected here; the same rule applies to memory below.
            if(count == null || count <= 0){
                setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidWorkerCount"));
                return false;
            }

            Long memory = getWorkerMemory();
            if(memory == null || memory <= 0){
                setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidWorkerMemory"));
                return false;
            }

        }else {
            if(StringUtil.isNullOrEmpty(getExistSession())){
                setErrorMsg(StudioBundle.msg("odps.sql.interactiveQuery.invalidSessionName"));
                return false;
            }
        }

        setErrorMsg("");
        return true;
    }

    public String getFileName(){
        return nameAndProject.getFileName();
    }

    public StudioOdpsProject getStudioOdpsProject(){
        return nameAndProject.getStudioOdpsProject();
    }

    public boolean isCreateSession(){
        return createSessionBtn.isSelected();
    }

    public String getSessionName(){
        return sessionName.getValue();
    }

    /**
     * Guava's tryParse returns null instead of throwing for text that is not a whole number or
     * does not fit in a long; for example, "1k" gives null.
     */
    public Long getWorkerCount(){
        return Longs.tryParse(workerCount.getText());
    }

    public Long getWorkerMemory(){
        return Longs.tryParse(workerMemory.getText());
    }

    public String getExistSession(){
        return existSession.getValue();
    }

    /**
     * Keys and values are copied in list order, so when a key appears twice the later entry's
     * value wins.
     */
    public Properties getScriptSettings(){
        Properties properties = new Properties();
        for (String[] parPair: scriptSettings.getItems()) {
            properties.put(parPair[0], parPair[1]);
        }
        return properties;
    }

    private void setErrorMsg(String msg){
        validateMsg.setText(StringUtil.wrapErrorHtml(msg));
    }

    /**
     * In create mode, the session name and worker fields are enabled and the existing-session
     * field is disabled; in attach mode it is the reverse.
     */
    private void sessionBtnClicked(boolean createBtnClicked){
        sessionName.setEnabled(createBtnClicked);
        workerCount.setEnabled(createBtnClicked);
        workerMemory.setEnabled(createBtnClicked);

        toolbarDecorator.disableAddAction();

        existSession.setEnabled(!createBtnClicked);
    }

}
