/*
 * Vertical form for an export: an output file field with a chooser, an editable separator combo,
 * an include-header checkbox and an error label, separated by fixed struts. Callers run
 * validateUserInput before reading the values. It shows the first problem in the error label and
 * returns false, so a null from getSeparator marks input it would reject.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExportGridPanel extends JPanel{

    /**
     * Gap in pixels for each vertical strut between rows.
     */
    private static final int WIDTH = 5;

    private JLabel fileLabel = new JLabel(StudioBundle.msg("odps.table.io.outputFile"));
    private StudioUI.TextField fileChooser = StudioUIManager.getInstance().getUI().createTextFieldWithFileChooser(
            StudioBundle.msg("odps.table.io.fileTitle"), StudioUI.FileChooserType.SINGLE_FILE);
    /**
     * Holds ColumnSeparatorEnum items, but initForm makes the combo editable, so the selection can
     * also be a typed string.
     */
    private JComboBox separatorCombo = new JComboBox(ColumnSeparatorEnum.values());
    private JCheckBox includeHeader = new JCheckBox(StudioBundle.msg("odps.table.io.includeColumnHeader"), true);
    private JLabel errMsgLabel = new JLabel("");

    /**
     * A null directory leaves the file field empty.
     */
    public ExportGridPanel(String directory){
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initForm();
        if (null != directory){
            fileChooser.getTextField().setText(directory);
        }

    }

    private void initForm(){
        JPanel fileLine = new JPanel();
        fileLine.setLayout(new BoxLayout(fileLine, BoxLayout.X_AXIS));
        fileLine.add(fileLabel);
        fileChooser.getTextField().setColumns(20);
        fileLine.add(fileChooser.getComponent());

        JPanel separatorPanel = new JPanel();
        separatorPanel.setLayout(new BoxLayout(separatorPanel, BoxLayout.X_AXIS));
        separatorPanel.add(new JLabel(StudioBundle.msg("odps.table.io.separator")));
        separatorCombo.setEditable(true);
        // Index 0 makes the first enum constant the default separator.
        separatorCombo.setSelectedIndex(0);
        separatorPanel.add(separatorCombo);

        // The BorderLayout wrapper pins the checkbox to the left edge of its row.
        JPanel includeHeaderPanel = new JPanel(new BorderLayout());
        includeHeaderPanel.add(includeHeader, BorderLayout.WEST);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(errMsgLabel);

        add(fileLine);
        add(Box.createVerticalStrut(WIDTH));
        add(separatorPanel);
        add(Box.createVerticalStrut(WIDTH));
        add(includeHeaderPanel);
        add(Box.createVerticalStrut(WIDTH));
        add(bottomPanel);
    }

    public String getFilePath(){
        return fileChooser.getText();
    }

    /**
     * An enum item yields its own character. Typed text counts only when it is exactly one
     * character long, e.g. ";" gives ';', while an empty entry or "\t" typed as two characters
     * gives null.
     */
    public Character getSeparator(){
        Object item = separatorCombo.getSelectedItem();
        if(item instanceof ColumnSeparatorEnum){
            return ((ColumnSeparatorEnum)item).getSeparator();
        } else if(item != null){
            String c = item.toString();
            if(c != null && c.length() == 1){
                return c.charAt(0);
            }
        }
        return null;
    }

    /**
     * Checks the path, then the separator, and stops at the first failure, so only one message
     * shows at a time; success clears any earlier message.
     */
    public boolean validateUserInput(){
        String filePath = getFilePath();
        if(StringUtil.isBlank(filePath)){
            errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.nullFilePath")));
            return false;
        }
        Character separator = getSeparator();
        if(separator == null){
            errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.nullSeparator")));
            return false;
        }
        errMsgLabel.setText("");
        return true;
    }

    public boolean isIncludeHeader(){
        return includeHeader.isSelected();
    }

}
