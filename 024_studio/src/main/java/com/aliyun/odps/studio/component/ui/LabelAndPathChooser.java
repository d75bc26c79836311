/*
 * Builds one panel that holds an optional label, a path text field and a "..." button, and exposes
 * it through the StudioUI.TextField contract. When browsing is enabled, clicking the button opens
 * a JFileChooser that starts from the field's current text. The chooser's selected file or folder
 * is then written back into the field. Whether the chooser is an Open or a Save dialog is fixed at
 * construction, and the listener reads that choice on each click.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.util.StringUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LabelAndPathChooser implements StudioUI.TextField {

    private JPanel _wholePanel;
    private JTextField pathTextField;
    private JButton pathButton;
    /**
     * Selects a Save dialog instead of an Open dialog; it stays false unless a label was added.
     */
    private boolean openFileSave;

    public LabelAndPathChooser() {
        // No label, browse listener attached, Open dialog and a left-aligned FlowLayout.
        this(null, true, false, null);
    }

    public LabelAndPathChooser(String label, boolean browseDefault, boolean openFileSave, Class layout) {
        pathTextField = new JTextField();
        pathButton = new JButton();
        _wholePanel = new JPanel();
        // Starts false; the requested dialog mode is applied below only when a label is added.
        this.openFileSave = false;

        // Only BoxLayout.class gives a horizontal box; null or any other class gives a
        // left-aligned FlowLayout.
        if (layout != null && layout == BoxLayout.class) {
            _wholePanel.setLayout(new BoxLayout(_wholePanel, BoxLayout.X_AXIS));
        } else {
            _wholePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        }

        // The label and the requested dialog mode are both applied only when the label passes the
        // StringUtil.isNullOrEmpty check.
        if (!StringUtil.isNullOrEmpty(label)) {
            _wholePanel.add(new JLabel(label));
            this.openFileSave = openFileSave;
        }
        pathTextField.setColumns(30);
        pathButton.setText("...");

        // Without this listener the button does nothing until a caller attaches its own through
        // getPathButton.
        if (browseDefault) {
            pathButton.addActionListener(new PathButtonClickListener());
        }

        _wholePanel.add(pathTextField);
        _wholePanel.add(pathButton);
    }

    /**
     * Same as the main constructor with an Open dialog, then the default 30 columns are replaced
     * by pathLength.
     */
    public LabelAndPathChooser(String labelContent, boolean browseDefault, int pathLength, Class layout) {
        this(labelContent, browseDefault, false, layout);
        pathTextField.setColumns(pathLength);
    }

    public String getPathString() {
        return pathTextField.getText();
    }

    public void setPathString(String path) {
        pathTextField.setText(path);
    }

    public JTextField getPathTextField() {
        return pathTextField;
    }

    public JButton getPathButton() {
        return pathButton;
    }

    class PathButtonClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            // The dialog starts from the folder named by the field's text; if that text is not an
            // existing folder, JFileChooser picks a directory itself.
            chooser.setCurrentDirectory(new File(pathTextField.getText()));
            chooser.setDialogTitle("Choose");
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            // In both branches, cancelling the dialog leaves the field's text unchanged.
            if (!openFileSave) {
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    pathTextField.setText(chooser.getSelectedFile().toString());
                }
            } else {
                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    pathTextField.setText(chooser.getSelectedFile().toString());
                }
            }
        }
    }

    /**
     * Disables both the field and the button, so no path can be typed or browsed; the label is not
     * touched.
     */
    public void setAllEnabled(boolean enable) {
        pathTextField.setEnabled(enable);
        pathButton.setEnabled(enable);
    }

    @Override
    public JComponent getComponent() {
        return _wholePanel;
    }

    @Override
    public String getText() {
        return getPathString();
    }

    @Override
    public void setText(String text) {
        setPathString(text);
    }

    @Override
    public JTextField getTextField() {
        return pathTextField;
    }
}
