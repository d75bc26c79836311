/*
 * Holds account choices: a map from AccountUnitKey to an account string, plus the default account.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.studio.account.AccountUnitKey;

import java.util.HashMap;
import java.util.Map;

public class AccountSettings {
    public Map<AccountUnitKey, String> providerAccountMap = new HashMap<>();
    public String defaultAccount;
}
