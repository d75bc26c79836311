/*
 * Builds a vertical Swing form where the user picks a local data file and its transfer options,
 * then checks those options before a transfer runs. The constructors create every widget. initForm
 * then lays out one row per option, adding the partition, limit and date-format rows only when a
 * partition combo or the matching flag is given. validateUserInput checks the fields in a fixed
 * order, stops at the first failure and shows its message in the bottom label. For an export it
 * can create the file on disk, or replace a chosen directory with a generated file path, so the
 * getters read the adjusted path afterwards.
 */
package com.aliyun.odps.studio.project.transfer;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.ColumnSeparatorEnum;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DataTransferPanel extends JPanel {

    /**
     * Starting texts of the record-limit and size-limit fields, which appear only when showLimit
     * is true.
     */
    private static final String LIMIT = "100";
    private static final String MAX_SIZE = "10";
    private static final int VerticalStrutSize = 5;
    /**
     * Choices offered in charsetCombo. The combo is editable, so other names can be typed;
     * validateUserInput tests whatever is entered with Charset.forName.
     */
    private static final String[] CHARSET_SET = new String[]{
        "UTF-8",
        "UTF-16",
        "UTF-16BE",
        "UTF-16LE",
        "ISO-8859-1",
        "US-ASCII",
        "GBK"
    };

    private StudioUI.TextField fileChooser;
    private JComboBox charsetCombo;
    private JComboBox separatorCombo;
    private JLabel partitionLabel;
    private JComboBox partitionCombo;
    private JLabel limitLabel;
    private JTextField limitTextField;
    private JLabel sizeLabel;
    private JTextField sizeTextField;
    private JLabel dateFormatLabel;
    private JTextField dateFormatPatternField;
    private JCheckBox includeColumnHeader;
    private JLabel errMsgLabel;
    /**
     * Chooses the file label text and the file checks in validateUserInput: an export creates a
     * missing file, while an import requires the file to exist.
     */
    private boolean isExport;
    private boolean showLimit;
    private boolean showDateFormat;
    /**
     * Start of the generated file name used when an export target is a directory;
     * setFileNamePrefix can change it.
     */
    private String fileNamePrefix = "export_data";

    private JLabel errorLimitLabel;
    private JTextField errorLimitField;

    /**
     * Shorter form with no partition, limit or date-format rows.
     */
    public DataTransferPanel(boolean isExport, String lastDirectory, boolean includeHeader) {
        this(isExport, lastDirectory, null, includeHeader, false, false);
    }

    /**
     * partitionCombo may be null; then no partition row is shown and getPartition returns null.
     * The flags are stored for validation and also passed to initForm for layout.
     */
    public DataTransferPanel(boolean isExport, String lastDirectory,
                             JComboBox partitionCombo, boolean includeHeader,
                             boolean showLimit, boolean showDateFormat) {
        this.fileChooser = StudioUIManager.getInstance().getUI().createTextFieldWithFileChooser(
            StudioBundle.msg("odps.table.io.fileTitle"),
            StudioUI.FileChooserType.SINGLE_FILE);
        this.charsetCombo = new JComboBox<>(new Vector<>(Lists.newArrayList(CHARSET_SET)));
        this.separatorCombo = new JComboBox(ColumnSeparatorEnum.values());
        this.partitionLabel = new JLabel(StudioBundle.msg("odps.table.io.partition"));
        this.limitLabel = new JLabel(StudioBundle.msg("odps.table.io.recordLimit"));
        this.limitTextField = new JTextField(LIMIT, 10);
        this.sizeLabel = new JLabel(StudioBundle.msg("odps.table.io.sizeLimit"));
        this.sizeTextField = new JTextField(MAX_SIZE, 5);
        this.dateFormatLabel = new JLabel(StudioBundle.msg("odps.table.io.dataFormat"));
        this.dateFormatPatternField = new JTextField("yyyy-MM-dd HH:mm:ss");
        this.includeColumnHeader = new JCheckBox(StudioBundle.msg("odps.table.io.includeColumnHeader"));
        this.errMsgLabel = new JLabel("");

        this.errorLimitLabel = new JLabel(StudioBundle.msg("odps.table.io.errorLimit"));
        // Defaults to zero; validation accepts zero but rejects negative or non-numeric text.
        this.errorLimitField = new JTextField("0", 5);
        this.isExport = isExport;
        this.partitionCombo = partitionCombo;
        this.showLimit = showLimit;
        this.showDateFormat = showDateFormat;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The BoxLayout set just above stacks the rows that initForm adds from top to bottom.
        initForm(lastDirectory, includeHeader, showLimit, showDateFormat);
    }

    /**
     * Lays out from its parameters, not the stored flags; the constructor passes the same values.
     * Nothing removes existing rows, so a second call would add a second set.
     */
    public void initForm(
        String lastDirectory, boolean includeHeader,
        boolean showLimit, boolean showDateFormat) {
        JPanel fileLine = new JPanel();
        fileLine.setLayout(new BoxLayout(fileLine, BoxLayout.X_AXIS));
        JLabel fileLabel = new JLabel(
            isExport ? StudioBundle.msg("odps.table.io.outputFile") : StudioBundle.msg(
                "odps.table.io.inputFile"));
        fileLine.add(fileLabel);
        // Prefills the path, so for an export a directory left unchanged here leads to a generated
        // file name.
        this.fileChooser.getTextField().setText(lastDirectory);
        this.fileChooser.getTextField().setColumns(20);
        fileLine.add(this.fileChooser.getComponent());
        add(fileLine);
        add(Box.createVerticalStrut(VerticalStrutSize));

        JPanel charsetLine = new JPanel();
        charsetLine.setLayout(new BoxLayout(charsetLine, BoxLayout.X_AXIS));
        JLabel charsetLabel = new JLabel(StudioBundle.msg("odps.table.io.charset"));
        charsetLine.add(charsetLabel);
        // Editable so a charset missing from the list can be typed; getCharset reads the model's
        // selected item, which can then be the typed string.
        charsetCombo.setEditable(true);
        charsetLine.add(charsetCombo);
        add(charsetLine);

        if (partitionCombo != null) {
            add(Box.createVerticalStrut(VerticalStrutSize));
            JPanel partitionPanel = new JPanel();
            partitionPanel.setLayout(new BoxLayout(partitionPanel, BoxLayout.X_AXIS));
            partitionPanel.add(partitionLabel);
            // Caps the height at the preferred height so BoxLayout stretches the combo only
            // horizontally.
            partitionCombo.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, (int)partitionCombo.getPreferredSize().getHeight()));
            partitionPanel.add(partitionCombo);
            add(partitionPanel);
        }

        add(Box.createVerticalStrut(VerticalStrutSize));
        JPanel separatorPanel = new JPanel();
        separatorPanel.setLayout(new BoxLayout(separatorPanel, BoxLayout.X_AXIS));
        JLabel separatorLabel = new JLabel(StudioBundle.msg("odps.table.io.separator"));
        separatorPanel.add(separatorLabel);
        // A typed separator arrives as a String instead of an enum constant, which getSeparator
        // handles in its one-character branch.
        separatorCombo.setEditable(true);
        // The first ColumnSeparatorEnum constant is the default.
        separatorCombo.setSelectedIndex(0);
        separatorPanel.add(separatorCombo);
        add(separatorPanel);

        if (showLimit) {
            add(Box.createVerticalStrut(VerticalStrutSize));
            JPanel limitPanel = new JPanel();
            limitPanel.setLayout(new BoxLayout(limitPanel, BoxLayout.X_AXIS));
            limitPanel.add(limitLabel);
            limitPanel.add(limitTextField);
            limitPanel.add(Box.createHorizontalStrut(10));
            limitPanel.add(sizeLabel);
            limitPanel.add(sizeTextField);
            add(limitPanel);
        }

        if (showDateFormat) {
            add(Box.createVerticalStrut(VerticalStrutSize));
            JPanel dateFormatPanel = new JPanel();
            dateFormatPanel.setLayout(new BoxLayout(dateFormatPanel, BoxLayout.X_AXIS));
            dateFormatPatternField.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, (int)dateFormatPatternField.getPreferredSize().getHeight()));
            dateFormatPanel.add(dateFormatLabel);
            dateFormatPanel.add(dateFormatPatternField);
            add(dateFormatPanel);
        }

        add(Box.createVerticalStrut(VerticalStrutSize));
        JPanel extraPanel = new JPanel();
        extraPanel.setLayout(new BoxLayout(extraPanel, BoxLayout.X_AXIS));
        includeColumnHeader.setSelected(includeHeader);
        extraPanel.add(includeColumnHeader);
        // The error-limit field shares the showLimit flag with the limit row, and it is validated
        // only under that flag.
        if (showLimit) {
            extraPanel.add(Box.createHorizontalStrut(10));
            extraPanel.add(errorLimitLabel);
            extraPanel.add(errorLimitField);
        }
        add(extraPanel);
        add(Box.createVerticalStrut(VerticalStrutSize));
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(errMsgLabel, BorderLayout.CENTER);
        add(bottomPanel);
        // align all row labels to the widest one
        int maxWidth = Integer.MIN_VALUE;
        // Includes the limit, partition and date-format labels even when their rows are not added,
        // so their widths still count. Example: label widths 60, 80 and 70 all become 80, giving
        // the value fields a common left edge.
        JComponent[] jcomponents = new JComponent[]{
            fileLabel, charsetLabel, separatorLabel,
            limitLabel, partitionLabel, dateFormatLabel};
        for (JComponent component : jcomponents) {
            maxWidth = Math.max(maxWidth, (int)component.getPreferredSize().getWidth());
        }
        for (JComponent component : jcomponents) {
            component.setPreferredSize(
                new Dimension(maxWidth, (int)component.getPreferredSize().getHeight()));
        }
        // Widens the checkbox to the label column plus the limit field's preferred width.
        includeColumnHeader.setPreferredSize(new Dimension(maxWidth + limitTextField.getPreferredSize().width,
            (int)includeColumnHeader.getPreferredSize().getHeight()));
    }

    /**
     * Returns false at the first failing check, with an HTML-wrapped message in errMsgLabel, or
     * returns true with the label cleared. Besides checking, it may create an export file or
     * rewrite the path field.
     */
    public boolean validateUserInput() {
        if (StringUtil.isBlank(getFilePath())) {
            errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.nullFilePath")));
            return false;
        }

        if (StringUtil.isBlank(getCharset())) {
            errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.nullFileCharset")));
            return false;
        }

        // The returned Charset is discarded; only the exception matters. A malformed or unknown
        // name fails here even though it is not blank.
        try {
            Charset.forName(getCharset());
        } catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
            errMsgLabel.setText(
                StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.unSupportCharset", getCharset())));
            return false;
        }

        if (showLimit) {
            String limit = limitTextField.getText();
            if (StringUtil.isBlank(limit)) {
                errMsgLabel.setText(
                    StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.exception.limitNumberFormat")));
                return false;
            }
            // tryParse returns null for non-numeric or overflowing text, and the next test rejects
            // "0" and negatives such as "-5".
            Long limitValue = Longs.tryParse(limit);
            if (null == limitValue || limitValue <= 0) {
                errMsgLabel.setText(
                    StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.exception.limitNumberFormat")));
                return false;
            }

            String maxSize = sizeTextField.getText();
            if (StringUtil.isBlank(maxSize)) {
                errMsgLabel.setText(
                    StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.exception.sizeNumberFormat")));
                return false;
            }
            // Fractional sizes such as "0.5" pass, while zero or negative values fail.
            Double sizeValue = Doubles.tryParse(maxSize);
            if (null == sizeValue || sizeValue <= 0) {
                errMsgLabel.setText(
                    StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.exception.sizeNumberFormat")));
                return false;
            }

            // Unlike the two fields above, this one has no separate blank check: blank text parses
            // to null and is rejected by the same test.
            Long maxTolerateNum = getErrorLimit();
            if (maxTolerateNum == null || maxTolerateNum < 0) {
                errMsgLabel.setText(
                    StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.exception.errorLimitNumber")));
                return false;
            }
        }

        String filePath = getFilePath();
        File file = new File(filePath);
        boolean fileExists = file.exists();
        if (isExport) {
            if (!fileExists) {
                try {
                    // Creates an empty file during validation. It returns false if the file
                    // appeared in the meantime, and throws IOException when the parent directory
                    // is missing.
                    if (!file.createNewFile()) {
                        errMsgLabel.setText(
                            StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.export.fileNotValid",
                                "create data file fail")));
                        return false;
                    }
                } catch (IOException e) {
                    errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.export.fileNotValid",
                        e.getMessage())));
                    return false;
                }
            } else if (file.isDirectory()) {
                // a directory was chosen: export into a generated file inside it
                file = new File(file,
                    fileNamePrefix + "_" + System.currentTimeMillis() + ".txt");
                // Writes the generated path back into the field so getFilePath returns it; the
                // file itself is not created here. Example: directory /tmp/out with prefix
                // export_data gives /tmp/out/export_data_<millis>.txt.
                fileChooser.setText(file.getAbsolutePath());
            }
        } else {
            if (!fileExists) {
                errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.import.fileNotExist")));
                return false;
            }
        }

        // Catches an import source that is a directory; for an export, file was already replaced
        // by a file path inside the chosen directory.
        if (file.isDirectory()) {
            errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.export.fileNotValid",
                "data file is directory")));
            return false;
        }

        // Null when typed text is not exactly one character.
        Character separator = getSeparator();
        if (separator == null) {
            errMsgLabel.setText(StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.io.nullSeparator")));
            return false;
        }

        if (showDateFormat) {
            // Tests the pattern by formatting the current time.
            Date date = new Date();
            String formatPattern = dateFormatPatternField.getText();
            if (StringUtil.isBlank(formatPattern)) {
                errMsgLabel.setText(
                    StringUtil.wrapErrorHtml(StudioBundle.msg("odps.table.import.exception.incorrectDateFormatPattern")));
                return false;
            }
            try {
                // An unknown pattern letter such as "q" makes the constructor throw
                // IllegalArgumentException, which the catch below turns into the pattern message.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatPattern);
                String dateStr = simpleDateFormat.format(date);
                // Catches patterns that format to whitespace only, such as "' '".
                if (StringUtil.isBlank(dateStr)) {
                    errMsgLabel.setText(StringUtil.wrapErrorHtml(
                        StudioBundle.msg("odps.table.import.exception.incorrectDateFormatPattern")));
                    return false;
                }
            } catch (Exception e) {
                errMsgLabel.setText(StringUtil.wrapErrorHtml(
                    StudioBundle.msg("odps.table.import.exception.incorrectDateFormatPattern")));
                return false;
            }
        }

        // Clears a message left by an earlier failed attempt.
        errMsgLabel.setText("");
        return true;
    }

    public String getFilePath() {
        return fileChooser.getText();
    }

    public String getPartition() {
        if (partitionCombo != null) {
            // The cast assumes the combo supplied by the caller holds String items.
            return (String)this.partitionCombo.getSelectedItem();
        }
        return null;
    }

    public String getDateFormat() {
        return this.dateFormatPatternField.getText();
    }

    /**
     * An enum item yields its own character. Typed text must be exactly one character: "|" gives
     * '|', while "||" or "" give null.
     */
    public Character getSeparator() {
        Object item = this.separatorCombo.getSelectedItem();
        if (item instanceof ColumnSeparatorEnum) {
            return ((ColumnSeparatorEnum)item).getSeparator();
        }
        if (item != null) {
            String c = item.toString();
            if (c != null && c.length() == 1) {
                return c.charAt(0);
            }
        }

        return null;
    }

    /**
     * Parses on each call and returns null for blank or non-numeric text; the value is checked by
     * validateUserInput only when showLimit is true.
     */
    public Double getMaxSize() {
        return Doubles.tryParse(sizeTextField.getText());
    }

    public Long getLimit() {
        return Longs.tryParse(limitTextField.getText());
    }

    public Long getErrorLimit() {
        // Null when blank or not a whole number; zero is a valid value.
        return Longs.tryParse(errorLimitField.getText());
    }

    public boolean isIncludeColumnHeader() {
        return includeColumnHeader.isSelected();
    }

    public JPanel getMainPanel() {
        // The form is itself the panel, so it is returned directly.
        return this;
    }

    public String getCharset() {
        // Reads the model rather than a list index, so a typed name is returned as entered; this
        // can be null when nothing is selected.
        return (String)charsetCombo.getModel().getSelectedItem();
    }

    /**
     * Takes effect only if set before validateUserInput generates a name for a directory target.
     */
    public void setFileNamePrefix(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }
}
