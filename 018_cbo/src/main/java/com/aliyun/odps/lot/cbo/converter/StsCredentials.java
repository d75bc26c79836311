/*
 * Plain holder for a temporary key id, secret, token and expiry.
 */
package com.aliyun.odps.lot.cbo.converter;

class StsCredentials {
    public String TempAccessKeyId;
    public String TempAccessKeySecret;
    public String Token;
    public String Expiration;
}
