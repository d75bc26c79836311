/*
 * Contract for a provider that turns one account type to and from a stored string and builds the
 * Swing panel that edits it.
 */
package com.aliyun.odps.studio.account;

import com.aliyun.odps.studio.account.ui.InputChangedListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public interface OdpsAccountProvider {

    String getName();

    String serialize(OdpsAccount account);

    OdpsAccount deserialize(String serializeData);

    OdpsAccount createAccountByInput(JPanel inputUI, String name);

    JPanel createInputUI(OdpsAccount account);

    /**
     * Fallback for providers without a listener-aware panel: a panel holding only a placeholder
     * label, with both arguments ignored.
     */
    default JPanel createInputUI(OdpsAccount account, InputChangedListener listener) {
        JPanel panel = new JPanel();
        panel.add(new JLabel("No implements!"));
        return panel;
    }

    Icon getIcon();

    boolean accept(OdpsAccount account);

    default boolean hidden() {
        return false;
    }
}
