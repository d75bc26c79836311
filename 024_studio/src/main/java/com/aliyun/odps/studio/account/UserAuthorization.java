package com.aliyun.odps.studio.account;

/**
 * The signed-in user's authorization that the host persists between sessions (see 025's
 * StudioPersistedUser); the studio keeps it on StudioManager.
 */
public class UserAuthorization {
}
