/*
 * Contract for a stored account: its credentials, login state, name and the name of the provider
 * that serializes it; the display name defaults to the plain name.
 */
package com.aliyun.odps.studio.account;

import java.io.Serializable;

public interface OdpsAccount extends Serializable {

    OdpsAccess getAccess();

    boolean login();

    void logout();

    boolean isLogged();

    String getName();

    String getDescription();

    String getProviderName();

    default String getDisplayName() {
        return getName();
    }

    default boolean isHidden() {
        return false;
    }
}
