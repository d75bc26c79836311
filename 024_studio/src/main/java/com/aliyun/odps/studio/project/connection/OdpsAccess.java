/*
 * Models how a connection authenticates, either by an access-key pair or by a token. The static
 * factories only construct the matching subclass, and callers such as OdpsConnection tell the two
 * apart with instanceof.
 */
package com.aliyun.odps.studio.project.connection;

public class OdpsAccess {

    public static AccessKeyAccess getAccessByAK(String accessId, String accessKey) {
        return new AccessKeyAccess(accessId, accessKey);
    }

    public static TokenAccess getAccessByToken(String token) {
        return new TokenAccess(token);
    }


    /**
     * Holds the id and secret fixed at construction; nothing here checks them for blankness.
     */
    public static class AccessKeyAccess extends OdpsAccess {
        private final String accessId, accessSecret;

        public AccessKeyAccess(String accessId, String accessSecret) {
            this.accessId = accessId;
            this.accessSecret = accessSecret;
        }

        public String getAccessId() {
            return accessId;
        }

        public String getAccessSecret() {
            return accessSecret;
        }
    }

    public static class TokenAccess extends OdpsAccess {
        private final String token;

        public TokenAccess(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
