/*
 * Keeps the studio's accounts in memory keyed by name, and mirrors each into the settings map as
 * the string its provider produces, keyed by provider name and account name. init() must run
 * first: it registers the two providers, restores accounts from that settings map and picks the
 * default; before it the persisted map is null, so adding, updating or deleting fails. Changes
 * notify the registered change listeners.
 */
package com.aliyun.odps.studio.account.controller;

import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.account.AccountUnitKey;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAccountProvider;
import com.aliyun.odps.studio.account.exception.AccountExistException;
import com.aliyun.odps.studio.account.exception.AccountNotExistException;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class OdpsAccountManager {
    private Map<String, OdpsAccount> accountMap = Maps.newHashMap();
    /**
     * Keyed by provider name; an account's getProviderName() must match a key here, as
     * OdpsAkAccount's does OdpsAkAccountProvider.NAME, or no serializer is found.
     */
    public Map<String, OdpsAccountProvider> providerIdMap = Maps.newHashMap();
    public List<AccountChangeListener> listeners = Lists.newArrayList();

    private OdpsAccount defaultAccount;
    /**
     * Is the settings object's own map, so each put and remove here changes the settings directly.
     */
    private Map<AccountUnitKey, String> studioAccountPersist;

    private static OdpsAccountManager instance;

    public static OdpsAccountManager getInstance() {
        if (null == instance) {
            synchronized (OdpsAccountManager.class) {
                if (null == instance) {
                    instance = new OdpsAccountManager();
                }
            }
        }
        return instance;
    }

    public boolean isDefaultAccount(OdpsAccount account) {
        if (null != account && null != defaultAccount) {
            return account.equals(defaultAccount);
        }
        return false;
    }

    public OdpsAccount getDefaultAccount() {
        return defaultAccount;
    }

    public void addNewAccount(OdpsAccount account) throws AccountExistException {
        synchronized (this) {
            if (null != account) {
                // Names are unique: a second account with an existing name throws and leaves
                // everything unchanged.
                if (null != accountMap.get(account.getName())) {
                    throw new AccountExistException(account.getName());
                }
                // The first account, or any account added while no default exists, becomes the
                // default.
                if (accountMap.size() == 0 || null == defaultAccount) {
                    defaultAccount = account;
                }
                accountMap.put(account.getName(), account);
                studioAccountPersist.put(new AccountUnitKey(
                        account.getProviderName(), account.getName()), providerIdMap.get(account.getProviderName()).serialize(account));
            }
        }
        // Listeners run outside the lock and are called even when account was null.
        for (AccountChangeListener listener : listeners) {
            listener.accountAdded(account);
        }
    }

    public void deleteAccount(String name) {
        OdpsAccount deleted = null;
        synchronized (this) {
            if (null != name && null != (deleted = accountMap.get(name))) {
                accountMap.remove(name);
                studioAccountPersist.remove(new AccountUnitKey(
                        deleted.getProviderName(), deleted.getName()));
                // Deleting the default leaves no default; another account is not chosen here.
                if (isDefaultAccount(deleted)) {
                    defaultAccount = null;
                }
            }
        }
        if (null != deleted) {
            for (AccountChangeListener listener : listeners) {
                listener.accountDeleted(deleted);
            }
        }
    }

    public void updateAccount(OdpsAccount account) {
        OdpsAccount oldValue = null;
        synchronized (this) {
            // Only replaces an account already stored under the same name; unknown names are
            // ignored and no listener fires.
            if (null != account && null != (oldValue = accountMap.get(account.getName()))) {
                accountMap.put(account.getName(), account);
                studioAccountPersist.put(new AccountUnitKey(
                        account.getProviderName(), account.getName()), providerIdMap.get(account.getProviderName()).serialize(account));
            }
            if (null != oldValue) {
                for (AccountChangeListener listener : listeners) {
                    listener.accountUpdated(oldValue, account);
                }
            }
        }
    }

    public OdpsAccount getAccountByName(String accountName) {
        return accountMap.get(accountName);
    }

    public List<OdpsAccount> getAccounts() {
        // Returns a copy, so callers may change the list without touching the manager.
        return Lists.newArrayList(accountMap.values());
    }

    public List<OdpsAccount> getAccountsByProvider(String type) {
        List<OdpsAccount> result = Lists.newArrayList();
        for (OdpsAccount account : accountMap.values()) {
            if (account.getProviderName().equals(type)) {
                result.add(account);
            }
        }
        return result;
    }

    public Collection<OdpsAccountProvider> getAllProviders() {
        // Returns a live view of the provider map values, not a copy.
        return providerIdMap.values();
    }

    public void setDefaultAccount(String name) throws AccountNotExistException {
        OdpsAccount account = accountMap.get(name);
        if (null == account) {
            throw new AccountNotExistException(name);
        }
        OdpsAccount oldValue = this.defaultAccount;
        this.defaultAccount = account;
        // This choice, unlike the default picked in addNewAccount, is written to the settings so
        // init() can restore it.
        StudioSettingsManager.getInstance().getStudioSettings()
                .accountSettings.defaultAccount = this.defaultAccount.getName();
        for (AccountChangeListener listener : listeners) {
            listener.defaultAccountChanged(oldValue, account);
        }
    }

    public void init() {
        OdpsAccountProvider akProvider = new OdpsAkAccountProvider();
        StudioUserAccountProvider studioUserProvider = new StudioUserAccountProvider();
        providerIdMap.put(akProvider.getName(), akProvider);
        providerIdMap.put(studioUserProvider.getName(), studioUserProvider);

        studioAccountPersist = StudioSettingsManager.getInstance().getStudioSettings().accountSettings.providerAccountMap;
        for (Map.Entry<AccountUnitKey, String> entry : studioAccountPersist.entrySet()) {
            // Entries whose provider is not registered, or whose data deserializes to null, are
            // skipped; restored accounts fire no listeners, and a later one with the same name
            // replaces an earlier one.
            OdpsAccountProvider provider = providerIdMap.get(entry.getKey().getProviderId());
            if (null != provider) {
                OdpsAccount account = provider.deserialize(entry.getValue());
                if (null != account) {
                    accountMap.put(account.getName(), account);
                }
            }
        }
        String defaultAccountName = StudioSettingsManager.getInstance().getStudioSettings().accountSettings.defaultAccount;

        try {
            // A missing or null stored name makes accountMap.get return null and throw
            // AccountNotExistException, handled below; on success the listeners fire during init.
            setDefaultAccount(defaultAccountName);
        } catch (AccountNotExistException e) {
            // Falls back to whichever account the hash map yields first, which need not be the
            // first stored; with no accounts the default stays null.
            Optional<OdpsAccount> opAccount = accountMap.values().stream().findFirst();
            if (opAccount.isPresent()) {
                this.defaultAccount = opAccount.get();
                StudioSettingsManager.getInstance().getStudioSettings().accountSettings.defaultAccount = this.defaultAccount.getName();
            }
        }

    }

}
