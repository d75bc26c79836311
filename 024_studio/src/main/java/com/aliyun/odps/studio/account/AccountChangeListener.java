package com.aliyun.odps.studio.account;

/**
 * Told by the account manager when an account is added, deleted or updated, or the default account
 * changes; a listener overrides the events it follows.
 */
public interface AccountChangeListener {

    /**
     * Every event is a no-op by default, so an implementation overrides only what it follows.
     */
    default void accountAdded(OdpsAccount account) {
    }

    default void accountDeleted(OdpsAccount account) {
    }

    default void accountUpdated(OdpsAccount oldValue, OdpsAccount newValue) {
    }

    default void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newValue) {
    }
}
