/*
 * Builds a prompt shown when an imported file already exists. It shows the conflict text, a choice
 * between replacing and skipping the file, and a checkbox to keep that choice. Callers read the
 * answers through isOverrideFile and isSavedChoose after the user responds. Replace is selected
 * when the panel is built.
 */
package com.aliyun.odps.studio.integration.base;

import com.aliyun.odps.studio.component.util.StudioBundle;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class FileConflictPanel extends JPanel {
    private JTextArea fileConflict;
    private JRadioButton overrideButton;
    private JRadioButton skipButton;
    private JCheckBox saveChooseBox;
    private String conflictMessage;

    public FileConflictPanel(String conflictMessage) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.conflictMessage = conflictMessage;
        initForm();
    }

    private void initForm() {

        fileConflict = new JTextArea();
        fileConflict.setText(conflictMessage);
        fileConflict.setEditable(false);
        fileConflict.setOpaque(false);
        fileConflict.setBorder(null);
        // A fully transparent background together with setOpaque(false) makes the read-only text
        // area blend with the panel so it reads like a label.
        fileConflict.setBackground(new Color(0,0,0,0));
        // Fifty columns set the preferred width. Word wrap then breaks long messages at word
        // boundaries within that width.
        fileConflict.setColumns(50);
        fileConflict.setFont(new Font("SansSerif", Font.PLAIN, 16));
        fileConflict.setLineWrap(true);
        fileConflict.setWrapStyleWord(true);
        overrideButton = new JRadioButton(StudioBundle.msg(
                "odps.integrate.d2.sync.node.import.fileConflict.replaceFile"));
        // doClick selects replace as the default. The two radio buttons are made mutually
        // exclusive by the ButtonGroup below.
        overrideButton.doClick();

        skipButton = new JRadioButton(StudioBundle.msg(
                "odps.integrate.d2.sync.node.import.fileConflict.skipFile"));

        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(overrideButton);
        radioButtonGroup.add(skipButton);

        // Unchecked by default. Callers read it through isSavedChoose.
        saveChooseBox = new JCheckBox(StudioBundle.msg(
                "odps.integrate.d2.sync.node.import.fileConflict.saveChoose"));

        add(fileConflict);

        JPanel overrideButtonPanel = new JPanel();
        overrideButtonPanel.setLayout(new BoxLayout(overrideButtonPanel, BoxLayout.X_AXIS));
        overrideButtonPanel.add(overrideButton);
        // Glue after each control keeps it left-aligned in its row.
        overrideButtonPanel.add(Box.createHorizontalGlue());
        add(overrideButtonPanel);

        JPanel skipButtonPanel = new JPanel();
        skipButtonPanel.setLayout(new BoxLayout(skipButtonPanel, BoxLayout.X_AXIS));
        skipButtonPanel.add(skipButton);
        skipButtonPanel.add(Box.createHorizontalGlue());
        add(skipButtonPanel);

        JPanel saveChooseBoxPanel = new JPanel();
        saveChooseBoxPanel.setLayout(new BoxLayout(saveChooseBoxPanel, BoxLayout.X_AXIS));
        saveChooseBoxPanel.add(saveChooseBox);
        saveChooseBoxPanel.add(Box.createHorizontalGlue());
        add(saveChooseBoxPanel);

        // Vertical glue takes up any extra height so the rows stay at the top.
        add(Box.createVerticalGlue());
    }

    /**
     * True when replace is chosen. Because the group always has one button selected, false means
     * skip.
     */
    public boolean isOverrideFile() {
        return overrideButton.isSelected();
    }

    public boolean isSavedChoose() {
        return saveChooseBox.isSelected();
    }

    /**
     * Opens the panel alone in an 800 by 800 window with sample text. Closing the window ends the
     * process.
     */
    public static void main(String[] args) {
        JFrame jFrame = new JFrame();
        FileConflictPanel fileConflictPanel = new FileConflictPanel("test");

        jFrame.getContentPane().add(fileConflictPanel);
        jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jFrame.setSize(800, 800);
        jFrame.setVisible(true);
    }
}
