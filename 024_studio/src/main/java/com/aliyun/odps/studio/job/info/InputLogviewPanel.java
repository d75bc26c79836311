/*
 * Swing panel where the user picks a job logview either by pasting a logview URL or by choosing a
 * local logview file, then turns that choice into a ProjectInstance. The constructor stacks the
 * rows top to bottom, and selecting a radio button runs actionPerformed to enable the controls of
 * that mode. Document listeners re-check the input on every edit and keep logviewUrl and
 * formatWarnLabel current. getUserInput reads that shared state, writes any failure to
 * formatWarnLabel and returns null. The proxy controls exist only when showProxy is true, so code
 * that touches them checks for null first.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.job.odps.AbstractOfflineInstanceEx;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InputLogviewPanel extends JPanel implements ActionListener {
    private JLabel warnLabel = new JLabel(StudioBundle.msg("jobExplorerView.openLogview.label.warn.message"));
    /**
     * Placeholder shown in the URL text area; the focus listener clears it only while the area
     * still holds exactly this text.
     */
    private final String TEXT_HINTS = StudioBundle.msg("jobExplorerView.openLogview.label.placeHolder");
    private JRadioButton uselogviewUrl = new JRadioButton(StudioBundle.msg("jobExplorerView.openLogview.choose.logviewUrl.label"));
    private JRadioButton useLogviewFile = new JRadioButton(StudioBundle.msg("jobExplorerView.openLogview.choose.logviewFile.label"));
    private JTextArea textArea = new JTextArea(TEXT_HINTS);
    private JLabel fileLabel = new JLabel(StudioBundle.msg("jobExplorerView.openLogview.logvieFile.path.label"));
    private StudioUI.StudioTextFieldWithHistory fileChooser = StudioUIManager.getInstance().getUI().createTextFieldWithHistoryAndFileChooser(StudioBundle.msg("odps.table.io.fileTitle"), StudioUI.FileChooserType.SINGLE_FILE);
    private JLabel formatWarnLabel = new JLabel("");
    /**
     * Last URL that parsed without error, replaced on each non-blank edit and set to null when
     * parsing fails; getUserInput refuses URL mode while it is null.
     */
    private LogviewUrl logviewUrl = null;
    private boolean showProxy;
    /**
     * Created only by initProxy, so this and proxyEndPointField stay null when showProxy is false.
     */
    private JCheckBox showProxyCheck;
    private JTextField proxyEndPointField;
    /**
     * Mirrors the proxy checkbox and is passed to OdpsUtil.genStudioOdpsProject; only
     * changeProxyCheckbox sets it.
     */
    private boolean enableProxy = false;

    public InputLogviewPanel(String url, String filePath, boolean showProxy) {
        this.showProxy = showProxy;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel warnLine = new JPanel();
        warnLine.setLayout(new BoxLayout(warnLine, BoxLayout.X_AXIS));
        this.warnLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        warnLine.add(warnLabel);
        warnLine.add(Box.createHorizontalGlue());
        add(warnLine);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(uselogviewUrl);
        buttonGroup.add(useLogviewFile);
        // initLogviewUrl registers this panel as the radio listener before it calls doClick, so
        // the URL-mode enable state is applied at once; the file rows are added afterwards, below
        // it.
        initLogviewUrl(url);
        initLogviewFile(filePath);

        // File mode is chosen only when no URL was given but a path was; otherwise the URL radio
        // selected in initLogviewUrl stays selected.
        if (url == null && filePath != null) {
            useLogviewFile.doClick();
        }
        if (showProxy) {
            initProxy();
        }

        JPanel suggestLine = new JPanel();
        suggestLine.setLayout(new BoxLayout(suggestLine, BoxLayout.X_AXIS));
        suggestLine.add(formatWarnLabel);
        suggestLine.add(Box.createHorizontalGlue());
        add(suggestLine);
        // Listeners are attached last, so text set during construction runs no validation and the
        // clipboard notice from initLogviewUrl is not overwritten.
        initListener();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean isSelectUrl = uselogviewUrl.isSelected();

        this.textArea.setEnabled(isSelectUrl);

        this.fileLabel.setEnabled(!isSelectUrl);
        this.fileChooser.getComponent().setEnabled(!isSelectUrl);
        formatWarnLabel.setText("");
        if (showProxyCheck != null) {
            showProxyCheck.setEnabled(isSelectUrl);
            if (!isSelectUrl) {
                showProxyCheck.setSelected(false);
                changeProxyCheckbox();
            }
        }


    }

    /**
     * Returns null, with a message shown, on any failure. In URL mode an expired URL falls back to
     * a locally saved instance found by project and instance id, and a live URL loads the instance
     * through the SDK. In file mode the file is loaded offline.
     */
    public ProjectInstance getUserInput() {
        StudioOdpsProject odpsProject;
        InstanceEx instanceEx;
        try {
            if (isUseLogviewUrl()) {
                if (this.logviewUrl == null) {
                    setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.url"));
                    return null;
                }
                // The project is built before the expiry check because both branches return it in
                // the result.
                odpsProject = OdpsUtil.genStudioOdpsProject(this.logviewUrl, enableProxy, getProxyEndPoint(), showProxy);
                if (OdpsUtil.isLogviewUrlExpire(this.logviewUrl)) {
                    String localInstancePath = OdpsUtil.getLocalInstancePath(this.logviewUrl.project, this.logviewUrl.instanceId);
                    // A blank or null local path means no saved copy exists, so an expired URL
                    // cannot be opened.
                    if (!StringUtil.isNotBlank(localInstancePath)) {
                        setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.expire"));
                        return null;
                    }
                    instanceEx = AbstractOfflineInstanceEx.OfflineLogviewFactory.createOfflineLogview(localInstancePath);
                } else {
                    Odps tokenOdps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                    Instance instance = tokenOdps.instances().get(this.logviewUrl.project, this.logviewUrl.instanceId);
                    instanceEx = new SdkInstance(instance, this.logviewUrl.url.toExternalForm());
                }
            } else {
                String filePath = getFilePath();

                if (StringUtil.isBlank(filePath)) {
                    setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.emptyPath"));
                    return null;
                }

                if (!new File(filePath).exists()) {
                    setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.invalidPath", filePath));
                    return null;
                }
                instanceEx = AbstractOfflineInstanceEx.OfflineLogviewFactory.createOfflineLogview(filePath);
                // The file gives no project directly, so one is derived from the logview URL that
                // the loaded offline instance generates.
                odpsProject = OdpsUtil.genStudioOdpsProject(new LogviewUrl(instanceEx.genLogViewUrl()), enableProxy, getProxyEndPoint(), showProxy);

                // Reached only after the file loaded, so only files that opened are added to the
                // recent list.
                OdpsUtil.addRecentOpenedLogviewFile(filePath);
            }
        } catch (Throwable t) {
            // A file that threw while loading is removed from the recent list so it is not offered
            // again.
            if (!isUseLogviewUrl()) {
                OdpsUtil.removeRecentOpenedLogviewFile(getFilePath());
            }
            StudioManager.getInstance().getStudioLogger().warn(InputLogviewPanel.class, "get logview failed", t);
            setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.error", t.getMessage()));
            return null;
        }

        return new ProjectInstance(odpsProject, instanceEx);
    }


    /**
     * Returns the path in file mode, the URL regenerated from the parsed LogviewUrl in URL mode,
     * or null when no URL has parsed yet.
     */
    public String getUrlOrFile() {
        if (!isUseLogviewUrl()) {
            return getFilePath();
        } else if (this.logviewUrl != null) {
            return this.logviewUrl.generateUrl();
        }
        return null;
    }

    private String getFilePath() {
        return fileChooser.getText();
    }

    private boolean isUseLogviewUrl() {
        return uselogviewUrl.isSelected();
    }

    private void setErrorMsg(String msg) {
        formatWarnLabel.setText(StudioBundle.msg("jobExplorerView.openLogview.label.error.msg", msg));
    }

    private String getProxyEndPoint() {
        // Null when the proxy controls were never created; after the box is unchecked it is the
        // empty string.
        return null == proxyEndPointField ? null : proxyEndPointField.getText();
    }

    private void initLogviewUrl(String clipboardUrl) {
        uselogviewUrl.addActionListener(this);

        JPanel useUrlPanel = new JPanel();
        useUrlPanel.setLayout(new BoxLayout(useUrlPanel, BoxLayout.X_AXIS));
        useUrlPanel.add(uselogviewUrl);
        useUrlPanel.add(Box.createHorizontalGlue());
        add(useUrlPanel);

        this.textArea.setLineWrap(true);
        this.textArea.setWrapStyleWord(false);
        // Fixes the height at 125 pixels while keeping the preferred width.
        this.textArea.setPreferredSize(new Dimension(textArea.getPreferredSize().width, 125));
        JPanel urlPanel = new JPanel();
        urlPanel.setLayout(new BoxLayout(urlPanel, BoxLayout.X_AXIS));
        urlPanel.add(this.textArea);
        add(urlPanel);


        // If the given text is not a logview URL, parseLogview yields null and the placeholder
        // text stays.
        logviewUrl = OdpsUtil.parseLogview(clipboardUrl);
        if (logviewUrl != null) {
            this.textArea.setText(clipboardUrl);
            this.formatWarnLabel.setText(StudioBundle.msg("logview.copyFromClipBoard"));
        }

        // doClick both selects the radio and fires actionPerformed, so the panel starts in URL
        // mode with the file controls disabled.
        this.uselogviewUrl.doClick();
    }

    private void initLogviewFile(String filePath) {
        this.useLogviewFile.addActionListener(this);

        JPanel useFilePanel = new JPanel();
        useFilePanel.setLayout(new BoxLayout(useFilePanel, BoxLayout.X_AXIS));
        useFilePanel.add(this.useLogviewFile);
        useFilePanel.add(Box.createHorizontalGlue());
        add(useFilePanel);

        this.fileChooser.getTextField().setColumns(50);
        // Caps the maximum height at the preferred height so the vertical BoxLayout does not
        // stretch the file row.
        this.fileChooser.getComponent().setMaximumSize(new Dimension(fileChooser.getComponent().getMaximumSize().width, fileChooser.getComponent().getPreferredSize().height));
        JPanel fileChoosePanel = new JPanel();
        fileChoosePanel.setLayout(new BoxLayout(fileChoosePanel, BoxLayout.X_AXIS));
        fileChoosePanel.add(this.fileLabel);
        fileChoosePanel.add(Box.createHorizontalStrut(5));
        fileChoosePanel.add(fileChooser.getComponent());

        // With no path, the field shows the configured job directory and gets no history; the
        // recent-file history is loaded only when a path is passed in.
        if (filePath == null) {
            fileChooser.getTextField().setText(StudioSettingsManager.getInstance().getStudioSettings().generalSettings.jobPathDirector);
        } else {
            fileChooser.setHistory(StudioSettingsManager.getInstance().getStudioSettings().generalSettings.recentlyOpenedLogviewFile);
            fileChooser.getTextField().setText(filePath);
        }
        add(fileChoosePanel);
        add(Box.createVerticalStrut(5));
    }

    private void initProxy() {
        this.showProxyCheck = new JCheckBox("Use proxy server");
        // Toggling the box flips the endpoint field and enableProxy through changeProxyCheckbox.
        showProxyCheck.addActionListener(e -> changeProxyCheckbox());
        JPanel proxyCheckBoxPane = new JPanel();
        proxyCheckBoxPane.setLayout(new BoxLayout(proxyCheckBoxPane, BoxLayout.X_AXIS));
        proxyCheckBoxPane.add(showProxyCheck);
        proxyCheckBoxPane.add(Box.createHorizontalGlue());
        add(proxyCheckBoxPane);
        proxyEndPointField = new JTextField();
        proxyEndPointField.setColumns(50);
        proxyEndPointField.setMaximumSize(proxyEndPointField.getPreferredSize());
        proxyEndPointField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts disabled; it is enabled only while the proxy box is checked.
        proxyEndPointField.setEnabled(false);
        JLabel proxyEndPointLabel = new JLabel("Proxy:");

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(proxyEndPointLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(proxyEndPointField);
        panel.add(Box.createHorizontalGlue());
        add(panel);
        add(Box.createVerticalStrut(5));
    }

    /**
     * Checking the box enables the field and fills in Environment.ANT_PROXY_SERVICE only if the
     * field is blank, keeping text the user typed. Unchecking it disables the field and clears it,
     * so no stale endpoint is read later.
     */
    private void changeProxyCheckbox() {
        if (showProxyCheck.isSelected()) {
            proxyEndPointField.setEnabled(true);
            String oldUrl = proxyEndPointField.getText();
            if (StringUtil.isBlank(oldUrl)) {
                proxyEndPointField.setText(Environment.ANT_PROXY_SERVICE);
            }
            enableProxy = true;
        } else {
            proxyEndPointField.setEnabled(false);
            proxyEndPointField.setText("");
            enableProxy = false;
        }
    }

    private void initListener() {
        // Every edit of the file field checks the path again and updates the message.
        this.fileChooser.getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                check();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                check();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                check();
            }

            // Shows the empty-path or missing-file message, or clears the message once the path
            // exists on disk.
            private void check() {
                String text = fileChooser.getText();
                if (StringUtil.isBlank(text)) {
                    setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.emptyPath"));
                    return;
                }

                if (!new File(text).exists()) {
                    setErrorMsg(StudioBundle.msg("jobExplorerView.info.openLogview.invalidPath", text));
                    return;
                }

                formatWarnLabel.setText("");
            }
        });

        // Every edit of the URL area parses it again through warn.
        this.textArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                warn();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                warn();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                warn();
            }

            public void warn() {
                String text = textArea.getText().trim().replaceAll("\\s", "");
                // Blank text leaves both logviewUrl and the message as they were.
                if (StringUtil.isBlank(text)) {
                    return;
                }
                try {
                    // The LogviewUrl constructor throws IOException on malformed input; that
                    // exception's message is shown and the stored URL is reset.
                    logviewUrl = new LogviewUrl(text);
                    formatWarnLabel.setText("");
                } catch (IOException e) {
                    formatWarnLabel.setText(StudioBundle.msg("jobExplorerView.openLogview.label.error.format", e.getMessage()));
                    logviewUrl = null;
                }
            }
        });

        this.textArea.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Clearing the placeholder fires removeUpdate, and warn returns early on the
                // now-blank text.
                if (textArea.getText().equals(TEXT_HINTS)) {
                    textArea.setText("");
                }
            }

            @Override
            public void focusLost(FocusEvent e) {

            }
        });
    }
}
