/*
 * A Swing form that collects the settings for a project connection: a properties file, a saved
 * access-key account, the access id and key, project name, endpoint, tunnel endpoint, logview host
 * and, in internal environments, a proxy server. The constructor builds the form through initForm.
 * When an existing OdpsProjectAccess is passed, the fields are prefilled and project name and
 * endpoint are locked. Otherwise a file chooser is shown, and each edit of its path reloads the
 * fields from that properties file. getProjectAccess then reads the fields back, validates them,
 * tests the connection and optionally confirms a proxy, writing every failure to errMsgLabel and
 * returning null.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.compiler.compiler.Command;
import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.account.AccountWorker;
import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens for account changes only while the account settings opened by addAccountBtn are running,
 * so the combo can follow accounts added, deleted or updated there.
 */
public class OdpsProjectConfigPanel extends JPanel implements AccountChangeListener {
    /**
     * Shown and listened to only when no existing access is being edited; each text change reloads
     * the fields through updateAccessProperties.
     */
    private StudioUI.TextField propertiesFileChooser =
        StudioUIManager.getInstance().getUI()
                        .createTextFieldWithFileChooser(StudioBundle.msg("projectExplorer.popup.addProject.pathChooser.title"),
                                             StudioUI.FileChooserType.SINGLE_FILE);

    /**
     * Holds only OdpsAkAccount items, because the selection listener casts to that type and to
     * AccessKeyAccess; picking one copies its key pair into the id and key fields.
     */
    private JComboBox accountCombo = new JComboBox();

    private JButton addAccountBtn = new JButton();

    private JTextField projectNameField = new JTextField(25);

    private JTextField accessIdField = new JTextField(25);

    private JTextField accessKeyField = new JTextField(25);

    /**
     * Holds a single String when editing an existing access, otherwise Endpoint items; in the
     * editable case the selected item may also be a typed String, which getProjectAccess handles.
     */
    private JComboBox endPointCombo = new JComboBox();

    /**
     * Toggles the tunnel, logview and, when internal, proxy lines together, switching its icon
     * between show-more and show-fewer.
     */
    private JButton showTunnelButton = new JButton(StudioManager.icons().SHOW_MORE());
    private JTextField tunnelEndPointField = new JTextField(25);
    private JTextField logviewHostField = new JTextField(25);

    /**
     * Laid out only when isInternal, but it is still filled from properties files and read in
     * getProjectAccess either way.
     */
    private JTextField proxyEndPointField = new JTextField(25);

    /**
     * Pixel gap of the horizontal strut placed between each label and its field.
     */
    private static final int WIDTH = 5;

    /**
     * The one place where file, validation, connection and proxy errors are shown; it is cleared
     * on success.
     */
    private JLabel errMsgLabel = new JLabel("");

    private String propFileErrMsg = StudioBundle.msg("projectExplorer.newProject.propFileNotFound");

    private AccountWorker accountWorker;

    /**
     * Read once per panel, so layout and the toggle behaviour stay consistent for this panel's
     * lifetime.
     */
    private boolean isInternal = Environment.isInternal();

    public OdpsProjectConfigPanel(OdpsProjectAccess access, AccountWorker accountWorker) {
        this.accountWorker = accountWorker;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Must run before the size fixing below, because the endpoint combo's preferred width
        // depends on the model that initForm installs.
        initForm(access);

        // align components
        setMinimumAsPrefer(projectNameField);
        // Pinning the minimum to the preferred size stops BoxLayout from shrinking the 25-column
        // fields, so the rows stay aligned.
        setMinimumAsPrefer(accessIdField);
        setMinimumAsPrefer(accessKeyField);
        setMinimumAsPrefer(endPointCombo);
        setMinimumAsPrefer(tunnelEndPointField);
        setMinimumAsPrefer(logviewHostField);
        if (isInternal) {
            setMinimumAsPrefer(proxyEndPointField);
        }
    }

    /**
     * A new Dimension is built from the preferred size, so the minimum does not share the object
     * returned by getPreferredSize.
     */
    private void setMinimumAsPrefer(JComponent component) {
        component.setMinimumSize(new Dimension(component.getPreferredSize()));
    }

    public void initForm(OdpsProjectAccess access) {
        // Add label
        JLabel propertiesFileLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.propertiesFile"));
        propertiesFileLabel.setToolTipText(StudioBundle.msg("projectExplorer.popup.addProject.tooltip.propertiesFile"));
        JLabel accountLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.account"));
        accountLabel.setToolTipText(StudioBundle.msg("projectExplorer.popup.addProject.tooltip.account"));
        JLabel projectNameLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.projectName"));
        JLabel accessIdLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.accessId"));
        JLabel accessKeyLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.accessKey"));
        JLabel endpointLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.endpoint"));
        JLabel tunnelEndPointLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.tunnelEndpoint"));
        JLabel logviewHostLabel = new JLabel(StudioBundle.msg("projectExplorer.popup.addProject.label.logviewHost"));
        JLabel proxyEndPointLabel = new JLabel("Proxy Server:");

        // The proxy label is included even when it is not laid out, so it can still set the common
        // label width.
        JLabel[] jLabelList = {
            propertiesFileLabel,
            accountLabel,
            projectNameLabel,
            accessIdLabel,
            accessKeyLabel,
            endpointLabel,
            tunnelEndPointLabel,
            logviewHostLabel,
            proxyEndPointLabel
        };
        // Every label gets the widest preferred width, e.g. widths 80, 120 and 95 all become 120,
        // so the fields in each row start at the same x.
        int maxWidth = Integer.MIN_VALUE;
        for (JLabel jLabel : jLabelList) {
            maxWidth = Math.max(maxWidth, jLabel.getPreferredSize().width);
        }
        for (JLabel jLabel : jLabelList) {
            jLabel.setPreferredSize(new Dimension(maxWidth, jLabel.getPreferredSize().height));
        }

        // Add using properties file
        JPanel usingFileLine = new JPanel();
        usingFileLine.setLayout(new BoxLayout(usingFileLine, BoxLayout.X_AXIS));
        usingFileLine.add(propertiesFileLabel);
        usingFileLine.add(Box.createHorizontalStrut(WIDTH));
        usingFileLine.add(propertiesFileChooser.getComponent());

        // Add account combo
        JPanel accountLine = new JPanel();
        accountLine.setLayout(new BoxLayout(accountLine, BoxLayout.X_AXIS));
        accountLine.add(accountLabel);
        accountLine.add(Box.createHorizontalStrut(WIDTH));
        accountLine.add(accountCombo);
        accountLine.add(addAccountBtn);

        // Add project line
        JPanel projectLine = new JPanel();
        projectLine.setLayout(new BoxLayout(projectLine, BoxLayout.X_AXIS));
        projectLine.add(projectNameLabel);
        projectLine.add(Box.createHorizontalStrut(WIDTH));
        projectLine.add(projectNameField);

        // Add accessId line
        JPanel accessIdLine = new JPanel();
        accessIdLine.setLayout(new BoxLayout(accessIdLine, BoxLayout.X_AXIS));
        accessIdLine.add(accessIdLabel);
        accessIdLine.add(Box.createHorizontalStrut(WIDTH));
        accessIdLine.add(accessIdField);

        // Add accessKey line
        JPanel accessKeyLine = new JPanel();
        accessKeyLine.setLayout(new BoxLayout(accessKeyLine, BoxLayout.X_AXIS));
        accessKeyLine.add(accessKeyLabel);
        accessKeyLine.add(Box.createHorizontalStrut(WIDTH));
        accessKeyLine.add(accessKeyField);

        // Add endPoint line
        JPanel endpointLine = new JPanel();
        endpointLine.setLayout(new BoxLayout(endpointLine, BoxLayout.X_AXIS));
        endpointLine.add(endpointLabel);
        endpointLine.add(Box.createHorizontalStrut(WIDTH));
        endpointLine.add(endPointCombo);

        // Add button2ShowMore line
        JPanel showTunnleButtonLine = new JPanel();
        showTunnleButtonLine.setLayout(new BoxLayout(showTunnleButtonLine, BoxLayout.X_AXIS));
        showTunnleButtonLine.add(Box.createHorizontalGlue());
        showTunnleButtonLine.add(showTunnelButton);

        // Add tunnelEndPoint line
        JPanel tunnelEndPointLine = new JPanel();
        tunnelEndPointLine.setLayout(new BoxLayout(tunnelEndPointLine, BoxLayout.X_AXIS));
        tunnelEndPointLine.add(tunnelEndPointLabel);
        tunnelEndPointLine.add(Box.createHorizontalStrut(WIDTH));
        tunnelEndPointLine.add(tunnelEndPointField);
        // Hidden until showTunnelButton is pressed.
        tunnelEndPointLine.setVisible(false);

        // Add logview line
        JPanel logviewHostLine = new JPanel();
        logviewHostLine.setLayout(new BoxLayout(logviewHostLine, BoxLayout.X_AXIS));
        logviewHostLine.add(logviewHostLabel);
        logviewHostLine.add(Box.createHorizontalStrut(WIDTH));
        logviewHostLine.add(logviewHostField);
        logviewHostLine.setVisible(false);

        // Created in every case so the toggle lambda can capture it; it is filled and added only
        // in internal environments.
        JPanel proxyEndPointLine = new JPanel();
        if (isInternal) {
            proxyEndPointLine.setLayout(new BoxLayout(proxyEndPointLine, BoxLayout.X_AXIS));
            proxyEndPointLine.add(proxyEndPointLabel);
            proxyEndPointLine.add(Box.createHorizontalStrut(WIDTH));
            proxyEndPointLine.add(proxyEndPointField);
            proxyEndPointLine.setVisible(false);
        }

        // End Line
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(errMsgLabel, BorderLayout.CENTER);

        add(Box.createVerticalStrut(5));
        // A null access means a new project, the only case with the properties-file row.
        if (access == null) {
            initPropertiesFile();
            add(usingFileLine);
            add(Box.createVerticalStrut(5));
        }
        // Fills the combo and wires its listeners before the row is added.
        initAccount();
        add(accountLine);
        add(Box.createVerticalStrut(5));
        add(new JSeparator(SwingConstants.HORIZONTAL));
        add(Box.createVerticalStrut(5));
        add(accessIdLine);
        add(Box.createVerticalStrut(5));
        add(accessKeyLine);
        add(Box.createVerticalStrut(5));
        add(projectLine);
        add(Box.createVerticalStrut(5));
        add(endpointLine);
        add(Box.createVerticalStrut(5));
        add(showTunnleButtonLine);
        add(Box.createVerticalStrut(5));
        add(tunnelEndPointLine);
        add(Box.createVerticalStrut(5));
        add(logviewHostLine);
        add(Box.createVerticalStrut(5));
        if (isInternal) {
            add(proxyEndPointLine);
            add(Box.createVerticalStrut(5));
        }
        add(bottomPanel);

        // The tunnel line's visibility is the single state for all the optional lines; they are
        // always shown or hidden together.
        showTunnelButton.addActionListener(e -> {
            if (tunnelEndPointLine.isVisible()) {
                tunnelEndPointLine.setVisible(false);
                logviewHostLine.setVisible(false);
                if (isInternal) {
                    proxyEndPointLine.setVisible(false);
                }
                showTunnelButton.setIcon(StudioManager.icons().SHOW_MORE());
            } else {
                tunnelEndPointLine.setVisible(true);
                logviewHostLine.setVisible(true);
                if (isInternal) {
                    proxyEndPointLine.setVisible(true);
                }
                showTunnelButton.setIcon(StudioManager.icons().SHOW_FEWER());
            }
        });

        // Editing an existing project: the combo gets one String from getRealEndPoint, and both
        // project name and endpoint are disabled so only credentials and optional hosts can
        // change.
        if (access != null) {
            projectNameField.setText(access.getProjectName());
            projectNameField.setEnabled(false);
            accessIdField.setText(access.getAccessId());
            accessKeyField.setText(access.getAccessKey());
            endPointCombo.setModel(new DefaultComboBoxModel<String>(new String[]{access.getRealEndPoint()}));
            endPointCombo.setEnabled(false);
            tunnelEndPointField.setText(access.getTunnelEndPoint());
            logviewHostField.setText(access.getLogviewHost());
            proxyEndPointField.setText(access.getProxyEndPoint());
        } else {
            // New project: the endpoint can be picked from the preferred list or typed in.
            endPointCombo.setEditable(true);
            endPointCombo.setModel(new DefaultComboBoxModel<Endpoint>(Endpoint.getPreferEndpoint()));
            endPointCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    JLabel result = (JLabel) super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);
                    // Typed entries are Strings and keep the default toString rendering.
                    if (value instanceof Endpoint) {
                        result.setText(((Endpoint)value).getLabelString());
                    }
                    return result;
                }
            });
        }
    }

    private void initAccount() {
        OdpsAccountManager accountManager = OdpsAccountManager.getInstance();

        for (OdpsAccount accountToAdd : accountManager.getAccounts()) {
            // Other account kinds are skipped, since the selection listener casts to
            // OdpsAkAccount.
            if (!(accountToAdd instanceof OdpsAkAccount)) {
                continue;
            }
            accountCombo.addItem(accountToAdd);
        }
        // Index -1 leaves the combo empty, so nothing is copied into the fields until the user
        // picks an account.
        accountCombo.setSelectedIndex(-1);
        accountCombo.addItemListener(itemEvent -> {
            // Only SELECTED events are handled; deselection, as from setSelectedIndex(-1), leaves
            // the fields untouched, and a null selection is guarded.
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                OdpsAkAccount account = (OdpsAkAccount) accountCombo.getSelectedItem();
                if (account != null) {
                    OdpsAccess.AccessKeyAccess access = (OdpsAccess.AccessKeyAccess) account.getAccess();
                    accessIdField.setText(access.getAccessId());
                    accessKeyField.setText(access.getAccessSecret());
                }
            }
        });
        addAccountBtn.setIcon(StudioManager.icons().ACTION_ADD());
        // The panel is subscribed only while openAccountSetting runs, so account changes made
        // through that call reach the combo through the listener methods below, and later changes
        // do not.
        addAccountBtn.addActionListener(event -> {
            accountManager.listeners.add(this);
            accountWorker.openAccountSetting();
            accountManager.listeners.remove(this);
        });
    }

    private void initPropertiesFile() {
        // Every insert, removal or change of the path text, so every keystroke, re-reads the file.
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
    }

    private void updateAccessProperties(String propFileName) {
        // A blank or nonexistent path shows propFileErrMsg and returns, leaving the fields as they
        // were.
        if (StringUtil.isBlank(propFileName) || !Files.exists(Paths.get(propFileName))) {
            errMsgLabel.setText(propFileErrMsg);
            return;
        } else {
            errMsgLabel.setText("");
        }

        try {
            // Clears the account choice, since the key pair about to be loaded comes from the file
            // rather than a saved account.
            accountCombo.setSelectedIndex(-1);

            Properties prop = Command.loadProperties(propFileName);
            // A key absent from the file yields null, and setText(null) empties that field.
            accessIdField.setText((String) prop.get("access_id"));
            accessKeyField.setText((String) prop.get("access_key"));
            endPointCombo.setSelectedItem(new Endpoint((String) prop.get("end_point")));
            projectNameField.setText((String) prop.get("project_name"));
            tunnelEndPointField.setText((String) prop.get("tunnel_endpoint"));
            logviewHostField.setText((String) prop.get("log_view_host"));
            proxyEndPointField.setText((String) prop.get("proxy_server"));
            errMsgLabel.setText("");
        } catch (IOException e) {
            // The IOException message is shown wrapped as HTML error text and also logged; fields
            // already set keep their values.
            errMsgLabel.setText(StringUtil.wrapErrorHtml(e.getMessage()));
            StudioManager.getInstance().getStudioLogger().error(OdpsProjectConfigPanel.class, "updateAccessProperties exception", e);
        }
    }

    /**
     * Builds the access from the fields and runs three gates in order: local validation, a live
     * connection test and the proxy confirmation. The first failure writes errMsgLabel and returns
     * null.
     */
    public OdpsProjectAccess getProjectAccess() {
        OdpsProjectAccess access = new OdpsProjectAccess();
        {
            // The selection may be an Endpoint picked from the list, a String (typed, or set when
            // editing) or null; null leaves the endpoint unset.
            Object endpointObj = endPointCombo.getSelectedItem();
            if (endpointObj instanceof Endpoint) {
                access.setEndPoint(((Endpoint) endpointObj).getValue().trim());
            } else if (endpointObj instanceof String){
                access.setEndPoint(((String) endpointObj).trim());
            }
            access.setProjectName(projectNameField.getText().trim());
            access.setAccessId(accessIdField.getText().trim());
            access.setAccessKey(accessKeyField.getText().trim());
            access.setTunnelEndPoint(tunnelEndPointField.getText().trim());
            // When no logview host is given and the endpoint counts as inter-product, a fixed
            // default host is used instead of the empty field.
            if (StringUtil.isBlank(logviewHostField.getText().trim())
                && Environment.isInterProductEndpoint(access.getEndPoint())) {
                access.setLogviewHost("http://logview.example");
            } else {
                access.setLogviewHost(logviewHostField.getText().trim());
            }
            // A blank proxy becomes null, which also skips the proxy confirmation step below.
            String proxyServer = proxyEndPointField.getText();
            access.setProxyEndPoint(StringUtil.isBlank(proxyServer) ? null : proxyServer);
            access.setAccessSourceType(OdpsProjectAccess.AccessSourceType.CUSTOM_INPUT);
        }
        // A non-blank message from validate means the access is rejected before any network call
        // is made.
        String validMsg = access.validate();
        if (StringUtils.isNotBlank(validMsg)) {
            errMsgLabel.setText(StringUtil.wrapErrorHtml(validMsg));
            return null;
        }

        {
            String connMsg;
            try {
                // A null result means the connection test passed; any Throwable from the test is
                // turned into its message and reported like a failed test.
                connMsg = OdpsUtil.testOdps(access);
            } catch (Throwable t) {
                connMsg = t.getMessage();
            }
            if (connMsg != null) {
                errMsgLabel.setText(StringUtil.wrapErrorHtml(connMsg));
                return null;
            }
        }

        if (StringUtil.isNotBlank(access.getProxyEndPoint())) {
            ProxyReadMePane readMePane = new ProxyReadMePane(access.getProxyEndPoint() + "/readme");
            int exitCode = StudioUIManager.getInstance().getUI().showModelPane(this, readMePane, "Confirm to use Proxy Server");
            // A readme that failed to load rejects the access whatever button the user pressed.
            if (!readMePane.isLoadSuccessed()) {
                errMsgLabel.setText("Can not load proxy server readme info. Please check whether server is available.");
                return null;
            }
            // Any exit code other than 0 counts as declining the proxy: the field is cleared and
            // null returned, so the next attempt runs without a proxy.
            if (exitCode != 0) {
                access.setProxyEndPoint(null);
                proxyEndPointField.setText(null);
                return null;
            }
        }

        errMsgLabel.setText("");
        return access;
    }

    /**
     * The cast works because the no-argument JComboBox constructor installs a
     * DefaultComboBoxModel; non-AK accounts are ignored, as in initAccount.
     */
    @Override
    public void accountAdded(OdpsAccount account) {
        if (account instanceof OdpsAkAccount) {
            ((DefaultComboBoxModel)accountCombo.getModel()).addElement(account);
        }
    }

    @Override
    public void accountDeleted(OdpsAccount account) {
        if (account instanceof OdpsAkAccount) {
            ((DefaultComboBoxModel)accountCombo.getModel()).removeElement(account);
        }
    }

    /**
     * An update is a remove of the old object followed by an append of the new one, so the updated
     * account moves to the end of the list.
     */
    @Override
    public void accountUpdated(OdpsAccount account, OdpsAccount newValue) {
        accountDeleted(account);
        accountAdded(newValue);
    }

    /**
     * The default account does not affect this form, so the change is ignored.
     */
    @Override
    public void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newValue) {

    }
}
