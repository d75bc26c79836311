/*
 * Builds the SDK settings page for the command-line client: a path field with history and a folder
 * chooser, and an HTML pane showing the detected client version or an error with a download link.
 * Each edit of the path runs validateOdpsCmdPath, which converts the text through TerminalUtils
 * and shows the detected version. resetPanelFrom and applyPanelTo move the path and version
 * between the panel and the default command-line entry in SdkSettings. getSdkVersion reads the
 * version back from the pane's plain text. createUI must run before addComponent, and until it has
 * run resetPanelFrom and applyPanelTo leave the panel and entries untouched.
 */
package com.aliyun.odps.studio.option.ui;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.terminal.TerminalConstants;
import com.aliyun.odps.studio.integration.terminal.TerminalUtils;
import com.aliyun.odps.studio.option.SdkSettings;
import com.aliyun.odps.studio.option.StudioSettings;

import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;

public class SdkSettingsUI implements SettingsUI, DocumentListener {
    public static final String CONSOLE_DOWNLOAD_URL = "https://help.aliyun.com/document_detail/27804.html";

    /**
     * getSdkVersion treats pane text equal to WRONG_MSG_PLAIN as no version, so that string must
     * match the text this HTML message leaves in the document.
     */
    private static final String WRONG_MSG_HTML = StudioBundle.msg(
        "settings.page.studioSdk.wrongcmd", CONSOLE_DOWNLOAD_URL);
    private static final String WRONG_MSG_PLAIN = StudioBundle.msg(
        "settings.page.studioSdk.wrongcmd.origin");

    private StudioUI.SettingsPanel _mainPanel;
    private StudioUI.SectionPanel _cltPanel;
    private StudioUI.StudioTextFieldWithHistory _cltLocationWithPathChooser;
    private JEditorPane _versionWithHyperLink;

    public SdkSettingsUI() {
        _versionWithHyperLink = new JEditorPane();
    }

    @Override
    public JComponent createUI() {
        StudioUI ui = StudioUIManager.getInstance().getUI();
        _mainPanel = ui.createSettingsPanel();

        // Render the version as HTML so the download link can be opened in the browser
        _versionWithHyperLink.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        _versionWithHyperLink.setEditable(false);
        _versionWithHyperLink.setOpaque(false);
        _versionWithHyperLink.setBorder(null);
        _versionWithHyperLink.setBackground(new Color(0, 0, 0, 0));
        // Only a click opens the link; a bad URI or browser failure is logged as a warning and
        // nothing else changes.
        _versionWithHyperLink.addHyperlinkListener(hyperLinkEvent -> {
            if (hyperLinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    URI clientDownLoadUri = hyperLinkEvent.getURL().toURI();
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(clientDownLoadUri);
                    }
                } catch (URISyntaxException | IOException e1) {
                    StudioManager.getInstance().getStudioLogger()
                                 .warn(SdkSettingsUI.class, "open console download url failed.");
                }
            }
        });

        _cltPanel = ui.createSettingsSectionPanel(
            StudioBundle.msg("settings.page.studioSdk.odpscmd.sectionTitle"));
        _cltLocationWithPathChooser = ui.createTextFieldWithHistoryAndFileChooser(
            StudioBundle.msg("settings.page.studioSdk.odpscmd.pathChooser.title"),
            StudioUI.FileChooserType.SINGLE_FOLDER);
        // Only the bundled console is offered in the history
        _cltLocationWithPathChooser.setHistory(Collections.singletonList("Bundled MaxCompute Console"));

        // Attached before any text is set; resetPanelFrom detaches it around its own setText.
        addDocumentListener();

        _cltPanel
            .newLine().label(
                StudioBundle.msg("settings.page.studioSdk.odpscmd.installedPath"))
            .uiControl(_cltLocationWithPathChooser)
            .newLine().label(
                StudioBundle.msg("settings.page.studioSdk.odpscmd.version"))
            .uiControl(_versionWithHyperLink);

        _mainPanel.add(_cltPanel);
        return _mainPanel.getComponent();
    }

    private void addDocumentListener() {
        _cltLocationWithPathChooser.getTextField().getDocument().addDocumentListener(this);
    }

    private void removeDocumentListener() {
        _cltLocationWithPathChooser.getTextField().getDocument().removeDocumentListener(this);
    }

    /**
     * Does nothing when there is no default command-line entry or createUI has not run. The stored
     * location passes through TerminalUtils.toBundledName before it is shown, and a blank stored
     * version shows the error message.
     */
    @Override
    public void resetPanelFrom(@NotNull StudioSettings s) {
        s.sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD)
                     .ifPresent(sdkInfo -> {
                         if (_cltPanel != null) {
                             // Detaching means loading settings shows the stored version instead
                             // of running version detection on the path being set.
                             removeDocumentListener();
                             _cltLocationWithPathChooser.setTextAndAddToHistory(
                                 TerminalUtils.toBundledName(sdkInfo.installedLocation));
                             if (StringUtil.isBlank(sdkInfo.version)) {
                                 _versionWithHyperLink.setText(WRONG_MSG_HTML);
                             } else {
                                 _versionWithHyperLink.setText(sdkInfo.version);
                             }
                             addDocumentListener();
                         }
                     });
    }

    /**
     * Adds a default command-line entry first when none exists, so the second lookup has an entry
     * to fill.
     */
    @Override
    public void applyPanelTo(@NotNull StudioSettings s) {
        if (!s.sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD).isPresent()) {
            SdkSettings.SdkInfo sdkInfo = new SdkSettings.SdkInfo();
            sdkInfo.sdkType = SdkSettings.SdkInfo.SdkType.ODPS_CMD;
            sdkInfo.isDefault = true;
            s.sdkSettings.allSdks.add(sdkInfo);
        }

        s.sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD)
            .ifPresent(sdkInfo -> {
                if (_cltPanel != null) {
                    // toBundledConsolePath maps the shown text back to a console path; a blank
                    // result falls back to the bundled console, whose version is detected directly
                    // rather than read from the pane.
                    sdkInfo.installedLocation = TerminalUtils.toBundledConsolePath(_cltLocationWithPathChooser.getText());
                    if (StringUtil.isBlank(sdkInfo.installedLocation)) {
                        sdkInfo.installedLocation = TerminalConstants.bundledConsolePath;
                        sdkInfo.version = TerminalUtils.detectCltVersion(TerminalConstants.bundledConsolePath);
                    } else {
                        sdkInfo.version = getSdkVersion();
                    }
                }
            });
    }

    /**
     * Valid means the pane holds some text other than the error message.
     */
    public boolean isValid() {
        return StringUtil.isNotBlank(getSdkVersion());
    }

    /**
     * Reads the document text rather than getText, which on an HTML pane returns markup; newlines
     * are stripped first so the comparison with WRONG_MSG_PLAIN is made on a single line.
     */
    public String getSdkVersion() {
        try {
            String parseVersion;
            parseVersion = _versionWithHyperLink.getDocument().getText(0, _versionWithHyperLink.getDocument().getLength())
                                     .replaceAll("\n", "");
            if (parseVersion.equals(WRONG_MSG_PLAIN)) {
                parseVersion = "";
            }
            return parseVersion;
        } catch (BadLocationException e) {
            StudioManager.getInstance().getStudioLogger()
                         .warn(SdkSettingsUI.class, "valid console version failed.");
            return "";
        }
    }

    /**
     * Appends a caller-supplied component on a new row with an empty label, so it lines up with
     * the other controls; _cltPanel must already exist.
     */
    public void addComponent(JComponent component) {
        _cltPanel.newLine();
        _cltPanel.label("");
        _cltPanel.uiControl(component);
    }

    /* implements DocumentListener */

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Every kind of document change revalidates the path in the same way.
        validateOdpsCmdPath();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        validateOdpsCmdPath();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        validateOdpsCmdPath();
    }

    /* private begin */

    private void validateOdpsCmdPath() {
        // A blank converted path or a null detection result shows the error message; otherwise the
        // detected text is shown as the version.
        String cmdPath = TerminalUtils.toBundledConsolePath(_cltLocationWithPathChooser.getText());
        if (StringUtil.isBlank(cmdPath)) {
            _versionWithHyperLink.setText(WRONG_MSG_HTML);
        } else {
            String detectedVersion = TerminalUtils.detectCltVersion(cmdPath);
            if (detectedVersion != null) {
                _versionWithHyperLink.setText(detectedVersion);
            } else {
                _versionWithHyperLink.setText(WRONG_MSG_HTML);
            }
        }
    }

    /* private end */
}
