/*
 * Shows the progress and outcome of running a script: a running message with an animated icon,
 * then a success or failure icon with an optional error message. The OK button stays disabled
 * until setResult is called; pressing it asks the listener to return to the editor and resets the
 * panel to its running state for the next run.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.panel;

import com.aliyun.odps.studio.intellij.ddlbuilder.DdlChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RunningResultPanel extends JPanel {

    private DdlChangeListener listener;

    public void setListener(DdlChangeListener listener) {
        this.listener = listener;
    }

    private JLabel runningLabel = new JLabel();
    private JLabel msgLabel = new JLabel();

    private JButton backBtn = new JButton("OK");

    public RunningResultPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(0.5f);
        setBorder(BorderFactory.createTitledBorder("Script Result"));

        createUI();
    }

    /**
     * Restores the waiting state; icons are loaded through the class loader from the icons folder
     * on the classpath.
     */
    private void setDefault() {
        runningLabel.setText(" Task is running, please wait!");
        ImageIcon i = new ImageIcon(getClass().getClassLoader().getResource("icons/running_bar.gif"));
        runningLabel.setIcon(i);
        msgLabel.setText("");
    }

    private void createUI() {

        setDefault();

        add(Box.createVerticalStrut(50));
        add(runningLabel);
        add(msgLabel);
        add(Box.createVerticalStrut(50));

        backBtn.setEnabled(false);
        add(backBtn);

        backBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no listener set, pressing OK does nothing and the panel is not reset
                // either.
                if (listener != null) {
                    listener.backToEditor();
                    setDefault();
                }
            }
        });
    }

    /**
     * Only the exact text "SUCCESS" counts as success; any other text, including null, shows the
     * failure icon and the message. The text itself replaces the running label in both cases, and
     * OK becomes enabled.
     */
    public void setResult(String text, String msg) {

        if ("SUCCESS".equals(text)) {
            //set success icon
            ImageIcon i = new ImageIcon(getClass().getClassLoader().getResource("icons/success.png"));
            runningLabel.setIcon(i);
        } else {
            //set Failed icon
            ImageIcon i = new ImageIcon(getClass().getClassLoader().getResource("icons/failed.png"));
            runningLabel.setIcon(i);

            msgLabel.setText(msg);
        }


        runningLabel.setText(text);
        backBtn.setEnabled(true);
    }

}
