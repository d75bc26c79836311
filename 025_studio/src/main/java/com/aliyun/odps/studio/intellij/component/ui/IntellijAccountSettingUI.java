/*
 * Keeps an editable copy of the manager's visible accounts in a list model, and records each
 * change in one of three pending lists, added, updated and deleted, which the settings host reads
 * through the getters; the manager itself is only read here. The default account is tracked by
 * name, and the cell renderer compares each row's name with it, so setDefault only needs to change
 * the name and repaint. inputAccount is the one dialog behind both adding and editing.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.account.OdpsAccountProvider;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The account settings page: the accounts of the manager (the default one marked), added, edited,
 * removed or made default; the changes are handed to the manager when the page is applied.
 */
public class IntellijAccountSettingUI implements StudioUI.AccountSettingPanel {
    private final OdpsAccountManager accountManager;
    private final CollectionListModel<OdpsAccount> accounts = new CollectionListModel<>();
    private final JBList<OdpsAccount> accountList = new JBList<>(accounts);
    /**
     * Accounts created on this page and not yet applied; edits and removals of these stay within
     * this list instead of going to updated or deleted.
     */
    private final List<OdpsAccount> added = new ArrayList<>();
    private final List<OdpsAccount> updated = new ArrayList<>();
    private final List<OdpsAccount> deleted = new ArrayList<>();
    private final JPanel panel = new JPanel(new BorderLayout());
    /**
     * Name of the default account, or null when the manager has none.
     */
    private String defaultAccount;

    public IntellijAccountSettingUI(OdpsAccountManager accountManager) {
        this.accountManager = accountManager;
        for (OdpsAccount account : accountManager.getAccounts()) {
            // Hidden accounts are left out of the page, so they can be neither edited nor removed
            // here.
            if (!account.isHidden()) {
                accounts.add(account);
            }
        }
        OdpsAccount current = accountManager.getDefaultAccount();
        defaultAccount = current == null ? null : current.getName();
        accountList.setCellRenderer((list, account, index, selected, focused) -> {
            javax.swing.JLabel label = new javax.swing.JLabel(account.getDisplayName()
                    + (account.getName().equals(defaultAccount) ? " (default)" : "")
                    + " - " + account.getProviderName());
            label.setOpaque(selected);
            return label;
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button("Add", this::addAccount));
        buttons.add(button("Edit", this::editAccount));
        buttons.add(button("Remove", this::removeAccount));
        buttons.add(button("Set Default", this::setDefault));
        panel.add(buttons, BorderLayout.NORTH);
        panel.add(new JBScrollPane(accountList), BorderLayout.CENTER);
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    private void addAccount() {
        List<OdpsAccountProvider> providers = new ArrayList<>();
        for (OdpsAccountProvider provider : accountManager.getAllProviders()) {
            if (!provider.hidden()) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            return;
        }
        String[] names = providers.stream().map(OdpsAccountProvider::getName).toArray(String[]::new);
        // With a single visible provider no chooser is shown; closing the chooser returns -1,
        // which cancels the add.
        int choice = providers.size() == 1 ? 0
                : javax.swing.JOptionPane.showOptionDialog(panel, "Account type", "Add Account",
                javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
        if (choice < 0) {
            return;
        }
        OdpsAccount account = inputAccount(providers.get(choice), null);
        if (account != null) {
            accounts.add(account);
            added.add(account);
        }
    }

    private void editAccount() {
        OdpsAccount account = accountList.getSelectedValue();
        if (account == null) {
            return;
        }
        // The first provider that accepts the account edits it, hidden providers included, unlike
        // addAccount; if no provider accepts it, nothing happens.
        for (OdpsAccountProvider provider : accountManager.getAllProviders()) {
            if (provider.accept(account)) {
                OdpsAccount edited = inputAccount(provider, account);
                if (edited != null) {
                    // The edited account replaces the old one at the same position in the list.
                    accounts.setElementAt(edited, accounts.getElementIndex(account));
                    // An account still pending as added stays in added under its new value; an
                    // existing account is reported as updated.
                    if (added.remove(account)) {
                        added.add(edited);
                    } else {
                        updated.add(edited);
                    }
                }
                return;
            }
        }
    }

    /** Asks for an account of the provider (name and the provider's own fields); null when cancelled. */
    private OdpsAccount inputAccount(OdpsAccountProvider provider, OdpsAccount account) {
        JTextField name = new JTextField(account == null ? "" : account.getName());
        // The name is typed only for a new account and stays fixed when editing.
        name.setEditable(account == null);
        JPanel input = provider.createInputUI(account);
        JPanel form = new JPanel(new BorderLayout());
        form.add(name, BorderLayout.NORTH);
        form.add(input, BorderLayout.CENTER);
        DialogBuilder dialog = new DialogBuilder().title(provider.getName()).centerPanel(form);
        if (!dialog.showAndGet()) {
            return null;
        }
        // An empty name is refused only when adding; the provider receives the trimmed name.
        if (account == null && name.getText().trim().isEmpty()) {
            Messages.showErrorDialog("The account needs a name", "Add Account");
            return null;
        }
        return provider.createAccountByInput(input, name.getText().trim());
    }

    private void removeAccount() {
        OdpsAccount account = accountList.getSelectedValue();
        if (account != null) {
            accounts.remove(account);
            // Removing an account added on this page just forgets it; only an existing account is
            // reported as deleted, and any pending update of it is dropped.
            if (!added.remove(account)) {
                deleted.add(account);
            }
            updated.remove(account);
        }
    }

    private void setDefault() {
        OdpsAccount account = accountList.getSelectedValue();
        if (account != null) {
            defaultAccount = account.getName();
            accountList.repaint();
        }
    }

    /**
     * The pending lists are returned themselves, not copies, so the caller sees later changes made
     * on the page.
     */
    @Override
    public List<OdpsAccount> getDeletedAccounts() {
        return deleted;
    }

    @Override
    public List<OdpsAccount> getUpdatedAccounts() {
        return updated;
    }

    @Override
    public List<OdpsAccount> getAddAccounts() {
        return added;
    }

    @Override
    public String getDefaultAccount() {
        return defaultAccount;
    }

    @Override
    public void add(StudioUI.UIControl uiControl) {
        // The control goes below the list; with BorderLayout a second call replaces the first.
        panel.add(uiControl.getComponent(), BorderLayout.SOUTH);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }
}
