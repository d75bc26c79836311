/*
 * Builds the job settings page. It has a job list section, with a maximum instance count and two
 * check boxes, and a web engine section where the user picks the CEF engine or the web view and
 * points to the CEF native library. resetPanelFrom fills the controls from StudioSettings and
 * applyPanelTo writes them back, so createUI must run first because it creates nearly every
 * control those two touch. While the listener is attached, each edit of the native path runs
 * validateNativePath. That method asks StudioCefManager for a version and shows either the version
 * or an HTML error, disabling the CEF choice when no version is found. Programmatic text changes
 * are made with the listener detached.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.cef.StudioCefManager;
import com.aliyun.odps.studio.integration.cef.natived.NativeConstants;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.aliyun.odps.studio.util.SystemUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;

public class JobSettingsUI implements SettingsUI, DocumentListener {
    /**
     * HTML message shown in versionCheckPane whenever no native version can be found; it embeds
     * the native download URL from NativeConstants as a link that the pane's hyperlink listener
     * opens.
     */
    private static final String WRONG_MSG_HTML = StudioBundle.msg(
        "settings.page.studioJob.webEngine.chrome.invalid.native.path",
        NativeConstants.CEF_NATIVE_URL);

    private StudioUI.SettingsPanel mainPanel;
    private StudioUI.SectionPanel jobListSettingPanel;
    private JTextField maxCountField;
    private JCheckBox resetFilterCheckbox;
    private JCheckBox cacheInstanceCheckbox;
    private JRadioButton chromeButton;
    private JLabel chromeDescLabel;
    private JRadioButton webViewButton;
    private JLabel pathLabel;
    private StudioUI.TextField nativeLocationPathChooser;
    private JLabel versionLabel;
    /**
     * Created in the constructor rather than in createUI; it shows either the detected native
     * version or WRONG_MSG_HTML, and its text is what applyWebEngine saves as the version.
     */
    private JEditorPane versionCheckPane;

    public JobSettingsUI() {
        versionCheckPane = new JEditorPane();
    }

    /**
     * Assigns the fields that resetPanelFrom and applyPanelTo rely on, so it must be called before
     * either of them.
     */
    @Override
    public JComponent createUI() {
        StudioUI ui = StudioUIManager.getInstance().getUI();

        mainPanel = ui.createSettingsPanel();

        jobListSettingPanel = ui.createSettingsSectionPanel(
            StudioBundle.msg("settings.page.studioJob.jobList.sectionTitle"));
        maxCountField = new JTextField(10);
        resetFilterCheckbox = new JCheckBox(
            StudioBundle.msg("settings.page.studioJob.jobList.resetFilter"));
        cacheInstanceCheckbox = new JCheckBox(
            StudioBundle.msg("settings.page.studioJob.jobList.cacheHistoryInstance"));
        // Each newLine starts a row: the count row pairs a label with the text field, and each
        // check box gets a row of its own.
        jobListSettingPanel.newLine().label(
            StudioBundle.msg("settings.page.studioJob.jobList.maxCount")).uiControl(maxCountField)
            .newLine().uiControl(resetFilterCheckbox)
            .newLine().uiControl(cacheInstanceCheckbox);
        mainPanel.add(jobListSettingPanel);

        StudioUI.SectionPanel webEngineSettingPanel = createWebEngineSettingPanel(ui);
        mainPanel.add(webEngineSettingPanel);

        return mainPanel.getComponent();
    }

    /**
     * Builds the web engine section and registers the path listener last, once every control that
     * validateNativePath touches exists.
     */
    private StudioUI.SectionPanel createWebEngineSettingPanel(StudioUI ui) {
        StudioUI.SectionPanel webEngineSettingPanel = ui.createSettingsSectionPanel(
            StudioBundle.msg("settings.page.studioJob.webEngine.sectionTitle"));

        chromeButton = new JRadioButton(
            StudioBundle.msg("settings.page.studioJob.webEngine.chrome.label"));
        chromeDescLabel = new JLabel(""); // if not support, show the desc
        chromeDescLabel.setVisible(false);
        webViewButton = new JRadioButton(
            StudioBundle.msg("settings.page.studioJob.webEngine.webView.label"));
        // The group makes the two engine choices mutually exclusive, so selecting one clears the
        // other.
        ButtonGroup group = new ButtonGroup();
        group.add(chromeButton);
        group.add(webViewButton);

        versionLabel = new JLabel(
            StudioBundle.msg("settings.page.studioJob.webEngine.chrome.native.version"));
        // The HTML kit lets WRONG_MSG_HTML render its link, while the transparent, borderless,
        // read-only setup makes the pane look like a plain label.
        versionCheckPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        versionCheckPane.setEditable(false);
        versionCheckPane.setOpaque(false);
        versionCheckPane.setBorder(null);
        versionCheckPane.setBackground(new Color(0, 0, 0, 0));
        // Only ACTIVATED (click) events open the link. Where the Desktop API is unsupported a
        // click does nothing, and a bad URI or a browser failure is only logged as an error.
        versionCheckPane.addHyperlinkListener(hyperLinkEvent -> {
            if (hyperLinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    URI clientDownLoadUri = hyperLinkEvent.getURL().toURI();
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(clientDownLoadUri);
                    }
                } catch (URISyntaxException | IOException e1) {
                    StudioManager.getInstance().getStudioLogger()
                        .error(JobSettingsUI.class, "open native download url failed.");
                }
            }
        });

        pathLabel = new JLabel(
            StudioBundle.msg("settings.page.studioJob.webEngine.chrome.native.path.label"));
        nativeLocationPathChooser = ui.createTextFieldWithFileChooser(
            StudioBundle.msg("settings.page.studioJob.webEngine.chrome.native.pathChooser.title"),
            StudioUI.FileChooserType.SINGLE_FILE);

        // Both rows use a horizontal BoxLayout with trailing glue, so their contents stay packed
        // to the left.
        JPanel pathPanel = new JPanel();
        pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.X_AXIS));
        pathPanel.add(pathLabel);
        pathPanel.add(nativeLocationPathChooser.getComponent());
        pathPanel.add(Box.createHorizontalGlue());

        JPanel versionPanel = new JPanel();
        versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.X_AXIS));
        versionPanel.add(versionLabel);
        versionPanel.add(versionCheckPane);
        versionPanel.add(Box.createHorizontalGlue());

        // Must run after both labels exist: it gives versionLabel the width of pathLabel, so the
        // path field and the version pane start at the same horizontal position.
        adjustPanelSize();

        webEngineSettingPanel
            .newLine().uiControl(chromeButton)
            .newLine().uiControl(chromeDescLabel)
            .newLine().uiControl(pathPanel)
            .newLine().uiControl(versionPanel)
            .newLine().uiControl(webViewButton);

        addDocumentListener();

        return webEngineSettingPanel;
    }

    /**
     * Pins pathLabel at its preferred size and gives versionLabel that same size as its preferred,
     * maximum and minimum, so BoxLayout can neither stretch nor shrink either label.
     */
    private void adjustPanelSize() {
        pathLabel.setMaximumSize(new Dimension(pathLabel.getPreferredSize().width, pathLabel.getPreferredSize().height));
        pathLabel.setMinimumSize(new Dimension(pathLabel.getPreferredSize().width, pathLabel.getPreferredSize().height));

        versionLabel.setPreferredSize(new Dimension(pathLabel.getPreferredSize().width, pathLabel.getPreferredSize().height));
        versionLabel.setMaximumSize(new Dimension(pathLabel.getPreferredSize().width, pathLabel.getPreferredSize().height));
        versionLabel.setMinimumSize(new Dimension(pathLabel.getPreferredSize().width, pathLabel.getPreferredSize().height));
    }

    /**
     * Fills the engine controls in one of three cases: CEF unsupported on this system, a stored
     * path whose version lookup is blank, or a path with a version. Only the last case honours the
     * stored engine type; the other two force the web view choice.
     */
    @Override
    public void resetPanelFrom(StudioSettings s) {
        maxCountField.setText(String.valueOf(s.jobExplorerSettings.maxInstances));
        resetFilterCheckbox.setSelected(s.jobExplorerSettings.resetFilter);
        cacheInstanceCheckbox.setSelected(s.jobExplorerSettings.cacheHistoryInstance);

        if (!SystemUtils.isCefSupported()) {
            displayCefNotSupport();
        } else {
            // A blank result from getVersion is the only sign that the stored path is unusable;
            // for example, an empty nativePath leads into the first branch below.
            String version = StudioCefManager.getInstance().getVersion(s.webEngineSettings.nativePath);
            if (StringUtil.isBlank(version)) { // if invalid path, not found version
                chromeButton.setEnabled(false);
                pathLabel.setVisible(true);
                nativeLocationPathChooser.getComponent().setVisible(true);

                // Detaching the listener keeps setText from firing validateNativePath, which would
                // otherwise look up the version again for the value just loaded.
                removeDocumentListener();
                nativeLocationPathChooser.setText(s.webEngineSettings.nativePath);
                addDocumentListener();

                versionLabel.setVisible(true);
                versionCheckPane.setVisible(true);
                versionCheckPane.setText(WRONG_MSG_HTML);

                webViewButton.setSelected(true);
            } else {
                chromeButton.setEnabled(true);
                pathLabel.setVisible(true);
                nativeLocationPathChooser.getComponent().setVisible(true);
                versionLabel.setVisible(true);
                versionCheckPane.setVisible(true);

                // Here the version text is also written while detached, so the pane shows the
                // version already looked up without a second lookup.
                removeDocumentListener();
                nativeLocationPathChooser.setText(s.webEngineSettings.nativePath);
                versionCheckPane.setText(version);
                addDocumentListener();

                if (s.webEngineSettings.engineType == WebEngineSettings.EngineType.CHROME) {
                    chromeButton.setSelected(true);
                    webViewButton.setSelected(false);
                } else {
                    chromeButton.setSelected(false);
                    webViewButton.setSelected(true);
                }
            }
        }
    }

    /**
     * Hides the native path and version rows and shows a disabled explanatory label instead, then
     * forces the web view choice because the CEF engine cannot run here.
     */
    private void displayCefNotSupport() {
        chromeDescLabel.setText(StudioBundle.msg("settings.page.studioJob.webEngine.chrome.invalid.desc"));
        chromeDescLabel.setVisible(true);
        chromeDescLabel.setEnabled(false);
        chromeButton.setEnabled(false);
        pathLabel.setVisible(false);
        nativeLocationPathChooser.getComponent().setVisible(false);
        versionLabel.setVisible(false);
        versionCheckPane.setVisible(false);

        chromeButton.setSelected(false);
        webViewButton.setSelected(true);
    }

    /**
     * Text that does not parse as an int, such as "" or "abc", lands in the catch and stores 1000;
     * parsable text such as "250" is stored unchanged.
     */
    @Override
    public void applyPanelTo(StudioSettings s) {
        try {
            Integer maxCount = Integer.parseInt(maxCountField.getText());
            if (null != maxCount) {
                s.jobExplorerSettings.maxInstances = maxCount;
            } else {
                s.jobExplorerSettings.maxInstances = 1000;
            }
        } catch (Exception e) {
            s.jobExplorerSettings.maxInstances = 1000;
        }
        s.jobExplorerSettings.resetFilter = resetFilterCheckbox.isSelected();
        s.jobExplorerSettings.cacheHistoryInstance = cacheInstanceCheckbox.isSelected();

        applyWebEngine(s.webEngineSettings);
    }

    /**
     * Copies the path and the pane text into the settings, then compares the new pane text with
     * the previously saved version, ignoring case, to decide whether the CEF engine needs a
     * restart.
     */
    private void applyWebEngine(WebEngineSettings webEngineSettings) {

        webEngineSettings.nativePath = nativeLocationPathChooser.getText();

        // The old version is read before it is overwritten because it is the only reference for
        // detecting a change.
        String previousVersion = webEngineSettings.version;
        webEngineSettings.version = versionCheckPane.getText();
        if (chromeButton.isSelected()) {
            webEngineSettings.engineType = WebEngineSettings.EngineType.CHROME;

            // A restart prompt appears when CEF is chosen and either the engine is not ready or
            // the version text changed; only a change also flags the native path update. For
            // example, previous "1.0", pane "1.0" and a ready engine show nothing.
            if (!StudioCefManager.getInstance().isCefReady() || !versionCheckPane.getText().equalsIgnoreCase(previousVersion)) {

                if (!versionCheckPane.getText().equalsIgnoreCase(previousVersion)) {
                    StudioCefManager.getInstance().setNativePathUpdate(true);
                }

                StudioUIManager.getInstance().getUI().showRestartMessage(
                    StudioBundle.msg("settings.page.studioJob.webEngine.restart.title"),
                    StudioBundle.msg("settings.page.studioJob.webEngine.restart.message")
                );
            }

        } else if (webViewButton.isSelected()) {
            // Reached only when web view is selected; if neither button is selected, engineType
            // keeps its earlier value.
            webEngineSettings.engineType = WebEngineSettings.EngineType.WEBVIEW;
        }
    }

    /**
     * Registering this object on the field's document routes every insert, removal and attribute
     * change to validateNativePath.
     */
    private void addDocumentListener() {
        nativeLocationPathChooser.getTextField().getDocument().addDocumentListener(this);
    }

    private void removeDocumentListener() {
        nativeLocationPathChooser.getTextField().getDocument().removeDocumentListener(this);
    }

    /**
     * All three document callbacks validate in the same way, so typing, deleting or replacing text
     * each refresh the version.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        validateNativePath();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        validateNativePath();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        validateNativePath();
    }

    /**
     * Runs on every edit. A blank path, or one with no detectable version, disables the CEF choice
     * and switches to web view. A found version re-enables the choice but does not reselect it.
     */
    private void validateNativePath() {
        String nativePath = nativeLocationPathChooser.getText();

        if (StringUtil.isBlank(nativePath)) {
            versionCheckPane.setText(WRONG_MSG_HTML);
            chromeButton.setEnabled(false);
            webViewButton.setSelected(true);
            return;
        }

        // Called for each document change, so typing a path character by character performs one
        // lookup per change.
        String version = StudioCefManager.getInstance().getVersion(nativePath);

        if (StringUtil.isBlank(version)) {
            chromeButton.setEnabled(false);
            webViewButton.setSelected(true);
            versionCheckPane.setText(WRONG_MSG_HTML);
        } else {
            chromeButton.setEnabled(true);
            versionCheckPane.setText(version);
        }
    }
}
