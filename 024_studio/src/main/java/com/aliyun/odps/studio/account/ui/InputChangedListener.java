/*
 * Callback for a document edit; OdpsAkAccountConfigPanel sends it and AddAccountPanel clears its
 * error.
 */
package com.aliyun.odps.studio.account.ui;

import javax.swing.event.DocumentEvent;

public interface InputChangedListener {
    void inputChanged(DocumentEvent e);
}
