/*
 * Saves and restores the studio's user authorization with the IDE settings, under the name
 * StudioUser in studioUser.xml in the application config folder. The class holds no state itself:
 * getState reads the authorization from StudioManager when the IDE saves, and loadState puts a
 * stored value back there when the IDE loads it.
 */
package com.aliyun.odps.studio.intellij.integration.account;

import com.aliyun.odps.studio.account.UserAuthorization;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "StudioUser", storages = {@Storage(file = "$APP_CONFIG$/studioUser.xml")})
public class StudioPersistedUser implements ApplicationComponent, PersistentStateComponent<UserAuthorization> {

    public StudioPersistedUser() {
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "StudioUser";
    }

    @Nullable
    @Override
    public UserAuthorization getState() {
        return StudioManager.getInstance().getUserAuthorization();
    }

    @Override
    public void loadState(UserAuthorization authorization) {
        StudioManager.getInstance().setUserAuthorization(authorization);
    }
}
