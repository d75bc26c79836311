/*
 * Exposes an access-key pair, id and secret, through read-only getters.
 */
package com.aliyun.odps.studio.project.account;

public interface AccountCredential {

	String getAccessKeyId();

	String getAccessKeySecret();
}
