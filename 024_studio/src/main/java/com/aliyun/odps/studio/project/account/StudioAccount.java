/*
 * Describes an account by its type, names, description and access-key credential.
 */
package com.aliyun.odps.studio.project.account;

public interface StudioAccount {

    StudioAccountType getType();

    String getName();

    String getDisplayName();

    String getDescription();

    AccountCredential getCredential();
}
