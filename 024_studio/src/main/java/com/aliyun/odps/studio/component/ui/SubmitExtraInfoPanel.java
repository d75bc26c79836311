/*
 * Builds a vertical form for extra submission inputs: an optional job name row, one labeled text
 * field per parameter and a message line at the bottom. All labels are collected and given one
 * common width, and parameter fields are kept by name. isUserInputValid checks the job name and
 * then each parameter, and writes the first problem into the message line. getParams returns the
 * current text for each parameter name.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.submit.StudioJob;
import com.aliyun.odps.utils.StringUtils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SubmitExtraInfoPanel extends JPanel {

    /**
     * Labels of each shown row; this list also records whether the job name row was built.
     */
    private List<JLabel> labelList = new ArrayList<JLabel>();
    private JLabel jobNameLabel = new JLabel(StudioBundle.msg("odps.sql.runConfiguration.jobName"));
    private JTextField jobNameFiled = new JTextField(20);
    /**
     * HashMap keyed by parameter name, so validation walks parameters in hash order rather than in
     * the order they appear on screen.
     */
    private Map<String, JTextField> paramMap = new HashMap<String, JTextField>();
    /**
     * Starts as a single space so the message row keeps a text line's height before any message is
     * shown.
     */
    private JLabel validateMsg = new JLabel(" ");

    public SubmitExtraInfoPanel(String jobName, Map<String, String> params) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initForm(jobName, params);
    }

    private void initForm(String jobName, Map<String, String> params) {
        // A blank job name hides the row entirely, and the job name is then never validated.
        if (StringUtil.isNotBlank(jobName)) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(jobNameLabel);
            panel.add(Box.createHorizontalStrut(5));
            jobNameFiled.setText(jobName);
            panel.add(jobNameFiled);

            labelList.add(jobNameLabel);
            this.add(panel);
            // separator between job name and params
            if (CollectionsUtil.isNotEmpty(params)) {
                this.add(new JSeparator(SwingConstants.HORIZONTAL));
            }
        }

        if (CollectionsUtil.isNotEmpty(params)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                this.add(buildOneParam(key, entry.getValue()));
            }
        }
        // Runs after all rows are built, since it needs every label in labelList.
        adjustLabelSize();
        // add validate msg
        JPanel msgPanel = new JPanel();
        msgPanel.setLayout(new BoxLayout(msgPanel, BoxLayout.X_AXIS));
        msgPanel.add(validateMsg);
        this.add(msgPanel);
    }

    private JPanel buildOneParam(String key, String value) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JLabel label = new JLabel(key + " :");
        panel.add(label);
        panel.add(Box.createHorizontalStrut(5));
        JTextField textField = new JTextField(20);
        if (value != null) {
            textField.setText(value);
        }
        // Fixes the preferred size at 100 by 30 pixels, overriding the width the 20 columns would
        // give.
        textField.setPreferredSize(new Dimension(100, 30));
        panel.add(textField);
        labelList.add(label);
        paramMap.put(key, textField);
        return panel;
    }

    /**
     * Gives each label the preferred size of the widest one, so the fields line up. For example,
     * widths 60, 85 and 70 all become the 85-wide label's dimension, height included. With no
     * labels nothing changes.
     */
    private void adjustLabelSize() {
        int maxWidth = 0;
        Dimension maxDimension = null;
        for (JLabel label : labelList) {
            if (label.getPreferredSize().width > maxWidth) {
                maxWidth = label.getPreferredSize().width;
                maxDimension = label.getPreferredSize();
            }
        }
        if (maxDimension != null) {
            for (JLabel label : labelList) {
                label.setPreferredSize(maxDimension);
            }
        }
    }

    public boolean isUserInputValid() {
        // The job name field is checked only when its row was built, that is, when its label is in
        // labelList.
        if (labelList.contains(jobNameLabel)) {
            if (!StudioJob.isJobNameValid(jobNameFiled.getText())) {
                validateMsg.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.sql.runConfiguration.jobName.validate")));
                return false;
            }
        }

        for (Map.Entry<String, JTextField> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            JTextField textField = entry.getValue();
            if (StringUtils.isBlank(textField.getText())) {
                validateMsg.setText(StringUtil.wrapErrorHtml(key + " is blank"));
                return false;
            }
        }

        // Clears the message with an empty string rather than the initial space.
        validateMsg.setText("");
        return true;
    }

    public String getJobName() {
        return jobNameFiled.getText();
    }

    public Map<String, String> getParams() {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, JTextField> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            JTextField textField = entry.getValue();
            result.put(key, textField.getText());
        }
        return result;
    }
}
