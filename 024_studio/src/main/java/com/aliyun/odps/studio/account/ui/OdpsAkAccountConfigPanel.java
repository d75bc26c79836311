/*
 * Collects an AccessKey ID and secret, either from a chosen properties file or typed in directly,
 * with two grouped radio buttons picking the mode. actionPerformed enables either the file chooser
 * or the two text fields to match the selected mode. Each edit of the path runs
 * updateAccessProperties, which copies access_id and access_key from the file into the fields or
 * shows an error. Any edit of the path or the fields clears a shown error and then tells the
 * optional InputChangedListener. getProjectAccess turns the current field values into an access
 * object, or returns null if either is blank.
 */
package com.aliyun.odps.studio.account.ui;

import com.aliyun.odps.compiler.compiler.Command;
import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OdpsAkAccountConfigPanel extends JPanel implements ActionListener {

    /* Using Accesskey properties file */
    private JRadioButton usingPropertiesFileRadioButton = new JRadioButton("Using properties file");
    /**
     * Built during field initialization through StudioUIManager, before the constructor body runs.
     */
    private StudioUI.TextField propertiesFileChooser =
                StudioUIManager.getInstance().getUI().createTextFieldWithFileChooser(
                    StudioBundle.msg("projectExplorer.popup.addProject.pathChooser.title"),
                    StudioUI.FileChooserType.SINGLE_FILE);

    /* Using Accesskey properties */
    private JRadioButton usingPropertiesRadioButton = new JRadioButton("Using properties");
    private JTextField accessIdField = new JTextField(25);
    private JTextField accessKeyField = new JTextField(25);

    /**
     * Pixel gap between each row's label and its input.
     */
    private static final int WIDTH = 5;

    /**
     * Empty until an error is shown; accessPropertiesChanged acts only when this label holds
     * non-blank text.
     */
    private JLabel errMsgLabel = new JLabel("");

    private  String propFileErrMsg = StudioBundle.msg("projectExplorer.newProject.propFileNotFound");

    /**
     * Null when the one-argument constructor is used; accessPropertiesChanged checks for that
     * before calling it.
     */
    private InputChangedListener listener;

    public OdpsAkAccountConfigPanel(OdpsAccess.AccessKeyAccess access) {
        this(access, null);
    }
    public OdpsAkAccountConfigPanel(OdpsAccess.AccessKeyAccess access, InputChangedListener listener) {
        this.listener = listener;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initForm(access);
        // Runs after initForm, so the minimum equals the 25-column preferred size and BoxLayout
        // cannot squeeze the fields any narrower.
        setMinimumAsPresize(accessIdField);
        setMinimumAsPresize(accessKeyField);
    }

    private void setMinimumAsPresize(JTextField jTextField) {
        jTextField.setMinimumSize(new Dimension(jTextField.getPreferredSize()));
    }

    /**
     * Builds every row, wires the listeners and picks the starting mode; the radio listeners must
     * be attached before the doClick calls at the end so the first mode change reaches
     * actionPerformed.
     */
    public void initForm(OdpsAccess.AccessKeyAccess access) {
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(usingPropertiesFileRadioButton);
        buttonGroup.add(usingPropertiesRadioButton);

        JPanel profileRadioLine = new JPanel();
        profileRadioLine.setLayout(new BoxLayout(profileRadioLine, BoxLayout.X_AXIS));
        profileRadioLine.add(usingPropertiesFileRadioButton);
        profileRadioLine.add(Box.createHorizontalGlue());

        JPanel propertiesRadioLine = new JPanel();
        propertiesRadioLine.setLayout(new BoxLayout(propertiesRadioLine, BoxLayout.X_AXIS));
        propertiesRadioLine.add(usingPropertiesRadioButton);
        propertiesRadioLine.add(Box.createHorizontalGlue());

        JLabel propertiesLabel = new JLabel("Properties File:");
        JLabel accessIdLabel = new JLabel("Access Id:");

        JLabel accessKeyLabel = new JLabel("Access Key:");

        // Widens all three labels to the widest one so the inputs share a left edge; for example,
        // widths 90, 70 and 80 all become 90, and starting at Integer.MIN_VALUE lets the first
        // label set the maximum.
        JLabel[] jLabelList = new JLabel[]{propertiesLabel, accessIdLabel, accessKeyLabel};
        int maxWidth = Integer.MIN_VALUE;
        for (JLabel label : jLabelList) {
            maxWidth = Math.max(maxWidth, label.getPreferredSize().width);
        }
        for (JLabel label : jLabelList) {
            label.setPreferredSize(new Dimension(maxWidth, label.getPreferredSize().height));
        }

        JPanel fileLine = new JPanel();
        fileLine.setLayout(new BoxLayout(fileLine, BoxLayout.X_AXIS));
        fileLine.add(propertiesLabel);
        fileLine.add(Box.createHorizontalStrut(WIDTH));
        fileLine.add(propertiesFileChooser.getComponent());
        // This first path listener only clears a shown error; a second one, added below, reloads
        // the fields from the file.
        propertiesFileChooser.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }
        });

        JPanel accessIdLine = new JPanel();
        accessIdLine.setLayout(new BoxLayout(accessIdLine, BoxLayout.X_AXIS));
        accessIdLine.add(accessIdLabel);
        accessIdLine.add(Box.createHorizontalStrut(WIDTH));
        accessIdLine.add(accessIdField);

        JPanel accessKeyLine = new JPanel();
        accessKeyLine.setLayout(new BoxLayout(accessKeyLine, BoxLayout.X_AXIS));
        accessKeyLine.add(accessKeyLabel);
        accessKeyLine.add(Box.createHorizontalStrut(WIDTH));
        accessKeyLine.add(accessKeyField);

       // Typing in either key field also clears a shown error.
       accessIdField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }
        });
        accessKeyField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                accessPropertiesChanged(e);
            }
        });
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(errMsgLabel, BorderLayout.CENTER);

        add(Box.createVerticalStrut(5));
        add(profileRadioLine);
        add(fileLine);
        add(Box.createVerticalStrut(10));
        add(new JSeparator(SwingConstants.HORIZONTAL));

        add(Box.createVerticalStrut(10));
        add(propertiesRadioLine);
        add(Box.createVerticalStrut(5));
        add(accessIdLine);
        add(Box.createVerticalStrut(5));
        add(accessKeyLine);
        add(Box.createVerticalStrut(5));
        add(Box.createVerticalStrut(5));
        add(bottomPanel);

        usingPropertiesFileRadioButton.addActionListener(this);
        usingPropertiesRadioButton.addActionListener(this);

        // Reloads on every path change, so while a path is still being typed, any path that does
        // not exist yet shows the file-not-found message.
        propertiesFileChooser.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateAccessProperties(propertiesFileChooser.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateAccessProperties(propertiesFileChooser.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateAccessProperties(propertiesFileChooser.getText());
            }
        });

        // With no access given, the panel starts in file mode; doClick fires actionPerformed,
        // which disables the key fields.
        if (access == null) {
            usingPropertiesFileRadioButton.doClick();
        } else {
            // For an existing access, key-field mode is locked by disabling both radio buttons,
            // and then the fields are filled; those setText calls fire the field listeners, which
            // do nothing while no error is shown.
            usingPropertiesRadioButton.doClick();
            usingPropertiesFileRadioButton.setEnabled(false);
            usingPropertiesRadioButton.setEnabled(false);
            accessIdField.setText(access.getAccessId());
            accessKeyField.setText(access.getAccessSecret());
        }
    }

    /**
     * The listener is notified only when an error was actually cleared, so one shown error yields
     * at most one notice rather than one per keystroke.
     */
    private void accessPropertiesChanged(DocumentEvent e) {
        if(StringUtil.isNotBlank(errMsgLabel.getText())) {
            errMsgLabel.setText("");

            if(listener != null) {
                listener.inputChanged(e);
            }
        }
    }
    private void updateAccessProperties(String propFileName) {
        // A blank path, or one that does not exist, sets the file-not-found message and leaves the
        // fields as they were.
        if (StringUtil.isBlank(propFileName) || !Files.exists(Paths.get(propFileName))) {
            errMsgLabel.setText(propFileErrMsg);
            return;
        }
        try {
           // The keys access_id and access_key fill the fields; a missing key gives null, which
           // empties that field, and setting the text fires the field listeners that clear the
           // error.
           Properties prop =  Command.loadProperties(propFileName);
            accessIdField.setText((String) prop.get("access_id"));
            accessKeyField.setText((String) prop.get("access_key"));
        } catch (IOException e) {
            errMsgLabel.setText(StringUtil.wrapErrorHtml(e.getMessage()));
            StudioManager.getInstance().getStudioLogger().error(OdpsAkAccountConfigPanel.class, "updateAccessProperties exception", e);
            return;
        } 
        getProjectAccess();
    }

    /**
     * Returns null when either field is blank; otherwise the values are trimmed, so "  abc "
     * becomes "abc", and passed to OdpsAccess.getAccessByAK.
     */
    public OdpsAccess.AccessKeyAccess getProjectAccess() {
        if(StringUtil.isBlank(accessIdField.getText())|| StringUtil.isBlank(accessKeyField.getText())) {
            return null;
        }
        return OdpsAccess.getAccessByAK(accessIdField.getText().trim(), accessKeyField.getText().trim());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // File mode enables only the chooser, and key mode enables only the two fields; switching
        // into file mode with a path already entered reloads the fields from that file.
        boolean usingPropFile = usingPropertiesFileRadioButton.isSelected();
        propertiesFileChooser.getComponent().setEnabled(usingPropFile);
        accessIdField.setEnabled(!usingPropFile);
        accessKeyField.setEnabled(!usingPropFile);
        if (usingPropFile && StringUtils.isNotBlank(propertiesFileChooser.getText())) {
            updateAccessProperties(propertiesFileChooser.getText());
        }
    }

}
