/*
 * Lays out the add-or-edit account form top to bottom: a disabled field with the provider's name,
 * an account-name field, a titled panel holding the input UI the provider builds, and a red error
 * label. Callers read the name and provider panel through the getters and report failures with
 * showErrorMessage. The next edit clears the error, whether it is made in the name field or in the
 * provider panel, which gets this panel as its InputChangedListener. When an existing account is
 * passed, its name is shown and locked.
 */
package com.aliyun.odps.studio.account.ui;

import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAccountProvider;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddAccountPanel extends JPanel implements InputChangedListener{
    private JPanel accountInputPanel;
    private JPanel stackPanel;
    private CardLayout cardLayout;
    private JTextField accountName;
    private JLabel errorLabel;

    public AddAccountPanel(OdpsAccount editAccount, OdpsAccountProvider provider) {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        JLabel typeLabel = new JLabel(StudioBundle.msg(
                "settings.page.studioAccounts.addAccountDlg.accountType"));
        JLabel nameLabel = new JLabel(StudioBundle.msg(
                "settings.page.studioAccounts.addAccountDlg.accountName"));
        // The type label borrows the name label's size so both labels share a width and the two
        // fields start at the same x.
        typeLabel.setPreferredSize(nameLabel.getPreferredSize());
        typeLabel.setMaximumSize(nameLabel.getMaximumSize());

        JTextField accountType = new JTextField();
        accountType.setColumns(20);
        accountType.setText(provider.getName());
        
        accountType.setEditable(false);
        // Display only: the type comes from the provider and cannot be changed here.
        accountType.setEnabled(false);

        JPanel comboPanel = new JPanel();
        comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
        comboPanel.add(typeLabel);
        comboPanel.add(Box.createHorizontalStrut(10));
        comboPanel.add(accountType);
        comboPanel.add(Box.createHorizontalStrut(10));

        comboPanel.setAlignmentX(LEFT_ALIGNMENT );
        // Capping the maximum at the preferred size keeps the vertical BoxLayout from stretching
        // this row across the dialog.
        comboPanel.setMaximumSize(comboPanel.getPreferredSize());

       

        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
        namePanel.add(nameLabel);
        namePanel.add(Box.createHorizontalStrut(10));

        accountName = new JTextField();
        // Matches the name field to the 20-column type field.
        accountName.setPreferredSize(accountType.getPreferredSize());
        accountName.setMaximumSize((accountType.getPreferredSize()));
        namePanel.add(accountName);
        namePanel.add(Box.createHorizontalStrut(10));
        namePanel.setAlignmentX(LEFT_ALIGNMENT);
        namePanel.setMaximumSize(namePanel.getPreferredSize());

        // Clear the error message as soon as the name is edited
        accountName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                process(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                process(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                process(e);
            }

            // Reads errorLabel, which is assigned later in the constructor; no text is set on
            // accountName before that point.
            private void process(DocumentEvent e) {
                if(StringUtil.isNotBlank(errorLabel.getText())) {
                    errorLabel.setText("");
                }
            }
        });

        cardLayout = new CardLayout();
        stackPanel = new JPanel(cardLayout);
        // The provider builds its own input UI and receives this panel as its
        // InputChangedListener; the card is keyed by the provider name and is the only card added.
        accountInputPanel = provider.createInputUI(editAccount, this);
        stackPanel.add(accountInputPanel, provider.getName());
        stackPanel.setMaximumSize(stackPanel.getPreferredSize());
        stackPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        stackPanel.setBorder(BorderFactory.createTitledBorder(
                stackPanel.getBorder(),"Customized Info"));

        // Starts as a single space so the label has a real text height; the preferred height is
        // three of those lines and the width matches the stack panel, leaving room for longer
        // messages.
        errorLabel = new JLabel(" ");
        errorLabel.setPreferredSize(new Dimension(stackPanel.getPreferredSize().width,
                3 * errorLabel.getPreferredSize().height));
        errorLabel.setForeground(Color.red);


        add(comboPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        add(namePanel);

        add(Box.createRigidArea(new Dimension(0, 10)));

        add(stackPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        add(errorLabel);
        add(Box.createVerticalGlue());
        // Must run after errorLabel exists, because setText fires the name document listener,
        // which reads errorLabel.
        if (editAccount != null) {
            accountName.setEditable(false);
            accountName.setText(editAccount.getName());
        } else {
            accountName.setEditable(true);
        }
    }

    @Override
    public void inputChanged(DocumentEvent e) {
        if (StringUtil.isNotBlank(errorLabel.getText())) {
            errorLabel.setText("");
        }
    }

    public JPanel getAccountInputPanel() {
        return accountInputPanel;
    }

    /**
     * Raw field text, untrimmed.
     */
    public String getAccountName() {
        return accountName.getText();
    }
    /**
     * Always false in this panel.
     */
    public boolean loginBeforeSave() {
        return false;
    }

    /**
     * Stays visible until the next edit of the name or the provider input clears it.
     */
    public void showErrorMessage(String msg) {
        errorLabel.setText("Error: " + msg);
    }
}
