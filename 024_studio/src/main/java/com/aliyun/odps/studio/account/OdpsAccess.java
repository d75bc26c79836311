/*
 * Describes how a client authenticates, either with an access-key pair or with a token, each built
 * through one of the two static factories.
 */
package com.aliyun.odps.studio.account;

public class OdpsAccess {
    public static AccessKeyAccess getAccessByAK(String accessId, String accessSecret) {
        return new AccessKeyAccess(accessId, accessSecret);
    }

    public static TokenAccess getAccessByToken(String token) {
        return new TokenAccess(token);
    }

    /**
     * Callers reach these fields by casting the result of OdpsAccount.getAccess(), as the
     * access-key provider does.
     */
    public static class AccessKeyAccess extends OdpsAccess {
        private final String accessId;
        private final String accessSecret;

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

    /**
     * Holds a single token string; no check is made on it.
     */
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
